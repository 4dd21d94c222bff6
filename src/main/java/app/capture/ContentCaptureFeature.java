/*
 * Collects visible text, and optionally descriptions of trackable views, from an event's view tree
 * and stores them on the event context. processEvent returns early when both capture flags are off
 * or the screen is in sensitive mode. It then weighs the configured capture level against the
 * level the event or gesture requires, refreshes a stale screen key and its rules, and builds mask
 * elements once per context. A TextCollector walks the tree through the shared visitor, and its
 * results are copied back to the context. configure sets the capture level and length limits that
 * the walk and the level check read.
 */
package app.capture;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsSeekBar;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import config.Config;
import config.ConfigurableProcessor;
import config.FeatureFlags;
import agent.core.MaskStyle;
import app.masking.FeatureFlag;
import app.masking.MaskingHandler;
import app.masking.ScreenRules;
import tracking.ScreenState;
import app.selectors.MaskBuilder;
import app.selectors.SelectorSettings;
import app.tracking.events.EventContext;
import app.tracking.events.TextInfo;
import app.tracking.events.TrackedEvent;
import app.tracking.events.ViewElement;
import app.tracking.types.GestureType;
import app.utils.CollectionUtils;
import app.views.ViewUtils;
import app.windowing.AppState;
import app.windowing.ViewLookup;
import traversal.TreeVisitor;

public class ContentCaptureFeature extends EventProcessor implements ConfigurableProcessor {
    // Capture level an event type needs before its text is collected
    public static final Map<TrackedEvent.EventType, Integer> screenTypeLevels = new HashMap<>(4);
    /**
     * A gesture found in this map overrides the event type's level in isCaptureAllowed.
     */
    public static final Map<GestureType, Integer> gestureTypeLevels = new HashMap<>(4);

    static {
        screenTypeLevels.put(TrackedEvent.EventType.Activity, 1);
        screenTypeLevels.put(TrackedEvent.EventType.Dialog, 1);
        screenTypeLevels.put(TrackedEvent.EventType.Fragment, 2);
        screenTypeLevels.put(TrackedEvent.EventType.StartScreenName, 1);
        screenTypeLevels.put(TrackedEvent.EventType.Key, 3);
        gestureTypeLevels.put(GestureType.Tap, 3);
        gestureTypeLevels.put(GestureType.LongPress, 3);
        gestureTypeLevels.put(GestureType.Swipe, 4);
        gestureTypeLevels.put(GestureType.Scroll, 4);
    }

    public final TreeVisitor<View> visitor;
    public final FeatureFlags featureFlags;
    public final MaskingHandler maskingHandler;
    public final ScreenState screenState;
    public final AppState sessionContext;
    public final MaskBuilder maskBuilder;
    public SelectorSettings selectorSettings;
    /**
     * Defaults to 2, the same level "segments" maps to.
     */
    public Integer captureLevel = 2;
    public int maxElementLength = 1000;
    public int maxViewLength = 10000;

    public ContentCaptureFeature(MaskBuilder maskBuilder, TreeVisitor<View> visitor, ViewLookup context) {
        this.visitor = visitor;
        this.featureFlags = context.findViewById(12);
        this.screenState = context.findViewById(28);
        this.maskingHandler = context.findViewById(7);
        this.sessionContext = context.findViewById(2);
        this.maskBuilder = maskBuilder;
    }

    @Override
    public ProcessResult processEvent(EventContext context, TrackedEvent.EventType eventType) {
        // Returns without touching the context when both flags are off or the screen is sensitive.
        if ((!featureFlags.isEnabled(FeatureFlag.contentCapture) && !featureFlags.isEnabled(FeatureFlag.maskingInfo))
                || context.getScreenRules().getMode() == ScreenRules.SENSITIVE_MODE) {
            return ProcessResult.Processed;
        }

        View window = context.getView();
        // Text needs both the level check and the contentCapture flag, while element info needs
        // only the maskingInfo flag.
        boolean captureText = isCaptureAllowed(context, eventType) && featureFlags.isEnabled(FeatureFlag.contentCapture);
        boolean captureInfo = featureFlags.isEnabled(FeatureFlag.maskingInfo);
        if (window != null && (captureText || captureInfo)) {
            ScreenState.ScreenStateKey key = screenState.getCurrentKey();
            // The event's key is replaced with the current one and its rules re-fetched, so
            // masking follows the screen actually shown.
            if (!context.getScreenKey().equals(key)) {
                context.setScreenKey(key);
                context.setScreenRules(maskingHandler.getScreenRules(key));
            }
            // The walk treats this full-display rectangle as the visible area.
            int widthPixels = window.getResources().getDisplayMetrics().widthPixels;
            int heightPixels = window.getResources().getDisplayMetrics().heightPixels;
            Rect screenRect = new Rect(0, 0, widthPixels, heightPixels);
            // Mask elements are built only when the context has none and is not yet processed, so
            // repeat passes reuse the first result filtered by ROOT_FILTER.
            if (CollectionUtils.isEmpty(context.getElements()) && !context.isProcessed()) {
                context.setElements(CollectionUtils.filter(
                        maskBuilder.build(context.getScreenRules(), window, sessionContext.getSessionId(),
                                sessionContext.getSessionState().hashCode()),
                        ViewConstants.ROOT_FILTER));
            }
            // A new collector is used for each event, so length totals never carry over between
            // events.
            TextCollector visitor = new TextCollector(screenRect, captureText, captureInfo, context, selectorSettings, maxElementLength, maxViewLength);
            this.visitor.visit(window, visitor);
            Collection<TextInfo> textItems = TextCollector.extractTextItems(visitor);
            context.setTextItems(textItems);
            // Elements are copied only when requested; otherwise the collector never fills its
            // list.
            if (captureInfo) {
                context.setViewElements(visitor.getViewElements());
            }
            if (!CollectionUtils.isEmpty(textItems)) {
                context.markHasText();
            }
        }
        return ProcessResult.Processed;
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.REQUIRED_FLAGS;
    }

    /**
     * Matching ignores case, and any unknown or null value falls back to 2.
     */
    public static int captureLevelFor(String level) {
        if ("screens".equalsIgnoreCase(level)) {
            return 1;
        }
        if ("segments".equalsIgnoreCase(level)) {
            return 2;
        }
        if ("gestures".equalsIgnoreCase(level)) {
            return 3;
        }
        if ("motionGestures".equalsIgnoreCase(level)) {
            return 4;
        }
        return 2;
    }

    public final boolean isCaptureAllowed(EventContext context, TrackedEvent.EventType eventType) {
        // Example: a Tap gesture on a Fragment event needs level 3, so the default level 2 rejects
        // it, while an Activity event with no gesture needs only 1 and passes.
        boolean touched = context.getGestureType() != null && gestureTypeLevels.containsKey(context.getGestureType());
        Integer required = touched ? gestureTypeLevels.get(context.getGestureType()) : (screenTypeLevels.containsKey(eventType) ? screenTypeLevels.get(eventType) : null);
        // Events without a known level need the highest one
        if (required == null) {
            // 5 is above the highest level captureLevelFor returns, so such events never capture
            // text.
            required = 5;
        }
        return captureLevel >= required;
    }

    @Override
    public void configure(Config config) {
        Config section = config.getSection("contentCapture");
        // When keys are missing, defaults are "segments" and limits of 10000 characters per view
        // and 1000 per element.
        this.captureLevel = captureLevelFor(section.getValue("captureOn", "segments"));
        this.maxViewLength = section.getValue("maxViewLength", 10000);
        this.maxElementLength = section.getValue("maxElementLength", 1000);
        this.selectorSettings = SelectorSettings.fromConfig(config);
    }

    public static class TextCollector extends TreeVisitor.ViewNodeAdapter {
        /**
         * Insertion order follows traversal order, and an equal TextInfo is stored only once.
         */
        public final Set<TextInfo> textItems = new LinkedHashSet<>();
        public final Rect bounds;
        public final EventContext screen;
        public final TreeVisitor.TraversalOptions traversalSettings;
        public final SelectorSettings selectorSettings;
        public final boolean collectText;
        public final int maxElementLength;
        public final int maxViewLength;
        public final List<ViewElement> viewElements = new ArrayList<>();
        public final boolean collectElements;
        /**
         * Running total of characters from accepted, non-duplicate text, checked against
         * maxViewLength.
         */
        public int textLength = 0;

        public TextCollector(Rect bounds, boolean collectText, boolean collectElements,
                      EventContext screen, SelectorSettings selectorSettings,
                      int maxElementLength, int maxViewLength) {
            this.bounds = bounds;
            this.screen = screen;
            this.selectorSettings = selectorSettings;
            this.maxElementLength = maxElementLength;
            this.maxViewLength = maxViewLength;
            TreeVisitor.TraversalOptions.TraversalOptionsBuilder builder = TreeVisitor.TraversalOptions.TraversalOptionsBuilder.create();
            if (collectElements) {
                builder.enableFirstOnly();
            }
            this.traversalSettings = builder.build();
            this.collectText = collectText;
            this.collectElements = collectElements;
        }

        public static Collection<TextInfo> extractTextItems(TextCollector visitor) {
            return visitor.getTextItems();
        }

        @Override
        public SelectorSettings getSelectorSettings() {
            return selectorSettings;
        }

        @Override
        public TreeVisitor.TraversalOptions getOptions() {
            return traversalSettings;
        }

        public List<ViewElement> getViewElements() {
            return viewElements;
        }

        @Override
        public TreeVisitor.VisitResult visit(String absoluteSelector, String relativeSelector, View traversedView) {
            // A null or non-visible view prunes its whole subtree.
            if (traversedView == null || traversedView.getVisibility() != View.VISIBLE) {
                return TreeVisitor.VisitResult.IgnoreChildren;
            }
            boolean visible = ViewUtils.isVisibleWithin(traversedView, bounds);
            // The element is recorded before the mask check, so a masked trackable view still
            // appears in viewElements while its children are skipped.
            if (collectElements && isTrackable(traversedView) && visible) {
                viewElements.add(new ViewElement(traversedView, absoluteSelector, relativeSelector));
            }
            MaskStyle maskStyle = screen.getScreenRules().getStyle(traversedView, absoluteSelector, true);
            // Views that are off-bounds, masked, excluded by rules or matching the context's
            // elements are skipped with their children.
            if (!visible || maskStyle.isMasked() || maskStyle.isExcluded() || ViewUtils.isExcluded(traversedView, screen.getElements())) {
                return TreeVisitor.VisitResult.IgnoreChildren;
            } else if (traversedView instanceof TextView && collectText) {
                TextView textView = (TextView) traversedView;
                CharSequence text = textView.getText();
                if (!TextUtils.isEmpty(text) && canCollectText(text)) {
                    String string = text.toString();
                    // Length is added only for new items, so repeated strings do not use up the
                    // view budget.
                    if (textItems.add(new TextInfo(string))) {
                        textLength += text.length();
                    }
                }
                // The walk stops once the total reaches maxViewLength, e.g. exactly 10000 of
                // 10000.
                return (textLength >= maxViewLength) ? TreeVisitor.VisitResult.Stop : TreeVisitor.VisitResult.Continue;
            } else {
                // Non-text views, and text views when collectText is false, continue into their
                // children.
                return TreeVisitor.VisitResult.Continue;
            }
        }

        /**
         * Example with limits 1000 and 10000: at a total of 9500, a 600-character text is within
         * the element limit but would reach 10100, so it is rejected and a shorter later text may
         * still fit.
         */
        public final boolean canCollectText(CharSequence text) {
            return ((text.length() <= maxElementLength)
                    && (textLength + text.length()) <= maxViewLength);
        }

        /**
         * Only text, image, web and seek bar views become view elements.
         */
        public final boolean isTrackable(View view) {
            return view instanceof TextView
                    || view instanceof ImageView
                    || view instanceof WebView
                    || view instanceof AbsSeekBar;
        }

        public final Collection<TextInfo> getTextItems() {
            return textItems;
        }
    }
}

/*
 * Records a clickmap, the collection of clickable views under an event's root view, at most once
 * per screen key, and attaches it to the event context. processEvent first checks that configure
 * has enabled the feature and that the event is eligible: a screen type or a clickable gesture, on
 * a screen that is neither ignored nor covered by an open dialog. It then asks
 * shouldCaptureClickmap, which reads the shared capturedScreens map and, unless capture is forced,
 * the per-session counter and a random roll. When views are found, the screen's key goes into
 * capturedScreens so later events for that key are skipped.
 */
package app.capture;

import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import config.Config;
import config.ConfigurableProcessor;
import config.FeatureFlags;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.FeatureFlag;
import app.masking.MaskingHandler;
import app.masking.ScreenRules;
import app.selectors.ClickableViewCollector;
import app.selectors.SelectorSettings;
import app.tracking.events.ClickableView;
import app.tracking.events.EventContext;
import app.tracking.events.TrackedEvent.EventType;
import app.tracking.types.CaptureType;
import app.tracking.types.GestureType;
import app.utils.CollectionUtils;
import app.windowing.ViewLookup;
import traversal.TreeVisitor;

public class ClickmapFeature extends EventProcessor implements ConfigurableProcessor {
    public static final Logger LOG = LoggerFactory.getLogger(ClickmapFeature.class);
    /**
     * Only these event types qualify by type alone; any other event qualifies only when its
     * gesture is clickable.
     */
    public static final Collection<EventType> CLICKMAP_SCREEN_TYPES = new HashSet<>(
            Arrays.asList(EventType.Activity, EventType.Fragment, EventType.Dialog, EventType.StartScreenName));

    public final MaskingHandler maskingHandler;
    public final TreeVisitor<View> visitor;
    public final FeatureFlags remoteFlags;

    // Screens that already got a clickmap in this session
    public final Map<String, Boolean> capturedScreens = new ConcurrentHashMap<>();

    public boolean enabled;
    /**
     * Stored as a fraction and scaled by 100 before the roll, so 0.1 means roughly one capture in
     * ten eligible events.
     */
    public float captureChance;
    /**
     * Counts successful random rolls only; forced captures never increment it.
     */
    public int capturedCount;
    public int clickmapsPerSession;
    public SelectorSettings selectorSettings;
    public boolean forceClickmap;

    /**
     * Only collaborators are fetched here; the feature stays disabled until configure runs.
     */
    public ClickmapFeature(final ViewLookup context, TreeVisitor<View> visitor) {
        this.visitor = visitor;
        this.processorContext = context;
        this.remoteFlags = context.findViewById(12);
        this.maskingHandler = context.findViewById(7);
    }

    @Override
    public ProcessResult processEvent(EventContext context, EventType eventType) {
        if (!enabled) {
            return ProcessResult.Processed;
        }
        if (!isClickmapEligible(context, eventType)) {
            return ProcessResult.Processed;
        }
        if (shouldCaptureClickmap(context, eventType)) {
            LOG.log('d', "About to capture clickmap for screen %s", context.getScreenKey().getScreenName());

            long startTime = System.currentTimeMillis();
            // The view tree walk is timed and the elapsed milliseconds are stored as a metric on
            // the context.
            Collection<ClickableView> clickableViews = collectClickableViews(context.getView(), context.getScreenRules());
            context.putMetric("ClickableViewsTotalTraverseTimeMillis", System.currentTimeMillis() - startTime);

            // The roll has already counted toward capturedCount at this point, but a screen
            // yielding no views is not marked and can be tried again.
            if (!CollectionUtils.isEmpty(clickableViews)) {
                context.setClickableViews(clickableViews);
                context.setCaptureType(CaptureType.clickMap);
                context.setEventId(UUID.randomUUID());

                // Each event type marks the same key that shouldCaptureClickmap or
                // isScreenNotCaptured later looks up for it, so the names must stay paired.
                if (eventType == EventType.Activity) {
                    this.markScreenCaptured(context.getScreenKey().getActivityName());
                }

                if (eventType == EventType.Fragment) {
                    this.markScreenCaptured(context.getScreenKey().getFragmentName());
                }

                if (eventType == EventType.StartScreenName) {
                    this.markScreenCaptured(context.getScreenKey().getStartScreenName());
                }

                if (eventType == EventType.Dialog) {
                    this.markScreenCaptured(getDialogScreenName(context));
                }

                // Touch events are marked under getScreenName, the key isScreenNotCaptured checks
                // for clickable gestures.
                if (eventType == EventType.Touch) {
                    this.markScreenCaptured(getScreenName(context));
                }

            }
        }
        return ProcessResult.Processed;
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.REQUIRED_FLAGS;
    }

    /**
     * Synchronized, so concurrent callers traverse one at a time; each call builds a new collector
     * and returns null when the root view has no resources.
     */
    public final synchronized Collection<ClickableView> collectClickableViews(final View rootView, ScreenRules screenRules) {
        if (rootView.getResources() == null) {
            return null;
        }

        DisplayMetrics displayMetrics = rootView.getResources().getDisplayMetrics();
        ClickableViewCollector elementCollector = new ClickableViewCollector(maskingHandler, displayMetrics, selectorSettings, screenRules);
        visitor.visit(rootView, elementCollector);
        return elementCollector.collect();
    }

    /**
     * A null or empty name is marked as "", the key that the lookups use for it.
     */
    public final void markScreenCaptured(String screenName) {
        capturedScreens.put(emptyIfNull(screenName), Boolean.TRUE);
    }

    public final String emptyIfNull(String value) {
        // TextUtils.isEmpty is true for both null and zero-length strings.
        return TextUtils.isEmpty(value) ? "" : value;
    }

    /**
     * Checks run in a fixed order: screens already captured are rejected first, then forceClickmap
     * skips both the session cap and the roll, then the cap, then the roll.
     */
    public final boolean shouldCaptureClickmap(EventContext context, EventType eventType) {
        if (eventType == EventType.Fragment && capturedScreens.containsKey(emptyIfNull(context.getScreenKey().getFragmentName()))) {
            return false;
        }

        if (eventType == EventType.Activity && capturedScreens.containsKey(emptyIfNull(context.getScreenKey().getActivityName()))) {
            return false;
        }

        if (eventType == EventType.StartScreenName && capturedScreens.containsKey(emptyIfNull(context.getScreenKey().getStartScreenName()))) {
            return false;
        }

        if (eventType == EventType.Dialog && capturedScreens.containsKey(emptyIfNull(getDialogScreenName(context)))) {
            return false;
        }

        // A clickable gesture on a screen key that is already captured does not produce a second
        // clickmap.
        if (GestureType.isClickable(context.getGestureType()) && !isScreenNotCaptured(context)) {
            return false;
        }


        if (forceClickmap) {
            return true;
        }

        if (capturedCount >= clickmapsPerSession) {
            return false;
        }

        float rollChance = captureChance * 100f;
        // Without this check a zero chance could still pass, because Math.random() may return 0.0
        // and 0 >= 0 holds.
        if (rollChance == 0f) {
            return false;
        }

        // Math.random() * 100 lies in [0, 100); with captureChance 0.1, rollChance is 10 and the
        // capture happens when the draw is 10 or less, while a chance of 1.0 always passes.
        boolean caught = rollChance >= Math.random() * 100;
        if (caught) {
            capturedCount++;
        }
        return caught;
    }

    public final boolean isScreenNotCaptured(EventContext context) {
        String screenName = emptyIfNull(getScreenName(context));
        return !capturedScreens.containsKey(screenName);
    }

    public final String getDialogScreenName(EventContext context) {
        // String.valueOf yields "null" for a missing view, so the key still forms, e.g.
        // "Main>Dialog>null" for activity "Main".
        String view = String.valueOf(context.getView());
        String activityName = context.getScreenKey().getActivityName();
        return activityName + ">" + "Dialog" + ">" + view;
    }

    public final String getScreenName(EventContext context) {
        GestureType gestureType = context.getGestureType();

        // Alert gestures use the dialog key so they match keys marked by Dialog events.
        if (gestureType == GestureType.Alert) {
            return getDialogScreenName(context);
        }
        return context.getScreenKey().getScreenName();
    }

    public final boolean isClickmapEligible(EventContext context, EventType eventType) {
        boolean valid = CLICKMAP_SCREEN_TYPES.contains(eventType) || GestureType.isClickable(context.getGestureType());
        return valid && !context.getScreenRules().isIgnored() && !context.isDialogOpen();
    }

    @Override
    public void configure(Config config) {
        // The remote flag is read on every configure; when it is off, the other settings keep
        // whatever values they already had.
        enabled = remoteFlags.isEnabled(FeatureFlag.clickmap);
        Config section = config.getSection("clickmap");
        if (enabled) {
            // Defaults apply when a key is missing: no forcing, one clickmap per session, and a
            // 10% chance.
            forceClickmap = section.getValue("forceClickmap", false);
            clickmapsPerSession = section.getValue("clickmapsPerSession", 1);
            captureChance = section.getFloat("clickmapCaptureChance", 0.1f);
            selectorSettings = SelectorSettings.fromConfig(config);
            LOG.log('i', "Clickmap feature enabled with configuration:[forceClickmap: %b; maxClickmapToCapture: %d; clickmapCaptureChance: %f;  selectorBuilderSettings:%s]",
                    forceClickmap, clickmapsPerSession, captureChance, selectorSettings);
        }
    }

    @Override
    public String toString() {
        return ClickmapFeature.class.getSimpleName();
    }
}

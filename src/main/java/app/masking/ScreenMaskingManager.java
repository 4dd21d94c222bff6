/*
 * Keeps per-screen masking rules and decides which view in a hierarchy should be masked. configure
 * reads the "sensitiveData" / "android" section, sets the default screen's mode and rebuilds the
 * screens map. Every existing screen is reset, a global screen is added when global rules exist,
 * and each listed screen is replaced by a freshly parsed ScreenRules that keeps the views added at
 * runtime. hideView and unMaskView attach a view description to a screen chosen by the style's
 * screen name or by the view's hosting activity. For a screen state, resolveScreenRules merges the
 * default, global, named, rule-named and fallback screens through RuleMerger. findMaskTarget asks
 * those rules about a view and then walks its subtree with ViewSearch.
 */
package app.masking;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import agent.core.MaskStyle;
import agent.core.MaskStyleFactory;
import agent.core.ScreenAware;
import config.Config;
import config.ConfigurableProcessor;
import labels.LabelUtils;
import app.logging.Logger;
import app.logging.LoggerFactory;
import tracking.ScreenState;
import traversal.TreeVisitor;
import app.common.BitmapConsumer;
import app.utils.CollectionUtils;
import util.Hasher;
import util.NameNormalizer;
import app.views.ViewUtils;
import app.nodes.VisibleNode;

public class ScreenMaskingManager implements MaskingHandler, ConfigurableProcessor {

    public static final Logger LOG = LoggerFactory.getLogger(ScreenMaskingManager.class);

    public static final MaskStyle MASK_FLAGS = MaskStyle.builder().build();

    public static final MaskStyle NO_MASK_FLAGS = MaskStyleFactory.noMask().build();

    public static final MaskStyle UNMASK_FLAGS;

    public static final MaskStyle ENCRYPT_FLAGS;

    public static final MaskStyle DEFAULT_FLAGS;

    /**
     * ViewSearch starts with this style, and findMaskTarget returns it when the view itself is
     * styled visible.
     */
    public static final MaskStyle VISIBLE_FLAGS;

    static {
        UNMASK_FLAGS = MaskStyleFactory.unmask().build();
        ENCRYPT_FLAGS = MaskStyle.builder().encrypt().build();
        DEFAULT_FLAGS = MaskStyleFactory.defaultFlags().build();
        VISIBLE_FLAGS = MaskStyleFactory.visible(false).build();
    }

    /**
     * Held weakly, so the manager does not keep the context alive; parseScreens stops once the
     * context has been collected.
     */
    public final WeakReference<Context> contextRef;

    /**
     * Keyed by normalized screen name. The "defaultScreen" entry is put there by the constructor,
     * and no method removes it, so getDefaultScreenMode and findScreenForView can read it without
     * a null check.
     */
    public final Map<String, ScreenRules> screens;

    public final TreeVisitor<View> viewWalker;

    public final RuleMerger screenResolver;

    /**
     * Parses the default mode, each screen's mode and each screen's mask strategy from
     * configuration.
     */
    public final Hasher screenParser;

    /**
     * Rule names a configured view may carry; buildInfo discards the whole rule set when any name
     * falls outside this set.
     */
    public final Set<String> supportedRules;

    /**
     * Rewritten on every configure call, even when the android section is empty.
     */
    public boolean includeVisibleBoundsFallback = false;

    public ScreenMaskingManager(Context context, TreeVisitor<View> walker) {
        this.contextRef = new WeakReference<>(context);
        this.screens = new HashMap<>();
        this.screens.put("defaultScreen", new ScreenRules("defaultScreen", 2));
        this.viewWalker = walker;
        this.screenResolver = new RuleMerger();
        this.screenParser = Hasher.getInstance();
        this.supportedRules = new HashSet<>(
                Collections.singletonList("hasBackgroundBitmapDrawable"));
    }

    public static ViewInfo buildViewInfo(View view, String viewName, MaskStyle flags,
            boolean isEmbeddedContext) {
        // Same as buildViewInfoDetailed with the view not marked as externally masked.
        return buildViewInfoDetailed(view, viewName, flags, isEmbeddedContext, false);
    }

    /**
     * Each optional field is read only when the flags ask for it. An id name is looked up only in
     * an embedded context and only when the view has an id, where -1 means none. A non-empty
     * selector in the flags wins over one derived from viewName. Path and rules are always empty
     * here.
     * Otherwise a replica of a rendered tree's node (a VisibleNode) gives its identifier as its id name.
     */
    public static ViewInfo buildViewInfoDetailed(View view, String viewName, MaskStyle flags,
            boolean isEmbeddedContext, boolean isExternallyMasked) {

        String tip = flags.includeTooltip() ? ViewUtils.asString(view.getTooltipText()) :
                null;
        String text = null;
        String hint = null;
        String inputType = null;
        // Text, hint and input type are only read from non-editable text views.
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (!(view instanceof EditText)) {
                text = flags.includeText() ? ViewUtils.asString(tv.getText()) : null;
                hint = flags.includeHint() ? ViewUtils.asString(tv.getHint()) : null;
                inputType = flags.includeInputType() ? ViewUtils.inputTypeName(tv.getInputType()) : null;
            }
        }
        // The tag is converted to a string on every call, but it is passed on only when the flags
        // include the tag.
        Object tag = view.getTag();
        String tagName = tag != null ?
                tag.toString() :
                null;
        int viewId = ViewUtils.getViewId(view);
        return new ViewInfo(viewId,
                isEmbeddedContext && viewId != -1 ? ViewUtils.getIdName(view) : view instanceof VisibleNode ? ((VisibleNode) view).getIdentifier() : null,
                flags.includeContentDescription() ? view.getContentDescription() : null,
                TextUtils.isEmpty(flags.getSelector()) ? LabelUtils.selectorFor(viewName) : flags.getSelector(),
                Collections.emptyList(),
                Collections.emptySet(),
                flags.includeClassName() ? view.getClass().getSimpleName() : null,
                flags.includeTag() ? tagName : null,
                text, hint, inputType, tip, view.hashCode(), flags, isExternallyMasked);
    }

    public static ScreenRules findScreenFor(ScreenMaskingManager manager, String screenName) {
        // Lets the anonymous mapper in resolveScreenRules reach findScreen on a given manager.
        return manager.findScreen(screenName);
    }

    public static boolean hasFlags(Pair<WeakReference<View>, MaskStyle> result) {
        // True only for a non-null result whose style is also non-null.
        return result != null && result.second != null;
    }

    public final ScreenRules findScreen(final String screenName) {
        if (TextUtils.isEmpty(screenName)) {
            LOG.log('i', "screen name is null, no screen rules to fetch.");
            return null;
        }
        // Names are normalized so lookups match the keys written by parseScreens and
        // applyViewFlags.
        return this.screens.get(NameNormalizer.normalize(screenName));
    }

    public final int getDefaultScreenMode() {
        return this.screens.get("defaultScreen").getMode();
    }

    public final void applyViewFlags(View view, MaskStyle flags) {
        ScreenRules targetScreen;
        // A screen name in the flags that is not yet known creates a new screen with the current
        // default mode, keyed by the normalized name but labelled with the raw name. Without a
        // screen name, the screen comes from the view's context.
        if (!TextUtils.isEmpty(flags.getScreenName())) {
            targetScreen = screens.get(NameNormalizer.normalize(flags.getScreenName()));
            if (targetScreen == null) {
                targetScreen = new ScreenRules(flags.getScreenName(), getDefaultScreenMode());
                screens.put(NameNormalizer.normalize(flags.getScreenName()), targetScreen);
            }
        } else {
            targetScreen = findScreenForView(view);
        }
        // Recorded with no view name and marked as externally masked. The flags must be non-null,
        // because their screen name is read above.
        targetScreen.addView(buildViewInfoDetailed(view, null, flags, false, true));
    }

    @Override
    public boolean isVisibleBoundsFallbackIncluded() {
        return includeVisibleBoundsFallback;
    }

    @Override
    public String hashScreen(ScreenState.ScreenStateKey key) {
        ScreenRules rules = getScreenRules(key);
        // Two states that resolve to rules with equal fields produce the same hex string, so the
        // result can tell whether a screen's rules changed.
        return Integer.toHexString(Objects.hash(rules.name, rules.mode, rules.maskStrategy,
                rules.unmaskViews, rules.encryptViews, rules.maskViews, rules.addedViews));
    }

    @Override
    public void unMaskView(View view, MaskStyle policy) {
        LOG.log('s', "on unMaskView, view=%s, flags=%s", ViewUtils.describe(view), policy);
        if (policy != null) {
            // A given policy is changed in place, so the caller's object also becomes unmasked.
            // Only a null policy gets a fresh unmask style.
            policy.markUnmasked();
        } else {
            policy = MaskStyleFactory.unmask().build();
        }

        applyViewFlags(view, policy);
    }

    @Override
    public int getMaskMode(ScreenState.ScreenStateKey state) {
        final ScreenRules screen = getScreenRules(state);
        // Falls back to the default screen's mode when no rules resolve.
        return screen != null ? screen.getMode() : getDefaultScreenMode();
    }

    @Override
    public Pair<WeakReference<View>, MaskStyle> findMaskTarget(View view, ScreenRules screen,
            String screenName) {
        // The view's own style decides first. Visible returns at once, and masked but not
        // overridable returns that style without walking. Only the remaining cases search the
        // subtree.
        final MaskStyle primary = screen.getStyle(view, screenName, false);
        if (primary.isVisible()) {
            return new Pair<>(new WeakReference<>(view), VISIBLE_FLAGS);
        }
        if (primary.isMasked() && !primary.isOverridable()) {
            return new Pair<>(new WeakReference<>(view), primary);
        }
        final ViewSearch walker = new ViewSearch(view, screenName, screen);
        this.viewWalker.visit(view, walker);

        return walker.getResult();
    }

    @Override
    public ScreenRules getScreenRules(ScreenState.ScreenStateKey key) {
        return resolveScreenRules(key.getScreenName(), key.getRuleNames(), key.getDefaultScreen());
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.MASKING_TYPES;
    }

    @Override
    public void hideView(View view, MaskStyle policy) {
        LOG.log('s', "on hideView, view=%s, flags=%s", ViewUtils.describe(view), policy);
        // Unlike unMaskView, the policy is passed through unchanged.
        applyViewFlags(view, policy);
    }

    public final Collection<ViewInfo> buildInfoList(Context appContext,
            Collection<Map<String, Object>> maskedViews,
            boolean encrypt, MaskStyle baseProperties) {

        final Collection<ViewInfo> result = new ArrayList<>();
        // Null or empty input returns null rather than an empty list. Entries that identify
        // nothing are skipped, so a non-empty input can still yield an empty list.
        if (maskedViews == null || maskedViews.isEmpty()) {
            return null;
        }

        for (final Map<String, Object> maskedView : maskedViews) {
            final ViewInfo view = buildInfo(appContext, maskedView, encrypt, baseProperties);
            if (view != null) {
                result.add(view);
            }
        }
        return result;
    }

    /**
     * Each key is read with String.valueOf, so non-string values become their text form, and a key
     * present with a null value becomes "null".
     */
    public final ViewInfo buildInfo(Context appContext, Map<String, Object> maskedView,
            boolean encrypt, MaskStyle baseProperties) {

        String stringId = null;
        int id = -1;
        if (maskedView.containsKey("id")) {
            stringId = String.valueOf(maskedView.get("id"));
            // The raw id string is kept beside the resolved id, so the entry still identifies
            // something when resolution yields -1.
            id = ViewUtils.resolveId(appContext, stringId);
        }
        String customAccLabel = null;
        if (maskedView.containsKey("accLabel")) {
            customAccLabel = String.valueOf(maskedView.get("accLabel"));
        }
        String selector = null;
        if (maskedView.containsKey("selector")) {
            selector = String.valueOf(maskedView.get("selector"));
        }

        @SuppressWarnings("unchecked") List<String> path = maskedView.containsKey("path") ?
                (List<String>) (maskedView.get("path")) : null;

        Set<String> rules = null;
        // Example: ["hasBackgroundBitmapDrawable"] is kept. ["hasBackgroundBitmapDrawable",
        // "other"] is discarded as a whole, leaving rules null.
        if (maskedView.containsKey("rules")) {
            rules = new HashSet<>(
                    (List<String>) (maskedView.get("rules")));
            if (!supportedRules.containsAll(rules)) {
                rules = null;
            }
        }

        String className = null;
        if (maskedView.containsKey("className")) {
            className = String.valueOf(maskedView.get("className"));
        }
        String tagName = null;
        if (maskedView.containsKey("tag")) {
            tagName = String.valueOf(maskedView.get("tag"));
        }
        String text = null;
        if (maskedView.containsKey("text")) {
            text = String.valueOf(maskedView.get("text"));
        }
        String hint = null;
        if (maskedView.containsKey("hint")) {
            hint = String.valueOf(maskedView.get("hint"));
        }
        String inputType = null;
        if (maskedView.containsKey("inputType")) {
            inputType = String.valueOf(maskedView.get("inputType"));
        }
        String tooltip = null;
        if (maskedView.containsKey("toolTipText")) {
            tooltip = String.valueOf(maskedView.get("toolTipText"));
        }
        MaskStyle.Builder propertiesBuilder = MaskStyleFactory.from(baseProperties);
        // Encrypted entries drop baseProperties. A non-empty "group" gives that group, a missing
        // group gives "default-enc", and an empty group keeps the base builder without encryption.
        if (encrypt) {
            if (maskedView.containsKey("group")) {
                final String groupName = String.valueOf(maskedView.get("group"));
                if (!TextUtils.isEmpty(groupName)) {
                    propertiesBuilder = MaskStyleFactory.forGroup(groupName).encrypt();
                }
            } else {
                propertiesBuilder = MaskStyleFactory.forGroup("default-enc").encrypt();
            }
        }
        // A Boolean true or a string parsing as true, in any case, sets omitAnalytics; every other
        // value leaves it unset.
        if (maskedView.containsKey("omitAnalytics")) {
            boolean b = false;
            final Object omitAnalytics = maskedView.get("omitAnalytics");
            if (omitAnalytics instanceof Boolean) {
                b = (boolean) omitAnalytics;
            } else if (omitAnalytics instanceof String) {
                b = Boolean.parseBoolean(String.valueOf(omitAnalytics));
            }
            if (b) {
                propertiesBuilder.omitAnalytics();
            }
        }

        // A present key always sets a touch mode. A value that names no constant, for example
        // "tap" becoming "TAP" with no such constant, falls back to NONE because the exception is
        // swallowed.
        if (maskedView.containsKey("touchMode")) {
            MaskStyle.TouchMode touchMode = MaskStyle.TouchMode.NONE;
            try {
                touchMode = MaskStyle.TouchMode.valueOf(
                        String.valueOf(maskedView.get("touchMode")).toUpperCase());
            } catch (final Throwable ignored) {
            }

            propertiesBuilder.touchMode(touchMode);
        }

        // An entry with no way to identify a view is dropped. Style-only keys such as
        // omitAnalytics or touchMode do not count as identifying.
        // An id that no resource has still names the nodes of a rendered tree.
        if (-1 == id &&
                TextUtils.isEmpty(stringId) &&
                TextUtils.isEmpty(customAccLabel) &&
                TextUtils.isEmpty(selector) &&
                TextUtils.isEmpty(className) &&
                TextUtils.isEmpty(tagName) &&
                TextUtils.isEmpty(text) &&
                TextUtils.isEmpty(hint) &&
                TextUtils.isEmpty(inputType) &&
                TextUtils.isEmpty(tooltip) &&
                CollectionUtils.isEmpty(path) &&
                CollectionUtils.isEmpty(rules)) {
            return null;
        }
        // No hash code is given, and the entry is marked as externally masked.
        return new ViewInfo(id, stringId, customAccLabel, selector, path,
                rules, className, tagName, text, hint, inputType, tooltip, null,
                propertiesBuilder.build(), true);
    }

    public final ScreenRules findScreenForContext(Context context) {
        if (context == null) {
            return null;
        }
        // Unwraps at most ten context wrappers looking for the hosting activity.
        int numOfIterations = 0;
        Activity contextActivity = null;
        // The last Activity met within ten steps wins. Example: a wrapper around an Activity is
        // unwrapped on the first pass, and the Activity is recorded on the second.
        while ((context instanceof ContextWrapper) && numOfIterations++ < 10) {
            if (context instanceof Activity) {
                contextActivity = (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (contextActivity != null) {
            // A ScreenAware activity names its own screen; any other activity uses its simple
            // class name.
            String screenName = contextActivity instanceof ScreenAware ?
                    ((ScreenAware) contextActivity).getScreenName() :
                    contextActivity.getClass().getSimpleName();
            return findScreen(screenName);
        }
        return null;
    }

    @Override
    public void configure(Config config) {
        // The fallback flag is set before the emptiness check, so an empty android section still
        // clears it but leaves every screen untouched.
        final Config android = config.getSection("sensitiveData").getSection("android");
        includeVisibleBoundsFallback = android.getBoolean("includeVisibleBoundsFallback",
                Boolean.FALSE);
        if (android.size() == 0) {
            LOG.log('d', "android isn\u2019t configured");
            return;
        }
        // The default screen gets the parsed mode here, and parseScreens then resets every screen
        // to that same mode.
        int defaultMode = screenParser.parseDefaultMode(android);
        this.screens.get("defaultScreen").setMode(defaultMode);
        parseScreens(android, defaultMode);
    }

    public final ScreenRules findScreenForView(View view) {
        if (view != null) {
            final ScreenRules screen =
                    findScreenForContext(view.getContext());
            if (screen != null) {
                return screen;
            } else if (view instanceof ViewGroup) {
                final ViewGroup group = (ViewGroup) view;
                if (group.getChildCount() > 0) {
                    final View child = group.getChildAt(0);
                    final ScreenRules possibleScreen =
                            findScreenForContext(child.getContext());
                    if (possibleScreen != null) {
                        return possibleScreen;
                    }
                }
            }
        }
        return this.screens.get("defaultScreen");
    }

    @SuppressWarnings("unchecked")
    public final ScreenRules resolveScreenRules(String screenName, List<String> ruleNames,
            String defaultScreen) {
        ScreenRules resolved;
        // The global screen exists only after parseGlobalConfig found global rules.
        ScreenRules globalScreen = this.screens.get("GLBX_digital_globalScreen");
        ScreenRules namedScreen = findScreen(screenName);
        List<ScreenRules> rulesScreens = null;
        if (!CollectionUtils.isEmpty(ruleNames)) {
            // Each rule name is looked up as a screen name; the list keeps the lookup results in
            // the order of ruleNames.
            rulesScreens = (List<ScreenRules>) CollectionUtils.map(ruleNames,
                    new BitmapConsumer<String, ScreenRules>() {
                        @Override
                        public ScreenRules map(String param) {
                            return findScreenFor(ScreenMaskingManager.this, param);
                        }
                    });
        }
        ScreenRules defaultScreenRules = findScreen(defaultScreen);
        ScreenRules defaultRules = this.screens.get("defaultScreen");
        if (globalScreen != null || namedScreen != null || !CollectionUtils.isEmpty(rulesScreens) ||
                defaultScreenRules != null) {
            // The default mode is captured before merging so that it can be restored in the
            // global-only case below.
            final int mode = defaultRules.getMode();
            resolved = this.screenResolver.merge(defaultRules, globalScreen, namedScreen,
                    rulesScreens, defaultScreenRules);
            // Only the global screen matched, so keep the default screen's mode.
            if (globalScreen != null && namedScreen == null && CollectionUtils.isEmpty(rulesScreens) &&
                    defaultScreenRules == null) {
                resolved.setMode(mode);
            }
        } else {
            resolved = defaultRules;
        }
        return resolved;
    }

    /**
     * Builds the global screen only when it has masked views, unmasked views or excludeOnSwipe. It
     * uses mode 0, strategy 0 and no encrypted views. Otherwise an existing global entry stays in
     * the map, already reset by parseScreens.
     */
    public final void parseGlobalConfig(Context appContext, Config config) {
        final Config global = config.getSection("global");
        final Collection<Map<String, Object>> maskedViews = global.getCollection("mask_views",
                Collections.emptyList());
        final Collection<Map<String, Object>> unmaskedViews =
                global.getCollection("unmask_views", Collections.emptyList());
        final Collection<ViewInfo> unmaskedViewsInfo =
                buildInfoList(appContext, unmaskedViews,
                        false, UNMASK_FLAGS);
        final Collection<ViewInfo> maskedViewsInfo = buildInfoList(appContext, maskedViews,
                false, MASK_FLAGS);
        boolean excludeOnSwipe = global.getBoolean("excludeOnSwipe",
                Boolean.FALSE);
        if (!CollectionUtils.isEmpty(maskedViewsInfo) ||
                !CollectionUtils.isEmpty(unmaskedViewsInfo) ||
                excludeOnSwipe) {
            this.screens.put("GLBX_digital_globalScreen",
                    new ScreenRules("GLBX_digital_globalScreen", 0,
                            unmaskedViewsInfo, maskedViewsInfo,
                            null, excludeOnSwipe, 0));
        }
    }

    /**
     * Order matters. Every screen is reset first, then global rules are parsed, then each listed
     * screen replaces its entry. A screen left out of the new configuration keeps its reset entry.
     */
    public final void parseScreens(Config config, int defaultMode) {
        Context appContext = this.contextRef.get();
        if (appContext == null) {
            LOG.log('s', "cant parse config with null context");
            return;
        }
        for (Map.Entry<String, ScreenRules> entry : this.screens.entrySet()) {
            entry.getValue().reset(defaultMode);
        }
        parseGlobalConfig(appContext, config);
        Collection<Map<String, Object>> screenRules =
                config.getCollection("screens", Collections.emptyList());
        LOG.log('d', "working on screens %s", this.screens);
        for (Map<String, Object> rules : screenRules) {
            // A missing "name" becomes the string "null" before normalizing.
            final String screenName = NameNormalizer.normalize(String.valueOf(rules.get("name")));
            final Object maskingMode = rules.get("mode");
            final Object strategyMode = rules.get("mask_strategy");
            int maskStrategy = screenParser.parseMaskStrategy(String.valueOf(strategyMode));
            // An unparsable or missing mode falls back to defaultMode.
            final int mode = screenParser.parseMode(String.valueOf(maskingMode), defaultMode);
            @SuppressWarnings("unchecked")
            Collection<Map<String, Object>> unmasked =
                    (Collection<Map<String, Object>>) rules.get("unmask_views");
            @SuppressWarnings("unchecked")
            Collection<Map<String, Object>> masked =
                    (Collection<Map<String, Object>>) rules.get("mask_views");
            @SuppressWarnings("unchecked")
            Collection<Map<String, Object>> encrypt =
                    (Collection<Map<String, Object>>) rules.get("encrypt_views");
            Collection<ViewInfo> unmaskViews = buildInfoList(appContext, unmasked,
                    false, UNMASK_FLAGS);
            Collection<ViewInfo> maskViews = buildInfoList(appContext, masked,
                    false, MASK_FLAGS);
            Collection<ViewInfo> encryptViews = buildInfoList(appContext, encrypt,
                    true, ENCRYPT_FLAGS);
            boolean excludeOnSwipe = false;
            // Only a real Boolean counts; the string "true" leaves excludeOnSwipe false.
            final Object explicitExclude = rules.get("excludeOnSwipe");
            if (explicitExclude instanceof Boolean) {
                excludeOnSwipe = (boolean) explicitExclude;
            }
            final List<ViewInfo> shouldInherit = new ArrayList<>();
            // Views added at runtime through applyViewFlags survive a reparse by being copied onto
            // the new screen.
            if (this.screens.containsKey(screenName)) {
                ScreenRules current = this.screens.get(screenName);
                shouldInherit.addAll(current.getAddedViews());
            }
            final ScreenRules parsedScreen =
                    new ScreenRules(screenName, mode, unmaskViews, maskViews,
                            encryptViews, excludeOnSwipe, maskStrategy);
            parsedScreen.addViews(shouldInherit);
            this.screens.put(NameNormalizer.normalize(screenName), parsedScreen);
        }
    }

    /**
     * Walks a view hierarchy looking for a masked view, remembering an overridable match as a fallback.
     */
    public static class ViewSearch extends TreeVisitor.ViewNodeVisitor {

        public final String viewName;

        public final ScreenRules screen;

        /**
         * Begins as the start view with VISIBLE_FLAGS. It is replaced only by a non-overridable
         * masked match, which also stops the walk.
         */
        public Pair<WeakReference<View>, MaskStyle> primaryResult;

        /**
         * Keeps the last overridable masked match seen, so a later overridable match replaces an
         * earlier one.
         */
        public Pair<WeakReference<View>, MaskStyle> fallbackResult;

        public ViewSearch(View view, String viewName, ScreenRules screen) {
            this.primaryResult =
                    new Pair<>(new WeakReference<>(view), VISIBLE_FLAGS);
            this.fallbackResult =
                    new Pair<>(new WeakReference<>(view), VISIBLE_FLAGS);
            this.viewName = viewName;
            this.screen = screen;
        }

        @Override
        public TreeVisitor.VisitResult evaluateView(View view) {
            // Each visited view is described with DEFAULT_FLAGS outside an embedded context and
            // matched against the screen together with its class. Visible and unmasked views let
            // the walk continue.
            MaskStyle policy = screen.matchStyle(
                    buildViewInfo(view, viewName, DEFAULT_FLAGS, false),
                    view.getClass());
            if (policy.isVisible()) {
                return TreeVisitor.VisitResult.Continue;
            }
            if (policy.isMasked()) {
                if (policy.isOverridable()) {
                    fallbackResult =
                            new Pair<>(new WeakReference<>(view), policy);
                    return TreeVisitor.VisitResult.Continue;
                }
                primaryResult =
                        new Pair<>(new WeakReference<>(view), policy);
                return TreeVisitor.VisitResult.Stop;
            }
            return TreeVisitor.VisitResult.Continue;
        }

        public Pair<WeakReference<View>, MaskStyle> getResult() {
            // The primary result wins only when its style reports masked. Otherwise the fallback
            // is returned, which is still the start view with VISIBLE_FLAGS when no overridable
            // match was found.
            return primaryResult.second.isMasked() ? primaryResult : fallbackResult;
        }
    }
}

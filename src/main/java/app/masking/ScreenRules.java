package app.masking;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import agent.core.MaskStyle;

/**
 * One screen's masking rules: its mode and mask strategy, the views its configuration unmasks,
 * encrypts and masks, and the views added at runtime (newest first), which outlive a reset.
 * Mode 0 masks nothing, and mode 5 marks a sensitive screen that is neither captured nor
 * snapshotted.
 */
public class ScreenRules {

    public static final int SENSITIVE_MODE = 5;

    public final String name;
    public int mode;
    public int maskStrategy;
    public boolean excludeOnSwipe;
    public final List<ViewInfo> unmaskViews = new ArrayList<>();
    public final List<ViewInfo> encryptViews = new ArrayList<>();
    public final List<ViewInfo> maskViews = new ArrayList<>();
    public final List<ViewInfo> addedViews = new ArrayList<>();

    public ScreenRules(String name, int mode) {
        this(name, mode, null, null, null, false, 0);
    }

    public ScreenRules(String name, int mode, Collection<ViewInfo> unmaskViews,
            Collection<ViewInfo> maskViews, Collection<ViewInfo> encryptViews,
            boolean excludeOnSwipe, int maskStrategy) {
        this.name = name;
        this.mode = mode;
        this.maskStrategy = maskStrategy;
        this.excludeOnSwipe = excludeOnSwipe;
        addAll(this.unmaskViews, unmaskViews);
        addAll(this.maskViews, maskViews);
        addAll(this.encryptViews, encryptViews);
    }

    static void addAll(List<ViewInfo> list, Collection<ViewInfo> views) {
        if (views != null) {
            list.addAll(views);
        }
    }

    public int getMode() {
        return mode;
    }

    public int getMaskType() {
        return maskStrategy;
    }

    public boolean shouldMask() {
        return mode != 0;
    }

    public boolean isSensitive() {
        return mode == SENSITIVE_MODE;
    }

    public boolean isIgnored() {
        return mode == SENSITIVE_MODE;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void addView(ViewInfo view) {
        addedViews.add(0, view);
    }

    public void addViews(Collection<ViewInfo> views) {
        addedViews.addAll(views);
    }

    public List<ViewInfo> getAddedViews() {
        return addedViews;
    }

    /**
     * Drops what the configuration set, down to the default mode; the views added at runtime stay.
     */
    public void reset(int defaultMode) {
        mode = defaultMode;
        maskStrategy = 0;
        unmaskViews.clear();
        encryptViews.clear();
        maskViews.clear();
        excludeOnSwipe = false;
    }

    public MaskStyle getStyle(View view, String viewName, boolean isEmbeddedContext) {
        return matchStyle(ScreenMaskingManager.buildViewInfo(view, viewName,
                ScreenMaskingManager.DEFAULT_FLAGS, isEmbeddedContext), view.getClass());
    }

    /**
     * The style of the first entry that matches: runtime views, then unmasked, encrypted and
     * masked ones. With none, a style that neither masks nor shows.
     */
    public MaskStyle matchStyle(ViewInfo view, Class<?> viewClass) {
        for (List<ViewInfo> entries : Arrays.asList(addedViews, unmaskViews, encryptViews, maskViews)) {
            for (ViewInfo entry : entries) {
                if (entry.matches(view, viewClass)) {
                    return entry.flags;
                }
            }
        }
        return ScreenMaskingManager.NO_MASK_FLAGS;
    }

    @Override
    public String toString() {
        return name + "{mode=" + mode + ", mask=" + maskViews.size() + ", unmask=" + unmaskViews.size()
                + ", encrypt=" + encryptViews.size() + ", added=" + addedViews.size() + "}";
    }
}

package app.masking;

import android.util.Pair;
import android.view.View;

import java.lang.ref.WeakReference;

import agent.core.MaskStyle;
import tracking.ScreenState;

/**
 * Answers which masking rules apply to a screen and to a view (service 7).
 */
public interface MaskingHandler {

    ScreenRules getScreenRules(ScreenState.ScreenStateKey key);

    int getMaskMode(ScreenState.ScreenStateKey key);

    Pair<WeakReference<View>, MaskStyle> findMaskTarget(View view, ScreenRules screen, String screenName);

    void hideView(View view, MaskStyle policy);

    void unMaskView(View view, MaskStyle policy);

    boolean isVisibleBoundsFallbackIncluded();

    /**
     * A hash of the rules that a screen is masked by, so replays can tell masked screens apart.
     */
    String hashScreen(ScreenState.ScreenStateKey key);
}

package app.capture;

import app.function.ViewPredicate;
import app.view.MaskableView;

/**
 * Filters for the masked views of a screen.
 */
public final class ViewConstants {

    /**
     * Keeps the views masked as a whole, not only their text.
     */
    public static final ViewPredicate<MaskableView> ROOT_FILTER = new ViewPredicate<MaskableView>() {
        @Override
        public boolean test(MaskableView view) {
            return !view.getMaskStyle().isTextOnly();
        }
    };

    private ViewConstants() {
    }
}

package app.adapters;

import android.view.View;

/**
 * Prepares an edit text for recording (service 8).
 */
public interface EditTextAdapter {

    /**
     * @return true when the view was adapted
     */
    boolean adapt(View view);
}

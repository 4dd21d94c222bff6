package viewtree;

import android.view.View;
import android.widget.EditText;

import replay.ReplayRecorder;

/**
 * Whether fragments are tracked (not for React Native hosts), and what a shown fragment gets:
 * its focused edit text is adapted for input recording.
 */
public class FragmentConfig {
    public final ReplayRecorder inputRecorder;
    public final boolean trackFragments;

    public FragmentConfig(ReplayRecorder inputRecorder, boolean trackFragments) {
        this.inputRecorder = inputRecorder;
        this.trackFragments = trackFragments;
    }

    public void onFragmentShown(View fragmentView) {
        View focused = fragmentView != null ? fragmentView.findFocus() : null;
        if (focused instanceof EditText) {
            inputRecorder.adapt(focused);
        }
    }
}

// Stand-in for the Flutter embedding's activity binding: f is the activity the engine is shown in.
package v8;

import android.app.Activity;

public class c_2 {
    private final Activity activity;

    public c_2(Activity activity) {
        this.activity = activity;
    }

    public Activity f() {
        return activity;
    }
}

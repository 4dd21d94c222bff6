package cleanup;

import android.content.Context;

import util.KeyValueStorage;

/**
 * Reaches the session data the SDK stored on the device (the stored configuration), to wipe it;
 * the user's choices stay.
 */
public class SessionCleaner {
    public final Context context;

    public SessionCleaner(Context context) {
        this.context = context;
    }

    public KeyValueStorage getStorage() {
        return new KeyValueStorage(context);
    }
}

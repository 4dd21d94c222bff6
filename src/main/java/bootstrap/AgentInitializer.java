/*
 * Validates that a session may start, in a fixed order: app id, server url, then records an
 * Activity found in the settings, then checks the stored opt-out flag. The first failure throws a
 * SessionException whose code tells the caller which check failed.
 */
package bootstrap;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import app.service.SdkInfoProvider;
import startup.SessionException;
import util.ActivityClassHolder;
import util.PreferenceStore;

/**
 * Checks that a session may start: an app id and a server url are given (codes 1 and 2) and the
 * user has not opted out (code 8).
 */
public class AgentInitializer {
    public final Application application;
    public final AgentSettings settings;
    public final SdkInfoProvider sdkInfo;

    public AgentInitializer(Application application, AgentSettings settings, SdkInfoProvider sdkInfo) {
        this.application = application;
        this.settings = settings;
        this.sdkInfo = sdkInfo;
    }

    public static Application resolveApplication(Context context) {
        // Returns the context itself when it already is the Application; otherwise it casts the
        // context's application context.
        return context instanceof Application ? (Application) context : (Application) context.getApplicationContext();
    }

    public void initialize() throws SessionException {
        if (TextUtils.isEmpty(sdkInfo.getString("appId"))) {
            throw new SessionException(1, "An application id is required to start a session");
        }
        if (TextUtils.isEmpty(sdkInfo.getString("url"))) {
            throw new SessionException(2, "A server url is required to start a session");
        }
        // The settings map can hold any object under "activity", and only an actual Activity is
        // handed to ActivityClassHolder. This happens before the opt-out check, so the activity is
        // stored even when the session is then refused.
        Object activity = settings.getValues().get("activity");
        if (activity instanceof Activity) {
            ActivityClassHolder.setActivity((Activity) activity);
        }
        if (new PreferenceStore(application).getBoolean("optOut", false)) {
            throw new SessionException(8, "The user has opted out from session monitoring");
        }
    }
}

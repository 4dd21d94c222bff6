/*
 * Static entry points for the host app, each forwarding to the agent that
 * DefaultAgent.getInstance() returns at the time of the call. Calls that need a running session
 * check isStarted first: pauseSession, resumeSession, endScreen, mask and unmask do nothing
 * without one, startScreen throws a ValidationException, and reportCustomEvent logs a warning and
 * drops the event. There are two ways in: start hands a built SdkConfig to initialize, and
 * startFromInternalModule joins an agent through a Flutter bridge.
 */
package agent.core;

import android.content.Context;
import android.view.View;

import java.util.Map;

import app.events.CustomEventReporter;
import app.flutter.FlutterEngineAccess;
import app.logging.Logger;
import app.logging.LoggerFactory;
import errors.SdkException;
import errors.ValidationException;
import hybrid.FlutterConfig;

/**
 * The SDK's public API: each call reaches the running agent.
 */
public final class FocusHelper {
    public static final Logger LOG = LoggerFactory.getLogger(FocusHelper.class);

    private FocusHelper() {
    }

    /**
     * Fetched anew on every call rather than kept in a field.
     */
    static SessionAgent agent() {
        return DefaultAgent.getInstance();
    }

    public static void register(SessionListener listener) {
        agent().addListener(listener);
    }

    public static void start(SdkConfig config) throws SdkException {
        // ExampleApp's MainActivity calls this from onCreate with the url from its Intent, and
        // prints the SdkException if the session does not start.
        agent().initialize(config);
    }

    /**
     * Used when another module of the host started the agent: the Flutter bridge joins it.
     */
    public static void startFromInternalModule(FlutterConfig bridge) {
        // Sets the agent's fields directly instead of going through initialize, marking it opted
        // in; the bridge's class names are applied only when it has some.
        SessionAgent agent = agent();
        agent.optedIn = true;
        agent.flutterConfig = bridge;
        if (bridge.getClassNames() != null) {
            agent.applyComponentInfo(bridge.getClassNames());
        }
    }

    /**
     * Reached by the plugin's hook with the host's Flutter engine.
     */
    public static void setFlutterEngineAccess(FlutterEngineAccess access) {
        agent().setFlutterEngineAccess(access);
    }

    public static void stop() {
        agent().stopSession();
    }

    public static boolean isStarted() {
        return agent().isStarted();
    }

    public static void pauseSession() {
        if (isStarted()) {
            agent().setRecording(false);
        }
    }

    public static void resumeSession() {
        if (isStarted()) {
            agent().setRecording(true);
        }
    }

    public static String getSessionId() {
        return agent().getCurrentSessionId();
    }

    public static String generateSessionLink() {
        return agent().buildReplayUrl();
    }

    public static Map<String, String> getIntegrationTokens(int integration) {
        return agent().getIntegrationAttributes(integration);
    }

    public static boolean isIntegrationTokensReady(int integration) {
        return agent().isFeatureEnabled(integration);
    }

    /**
     * The named screen starts after the delay, and lasts until endScreen or the next one.
     */
    public static void startScreen(String screenName, int delayMillis) throws SdkException {
        // The name is checked before the session, so an empty name is rejected even when no
        // session runs.
        if (screenName == null || screenName.isEmpty()) {
            throw new ValidationException("A screen name is required");
        }
        if (!isStarted()) {
            throw new ValidationException("Session is not started, can't start screen %s", screenName);
        }
        agent().recordScreen(screenName, delayMillis);
    }

    public static void endScreen() {
        if (isStarted()) {
            // A null name with no delay ends the current screen.
            agent().recordScreen(null, 0);
        }
    }

    public static void reportCustomEvent(String name, Map<String, Object> parameters) {
        if (!isStarted()) {
            LOG.log('w', "Session is not started, custom event %s is dropped", name);
            return;
        }
        new CustomEventReporter(name, agent().getEventStore(), parameters).report();
    }

    public static void optIn(Context context) {
        agent().optIn(context);
    }

    public static void optOut(Context context) {
        agent().optOut(context);
    }

    public static void trackView(View view) throws SdkException {
        agent().checkViewType(view);
    }

    public static void mask(View view) {
        if (isStarted()) {
            // Uses the default style: masked, not overridable, and the text is not encrypted.
            agent().getMaskingHandler().hideView(view, MaskStyle.builder().build());
        }
    }

    public static void unmask(View view) {
        if (isStarted()) {
            agent().getMaskingHandler().unMaskView(view, null);
        }
    }
}

/*
 * Bridges a Flutter method channel to the FocusHelper session calls on Android. Dart calls arrive
 * in onMethodCall, which checks their arguments in private helpers and forwards them to
 * FocusHelper, answering most commands with the string "Yes". In the other direction,
 * sessionListener and renderTreeHandler send session events and render-tree requests back to Dart
 * by posting channel.invokeMethod calls onto a main-thread handler. The engine and activity
 * lifecycle callbacks fill the shared context, activity, handler and channel fields, so
 * onAttachedToEngine must run before any channel traffic or SDK start.
 */
package glassbox.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import agent.core.FocusHelper;
import agent.core.MethodResult;
import agent.core.SdkConfig;
import agent.core.SessionListener;

import errors.SdkException;

import hooks.ActivityLookup;

import io.flutter.embedding.android.FlutterSurfaceView;
import io.flutter.embedding.android.p_2;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.flutter.FlutterEngineAccess;

public class GlassboxPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Created in onAttachedToEngine and used both for incoming calls and for outgoing invokeMethod
     * calls from the listener and render-tree handler.
     */
    private MethodChannel channel;

    /**
     * Weak references let the application context and activity be collected; every reader must
     * handle get() returning null, as startSdk and the "startTrackingWebView" branch do.
     */
    private WeakReference<Context> contextRef = new WeakReference<>(null);
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * Set only in onAttachedToEngine(). The session listener and the render tree handler post
     * through it, so they must not fire before onAttachedToEngine() has run.
     */
    private Handler handler;

    /**
     * Registered with FocusHelper in startSdk; each callback that reaches Dart re-posts to
     * handler, so its channel call runs on the main looper whatever thread the callback arrives
     * on.
     */
    private final SessionListener sessionListener = new SessionListener() {
        @Override
        public void onSessionStarted(Map<String, Object> userDetails) {
            // The try covers only the post call; an exception thrown later inside run() on the
            // main thread is not caught here.
            try {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        channel.invokeMethod("sessionStarted", userDetails);
                    }
                });
            } catch (Exception e) {
                Log.e("GlassboxPluginReport", "error sending: " + e.getMessage());
            }
        }

        @Override
        public void onSessionStopped() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod("sessionStopped", null);
                }
            });
        }

        @Override
        public void onConfigurationUpdated(Map<String, Object> config) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod("configurationUpdated", config);
                }
            });
        }

        @Override
        public void onSessionInitialized() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod("sessionInitialized", null);
                }
            });
        }

        @Override
        public void onSessionFailed(Throwable error) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod("sessionFailedWithError", error.getLocalizedMessage());
                }
            });
        }

        @Override
        public void onSessionExcluded(String reason, Map<String, Object> screen) {
            // The map is built on the calling thread before posting, and Dart receives it with two
            // keys, "reason" and "configuration".
            Map<String, Object> map = new HashMap<>();
            map.put("reason", reason);
            map.put("configuration", screen);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    channel.invokeMethod("sessionExcluded", map);
                }
            });
        }

        @Override
        public void onSessionWarning(String warning) {
            // The only callback that is not forwarded to Dart; the warning is just written to the
            // Android log.
            Log.w("GlassboxPluginReport", String.format("onSessionWarning %s", warning));
        }
    };

    /**
     * Registered through ActivityLookup.hook, so FocusHelper can ask Dart for its render tree and
     * can locate the Flutter surface in the current activity.
     */
    private final FlutterEngineAccess renderTreeHandler = new FlutterEngineAccess() {
        @Override
        public void requestRenderTree(final MethodResult callback) {
            // postAtFrontOfQueue puts this request ahead of any session events already queued on
            // the main looper, so the render tree is fetched before they are delivered.
            handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    // Each outcome is relayed to callback. notImplemented() becomes an error
                    // whose three fields all read "notImplemented".
                    channel.invokeMethod("getFlutterRenderTree", null, new MethodChannel.Result() {

                        @Override
                        public void success(Object result) {
                            callback.success(result);
                        }

                        @Override
                        public void error(String errorCode, String errorMessage, Object errorDetails) {
                            callback.error(errorCode, errorMessage, errorDetails);
                        }

                        @Override
                        public void notImplemented() {
                            callback.error("notImplemented", "notImplemented", "notImplemented");
                        }
                    });
                }
            });

        }

        @Override
        public View getFlutterView() {
            // Returns null when no activity has been attached or the weak reference has been
            // cleared; otherwise searches that activity's window.
            return (activityRef == null || activityRef.get() == null) ? null : findFlutterView(activityRef.get());
        }
    };

    private View findFlutterView(Activity activity) {
        // Starts the search at the decor view, the root of the activity's whole view hierarchy.
        return findFlutterViewIn((ViewGroup) activity.getWindow().getDecorView());
    }

    /**
     * Depth-first in child order. The first FlutterSurfaceView found wins, and null means none exists under view.
     */
    private View findFlutterViewIn(View view) {
        if (view instanceof FlutterSurfaceView) {
            return view;
        }
        else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = findFlutterViewIn(vg.getChildAt(i));
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    private Map<String, String> getIntegrationTokens(MethodCall call) {
        // Both a missing argument map and a missing or null "type" entry end in the same
        // IllegalArgumentException, which onMethodCall lets propagate.
        if (call.arguments == null || call.argument("type") == null) {
            throw new IllegalArgumentException("getIntegrationTokens function must contain integration type as arg");
        }
        // Lower-casing makes the match ignore case, so an upper-case spelling of either accepted
        // type maps to the same code; a non-String type throws ClassCastException here.
        String integrationType = ((String)call.argument("type")).toLowerCase();
        // integration codes: 0 = AppsFlyer, 1 = Crashlytics
        switch (integrationType) {
            case "crashlytics":
                return FocusHelper.getIntegrationTokens(1);
            case "appsflyer":
                return FocusHelper.getIntegrationTokens(0);
        }

        // Reached for any type that matches neither case, and reports the lower-cased value.
        throw new IllegalArgumentException("invalid integration type: " + integrationType);
    }

    /**
     * Checks run in order: arguments present, "appid" key, "url" key, then an attached context;
     * the first one missing throws before any builder is made.
     */
    private void startSdk(MethodCall call) {
        if (call.arguments == null) {
            throw new IllegalArgumentException("start function must contain url and appid args");
        }

        Map<String, Object> args = (Map<String, Object>) call.arguments();

        if (!args.containsKey("appid")) {
            throw new IllegalArgumentException("args n start must contain appid");
        }

        if (!args.containsKey("url")) {
            throw new IllegalArgumentException("args n start must contain url");
        }

        Context context = contextRef.get();

        // contextRef is set only in onAttachedToEngine, so a "start" before the engine attaches
        // ends here.
        if (context == null) {
            throw new IllegalArgumentException("App context is required to start glassbox plugin");
        }

        String appid = (String) args.get("appid");
        String url = (String) args.get("url");
        String customId = null;
        // Absent flags default to off; "hybridMode" and "cuid" are read only when their keys
        // exist.
        boolean isInternalPolicy = args.containsKey("internalConfigurationPolicy") ? (Boolean) args.get("internalConfigurationPolicy") : false;
        boolean useHybridMode = false;

        if (args.containsKey("hybridMode")) {
            useHybridMode = (boolean) args.get("hybridMode");
        }

        if (args.containsKey("cuid")) {
            customId = (String) args.get("cuid");
        }

        List<String> screensToExclude = new ArrayList<>();
        // Entries that are not strings are dropped, so ["home", 3, "cart"] becomes ["home",
        // "cart"]; a value that is not a Collection is ignored as if absent.
        if (args.containsKey("screensToExclude") && args.get("screensToExclude") instanceof Collection) {
            Collection<Object> objectArray = (Collection) args.get("screensToExclude");
            for (Object object : objectArray) {
                if (object instanceof String) {
                    screensToExclude.add((String)object);
                }
            }
        }

        try {
            // The activity may be null when no activity is attached yet; it is passed to the
            // builder as it is.
            SdkConfig.Builder builder = SdkConfig.Builder.builder()
                    .context(context)
                    .activity(activityRef.get())
                    .url(url)
                    .bridge(p_2.a())
                    .appId(appid)
                    .sdkType("Flutter");
            // Each optional setting is applied only when it was supplied, leaving the builder's
            // defaults otherwise.
            if (useHybridMode) {
                builder.enableHybridMode();
            }
            if (customId != null) {
                builder.customUserId(customId);
            }
            if (isInternalPolicy) {
                builder.internalPolicy();
            }
            if (!screensToExclude.isEmpty()) {
                builder.excludedScreens(screensToExclude);
            }
            // The listener and render-tree handler are registered before start so callbacks raised
            // during startup are not missed.
            FocusHelper.register(sessionListener);
            registerRenderTreeHandler();
            FocusHelper.start(builder.build());
        } catch (SdkException e) {
            Log.e("GlassboxPluginReport", "Failed to Glassbox SDK start", e);
        }

    }

    private void reportCustomEvent(MethodCall call) {
        if (call.arguments == null) {
            throw new IllegalArgumentException("args in reportCustomEvent can't be empty");
        }

        Map<String, Object> args = (Map<String, Object>) call.arguments();

        if (!args.containsKey("eventName")) {
            throw new IllegalArgumentException("args in reportCustomEvent must contain eventName");
        }


        // "eventParams" is optional; when absent, a null map is passed on.
        FocusHelper.reportCustomEvent((String)args.get("eventName"), (Map<String, Object>)args.get("eventParams"));
    }

    /**
     * Both arguments are optional: a missing "delayMs" becomes 0 and a missing "screenName" is
     * passed on as null.
     */
    private void startScreen(MethodCall call) {
        String screenName = (String) call.argument("screenName");
        Integer finalDelay = (Integer) call.argument("delayMs");

        int delay = finalDelay != null ? finalDelay : 0;

        try {
            FocusHelper.startScreen(screenName, delay);
        } catch (SdkException e) {
            // Start failures are only logged, so the Dart "startScreen" call is still answered
            // with "Yes".
            Log.e("GlassboxPluginReport", "Failed to start screen " + screenName + " with delay " + delay, e);
        }
    }

    private void registerRenderTreeHandler() {
        // Reached from onAttachedToEngine(), from startSdk and from "startFromInternalModule", so
        // this can run more than once per plugin instance.
        ActivityLookup.hook(FocusHelper.class, renderTreeHandler, 2, 3, 4, 5, 6);
    }

    private boolean isIntegrationTokensReady(MethodCall call) {
        // Unlike getIntegrationTokens, only the "type" entry is checked, not the argument map as a
        // whole.
        String type = (String) call.argument("type");

        if (type == null) {
            throw new IllegalArgumentException("isIntegrationTokensReady function must contain integration type as arg");
        }

        String typeString = type.toLowerCase();

        // integration codes: 0 = AppsFlyer, 1 = Crashlytics
        switch (typeString) {
            case "crashlytics":
                return FocusHelper.isIntegrationTokensReady(1);
            case "appsflyer":
                return FocusHelper.isIntegrationTokensReady(0);
        }

        throw new IllegalArgumentException("invalid integration type: " + typeString);
    }

    private boolean startTrackingWebViews(Activity activity) {
         // Searches the activity's whole hierarchy from the decor view; onMethodCall ignores the
         // returned flag.
         return trackWebViewIn((ViewGroup) activity.getWindow().getDecorView());
    }

    /**
     * Depth-first in child order, stopping at the first WebView that FocusHelper tracks without
     * error.
     */
    private boolean trackWebViewIn(View view) {
        if (view instanceof WebView) {
            try {
                FocusHelper.trackView(view);
                Log.i("GlassboxPluginReport", "Successfully started to track view " + view);
                return true;
            }
            catch (SdkException e) {
                // After a failed track the search goes on, and since WebView is itself a ViewGroup
                // its children are searched next.
                Log.e("GlassboxPluginReport", "Failed to track view", e);
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                boolean trackedSuccessfully = trackWebViewIn(vg.getChildAt(i));
                if (trackedSuccessfully) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onAttachedToActivity(final ActivityPluginBinding binding) {
        // Replaces the activity reference on each attach; the two detach callbacks leave the old
        // reference in place, where it stays until the activity is collected.
        activityRef = new WeakReference<>(binding.getActivity());
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(final ActivityPluginBinding binding) {
        activityRef = new WeakReference<>(binding.getActivity());
    }

    @Override
    public void onDetachedFromActivity() {

    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        contextRef = new WeakReference<>(context);
        // The handler is bound to the main looper so every posted invokeMethod call runs on the
        // platform thread that the channel requires.
        handler = new Handler(context.getMainLooper());
        channel = new MethodChannel(binding.getBinaryMessenger(), "glassbox_flutter_plugin");
        channel.setMethodCallHandler(this);
        // Runs last because renderTreeHandler depends on handler and channel, which the lines
        // above have just set.
        registerRenderTreeHandler();
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Stops incoming calls only; channel and handler stay set, so listener events can still be
        // posted afterwards.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // IllegalArgumentException from the helpers propagates out of onMethodCall without result
        // being answered.
        switch (call.method) {
            case "start":
                startSdk(call);
                // "Yes" is the success acknowledgement Dart receives for commands that have no
                // result of their own.
                result.success("Yes");
                break;
            case "stop":
                FocusHelper.stop();
                result.success("Yes");
                break;
            case "isStarted":
                result.success(FocusHelper.isStarted());
                break;
            case "pauseSession":
                FocusHelper.pauseSession();
                result.success("Yes");
                break;
            case "resumeSession":
                FocusHelper.resumeSession();
                result.success("Yes");
                break;
            case "sessionId":
                result.success(FocusHelper.getSessionId());
                break;
            case "generateSessionLink":
                result.success(FocusHelper.generateSessionLink());
                break;
            case "integrationTokens":
                result.success(getIntegrationTokens(call));
                break;
            case "endScreen":
                FocusHelper.endScreen();
                result.success("Yes");
                break;
            case "reportCustomEvent":
                reportCustomEvent(call);
                result.success("Yes");
                break;
            case "isIntegrationTokensReady":
                result.success(isIntegrationTokensReady(call));
                break;
            case "optOut":
                // The context is null if the engine has not attached yet, and it is passed to
                // FocusHelper as it is.
                FocusHelper.optOut(contextRef.get());
                result.success("Yes");
                break;
            case "optIn":
                FocusHelper.optIn(contextRef.get());
                result.success("Yes");
                break;
            case "startScreen":
                startScreen(call);
                result.success("Yes");
                break;
            case "startFromInternalModule":
                FocusHelper.startFromInternalModule(p_2.a());
                registerRenderTreeHandler();
                result.success("Yes");
                break;
            case "startTrackingWebView":
                // Answered with "Yes" even when no activity is attached or no WebView was tracked.
                if (activityRef != null && activityRef.get() != null) {
                    startTrackingWebViews(activityRef.get());
                }
                result.success("Yes");
                break;
            default:
                // Any unrecognised call.method is answered with result.notImplemented().
                result.notImplemented();
        }
    }
}

package glassbox.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.clarisite.mobile.ClarisiteService;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import agent.core.DefaultAgent;
import agent.core.SessionAgent;
import app.windowing.ViewLookup;
import io.flutter.embedding.android.FlutterSurfaceView;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * A shown Activity with the Flutter surface (200 x 300), a fresh agent, the stand-in engine with
 * the plugin attached to both, and a Dart side that keeps the plugin's calls and answers the
 * render tree with tree (an Exception: an error; null: not implemented).
 */
public class FlutterHost {
    public static final String CHANNEL = "glassbox_flutter_plugin";
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final FlutterSurfaceView surface = new FlutterSurfaceView(activity);
    public final FlutterEngine engine = new FlutterEngine(activity.getApplicationContext());
    public final GlassboxPlugin plugin = new GlassboxPlugin();
    public final List<MethodCall> dartCalls = new CopyOnWriteArrayList<>();
    public volatile Object tree;
    public final SessionAgent agent;

    public FlutterHost(boolean withSurface) {
        DefaultAgent.instance = null;
        agent = DefaultAgent.getInstance();
        FrameLayout root = new FrameLayout(activity);
        if (withSurface) {
            root.addView(surface, new ViewGroup.LayoutParams(200, 300));
        }
        activity.setContentView(root);
        engine.setDartHandler(CHANNEL, (call, result) -> {
            dartCalls.add(call);
            if (result == null) {
                return;
            }
            if (tree instanceof Exception) {
                result.error("dart", ((Exception) tree).getMessage(), call.method);
            } else if (tree != null) {
                result.success(tree);
            } else {
                result.notImplemented();
            }
        });
        engine.add(plugin);
        engine.attachToActivity(activity);
        idle();
    }

    public static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Waits for the plugin to call the method on the Dart side; its arguments. */
    public Object awaitDart(String method) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            for (MethodCall call : dartCalls) {
                if (call.method.equals(method)) {
                    return call.arguments;
                }
            }
        }
        throw new AssertionError(method + " never came, only " + dartCalls.size() + " calls");
    }

    /** As Android would, the host runs the SDK's service for the uploads it asked for. */
    public void runServices() {
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            Robolectric.buildService(ClarisiteService.class, intent).create().startCommand(0, 1);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Reply call(String method, Object arguments) {
        Reply reply = new Reply();
        engine.invokeMethod(CHANNEL, method, arguments, reply);
        idle();
        return reply;
    }

    /**
     * The running agent's services for the Flutter capture: with engines, the plugin hands the
     * agent its engine access (29) and bridge (30) over the channel; without, a fresh agent has none.
     */
    public ViewLookup services(boolean withEngines) {
        DefaultAgent.instance = withEngines ? agent : new DefaultAgent();
        if (withEngines) {
            call("startFromInternalModule", null);
        }
        return DefaultAgent.instance.new ServiceLocator();
    }

    public static class Reply implements MethodChannel.Result {
        public Object value;
        public String error;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            error = errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
        }
    }
}

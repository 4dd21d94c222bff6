package example;

import static glassbox.plugin.FlutterHost.map;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import capture.TrackingEvent;
import events.EventQueueImpl;
import glassbox.plugin.FlutterHost;
import io.flutter.plugin.common.MethodCall;
import stubs.server.CollectionServer;

/**
 * The example's Flutter host, run under Robolectric with `mvn -B test -Dtest=FlutterExample`: the
 * stand-in engine attaches the plugin to a shown Activity and, as the Dart side would, drives a
 * short session against the server stand-in: a screen, a tap on the Flutter view, a custom event.
 * The Dart side answers the SDK's render tree requests with its screen, a text and an edit text.
 * Then it prints what the plugin sent back and what the server received.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlutterExample {

    /** What the session has queued for upload. */
    static String queued(FlutterHost host) {
        StringBuilder queued = new StringBuilder();
        List<TrackingEvent> events = ((EventQueueImpl) host.agent.eventQueue).events;
        synchronized (events) {
            events.forEach(event -> queued.append(event.json));
        }
        return queued.toString();
    }

    @Test
    public void run() throws Exception {
        // The app's configuration at the server: edit texts are masked.
        CollectionServer server = new CollectionServer(Files.writeString(Files.createTempFile("config", ".json"), "{\"monitorSession\": true,"
                + " \"sensitiveData\": {\"android\": {\"mode\": 2, \"global\": {\"mask_views\": [{\"className\": \"EditText\"}]}}}}"));
        try {
            FlutterHost host = new FlutterHost(true);
            host.tree = map("x", 0.0, "y", 0.0, "w", 200.0, "h", 300.0, "z", Arrays.asList(
                    map("isText", true, "text", "Total: 30", "x", 10.0, "y", 20.0, "w", 100.0, "h", 30.0),
                    map("isET", true, "text", "4242", "x", 10.0, "y", 60.0, "w", 100.0, "h", 30.0)));
            host.call("start", map("appid", "example-app", "url", server.url()));
            host.awaitDart("sessionStarted");
            host.call("startScreen", map("screenName", "Home", "delayMs", 0));
            host.awaitDart("getFlutterRenderTree");
            View window = host.activity.getWindow().getDecorView();
            long now = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 90, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 50, 90, 0));
            host.call("reportCustomEvent", map("eventName", "checkout", "eventParams", map("items", "2", "total", "30")));
            // The session has recorded them all before the Dart side stops it.
            for (int i = 0; i < 200 && !(queued(host).contains("checkout") && queued(host).contains("\"Tap\"")); i++) {
                FlutterHost.idle();
                Thread.sleep(50);
            }
            host.call("stop", null);
            host.awaitDart("sessionStopped");
            for (int i = 0; i < 200 && !ExampleApp.uploaded(server).contains("checkout"); i++) {
                FlutterHost.idle();
                host.runServices();
                Thread.sleep(50);
            }

            for (MethodCall call : host.dartCalls) {
                System.out.println("plugin -> Dart: " + call.method + " " + call.arguments);
            }
            for (CollectionServer.Received received : server.received()) {
                System.out.println("server got: " + received.method() + " " + received.path());
            }
            String events = ExampleApp.uploaded(server);
            System.out.println(events);
            assertTrue(events.contains("\"screen\":\"Home\""));
            // The tap's snapshot covers the Flutter edit text.
            assertTrue(Pattern.compile("\"name\":\"Tap\".*\"masks\":\\[\"").matcher(events).find());
            assertTrue(events.contains("\"name\":\"checkout\""));
        } finally {
            server.stop();
        }
    }
}

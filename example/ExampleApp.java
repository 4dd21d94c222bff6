package example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import java.util.Base64;
import java.util.concurrent.TimeUnit;

import com.clarisite.mobile.ClarisiteService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import agent.core.FocusHelper;
import agent.core.SdkConfig;
import errors.SdkException;
import stubs.server.CollectionServer;

/**
 * The example app, run under Robolectric with `mvn -B test -Dtest=ExampleApp`: its Activity starts
 * the SDK through FocusHelper against the server stand-in (the url comes with the Intent), is
 * shown and tapped, then goes to the background, where the SDK sends what it recorded. Robolectric
 * plays the host: it runs the Activity, delivers the touches and starts the SDK's service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleApp {

    /** The app's one screen: the SDK starts with it. */
    public static class MainActivity extends Activity {
        Button order;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            try {
                FocusHelper.start(SdkConfig.Builder.builder().context(this).appId("example-app")
                        .url(getIntent().getStringExtra("url")).build());
            } catch (SdkException e) {
                System.out.println("the session did not start: " + e);
            }
            order = new Button(this);
            order.setText("Order");
            setContentView(order);
        }
    }

    /** The host's main thread running for a while: its messages and frames are handled as they come due. */
    static void live(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Every event uploaded so far, one a line, with the snapshot's PNG shown by its size. */
    static String uploaded(CollectionServer server) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (CollectionServer.Received received : server.received()) {
            JSONArray events = received.path().equals("/events") ? new JSONObject(received.body()).getJSONArray("events") : new JSONArray();
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                if (event.has("snapshot")) {
                    event.put("snapshot", "PNG, " + Base64.getDecoder().decode(event.getString("snapshot")).length + " bytes");
                }
                lines.append("uploaded: ").append(event).append('\n');
            }
        }
        return lines.toString();
    }

    @Test
    public void run() throws Exception {
        CollectionServer server = new CollectionServer();
        try {
            Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", server.url());
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, launch).setup();
            live(1500);
            View window = app.get().getWindow().getDecorView();
            long now = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 120, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 60, 120, 0));
            live(1000);
            app.pause().stop();
            // As Android would, the host runs the SDK's service for each upload it asks for, until
            // what the app recorded has arrived: its screen, the tap on its button and the background.
            for (int i = 0; i < 200 && !uploaded(server).contains("\"AppBackground\""); i++) {
                live(20);
                Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                if (service != null) {
                    Robolectric.buildService(ClarisiteService.class, service).create().startCommand(0, 1);
                }
            }
            System.out.println("session " + FocusHelper.getSessionId());
            for (CollectionServer.Received received : server.received()) {
                System.out.println("server got: " + received.method() + " " + received.path());
            }
            String events = uploaded(server);
            System.out.println(events);
            assertTrue(events.contains("\"name\":\"MainActivity\""));
            assertTrue(events.contains("\"target\":{\"type\":\"Button\",\"text\":\"Order\"}"));
            assertTrue(events.contains("\"AppBackground\""));
        } finally {
            FocusHelper.stop();
            server.stop();
        }
    }
}

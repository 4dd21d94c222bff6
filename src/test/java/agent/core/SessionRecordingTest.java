package agent.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.clarisite.mobile.ClarisiteService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.views.ViewUtils;
import app.windowing.ViewLookup;
import config.ConfigSource;
import device.DisplayInfo;
import errors.ValidationException;
import stubs.server.CollectionServer;
import updates.ConfigUpdateListener;

/** A running session records a shown Activity, its taps and custom events, and uploads them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionRecordingTest {

    /** Uploads wait for a flush; every tap gets a snapshot, never too slow here; the crashlytics integration is on. */
    static final String CONFIG = "{\"monitorSession\": true, \"sendInterval\": 600000,"
            + " \"performance\": {\"cpuTimeThresholdMillis\": 600000}, \"minimumSecondsDelayBetweenSnapshot\": 0,"
            + " \"clickmap\": {\"enabled\": true, \"forceClickmap\": true},"
            + " \"integrations\": {\"crashlytics\": {\"enabled\": true, \"url\": \"https://replays\"}},"
            + " \"sensitiveData\": {\"android\": {\"mode\": 2, \"global\": {\"mask_views\": [{\"tag\": \"secret\"}]},"
            + " \"screens\": [{\"name\": \"Catalog\", \"mask_views\": [{\"className\": \"Button\"}]}]}}}";

    public static class Shop extends Activity {
        Button buy;
        TextView card;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout layout = new LinearLayout(this);
            buy = new Button(this);
            buy.setText("Buy");
            card = new TextView(this);
            card.setText("4242");
            card.setTag("secret");
            layout.addView(buy, 200, 100);
            layout.addView(card, 200, 100);
            setContentView(layout);
        }
    }

    public static class Catalog extends Shop {
        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            ((View) card.getParent()).setPadding(0, 50, 0, 0);
        }
    }

    CollectionServer server;
    Shop shop;
    int seen;

    @Before
    public void setUp() throws Exception {
        server = FocusHelperTest.serve(CONFIG);
        FocusHelperTest.Heard heard = new FocusHelperTest.Heard();
        FocusHelperTest.start(server, heard);
        assertEquals("started", heard.next());
        shop = Robolectric.buildActivity(Shop.class).setup().get();
    }

    @After
    public void tearDown() {
        FocusHelper.stop();
        server.stop();
    }

    /** A touch on the window, as the platform delivers it; a tap on the point of the last one is dropped. */
    void tap(View view, int x) {
        Rect bounds = ViewUtils.getBoundsOnScreen(view);
        long now = SystemClock.uptimeMillis();
        View decor = view.getRootView();
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bounds.left + x, bounds.centerY(), 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, bounds.left + x, bounds.centerY(), 0));
    }

    /**
     * Flushes and does the host's part (running the SDK's service) until an event whose field has
     * the value is uploaded; returns it, and what else came since the last call.
     */
    JSONObject upload(String field, String value, List<JSONObject> others) throws Exception {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            DefaultAgent.getInstance().flushEvents();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                Robolectric.buildService(ClarisiteService.class, intent).create().startCommand(0, 1);
            }
            List<CollectionServer.Received> received = server.received();
            for (; seen < received.size(); seen++) {
                if (!received.get(seen).path().equals("/events")) {
                    continue;
                }
                JSONObject body = new JSONObject(received.get(seen).body());
                assertEquals(FocusHelper.getSessionId(), body.getString("sessionId"));
                JSONArray events = body.getJSONArray("events");
                for (int e = 0; e < events.length(); e++) {
                    others.add(events.getJSONObject(e));
                }
            }
            for (JSONObject event : others) {
                if (value.equals(event.optString(field))) {
                    return event;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(field + " " + value + " not uploaded, only " + others);
    }

    JSONObject upload(String field, String value) throws Exception {
        return upload(field, value, new ArrayList<>());
    }

    static boolean masks(JSONObject event, View view) throws Exception {
        return event.getJSONArray("masks").toString().contains(ViewUtils.getBoundsOnScreen(view).flattenToString());
    }

    @Test
    public void theActivityATapAndACustomEventReachTheServerWhenFlushed() throws Exception {
        for (int i = 0; i < 100 && DefaultAgent.getInstance().eventQueue.size() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNull(server.await("/events", 200));
        List<JSONObject> uploaded = new ArrayList<>();
        JSONObject screen = upload("name", "Shop", uploaded);
        assertEquals("sessionInfo", uploaded.get(0).getString("type"));
        assertTrue(screen.getJSONArray("clickmap").toString().contains("Button"));

        tap(shop.buy, 10);
        FocusHelper.reportCustomEvent("purchase", Map.of("sku", "A1"));
        JSONObject tap = upload("name", "Tap", uploaded);
        assertEquals("Shop", tap.getString("screen"));
        assertTrue(masks(tap, shop.card));
        assertTrue(tap.has("snapshot"));
        assertEquals("{\"sku\":\"A1\"}", upload("name", "purchase", uploaded).getJSONObject("parameters").toString());
    }

    @Test
    public void pausedSessionsRecordNothingAndMaskedViewsAreCovered() throws Exception {
        FocusHelper.pauseSession();
        FocusHelper.reportCustomEvent("paused", null);
        FocusHelper.resumeSession();
        FocusHelper.mask(shop.buy);
        tap(shop.buy, 10);
        List<JSONObject> uploaded = new ArrayList<>();
        assertTrue(masks(upload("name", "Tap", uploaded), shop.buy));
        assertFalse(uploaded.toString().contains("paused"));

        FocusHelper.unmask(shop.buy);
        tap(shop.buy, 20);
        assertFalse(masks(upload("name", "Tap"), shop.buy));
    }

    @Test
    public void namedScreensWebViewsAndIntegrations() throws Exception {
        FocusHelper.startScreen("Checkout", 0);
        upload("screen", "Checkout");
        FocusHelper.startScreen("Later", 300);
        FocusHelper.endScreen();
        FocusHelper.startScreen("Secret", 0);
        Thread.sleep(600);
        FocusHelper.reportCustomEvent("pay", null);
        List<JSONObject> uploaded = new ArrayList<>();
        assertEquals("Shop", upload("name", "pay", uploaded).getString("screen"));
        assertFalse(uploaded.toString().contains("Later"));

        FocusHelper.trackView(new WebView(shop));
        try {
            FocusHelper.trackView(new View(shop));
            throw new AssertionError("a plain view is not trackable");
        } catch (ValidationException expected) {
        }

        assertTrue(FocusHelper.isIntegrationTokensReady(1));
        assertFalse(FocusHelper.isIntegrationTokensReady(0));
        assertNull(FocusHelper.getIntegrationTokens(0));
        String link = FocusHelper.generateSessionLink();
        Map<String, String> tokens = FocusHelper.getIntegrationTokens(1);
        assertEquals(FocusHelper.getSessionId(), tokens.get("sessionId"));
        assertEquals("https://replays/integration_id:" + tokens.get("userId") + "/replay?timeframe=month_1", link);
    }

    /** A screen draws and masks its own windows by its rules, on a second visit too, and a dialog's among them. */
    @Test
    public void eachScreenDrawsItsOwnWindowsWithItsRules() throws Exception {
        Catalog first = Robolectric.buildActivity(Catalog.class).setup().get();
        JSONObject screen = upload("screen", "Catalog");
        assertTrue(masks(screen, first.card) && masks(screen, first.buy) && !masks(screen, shop.card));
        Catalog second = Robolectric.buildActivity(Catalog.class).setup().get();
        screen = upload("screen", "Catalog#2");
        assertTrue(masks(screen, second.buy) && screen.toString().contains("ViewElement{Catalog,"));

        Button ok = new AlertDialog.Builder(second).setPositiveButton("OK", null).show().getButton(AlertDialog.BUTTON_POSITIVE);
        screen = upload("screen", "Catalog#2");
        assertTrue(masks(screen, ok) && screen.toString().contains("ViewElement{AlertDialog,"));
        String bounds = ViewUtils.getBoundsOnScreen(ok).flattenToString();
        tap(ok, 10);
        assertTrue(upload("name", "Tap").getJSONArray("masks").toString().contains(bounds));
    }

    /** A stopped agent lets go of the activities: one shown meanwhile is the next agent's to follow. */
    @Test
    public void aStoppedAgentLetsGoOfTheActivities() throws Exception {
        upload("name", "Shop");
        FocusHelper.stop();
        ActivityController<Shop> next = Robolectric.buildActivity(Shop.class).setup();
        FocusHelperTest.start(server, new FocusHelperTest.Heard());
        shop = next.pause().resume().get();
        tap(shop.buy, 10);
        upload("name", "Tap");
    }

    @Test
    public void theServicesByNumberAreTheAgentsOwn() throws Exception {
        SessionAgent agent = DefaultAgent.getInstance();
        ViewLookup services = agent.serviceLocator;
        assertSame(RuntimeEnvironment.getApplication(), services.findViewById(6));
        assertSame(agent.getDependencyGraph().getConfig(), services.findViewById(11));
        assertTrue(services.findViewById(13) instanceof DisplayInfo);
        ConfigSource source = services.findViewById(18);
        assertSame(agent.configStore, source.metadata);

        services.<ConfigUpdateListener>findViewById(15).setSessionTokens(Map.of("t", "v"));
        FocusHelper.reportCustomEvent("tokens", null);
        upload("name", "tokens");
        String last = server.received().get(server.received().size() - 1).body();
        assertEquals("v", new JSONObject(last).getJSONObject("tokens").getString("t"));
    }
}

/*
 * Drives a whole recording session against a stub collection server. begin() starts a server that
 * serves the given configuration, starts the agent against it with a user id, and shows a Shop
 * activity. Each test then acts on views or calls FocusHelper, and calls upload() to find the
 * event it expects. upload() idles the main looper, flushes, runs any service the agent started,
 * and reads new batches from the index kept in seen, so events already read are not read again.
 * tearDown() stops the agent before the server, and begin() runs it first when a test restarts
 * with another configuration.
 */
package agent.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.EditText;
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

    /**
     * Uploads wait for a flush; every tap gets a snapshot, never too slow here; the crashlytics integration is on;
     * typing is reported at once, tilts are tracked; Shop's edit texts are encrypted (masked without a rect).
     */
    static final String CONFIG = "{\"monitorSession\": true, \"sendInterval\": 600000,"
            + " \"performance\": {\"cpuTimeThresholdMillis\": 600000}, \"minimumSecondsDelayBetweenSnapshot\": 0,"
            + " \"clickmap\": {\"enabled\": true, \"forceClickmap\": true}, \"textInputDelay\": 0,"
            + " \"integrations\": {\"crashlytics\": {\"enabled\": true, \"url\": \"https://replays\"}},"
            + " \"frustration\": {\"zoom\": {\"enabled\": true}, \"tooManyTilts\": {\"enabled\": true}},"
            + " \"sensitiveData\": {\"android\": {\"mode\": 2, \"global\": {\"mask_views\": [{\"tag\": \"secret\"}]},"
            + " \"screens\": [{\"name\": \"Shop\", \"encrypt_views\": [{\"className\": \"EditText\"}]},"
            + " {\"name\": \"Catalog\", \"mask_views\": [{\"className\": \"Button\"}]}]}}}";

    /**
     * A fragment with a bare view; the Fragment event must carry its class name, Part.
     */
    public static class Part extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            return new View(getActivity());
        }
    }

    /**
     * Three views stacked in a vertical layout, kept in fields so tests can tap them and compare
     * their on-screen rects with the masks an event carries.
     */
    public static class Shop extends Activity {
        Button buy;
        TextView card;
        EditText field;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            buy = new Button(this);
            buy.setText("Buy");
            card = new TextView(this);
            card.setText("4242");
            // The tag matches the global mask rule in CONFIG, so this text is masked on every
            // screen, Shop and Catalog alike.
            card.setTag("secret");
            field = new EditText(this);
            field.setText("1234");
            // Fixed 200 by 100 sizes give each view known bounds, so tap offsets of 10 or 20
            // pixels land inside it and its rect can be matched by its flattened string.
            layout.addView(buy, 200, 100);
            layout.addView(card, 200, 100);
            layout.addView(field, 200, 100);
            setContentView(layout);
        }
    }

    /**
     * The brace is escaped because replaceFirst takes a regex; only the first brace is replaced,
     * so the flag becomes the first key of the top-level object and the rest of CONFIG is
     * unchanged.
     */
    static final String NO_RPC = CONFIG.replaceFirst("\\{", "{\"useRpc\": false, ");

    public static class Catalog extends Shop {
        @Override
        protected void onCreate(Bundle state) {
            // The 50-pixel top padding moves every child down, so Catalog's rects differ from
            // Shop's and a mask of one view cannot match the other activity's view by its rect
            // string.
            super.onCreate(state);
            ((View) card.getParent()).setPadding(0, 50, 0, 0);
        }
    }

    CollectionServer server;
    FocusHelperTest.Heard heard;
    Shop shop;
    /**
     * Index into server.received() of the first request upload() has not read yet; begin() sets it
     * back to 0 for the new server.
     */
    int seen;
    /**
     * Every uploaded batch must carry this id; tests that restart the agent assign it again.
     */
    String session;
    /**
     * Only requests on this path are parsed as event batches; the other requests, such as the
     * configuration fetch, are skipped.
     */
    String events = "/events";

    @Before
    public void setUp() throws Exception {
        begin(CONFIG, "");
    }

    /** A fresh app process whose SDK starts with the configuration, at the server's url and the path. */
    void begin(String config, String path) throws Exception {
        // setUp has already started a server and an agent, so a test calling begin() again stops
        // both before starting fresh ones.
        if (server != null) {
            tearDown();
        }
        server = FocusHelperTest.serve(config);
        heard = new FocusHelperTest.Heard();
        // This user id is what later assertions expect in the sessionInfo event, the integration
        // tokens and the session link.
        FocusHelperTest.start(server.url() + path, heard, "reader-77");
        // The session id is read only after the listener's first message is "started".
        assertEquals("started", heard.next());
        session = FocusHelper.getSessionId();
        seen = 0;
        // The activity is built after the start, so the agent is running when it is created and
        // resumed.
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
        // Down and up share one down time and the up comes 10 ms later, so the pair is a short tap
        // at x pixels from the view's left edge and at its vertical centre.
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bounds.left + x, bounds.centerY(), 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, bounds.left + x, bounds.centerY(), 0));
    }

    /** Two fingers on the view's corner, the second moving from `from` to `to` pixels below the first. */
    void pinch(View view, int from, int to) {
        Rect bounds = ViewUtils.getBoundsOnScreen(view);
        // Shifting pointer index 1 into the action's index bits makes the POINTER_DOWN and
        // POINTER_UP steps refer to the second finger.
        int pointer = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Each step is {action, pointer count, spacing}. In pinch(shop.buy, 250, 450) the second
        // finger is 250, then 350, then 450 pixels below the first, so the fingers spread apart;
        // 450 to 250 brings them together.
        int[][] steps = {{MotionEvent.ACTION_DOWN, 1, from}, {MotionEvent.ACTION_POINTER_DOWN | pointer, 2, from},
                {MotionEvent.ACTION_MOVE, 2, (from + to) / 2}, {MotionEvent.ACTION_MOVE, 2, to},
                {MotionEvent.ACTION_POINTER_UP | pointer, 2, to}, {MotionEvent.ACTION_UP, 1, to}};
        long now = SystemClock.uptimeMillis();
        for (int[] step : steps) {
            MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[step[1]];
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[step[1]];
            for (int p = 0; p < step[1]; p++) {
                ids[p] = new MotionEvent.PointerProperties();
                ids[p].id = p;
                at[p] = new MotionEvent.PointerCoords();
                // Every pointer is one pixel in from the left edge; pointer p sits p times the
                // step's spacing below the top, so pointer 0 stays fixed and only the second
                // finger moves.
                at[p].x = bounds.left + 1;
                at[p].y = bounds.top + 1 + p * step[2];
            }
            // Every event is dispatched to the activity's decor view, with the same down and event
            // time.
            shop.getWindow().getDecorView().dispatchTouchEvent(
                    MotionEvent.obtain(now, now, step[0], step[1], ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /**
     * Flushes and does the host's part (running the SDK's service) until an event whose field has
     * the value is uploaded; returns it, and what else came since the last call.
     */
    JSONObject upload(String field, String value, List<JSONObject> others) throws Exception {
        // At most 100 rounds with a 50 ms sleep each, so an event that does not arrive fails the
        // test after roughly five seconds and more.
        for (int i = 0; i < 100; i++) {
            // Work posted to the main looper, such as lifecycle callbacks and captures, runs
            // before the flush, so the events it makes are in the batch being flushed.
            ShadowLooper.idleMainLooper();
            DefaultAgent.getInstance().flushEvents();
            // When uploads go through a started service, the test builds that service with the
            // intent and delivers the command itself, since Robolectric only records a started
            // service and does not run it.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                Robolectric.buildService(ClarisiteService.class, intent).create().startCommand(0, 1);
            }
            List<CollectionServer.Received> received = server.received();
            // seen advances past every request, skipped ones included, so each batch is parsed
            // once across all calls for the same server.
            for (; seen < received.size(); seen++) {
                if (!received.get(seen).path().equals(events)) {
                    continue;
                }
                JSONObject body = new JSONObject(received.get(seen).body());
                // Every batch, in every test, must belong to the current session; after a restart
                // the test stores the new id first.
                assertEquals(session, body.getString("sessionId"));
                JSONArray events = body.getJSONArray("events");
                for (int e = 0; e < events.length(); e++) {
                    others.add(events.getJSONObject(e));
                }
            }
            // Events collected in earlier rounds, and any the caller passed in, are searched too;
            // so an event already in a reused list matches again without a new upload.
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
        // With a fresh list, only events from batches not yet read by an earlier call can match.
        return upload(field, value, new ArrayList<>());
    }

    static boolean masks(JSONObject event, View view) throws Exception {
        // A substring check on the serialised masks array: the view's rect, flattened as left,
        // top, right and bottom, must appear in it.
        return event.getJSONArray("masks").toString().contains(ViewUtils.getBoundsOnScreen(view).flattenToString());
    }

    @Test
    public void theActivityATapAndACustomEventReachTheServerWhenFlushed() throws Exception {
        // The screen is queued after the activity shows; waiting for two queued events makes sure
        // the flush below has it to send.
        for (int i = 0; i < 100 && DefaultAgent.getInstance().eventQueue.size() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // With a 600000 ms send interval, nothing reaches /events on its own within 200 ms; only
        // upload()'s flush sends the queue.
        assertNull(server.await("/events", 200));
        List<JSONObject> uploaded = new ArrayList<>();
        JSONObject screen = upload("name", "Shop", uploaded);
        // The first event the session uploads is its sessionInfo, carrying the user id given at
        // start.
        assertEquals("sessionInfo", uploaded.get(0).getString("type"));
        assertEquals("reader-77", uploaded.get(0).getString("userId"));
        assertTrue(screen.getJSONArray("clickmap").toString().contains("Button"));

        tap(shop.buy, 10);
        FocusHelper.reportCustomEvent("purchase", Map.of("sku", "A1"));
        JSONObject tap = upload("name", "Tap", uploaded);
        assertEquals("Shop", tap.getString("screen"));
        // The card is masked by its tag even though the tap is on the button.
        assertTrue(masks(tap, shop.card));
        // An unmasked button's target carries both its type and its text.
        assertEquals("{\"type\":\"Button\",\"text\":\"Buy\"}", tap.getJSONObject("target").toString());
        assertTrue(tap.has("start"));
        // The snapshot is a Base64-encoded PNG; decoding it lets the test check what was drawn
        // over the masked card.
        byte[] png = Base64.decode(tap.getString("snapshot"), 0);
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        Rect card = ViewUtils.getBoundsOnScreen(shop.card);
        // The pixel at the card's centre must have a red value within 8 of 0x88; the drawn picture
        // is checked, not only the masks list.
        assertEquals(0x88, Color.red(picture.getPixel(card.centerX(), card.centerY())), 8);
        assertEquals("{\"sku\":\"A1\"}", upload("name", "purchase", uploaded).getJSONObject("parameters").toString());
    }

    @Test
    public void pausedSessionsRecordNothingAndMaskedViewsAreCovered() throws Exception {
        // The custom event reported while paused must not appear in any batch; the last assertion
        // of the first part checks this.
        FocusHelper.pauseSession();
        FocusHelper.reportCustomEvent("paused", null);
        FocusHelper.resumeSession();
        // Masking the button at runtime adds its rect to the masks and removes its text from the
        // tap's target.
        FocusHelper.mask(shop.buy);
        tap(shop.buy, 10);
        List<JSONObject> uploaded = new ArrayList<>();
        JSONObject masked = upload("name", "Tap", uploaded);
        assertTrue(masks(masked, shop.buy));
        assertFalse(masked.getJSONObject("target").has("text"));
        assertFalse(uploaded.toString().contains("paused"));

        FocusHelper.unmask(shop.buy);
        // A new x offset, so this second tap is not dropped as a repeat of the first; after unmask
        // its rect must no longer be among the masks.
        tap(shop.buy, 20);
        assertFalse(masks(upload("name", "Tap"), shop.buy));
    }

    @Test
    public void namedScreensWebViewsAndIntegrations() throws Exception {
        FocusHelper.startScreen("Checkout", 0);
        upload("screen", "Checkout");
        // Later is ended before its 300 ms delay passes, and Secret is not recorded either, so
        // after the 600 ms wait the custom event still belongs to Shop and no event names Later.
        FocusHelper.startScreen("Later", 300);
        FocusHelper.endScreen();
        FocusHelper.startScreen("Secret", 0);
        Thread.sleep(600);
        FocusHelper.reportCustomEvent("pay", null);
        List<JSONObject> uploaded = new ArrayList<>();
        assertEquals("Shop", upload("name", "pay", uploaded).getString("screen"));
        assertFalse(uploaded.toString().contains("\"screen\":\"Later\""));
        // Leaving Checkout uploads a PageUnload for it that measures how long it was shown.
        JSONObject closed = upload("type", "PageUnload", uploaded);
        assertEquals("Checkout", closed.getString("name"));
        assertTrue(closed.getJSONObject("metrics").has("duration"));

        WebView web = new WebView(shop);
        // Tracking a WebView gives it a script interface named sdkBridge; the test calls
        // postMessage on it directly, as a page script would, and the text comes back as the Web
        // event's message property.
        FocusHelper.trackView(web);
        ((AnalyticsCollector.WebBridge) shadowOf(web).getJavascriptInterface("sdkBridge")).postMessage("hi");
        assertEquals("hi", upload("type", "Web").getJSONObject("properties").getString("message"));
        try {
            // trackView accepts a WebView but throws ValidationException for a plain View.
            FocusHelper.trackView(new View(shop));
            throw new AssertionError("a plain view is not trackable");
        } catch (ValidationException expected) {
        }

        // Tokens are ready for integration 1 but not for 0, and asking for 0 returns null.
        assertTrue(FocusHelper.isIntegrationTokensReady(1));
        assertFalse(FocusHelper.isIntegrationTokensReady(0));
        assertNull(FocusHelper.getIntegrationTokens(0));
        Map<String, String> tokens = FocusHelper.getIntegrationTokens(1);
        assertEquals(FocusHelper.getSessionId(), tokens.get("sessionId"));
        assertEquals("reader-77", tokens.get("userId"));
        // The session link is built from the integration url in CONFIG and the user id given at
        // start.
        assertEquals("https://replays/integration_id:reader-77/replay?timeframe=month_1", FocusHelper.generateSessionLink());
        assertEquals("reader-77", heard.details.get("userId"));
        FocusHelper.stop();
        // Messages from the first session are cleared, so next() returns what the restart makes
        // the listener hear.
        heard.told.clear();
        FocusHelperTest.start(server, heard);
        assertEquals("started", heard.next());
        // The two-argument start still yields the user id from the session before.
        assertEquals("reader-77", FocusHelper.getIntegrationTokens(1).get("userId"));
    }

    @Test
    public void aPinchIsAZoomAndAZoomOnAViewThatDoesNotZoomIsSignalled() throws Exception {
        // A matrix-scaled image counts as a view that zooms, unlike the button.
        ImageView photo = new ImageView(shop);
        photo.setScaleType(ImageView.ScaleType.MATRIX);
        ((ViewGroup) shop.card.getParent()).addView(photo, 0, new ViewGroup.LayoutParams(100, 100));
        // Running the main looper lays the image out, so its bounds are real before the pinch uses
        // them.
        ShadowLooper.idleMainLooper();
        // Spreading the fingers on the button is a ZoomIn; the button does not zoom, so the event
        // carries a zoom sequence.
        pinch(shop.buy, 250, 450);
        assertEquals("zoom", upload("gesture", "ZoomIn").getJSONObject("sequence").getString("type"));
        // Bringing the fingers together on the image is a ZoomOut, and since the image zooms no
        // sequence is attached.
        pinch(photo, 450, 250);
        assertFalse(upload("gesture", "ZoomOut").has("sequence"));
    }

    @Test
    public void typingATiltAFragmentAndACrashArriveWithWhatTheyHold() throws Exception {
        // The field is focused by a tap first; the SetText event then reports how long it had
        // focus.
        tap(shop.field, 10);
        upload("name", "Tap");
        ShadowLooper.idleMainLooper();
        shop.field.setText("5678");
        // With textInputDelay 0 the change is reported at once; on Shop the EditText is encrypted,
        // so its target carries only its type.
        JSONObject typed = upload("name", "SetText");
        assertEquals("{\"type\":\"EditText\"}", typed.getJSONObject("target").toString());
        assertTrue(typed.has("focusTime"));

        Configuration turned = new Configuration(shop.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The change reaches the agent through the application; landscape is orientation 2.
        shop.getApplication().onConfigurationChanged(turned);
        assertEquals(2, upload("name", "Tilt").getInt("orientation"));

        // commitNow attaches the fragment before upload() runs, so its Fragment event is already
        // queued.
        shop.getFragmentManager().beginTransaction().add(android.R.id.content, new Part()).commitNow();
        assertEquals("Part", upload("type", "Fragment").getString("name"));

        // The exception is uncaught on a thread of its own, so the agent's crash handler reports
        // it as fatal with the thread's name.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // join returns only after the thread and its uncaught-exception handling are done, so the
        // crash event is queued before upload().
        thread.join();
        assertEquals("{\"exception\":\"java.lang.IllegalStateException\",\"message\":\"boom\",\"thread\":\"" + thread.getName()
                + "\",\"fatal\":true,\"duration\":0}", upload("name", "UnHandledException").getJSONObject("crash").toString());
    }

    /**
     * A screen draws and masks its own windows by its rules, on a second visit too, and a dialog's among them;
     * a dialog left open across a pause and resume is one Dialog event.
     */
    @Test
    public void eachScreenDrawsItsOwnWindowsWithItsRules() throws Exception {
        // The first Catalog masks its own card by tag and its button by Catalog's rule; Shop's
        // card is not among its masks because the padding gives it other bounds.
        Catalog first = Robolectric.buildActivity(Catalog.class).setup().get();
        JSONObject screen = upload("screen", "Catalog");
        assertTrue(masks(screen, first.card) && masks(screen, first.buy) && !masks(screen, shop.card));
        // A second Catalog is a second visit, uploaded under the screen name Catalog#2, and its
        // views are reported as belonging to Catalog.
        ActivityController<Catalog> shown = Robolectric.buildActivity(Catalog.class).setup();
        Catalog second = shown.get();
        screen = upload("screen", "Catalog#2");
        assertTrue(masks(screen, second.buy) && screen.toString().contains("ViewElement{Catalog,"));

        // The dialog's OK button is a Button on Catalog#2, so Catalog's rule masks it, and the
        // dialog's window is drawn in the same screen.
        Button ok = new AlertDialog.Builder(second).setPositiveButton("OK", null).show().getButton(AlertDialog.BUTTON_POSITIVE);
        List<JSONObject> uploaded = new ArrayList<>();
        screen = upload("screen", "Catalog#2", uploaded);
        assertTrue(masks(screen, ok) && screen.toString().contains("ViewElement{AlertDialog,"));
        // The rect is taken before the pause and resume, so the tap after them must still mask the
        // button at the same place.
        String bounds = ViewUtils.getBoundsOnScreen(ok).flattenToString();
        shown.pause().resume();
        tap(ok, 10);
        assertTrue(upload("name", "Tap", uploaded).getJSONArray("masks").toString().contains(bounds));
        // Waiting for the Activity event means the events following the resume are in the list
        // before the Dialog events are counted; exactly one is expected.
        upload("type", "Activity", uploaded);
        assertEquals(1, uploaded.stream().filter(event -> event.optString("type").equals("Dialog")).count());
    }

    /** A stopped agent lets go of the windows; a restart records the activity shown then: its screen, touches and close. */
    @Test
    public void aRestartRecordsTheShownActivityInTheNewSession() throws Exception {
        upload("name", "Shop");
        FocusHelper.stop();
        // The new session records the Shop activity that is still shown and takes its touches.
        FocusHelperTest.start(server, new FocusHelperTest.Heard());
        session = FocusHelper.getSessionId();
        upload("name", "Shop");
        tap(shop.buy, 10);
        assertEquals("Shop", upload("name", "Tap").getString("screen"));
        FocusHelper.stop();
        // Catalog is shown while the agent is stopped; the next start must record it as the shown
        // screen and never Shop, which lies under it.
        ActivityController<Catalog> next = Robolectric.buildActivity(Catalog.class).setup();
        FocusHelperTest.start(server, new FocusHelperTest.Heard());
        session = FocusHelper.getSessionId();
        List<JSONObject> uploaded = new ArrayList<>();
        upload("name", "Catalog", uploaded);
        assertFalse(uploaded.toString().contains("\"name\":\"Shop\""));
        tap(next.get().buy, 10);
        assertEquals("Catalog", upload("name", "Tap").getString("screen"));
        // Pausing the shown activity closes its screen with a PageUnload.
        next.pause();
        assertEquals("Catalog", upload("type", "PageUnload").getString("name"));
    }

    /**
     * The same views as Shop; only the class name differs, so its screen is named Secret.
     */
    public static class Secret extends Shop {
    }

    /** A screen excluded at start, named or an activity's, uploads no touch and no close; the one before it is closed. */
    @Test
    public void excludedScreensUploadNoTouchAndNoClose() throws Exception {
        upload("name", "Shop");
        FocusHelper.startScreen("Cart", 0);
        upload("screen", "Cart");
        FocusHelper.startScreen("Secret", 0);
        // Tapped while the named Secret screen is current; the tap must not be uploaded.
        tap(shop.buy, 10);
        FocusHelper.endScreen();
        // The Secret activity is also excluded, so neither its tap nor its close is uploaded.
        ActivityController<Secret> hidden = Robolectric.buildActivity(Secret.class).setup();
        tap(hidden.get().buy, 10);
        hidden.pause();
        // A second Shop is shown as Shop#2 after the Secret activity pauses.
        Robolectric.buildActivity(Shop.class).setup();
        List<JSONObject> uploaded = new ArrayList<>();
        upload("screen", "Shop#2", uploaded);
        assertEquals("Cart", upload("type", "PageUnload", uploaded).getString("name"));
        // Nothing is flushed between the Cart upload and the Shop#2 upload, so the list holds
        // every event since; a Tap or a Secret name in it fails the test.
        assertFalse(uploaded.toString().contains("Tap") || uploaded.toString().contains("\"name\":\"Secret\""));
    }

    @Test
    public void theServicesByNumberAreTheAgentsOwn() throws Exception {
        // serviceLocator hands out the agent's services by number through findViewById.
        SessionAgent agent = DefaultAgent.getInstance();
        ViewLookup services = agent.serviceLocator;
        // Number 6 is the application, 11 the agent's config, 13 a DisplayInfo and 18 a
        // ConfigSource whose metadata is the agent's configStore.
        assertSame(RuntimeEnvironment.getApplication(), services.findViewById(6));
        assertSame(agent.getDependencyGraph().getConfig(), services.findViewById(11));
        assertTrue(services.findViewById(13) instanceof DisplayInfo);
        ConfigSource source = services.findViewById(18);
        assertSame(agent.configStore, source.metadata);

        // Tokens set through the listener under number 15 go into the next batch the agent
        // uploads.
        services.<ConfigUpdateListener>findViewById(15).setSessionTokens(Map.of("t", "v"));
        FocusHelper.reportCustomEvent("tokens", null);
        upload("name", "tokens");
        // The last request received is the batch holding the tokens event, so its top-level tokens
        // object must hold the value.
        String last = server.received().get(server.received().size() - 1).body();
        assertEquals("v", new JSONObject(last).getJSONObject("tokens").getString("t"));
    }

    /** An event the server refuses comes again with the next flush, once the server takes it. */
    void refusedThenTaken() throws Exception {
        upload("name", "Shop");
        // The stub records the request even while refusing it, so the first upload() finds the
        // refused event.
        server.status = 500;
        FocusHelper.reportCustomEvent("refused", null);
        upload("name", "refused");
        server.status = 200;
        // Once the server takes requests again, the same event comes in a later batch; seen has
        // passed the refused one, so only a resent copy matches.
        upload("name", "refused");
    }

    /** A refused upload is sent again once the server takes it, with RPC on or off; a session's first one refused ends it. */
    @Test
    public void refusedUploadsAreSentAgain() throws Exception {
        refusedThenTaken();
        // The same check with RPC off, on a fresh server and agent.
        begin(NO_RPC, "");
        refusedThenTaken();
        begin(NO_RPC, "");
        // Refusing the session's first upload, which carries the Shop screen, ends the session;
        // the listener must hear "stopped", and a null before it fails the test.
        server.status = 500;
        upload("name", "Shop");
        for (String told = heard.next(); !"stopped".equals(told); told = heard.next()) {
            assertNotNull(told);
        }
    }

    /** With RPC off, a crash before the service runs is uploaded once, and the batch waiting for the service too. */
    @Test
    public void aCrashLeavesTheWaitingBatchAlone() throws Exception {
        begin(NO_RPC, "");
        // Waiting for two queued events makes the flush below hand a batch to the service, which
        // has not run yet.
        for (int i = 0; i < 100 && DefaultAgent.getInstance().eventQueue.size() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        DefaultAgent.getInstance().flushEvents();
        // The crash goes straight to the default handler the agent installed, on the test thread,
        // while that batch still waits.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        List<JSONObject> uploaded = new ArrayList<>();
        upload("type", "sessionInfo", uploaded);
        upload("name", "UnHandledException", uploaded);
        // The crash is uploaded once only, and the waiting batch still arrives with the
        // sessionInfo in it.
        assertEquals(1, uploaded.stream().filter(e -> e.optString("name").equals("UnHandledException")).count());
    }

    /** A url with a path: the configuration and the events both come under it. */
    @Test
    public void aUrlWithAPathServesBoth() throws Exception {
        // The path is appended to the server's url, so both the configuration request and the
        // uploads must be made under it.
        begin(CONFIG, "tenant");
        events = "/tenant/events";
        // The configuration is fetched with a GET under the path.
        assertEquals("GET", server.await("/tenant/config", 0).method());
        upload("name", "Shop");
    }

    /** Under mask strategy 1 masked texts are drawn covered; a screen in mode 5 uploads no text of it. */
    @Test
    public void strategyOneCoversMaskedTextsAndASensitiveScreenUploadsNone() throws Exception {
        // Shop's encrypt rule becomes a mask rule with strategy 1, and Catalog gets mode 5; the
        // rest of CONFIG stays as it is.
        begin(CONFIG.replace("\"encrypt_views\"", "\"mask_strategy\": 1, \"mask_views\"")
                .replace("\"Catalog\",", "\"Catalog\", \"mode\": 5,"), "");
        tap(shop.buy, 10);
        byte[] png = Base64.decode(upload("name", "Tap").getString("snapshot"), 0);
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        for (TextView masked : new TextView[] {shop.card, shop.field}) {
            Rect at = ViewUtils.getBoundsOnScreen(masked);
            // Half the width of the first line of text, measured from the text's left padding,
            // lands on the drawn characters.
            int x = at.left + masked.getTotalPaddingLeft() + (int) masked.getLayout().getLineWidth(0) / 2;
            // Three pixels above the first line's baseline lies inside the glyphs, where the text
            // would show if it were not covered.
            int y = at.top + masked.getTotalPaddingTop() + masked.getLayout().getLineBaseline(0) - 3;
            assertEquals(0x88, Color.red(picture.getPixel(x, y)), 8);
        }
        // Catalog is the mode 5 screen, so the field's text is missing from the tap's target.
        Catalog vault = Robolectric.buildActivity(Catalog.class).setup().get();
        tap(vault.field, 10);
        assertFalse(upload("name", "Tap").getJSONObject("target").has("text"));
    }
}

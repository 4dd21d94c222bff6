/*
 * Exercises capture of Flutter screens: FlutterTreeRecorder turning the render tree Dart returns
 * into a replica view tree, window elements that draw the Flutter surface onto a page and fill
 * mask rects, and ShoshanaMasker asking the Shoshana engine for masked rects, scenes and tap
 * targets. FlutterHost fakes the engine, records Dart calls in dartCalls and answers
 * getFlutterRenderTree with its tree field; idle runs pending work before results are read.
 * Results keeps each callback outcome in arrival order, so every assertion on got also checks how
 * many callbacks ran.
 */
package app.capture;

import static glassbox.plugin.FlutterHost.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import agent.core.DefaultAgent;
import agent.core.FocusHelper;
import agent.core.MaskStyle;
import app.common.ResultCallback;
import app.elements.DrawableElement;
import app.gestures.PointList;
import app.masking.ScreenRules;
import app.masking.ViewInfo;
import app.tracking.events.EventContext;
import app.tracking.types.GestureType;
import app.views.ViewUtils;
import app.windowing.WindowElementFactory;
import glassbox.plugin.FlutterHost;
import io.flutter.embedding.android.p_2;
import shoshana.ShoshanaResult;
import stubs.server.CollectionServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlutterCaptureTest {

    /** Results that reached a callback: the value, or the error's message. */
    static class Results<T> implements ResultCallback<T> {
        /**
         * Values and error messages, in the order the callbacks arrived.
         */
        final List<Object> got = new ArrayList<>();

        @Override
        public void onResult(T value, boolean success, Exception error) {
            // A failed result must carry a non-null error, since its message is what gets stored.
            got.add(success ? value : error.getMessage());
        }
    }

    /** Masks views of the class name, or with the content description. */
    static ScreenRules masking(String className, String label) {
        // Index -1 and the many nulls leave the other criteria unset, so only the class name or
        // the label decides a match.
        ViewInfo rule = new ViewInfo(-1, null, label, null, null, null, className, null, null, null, null, null, null,
                MaskStyle.builder().build(), false);
        // One rule on a screen keyed main.
        return new ScreenRules("main", 0, null, Collections.singletonList(rule), null, false, 0);
    }

    static EventContext event(GestureType gesture, ScreenRules rules) {
        // The gesture picks the recorder's path; a Swipe, for one, makes a second Dart call.
        EventContext context = new EventContext("s", gesture);
        context.setScreenRules(rules);
        return context;
    }

    @Test
    public void captureTreeBuildsTheReplicaFromTheDartTree() throws Exception {
        FlutterHost host = new FlutterHost(true);
        // Tree nodes are maps: x, y, w and h give the box, z the children, and flags such as
        // isText or isGD the kind; the null child is skipped, leaving two.
        host.tree = map("x", 0.0, "y", 0.0, "w", 200.0, "h", 300.0, "z", Arrays.asList(
                map("isText", true, "text", "Hello", "x", 10.0, "y", 20.0, "w", 100.0, "h", 30.0),
                map("isGD", true, "enabled", true, "x", 10.0, "y", 60.0, "w", 50.0, "h", 20.0), null));
        Results<View> results = new Results<>();
        EventContext context = event(GestureType.Tap, new ScreenRules("main", 0));

        new FlutterTreeRecorder(host.services(true)).captureTree(results, context);
        FlutterHost.idle();

        // The tree is fetched by calling getFlutterRenderTree first.
        assertEquals("getFlutterRenderTree", host.dartCalls.get(0).method);
        FlutterTreeRecorder.ContainerNode root = (FlutterTreeRecorder.ContainerNode) results.got.get(0);
        assertEquals(2, root.getChildCount());
        FlutterTreeRecorder.TextViewNode text = (FlutterTreeRecorder.TextViewNode) root.getChildAt(0);
        assertEquals("Hello", text.getText().toString());
        // Bounds run one pixel past the box: 10 + 100 + 1 = 111 on the right and 20 + 30 + 1 = 51
        // at the bottom.
        assertEquals(new Rect(10, 20, 111, 51), text.getVisibleBounds());
        // An enabled isGD node becomes clickable.
        assertTrue(root.getChildAt(1).isClickable());
        // The raw map is kept on the context as the same object.
        assertSame(host.tree, context.flutterTree);
    }

    @Test
    public void recordSurfaceCopiesTheSurfaceAndMasksTheTree() throws Exception {
        FlutterHost host = new FlutterHost(true);
        // isET marks an input, isMasking true masks a node's whole subtree as one rect, and the
        // card id matches the label rule added below.
        host.tree = map("x", 0.0, "y", 0.0, "w", 200.0, "h", 300.0, "z", Arrays.asList(
                map("isText", true, "x", 10.0, "y", 20.0, "w", 100.0, "h", 30.0),
                map("isET", true, "x", 10.0, "y", 60.0, "w", 100.0, "h", 30.0),
                map("isMasking", true, "x", 120.0, "y", 200.0, "w", 40.0, "h", 40.0,
                        "z", List.of(map("isText", true, "x", 0.0, "y", 0.0, "w", 1.0, "h", 1.0))),
                map("isMasking", false, "z", List.of(map("isText", true, "x", 0.0, "y", 0.0, "w", 1.0, "h", 1.0))),
                map("id", "card", "x", 150.0, "y", 0.0, "w", 40.0, "h", 40.0),
                map("id", "free", "x", 150.0, "y", 50.0, "w", 40.0, "h", 40.0)));
        // The page is drawn at scale 2, so the tree's points are halved, in the surface's place 28 down the page.
        PainterFactory.FlutterRenderSurface page = new PainterFactory().create(200, 300, Bitmap.Config.ARGB_8888, 2, false);
        Results<View> results = new Results<>();
        // A TextView rule plus a second rule for the label card, merged into one rule set.
        ScreenRules rules = masking("TextView", null);
        rules.maskViews.addAll(masking(null, "card").maskViews);
        EventContext context = event(GestureType.Tap, rules);

        // The window showing the engine's Flutter view is recorded from its surface.
        DrawableElement window = new WindowElementFactory(null, host.services(true)).createElements().get(0);
        // The Flutter window draws asynchronously, so drawAsync reports through the callback once
        // idle has run.
        assertTrue(window.isAsyncDrawing());
        window.drawAsync(page, context, results);
        FlutterHost.idle();

        // Success with a null value.
        assertEquals(Collections.singletonList(null), results.got);
        // Each tree box is halved, moved 28 down and made one pixel larger: the text at 10, 20
        // sized 100 by 30 gives 5, 38 to 5 + 50 + 1 = 56 and 38 + 15 + 1 = 54; the masking node at
        // 120, 200 sized 40 by 40 gives 60, 128, 81, 149. The free node and the children under
        // masking nodes add no rect.
        assertEquals(Arrays.asList(new Rect(5, 38, 56, 54), new Rect(5, 58, 56, 74), new Rect(60, 128, 81, 149),
                new Rect(75, 28, 96, 49)), new ArrayList<>(context.maskRects));
        // Pixel 20, 48 lies inside the first rect, so it was filled grey.
        assertEquals(Color.GRAY, page.bitmap.getPixel(20, 48));
    }

    @Test
    public void aScreenOfASessionThatThePluginStartedSnapshotsTheFlutterSurface() throws Exception {
        // A configuration that leaves snapshots on, never too slow here, and masks the Flutter node "pin".
        CollectionServer server = new CollectionServer(Files.writeString(Files.createTempFile("config", ".json"), "{\"monitorSession\":true,"
                + " \"performance\":{\"cpuTimeThresholdMillis\":600000},"
                + " \"sensitiveData\":{\"android\":{\"global\":{\"mask_views\":[{\"id\":\"pin\"}]}}}}"));
        try {
            FlutterHost host = new FlutterHost(true);
            // The pin node, 50 by 10 at y 40, is the node the configuration masks.
            host.tree = map("id", "pin", "x", 0.0, "y", 40.0, "w", 50.0, "h", 10.0);
            // A native dialog over the Flutter screen, which the masking engine answers at once.
            p_2.rendered = new ShoshanaResult(new HashMap<>(), null, null);
            // The surface's copy is opaque, as an engine's is.
            host.surface.setBackgroundColor(Color.BLUE);
            // Red content fills the dialog so its pixels can be told apart from the blue surface.
            View content = new View(host.activity);
            content.setBackgroundColor(Color.RED);
            Dialog dialog = new Dialog(host.activity);
            dialog.setContentView(content, new ViewGroup.LayoutParams(50, 50));
            // The plugin starts the session against the stub server, and the test waits until Dart
            // is told sessionStarted.
            host.call("start", map("appid", "app-1", "url", server.url()));
            host.awaitDart("sessionStarted");
            // Shown once the configuration holds, so that its event is not timed against the default.
            dialog.show();
            // The whole surface is also masked as a native view.
            FocusHelper.mask(host.surface);
            // Starting the screen makes the plugin fetch the render tree; waiting for that call
            // puts the tree in place before the tap.
            host.call("startScreen", map("screenName", "Cart", "delayMs", 0));
            host.awaitDart("getFlutterRenderTree");

            // A tap on the Flutter view is recorded off the main thread, drawn under the dialog and masked.
            long now = SystemClock.uptimeMillis();
            // A down and an up at 10, 10 with the same time make a tap.
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                host.activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
            }
            JSONObject tap = null;
            // Polls up to 200 rounds, sleeping 50 ms after each, about 10 s, each round running
            // pending work, flushing events and scanning every /events body for an event named
            // Tap; the last Tap found wins and the loop ends once one is seen. If none arrives,
            // tap stays null and the next line throws.
            for (int i = 0; i < 200 && tap == null; i++, Thread.sleep(50)) {
                FlutterHost.idle();
                host.agent.flushEvents();
                host.runServices();
                for (CollectionServer.Received got : server.received()) {
                    JSONArray events = got.path().equals("/events") ? new JSONObject(got.body()).getJSONArray("events") : new JSONArray();
                    for (int e = 0; e < events.length(); e++) {
                        tap = events.getJSONObject(e).optString("name").equals("Tap") ? events.getJSONObject(e) : tap;
                    }
                }
            }
            // The dialog shows up as a floating root view.
            assertTrue(tap.getJSONObject("properties").getString("root_views").contains("float=true"));
            // The masks of the Flutter tree and of the native views both reach the server.
            assertTrue(tap.getJSONArray("masks").toString().contains("\"0 96 51 107\""));
            // The surface's own on-screen bounds appear among the masks as well.
            assertTrue(tap.getJSONArray("masks").toString().contains(ViewUtils.getBoundsOnScreen(host.surface).flattenToString()));
            // The picture: the surface in its place under the dialog, the tree's and the surface's masks grey.
            byte[] png = Base64.decode(tap.getString("snapshot"), Base64.DEFAULT);
            Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
            Rect shown = ViewUtils.getBoundsOnScreen(content);
            // The dialog's centre is red, so the dialog was drawn over the surface.
            assertEquals(Color.RED, picture.getPixel(shown.centerX(), shown.centerY()));
            // The expected grey is read back from an RGB_565 bitmap, so it carries that format's
            // rounding of Color.GRAY.
            Bitmap grey = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
            grey.eraseColor(Color.GRAY);
            // Pixel 5, 100 lies in the pin mask from 0, 96 to 51, 107.
            assertEquals(grey.getPixel(0, 0), picture.getPixel(5, 100));
            assertEquals(grey.getPixel(0, 0), picture.getPixel(100, 300));
        } finally {
            // Stopping FocusHelper and the server in finally keeps the started module and server
            // from outliving the test, pass or fail.
            FocusHelper.stop();
            server.stop();
        }
    }

    @Test
    public void aSwipeWaitsForAFreshTreeBeforeReporting() throws Exception {
        FlutterHost host = new FlutterHost(true);
        host.tree = map("x", 0.0, "y", 0.0, "w", 10.0, "h", 10.0);
        Results<View> results = new Results<>();

        // A swipe makes two Dart calls, fetching a fresh tree, before the single success callback.
        new FlutterTreeRecorder(host.services(true)).recordSurface(
                new PainterFactory().create(200, 300, Bitmap.Config.ARGB_8888, 1, false), results,
                event(GestureType.Swipe, new ScreenRules("main", 0)));
        FlutterHost.idle();

        assertEquals(2, host.dartCalls.size());
        assertEquals(Collections.singletonList(null), results.got);
    }

    @Test
    public void aMissingEngineAViewThatIsNoSurfaceOrABadTreeFailTheCapture() throws Exception {
        FlutterHost host = new FlutterHost(true);
        // A host built with false has no surface view.
        FlutterHost noSurface = new FlutterHost(false);
        noSurface.tree = map("x", 1.0);
        // Each row gives the lookup to use, the fake's tree answer and the expected message: an
        // empty map is an invalid tree, an Exception becomes a dart error, and null with the
        // engine set gives notImplemented.
        Object[][] cases = {
                {host.services(false), null, "Flutter external platform engine was not set"},
                {noSurface.services(true), null, "Flutter view was not set"},
                {host.services(true), new HashMap<>(), "Flutter render tree is not valid or empty"},
                {host.services(true), new Exception("boom"), "getFlutterViewTree error : dart - boom - getFlutterRenderTree"},
                {host.services(true), null, "getFlutterViewTree error : notImplemented - notImplemented - notImplemented"}};
        for (Object[] each : cases) {
            // host.tree does not matter in the second row, which looks up through noSurface
            // instead.
            host.tree = each[1];
            Results<View> results = new Results<>();
            EventContext context = event(GestureType.Tap, new ScreenRules("main", 0));

            new FlutterTreeRecorder((app.windowing.ViewLookup) each[0]).captureTree(results, context);
            FlutterHost.idle();

            // Each failure reaches the callback exactly once and is also stored under Flutter in
            // the context's errors.
            assertEquals(Collections.singletonList(each[2]), results.got);
            assertEquals(each[2], context.errors.get("Flutter"));
        }
    }

    /**
     * A Shoshana scene uses type names and integer boxes; GlaMasker's height of 10.4 ends at 10,
     * and the Box carries Tagble set to mask.
     */
    static final Map<String, Object> SCENE = map("type", "root", "x", 0, "y", 0, "w", 200, "h", 300, "z", Arrays.asList(
            map("type", "GlaMasker", "x", 0, "y", 0, "w", 50, "h", 10.4),
            map("type", "Box", "Tagble", "mask", "x", 60, "y", 0, "w", 20, "h", 20),
            map("type", "Textual", "text", "hello", "x", 10, "y", 50, "w", 100, "h", 20),
            map("type", "Input", "text", "typed", "x", 10, "y", 100, "w", 100, "h", 20)));

    static EventContext target(FlutterHost host, GestureType gesture, ScreenRules rules) {
        // One point at 20, 60, inside the Textual node's box from 10, 50 to 110, 70, and a plain
        // View as the target.
        EventContext context = new EventContext("s", new PointList(List.of(new PointF(20, 60))), gesture, new View(host.activity));
        context.setScreenRules(rules);
        return context;
    }

    @Test
    public void shoshanaMasksTheSceneAndFillsTheTappedOrAlertedTarget() throws Exception {
        FlutterHost host = new FlutterHost(true);
        ShoshanaMasker masker = new ShoshanaMasker(host.services(true));
        // The engine's next render returns SCENE over the full 200 by 300 surface.
        p_2.rendered = new ShoshanaResult(null, SCENE, new Rect(0, 0, 200, 300));
        Results<Pair<Boolean, Collection<Rect>>> results = new Results<>();
        EventContext tap = target(host, GestureType.Tap, masking("TextView", null));
        EventContext alert = target(host, GestureType.Alert, new ScreenRules("main", 0));

        // The rect answer lands in got first and the tree answer second.
        masker.requestRects(tap, host.surface, results);
        masker.requestTree(alert, host.surface, results);

        Pair<Boolean, Collection<Rect>> rects = (Pair<Boolean, Collection<Rect>>) results.got.get(0);
        assertTrue(rects.first);
        // Boxes map straight to rects with no added pixel, unlike the Flutter tree; under the
        // TextView rule every node is listed, the root included.
        assertEquals(Arrays.asList(new Rect(0, 0, 200, 300), new Rect(0, 0, 50, 10), new Rect(60, 0, 80, 20),
                new Rect(10, 50, 110, 70), new Rect(10, 100, 110, 120)), rects.second);
        // The tap lands on hello, five characters, so the masked target text is five asterisks.
        assertEquals("*****", tap.getTarget().getText());
        Pair<Boolean, Collection<Rect>> tree = (Pair<Boolean, Collection<Rect>>) results.got.get(1);
        // The tree answer has no flag and lists only the nodes the scene masks itself, GlaMasker
        // and the mask-tagged Box.
        assertNull(tree.first);
        assertEquals(Arrays.asList(new Rect(0, 0, 50, 10), new Rect(60, 0, 80, 20)), tree.second);
        // Without rules the alert's target keeps the visible text, and the input's text becomes
        // its description.
        assertEquals("hello", alert.getTarget().getText());
        assertEquals("typed", alert.getTarget().getDescription());
    }

    @Test
    public void shoshanableRectsGoToTheEventAndThePage() throws Exception {
        FlutterHost host = new FlutterHost(true);
        // Key 2 maps to null; only the non-null rect reaches the event and gets filled.
        Map<Integer, Rect> rects = new HashMap<>();
        rects.put(1, new Rect(0, 0, 10, 10));
        rects.put(2, null);
        p_2.rendered = new ShoshanaResult(rects, null, null);
        PainterFactory.FlutterRenderSurface page = new PainterFactory().create(200, 300, Bitmap.Config.ARGB_8888, 1, false);
        Results<View> results = new Results<>();
        EventContext context = target(host, GestureType.Tap, new ScreenRules("main", 0));
        // An agent that another module started with the Shoshana engine, and no Flutter engine.
        DefaultAgent.instance = new DefaultAgent();
        FocusHelper.startFromInternalModule(p_2.a());
        // The window factory finds the Shoshana engine through the agent's service locator.
        DrawableElement window = new WindowElementFactory(null, DefaultAgent.instance.new ServiceLocator()).createElements().get(0);

        window.drawAsync(page, context, results);

        // Success reports the window's own view rather than null.
        assertEquals(Collections.singletonList(window.getView()), results.got);
        assertEquals(List.of(new Rect(0, 0, 10, 10)), context.maskRects);
        // Pixel 5, 5 lies inside the rect from 0, 0 to 10, 10.
        assertEquals(Color.GRAY, page.bitmap.getPixel(5, 5));
    }

    @Test
    public void shoshanaWithoutAnEngineOrWithAnEngineErrorFails() throws Exception {
        FlutterHost host = new FlutterHost(true);
        p_2.rendered = null;
        // services(false) leaves the engine unset.
        ShoshanaMasker none = new ShoshanaMasker(host.services(false));
        ShoshanaMasker failing = new ShoshanaMasker(host.services(true));
        Results<Pair<Boolean, Collection<Rect>>> results = new Results<>();
        EventContext context = target(host, GestureType.Tap, new ScreenRules("main", 0));

        // With no engine, requestRects and requestShoshanable fail with messages that differ only
        // in casing, and requestTree reports the engine as not set.
        none.requestRects(context, host.surface, results);
        none.requestShoshanable(null, context, results);
        none.requestTree(context, host.surface, results);
        assertEquals("Shoshana external platform engine was not set", context.errors.get("Shoshana"));
        // With the engine present but nothing rendered, requestRects fails on its own.
        failing.requestRects(context, host.surface, results);

        assertEquals(Arrays.asList("getShoshanable error : shoshana external Platform Engine is null",
                "getShoshanable error : Shoshana external Platform Engine is null",
                "Shoshana external platform engine was not set", "Nothing was rendered yet"), results.got);
        // Each failure overwrites the Shoshana error entry, so the last message stays.
        assertEquals("Nothing was rendered yet", context.errors.get("Shoshana"));
    }
}

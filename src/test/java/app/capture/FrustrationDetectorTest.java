/*
 * Checks the frustration signals that handling puts on events as a SequenceEvent. ALL turns on
 * rage clicks at three within 1000 ms, dead clicks, zooms, and tilts at a threshold of two.
 * signal() handles an event and returns its frustration type or null, and gesture() builds a touch
 * on a view; the fixture field gives each test fresh counters.
 */
package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.tracking.events.EventContext;
import app.tracking.events.SequenceEvent;
import app.tracking.events.SequenceEvent.FrustrationType;
import app.tracking.events.TrackedEvent.EventType;
import app.tracking.types.GestureType;
import app.windowing.AppState;

@RunWith(RobolectricTestRunner.class)
public class FrustrationDetectorTest {

    static final String ALL = "{\"frustration\":{\"rageClick\":{\"enabled\":true,\"eventThreshold\":3,\"timeWindow\":1000},"
            + "\"deadClick\":{\"enabled\":true},\"zoom\":{\"enabled\":true},"
            + "\"tooManyTilts\":{\"enabled\":true,\"eventThreshold\":2}}}";

    /**
     * JUnit builds a new test object for each test, so counters never carry over between tests.
     */
    final CaptureFixture fixture = new CaptureFixture().configure(ALL);

    FrustrationType signal(EventType type, EventContext event) {
        fixture.handle(type, event);
        SequenceEvent sequence = event.sequenceEvent;
        return sequence != null ? sequence.type : null;
    }

    FrustrationType gesture(GestureType type, View view) {
        return signal(EventType.Touch, new EventContext("s1", type, view));
    }

    @Test
    public void rageClicksAreTapsOnOneSpotWithinTheWindowAndScreensClearThem() {
        // A tap and a long press count as the first two; the third tap makes a rage click with
        // counter 3.
        assertNull(gesture(GestureType.Tap, fixture.button));
        assertNull(gesture(GestureType.LongPress, fixture.button));
        EventContext third = fixture.tap(fixture.button);
        assertEquals(FrustrationType.RAGE_CLICK, signal(EventType.Touch, third));
        assertEquals(Integer.valueOf(3), third.sequenceEvent.sequenceCounter);
        // Reporting starts the count over, so this tap is the first again.
        assertNull(gesture(GestureType.Tap, fixture.button));

        gesture(GestureType.Tap, fixture.button);
        // A screen event clears the taps before it.
        fixture.handle(EventType.Activity, fixture.screen());
        assertNull(gesture(GestureType.Tap, fixture.button));
        // A tap on the title breaks the run on the button, so the three taps after the screen
        // never make three on one spot.
        assertNull(gesture(GestureType.Tap, fixture.title));
        assertNull(gesture(GestureType.Tap, fixture.button));
    }

    @Test
    public void deadClicksZoomsAndTilts() {
        FrameLayout frame = new FrameLayout(fixture.activity);
        Button dead = new Button(fixture.activity);
        frame.addView(dead);
        fixture.root.addView(frame);
        // A long press on a button inside a frame with no click listener is a dead click.
        assertEquals(FrustrationType.DEAD_CLICK, gesture(GestureType.LongPress, dead));
        // Once the frame handles clicks, a tap on its child is not dead.
        frame.setOnClickListener(v -> { });
        assertNull(gesture(GestureType.Tap, dead));

        assertEquals(FrustrationType.ZOOM, gesture(GestureType.ZoomIn, fixture.title));
        // Zooming out on a WebView is not flagged.
        assertNull(gesture(GestureType.ZoomOut, new WebView(fixture.activity)));

        assertTrue(AppState.getInstance().isTiltEnabled());
        // The tilt carrying 1 stays below the threshold of 2; the one carrying 2 reaches it.
        assertNull(signal(EventType.Tilt, new EventContext("s1", 1)));
        assertEquals(FrustrationType.TOO_MANY_TILTS, signal(EventType.Tilt, new EventContext("s1", 2)));
    }
}

/*
 * Checks the snapshot taken when a screen or touch event is handled: a bitmap of the window with
 * masked rects filled, and the cases that keep none. Each test configures a CaptureFixture, sets a
 * masking mode where needed, and reads bitmap, maskRects and properties off the handled event.
 */
package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import app.tracking.events.EventContext;
import app.tracking.events.TrackedEvent.EventType;
import app.views.ViewUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapshotProcessorTest {

    @Test
    public void aScreenEventGetsTheWindowDrawnWithTheMaskedRectsFilled() {
        CaptureFixture fixture = new CaptureFixture().configure("{}");
        EventContext event = fixture.handle(EventType.Activity, fixture.screen());
        Rect secret = ViewUtils.getBoundsOnScreen(fixture.secret);

        // Only the secret view's screen bounds are masked.
        assertEquals(Collections.singletonList(secret), event.maskRects);
        Bitmap bitmap = event.bitmap;
        assertEquals(fixture.root.getRootView().getWidth(), bitmap.getWidth());
        int masked = bitmap.getPixel(secret.centerX(), secret.centerY());
        // A red channel within 8 of grey allows for colour rounding in the bitmap.
        assertTrue(Integer.toHexString(masked), Math.abs(Color.red(masked) - Color.red(Color.GRAY)) < 8);
        // The masked view's text is not kept.
        assertNull(event.textInfos.iterator().next().text);
        // The screen hash is the masking's hash of the event's screen key.
        assertEquals(fixture.masking.hashScreen(event.getScreenKey()), event.screenHash);

        // In the textual masking mode the masked text is drawn as asterisks, not covered.
        fixture = new CaptureFixture().configure("{\"asterisksOnTextualMaskingMode\":true}");
        // Mode 3 with asterisks on: the secret gets no rect, yet a bitmap is still drawn.
        fixture.setMode(3);
        event = fixture.handle(EventType.Activity, fixture.screen());
        assertFalse(event.maskRects.contains(secret));
        assertNotNull(event.bitmap);
    }

    @Test
    public void sensitiveScreensThrottledTouchesAndABusyPainterKeepNoSnapshot() {
        // At least 60 s must pass between snapshots.
        CaptureFixture fixture = new CaptureFixture().configure("{\"minimumSecondsDelayBetweenSnapshot\":60}");
        fixture.setMode(5);
        EventContext event = fixture.handle(EventType.Activity, fixture.screen());
        // Mode 5 discards the screen and draws nothing.
        assertTrue(event.isDiscarded());
        assertNull(event.bitmap);

        fixture.setMode(2);
        // The first touch is drawn; the second comes within 60 s and gets none.
        assertNotNull(fixture.handle(EventType.Touch, fixture.tap(fixture.button)).bitmap);
        assertNull(fixture.handle(EventType.Touch, fixture.tap(fixture.button)).bitmap);

        // Index 3 is taken as the snapshot processor, so this depends on the repository's
        // processor order.
        SnapshotProcessor snapshots = (SnapshotProcessor) fixture.repository.getProcessors().toArray()[3];
        // A surface created and not released holds the painter, so the next screen finds it busy
        // and records why in snapshotPainter.
        snapshots.painterFactory.create(10, 10, Bitmap.Config.ARGB_8888, 1, false);
        event = fixture.handle(EventType.Activity, fixture.screen());
        assertNull(event.bitmap);
        assertTrue(event.properties.get("snapshotPainter").startsWith("painter is already in process"));
    }
}

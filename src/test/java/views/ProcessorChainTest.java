/*
 * Runs a screen event through the processor chain of CaptureFixture with every feature on. In the
 * foreground the event gets its screen name, texts, view elements, bitmap, mask rects and
 * clickable views. A background app makes the chain abort partway, yet the now handler still fills
 * clickable views without a bitmap.
 */
package views;

import static app.capture.CaptureFixture.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.capture.CaptureFixture;
import app.errors.AbortException;
import app.tracking.events.EventContext;
import app.tracking.events.TrackedEvent.EventType;
import app.views.ViewUtils;

@RunWith(RobolectricTestRunner.class)
public class ProcessorChainTest {

    /**
     * Turns on clickmap (forced), content capture and masking, so that each processor has work to
     * do.
     */
    static final String ALL_ON = "{\"clickmap\":{\"enabled\":true,\"forceClickmap\":true},"
            + "\"contentCapture\":{\"enabled\":true},\"maskingInfo\":{\"enabled\":true}}";

    @Test
    public void aScreenEventRunsThroughEveryProcessor() {
        CaptureFixture fixture = new CaptureFixture().configure(ALL_ON);
        EventContext event = fixture.handle(EventType.Activity, fixture.screen());

        assertEquals("Activity", event.getScreenKey().getScreenName());
        assertEquals(Arrays.asList("Welcome", "Pay", "android.app.Activity"), texts(event));
        assertFalse(event.getViewElements().isEmpty());
        assertNotNull(event.bitmap);
        // The fixture's secret view must be masked by its on-screen bounds.
        assertTrue(event.maskRects.contains(ViewUtils.getBoundsOnScreen(fixture.secret)));
        assertEquals(2, event.clickableViews.size());
        assertTrue(event.isProcessed());
    }

    @Test
    public void discardStopsTheChainButTheNowHandlerTakesNoSnapshot() {
        CaptureFixture fixture = new CaptureFixture().configure(ALL_ON);
        // With the app in the background, the chain discards the event by throwing AbortException.
        fixture.appState.setAppInBackground(true);
        EventContext event = fixture.screen();
        try {
            fixture.handle(EventType.Activity, event);
            fail();
        } catch (AbortException expected) {
            // Texts are set but clickable views are not, so the chain stopped between those two
            // steps.
            assertNotNull(event.getTextItems());
            assertNull(event.clickableViews);
            assertFalse(event.isProcessed());
        }
        EventContext now = fixture.screen();
        fixture.repository.getNowHandler().handle(EventType.Activity, now);
        // The app is still in the background here.
        assertNull(now.bitmap);
        assertNotNull(now.clickableViews);
    }
}

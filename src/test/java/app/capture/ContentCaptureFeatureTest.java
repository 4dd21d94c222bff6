/*
 * Checks which texts content capture and masking info put on an event. Configurations built by
 * capture(), or given whole, go into a CaptureFixture; screen or tap events pass through handle,
 * and texts() reads the captured strings in view order. Length limits, visibility, an omit tag,
 * the capture level and masking mode 5 each decide what is kept.
 */
package app.capture;

import static app.capture.CaptureFixture.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.tracking.events.EventContext;
import app.tracking.events.TrackedEvent.EventType;
import app.tracking.events.ViewElement;

@RunWith(RobolectricTestRunner.class)
public class ContentCaptureFeatureTest {

    /**
     * Wraps settings in an enabled contentCapture object; at least one member must be given, or a
     * dangling comma is left.
     */
    static String capture(String settings) {
        return "{\"contentCapture\":{\"enabled\":true," + settings + "}}";
    }

    @Test
    public void collectsVisibleUnmaskedTextsWithinTheLimits() {
        // With a 5-character element limit, Total at exactly 5 is kept while the 7-character
        // Welcome is dropped, so the limit is inclusive.
        CaptureFixture fixture = new CaptureFixture().configure(capture("\"maxElementLength\":5"));
        fixture.root.addView(fixture.text("Pay"));
        // The title tagged omit and the view set GONE are both left out of the result.
        fixture.title.setTag("omit");
        fixture.root.addView(fixture.text("Gone"));
        fixture.root.getChildAt(fixture.root.getChildCount() - 1).setVisibility(android.view.View.GONE);
        fixture.root.addView(fixture.text("Total"));
        CaptureFixture.idle();
        EventContext event = fixture.handle(EventType.Activity, fixture.screen());

        assertEquals(Arrays.asList("Pay", "Total"), texts(event));
        assertTrue(event.hasText);
        // View elements stay null because maskingInfo is not enabled in this configuration.
        assertNull(event.getViewElements());

        // Welcome is 7 characters and Pay 3, which together make the 10 allowed.
        fixture = new CaptureFixture().configure(capture("\"maxViewLength\":10"));
        // The budget is reached at "Pay", so the title bar's text is not reached.
        assertEquals(Arrays.asList("Welcome", "Pay"), texts(fixture.handle(EventType.Activity, fixture.screen())));
    }

    @Test
    public void captureLevelDecidesWhichEventsGetTexts() {
        // At the segments level a touch gets no text list at all, null rather than empty, while a
        // fragment screen gets its three texts.
        CaptureFixture fixture = new CaptureFixture().configure(capture("\"captureOn\":\"segments\""));
        assertNull(fixture.handle(EventType.Touch, fixture.tap(fixture.button)).getTextItems());
        assertEquals(3, texts(fixture.handle(EventType.Fragment, fixture.screen())).size());

        // The level is also accepted in capitals; at GESTURES a tap gets only the tapped button's
        // text and a web event none.
        fixture = new CaptureFixture().configure(capture("\"captureOn\":\"GESTURES\""));
        assertEquals(Arrays.asList("Pay"), texts(fixture.handle(EventType.Touch, fixture.tap(fixture.button))));
        assertNull(fixture.handle(EventType.Web, fixture.screen()).getTextItems());
    }

    @Test
    public void maskingInfoListsViewElementsAndLevelFiveScreensAreLeftAlone() {
        // maskingInfo alone leaves the text list empty rather than null and lists each view
        // element's class in view order.
        CaptureFixture fixture = new CaptureFixture().configure("{\"maskingInfo\":{\"enabled\":true}}");
        EventContext event = fixture.handle(EventType.Activity, fixture.screen());
        assertTrue(event.getTextItems().isEmpty());
        List<String> classes = new ArrayList<>();
        for (ViewElement element : event.getViewElements()) {
            classes.add(element.className);
        }
        assertEquals(Arrays.asList("TextView", "Button", "EditText", "TextView"), classes);
        assertFalse(event.getElements().isEmpty());

        fixture = new CaptureFixture().configure(capture("\"captureOn\":\"screens\""));
        // Mode 5 leaves texts and elements null even though screen capture is asked for.
        fixture.setMode(5);
        event = fixture.handle(EventType.Activity, fixture.screen());
        assertNull(event.getTextItems());
        assertNull(event.getElements());
    }
}

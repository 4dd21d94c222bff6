/*
 * Checks when clickmap capture attaches a screen's clickable views to an event. Each case builds a
 * CaptureFixture from a JSON configuration, sends screen or tap events through handle, and reads
 * clickableViews on the returned EventContext, where null means no capture took place. A screen is
 * captured only once, so a second event for the same screen must come back empty. The per-session
 * limit, the capture chance, the enabled flag and masking mode 5 can each hold a capture back.
 */
package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.tracking.events.ClickableView;
import app.tracking.events.EventContext;
import app.tracking.events.TrackedEvent.EventType;
import app.tracking.types.CaptureType;
import tracking.ScreenState;

@RunWith(RobolectricTestRunner.class)
public class ClickmapFeatureTest {

    /**
     * Wraps member text in an enabled clickmap object; settings must hold at least one JSON
     * member, since an empty string would leave a dangling comma.
     */
    static String clickmap(String settings) {
        return "{\"clickmap\":{\"enabled\":true," + settings + "}}";
    }

    @Test
    public void forcedClickmapCollectsTheScreensClickableViewsOnce() {
        // A per-session limit of 0 together with forceClickmap still yields a clickmap capture, so
        // forcing outranks the count.
        CaptureFixture fixture = new CaptureFixture().configure(clickmap("\"forceClickmap\":true,\"clickmapsPerSession\":0"));
        EventContext event = fixture.handle(EventType.Activity, fixture.screen());

        assertEquals(CaptureType.clickMap, event.captureType);
        // The first clickable view is the fixture's button, found by a selector that runs down
        // through its LinearLayout parent.
        ClickableView button = event.clickableViews.iterator().next();
        assertTrue(button.selector, button.selector.endsWith(">LinearLayout>Button"));
        assertEquals(android.widget.Button.class.getName(), button.className);
        // The same activity handled again is the same screen, already captured, so nothing is
        // attached.
        assertNull(fixture.handle(EventType.Activity, fixture.screen()).clickableViews);

        // A fragment of the activity is a screen of its own, captured once too, named or not.
        for (String name : Arrays.asList(null, "Details")) {
            ((ScreenState) fixture.services.get(28)).setScreenName(name);
            // Each screen name, null included, keys a new fragment screen: the first event
            // captures and the repeat gets null.
            assertFalse(fixture.handle(EventType.Fragment, fixture.screen()).clickableViews.isEmpty());
            assertNull(fixture.handle(EventType.Fragment, fixture.screen()).clickableViews);
        }

        // So is a tap's screen with no name at all: no activity shown and none set.
        fixture = new CaptureFixture().configure(clickmap("\"forceClickmap\":true"));
        // With no current activity and no name set, the tap's screen is still captured the first
        // time and not the second.
        fixture.appState.setCurrentActivity(null);
        assertFalse(fixture.handle(EventType.Touch, fixture.tap(fixture.button)).clickableViews.isEmpty());
        assertNull(fixture.handle(EventType.Touch, fixture.tap(fixture.button)).clickableViews);
    }

    @Test
    public void limitChanceFlagAndIgnoredScreensHoldCapturesBack() {
        // Two captures per session at chance 1.0: the activity screen is the first, the screen
        // named Checkout the second.
        CaptureFixture fixture = new CaptureFixture().configure(clickmap("\"clickmapsPerSession\":2,\"clickmapCaptureChance\":1.0"));
        assertEquals(2, fixture.handle(EventType.Activity, fixture.screen()).clickableViews.size());
        ScreenState screens = (ScreenState) fixture.services.get(28);
        screens.setScreenName("Checkout");
        assertEquals(1, fixture.handle(EventType.Touch, fixture.tap(fixture.button)).clickableViews.size());
        assertNull(fixture.handle(EventType.Touch, fixture.tap(fixture.button)).clickableViews);
        screens.setScreenName("Cart");
        // Cart would be a third capture, over the limit of 2, so it gets none.
        assertNull(fixture.handle(EventType.Touch, fixture.tap(fixture.button)).clickableViews);

        // At chance 0 a capture never happens.
        fixture = new CaptureFixture().configure(clickmap("\"clickmapCaptureChance\":0"));
        assertNull(fixture.handle(EventType.Activity, fixture.screen()).clickableViews);

        // Without enabled true, forceClickmap alone captures nothing.
        fixture = new CaptureFixture().configure("{\"clickmap\":{\"forceClickmap\":true}}");
        assertNull(fixture.handle(EventType.Activity, fixture.screen()).clickableViews);

        fixture = new CaptureFixture().configure(clickmap("\"forceClickmap\":true"));
        // Masking mode 5 blocks even a forced capture.
        fixture.setMode(5);
        assertNull(fixture.handle(EventType.Activity, fixture.screen()).clickableViews);
    }
}

package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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

    static String clickmap(String settings) {
        return "{\"clickmap\":{\"enabled\":true," + settings + "}}";
    }

    @Test
    public void forcedClickmapCollectsTheScreensClickableViewsOnce() {
        CaptureFixture fixture = new CaptureFixture().configure(clickmap("\"forceClickmap\":true,\"clickmapsPerSession\":0"));
        EventContext event = fixture.handle(EventType.Activity, fixture.screen());

        assertEquals(CaptureType.clickMap, event.captureType);
        ClickableView button = event.clickableViews.iterator().next();
        assertTrue(button.selector, button.selector.endsWith(">LinearLayout>Button"));
        assertEquals(android.widget.Button.class.getName(), button.className);
        assertNull(fixture.handle(EventType.Activity, fixture.screen()).clickableViews);

        // A fragment of the activity is a screen of its own, captured once too.
        ((ScreenState) fixture.services.get(28)).setScreenName("Details");
        assertFalse(fixture.handle(EventType.Fragment, fixture.screen()).clickableViews.isEmpty());
        assertNull(fixture.handle(EventType.Fragment, fixture.screen()).clickableViews);
    }

    @Test
    public void limitChanceFlagAndIgnoredScreensHoldCapturesBack() {
        CaptureFixture fixture = new CaptureFixture().configure(clickmap("\"clickmapsPerSession\":2,\"clickmapCaptureChance\":1.0"));
        assertEquals(2, fixture.handle(EventType.Activity, fixture.screen()).clickableViews.size());
        ScreenState screens = (ScreenState) fixture.services.get(28);
        screens.setScreenName("Checkout");
        assertEquals(1, fixture.handle(EventType.Touch, fixture.tap(fixture.button)).clickableViews.size());
        assertNull(fixture.handle(EventType.Touch, fixture.tap(fixture.button)).clickableViews);
        screens.setScreenName("Cart");
        assertNull(fixture.handle(EventType.Touch, fixture.tap(fixture.button)).clickableViews);

        fixture = new CaptureFixture().configure(clickmap("\"clickmapCaptureChance\":0"));
        assertNull(fixture.handle(EventType.Activity, fixture.screen()).clickableViews);

        fixture = new CaptureFixture().configure("{\"clickmap\":{\"forceClickmap\":true}}");
        assertNull(fixture.handle(EventType.Activity, fixture.screen()).clickableViews);

        fixture = new CaptureFixture().configure(clickmap("\"forceClickmap\":true"));
        fixture.setMode(5);
        assertNull(fixture.handle(EventType.Activity, fixture.screen()).clickableViews);
    }
}

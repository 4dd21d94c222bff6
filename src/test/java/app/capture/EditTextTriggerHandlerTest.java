/*
 * Checks which EditText views are handed to the fixture's adapter, recorded in fixture.adapted in
 * call order. Touch events adapt the touched EditText and Activity events the focused one, except
 * under a ReactNative SDK, where the focused view is skipped and a touch that carries no view
 * throws.
 */
package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import app.errors.AdapterException;
import app.tracking.events.TrackedEvent.EventType;

@RunWith(RobolectricTestRunner.class)
public class EditTextTriggerHandlerTest {

    @Test
    public void touchedEditTextsAndTheFocusedOneOnActivityEventsAreAdapted() {
        CaptureFixture fixture = new CaptureFixture().configure("{}");
        // An anonymous subclass is still adapted, so the check goes by type; the Button tap after
        // it adds nothing.
        EditText subclass = new EditText(fixture.activity) { };
        fixture.root.addView(subclass);
        fixture.handle(EventType.Touch, fixture.tap(subclass));
        fixture.handle(EventType.Touch, fixture.tap(fixture.button));
        assertEquals(Collections.<View>singletonList(subclass), fixture.adapted);

        fixture.edit.requestFocus();
        fixture.handle(EventType.Activity, fixture.screen());
        // Index 1, because the subclass from the touch above sits at index 0.
        assertEquals(fixture.edit, fixture.adapted.get(1));
    }

    @Test
    public void reactNativeSkipsTheFocusedViewAndATouchWithoutViewFails() {
        CaptureFixture fixture = new CaptureFixture();
        // The SDK type is put into sdkInfo before configure runs.
        fixture.sdkInfo.put("sdkType", "ReactNative");
        fixture.configure("{}");
        fixture.edit.requestFocus();
        fixture.handle(EventType.Activity, fixture.screen());
        assertTrue(fixture.adapted.isEmpty());
        try {
            // A touch with no view throws AdapterException, and nothing has been adapted by then.
            fixture.handle(EventType.Touch, fixture.tap(null));
            fail();
        } catch (AdapterException expected) {
            assertTrue(fixture.adapted.isEmpty());
        }
    }
}

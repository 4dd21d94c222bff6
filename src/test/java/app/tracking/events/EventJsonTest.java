/*
 * Tests the JSON written by SequenceEvent and TextInfo, and that TextInfo equality depends on
 * every field, including encrypted text and transformation.
 */
package app.tracking.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventJsonTest {

    @Test
    public void sequenceEventWritesItsSetFields() {
        assertEquals("{\"type\":\"rageClick\",\"sequenceStarted\":true,\"sequenceCounter\":3}",
                new SequenceEvent(SequenceEvent.FrustrationType.RAGE_CLICK, true, 3).toString());
        assertEquals("{\"type\":\"zoom\"}", new SequenceEvent(SequenceEvent.FrustrationType.ZOOM, null, null).toString());
    }

    @Test
    public void textInfoFromViewAndItsJson() throws Exception {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setTextColor(Color.RED);
        // A size of 14.6 px is written rounded, as 15.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.6f);
        view.setGravity(Gravity.CENTER);
        // fromView reads color, line count, size and gravity from the view and takes location from
        // the given Rect; isRender is false.
        TextInfo info = TextInfo.fromView(view, "hi", new Rect(1, 2, 3, 4));
        assertEquals("{\"color\":" + Color.RED + ",\"numberOfLines\":" + view.getLineCount() + ",\"size\":15,\"text\":\"hi\","
                + "\"loc\":{\"left\":1,\"top\":2,\"right\":3,\"bottom\":4},\"alignment\":\"center\",\"isRender\":false}",
                info.toJson().toString());
        // With no view, nothing is built.
        assertNull(TextInfo.fromView(null, "hi", null));
        view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Only the horizontal part of the gravity decides the alignment.
        assertEquals("right", TextInfo.alignmentOf(view));

        TextInfo plain = new TextInfo("hi").setTransformation("upper");
        plain.setEncryptedText("x1");
        // Encrypted text replaces the plain text in the JSON; a TextInfo built without a view has
        // a null color and isRender true.
        assertEquals("{\"color\":null,\"text\":\"x1\",\"transformation\":\"upper\",\"isRender\":true}", plain.toJson().toString());
    }

    @Test
    public void equalsComparesEveryField() {
        TextInfo a = new TextInfo("hi", 1, 2, 3, new Rect(0, 0, 1, 1), "left", false);
        TextInfo b = new TextInfo("hi", 1, 2, 3, new Rect(0, 0, 1, 1), "left", false);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // Setting encrypted text on one side alone breaks equality.
        b.setEncryptedText("x");
        assertNotEquals(a, b);
        assertNotEquals(a, new TextInfo("hi", 1, 2, 3, new Rect(0, 0, 1, 1), "left", false).setTransformation("t"));
        // Differs from a only in the fourth argument.
        assertNotEquals(a, new TextInfo("hi", 1, 2, 4, new Rect(0, 0, 1, 1), "left", false));
    }
}

/*
 * Checks that each ViewIds constant equals its generated R.id value and that the first two ids
 * differ.
 */
package viewids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ViewIdsTest {

    @Test
    public void constantsAreTheGeneratedIds() {
        assertEquals(R.id.firstViewId, ViewIds.firstViewId);
        assertEquals(R.id.secondViewId, ViewIds.secondViewId);
        assertEquals(R.id.thirdViewId, ViewIds.thirdViewId);
        assertNotEquals(ViewIds.firstViewId, ViewIds.secondViewId);
    }
}

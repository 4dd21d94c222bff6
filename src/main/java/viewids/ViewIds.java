/*
 * Exposes three Android resource view ids as plain int constants.
 */
package viewids;

public final class ViewIds
{
    public static final int firstViewId = R.id.firstViewId;
    public static final int secondViewId = R.id.secondViewId;
    public static final int thirdViewId = R.id.thirdViewId;
}

/*
 * Holds the touch points of one gesture; two PointLists are equal when their lists hold equal
 * points in the same order.
 */
package app.gestures;

import android.graphics.PointF;

import java.util.List;

/**
 * The points of one gesture, in screen pixels, first touch first.
 */
public class PointList {

    public final List<PointF> points;

    public PointList(List<PointF> points) {
        this.points = points;
    }

    public PointF getFirst() {
        // Gives null, not an exception, for a gesture with no points.
        return points.isEmpty() ? null : points.get(0);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PointList && ((PointList) other).points.equals(points);
    }

    @Override
    public int hashCode() {
        return points.hashCode();
    }
}

package shoshana;

import android.graphics.Rect;

import java.util.Map;

/**
 * What the masking engine answers: mask rects by node, a rendered tree (a map per node, with
 * "type", "x", "y", "w", "h" and its children under "z"), and a web view's frame. Each may be
 * null.
 */
public class ShoshanaResult {
    public final Map<Integer, Rect> rects;
    public final Map<String, Object> tree;
    public final Rect frame;

    public ShoshanaResult(Map<Integer, Rect> rects, Map<String, Object> tree, Rect frame) {
        this.rects = rects;
        this.tree = tree;
        this.frame = frame;
    }

    public Map<Integer, Rect> getRects() {
        return rects;
    }

    public Map<String, Object> getTree() {
        return tree;
    }

    public Rect getFrame() {
        return frame;
    }
}

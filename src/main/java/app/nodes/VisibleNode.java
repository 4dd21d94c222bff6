package app.nodes;

import android.graphics.Rect;

/**
 * A replica view of a node of a rendered tree: the node's id in the tree and its bounds.
 */
public interface VisibleNode {

    String getIdentifier();

    Rect getVisibleBounds();
}

package traversal;

import android.view.View;

/**
 * Walks a tree depth first, parents before children, asking a node visitor about each node.
 */
public interface TreeVisitor<T> {

    /**
     * Continue goes on into the node's children, IgnoreChildren skips them, Stop ends the walk.
     */
    enum VisitResult {
        Continue, Stop, IgnoreChildren
    }

    void visit(T root, NodeVisitor<T> visitor);

    interface NodeVisitor<T> {

        VisitResult visitNode(T node);
    }

    /**
     * Looks at each view of a view tree.
     */
    abstract class ViewNodeVisitor implements NodeVisitor<View> {

        public abstract VisitResult evaluateView(View view);

        @Override
        public VisitResult visitNode(View view) {
            return evaluateView(view);
        }
    }
}

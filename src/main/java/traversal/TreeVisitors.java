package traversal;

import android.view.View;
import android.view.ViewGroup;

/**
 * The walkers of the trees that the agent reads.
 */
public final class TreeVisitors<T> {

    private static final TreeVisitors<View> VIEWS = new TreeVisitors<>(new ViewTreeVisitor());

    public final TreeVisitor<T> visitor;

    private TreeVisitors(TreeVisitor<T> visitor) {
        this.visitor = visitor;
    }

    public static TreeVisitors<View> getViewInstance() {
        return VIEWS;
    }

    public TreeVisitor<T> getVisitor() {
        return visitor;
    }

    /**
     * Walks a view and the children of each ViewGroup.
     */
    static final class ViewTreeVisitor implements TreeVisitor<View> {

        @Override
        public void visit(View root, NodeVisitor<View> visitor) {
            walk(root, visitor);
        }

        /**
         * False once the visitor has stopped the walk.
         */
        static boolean walk(View view, NodeVisitor<View> visitor) {
            VisitResult result = visitor.visitNode(view);
            if (result == VisitResult.Continue && view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (!walk(group.getChildAt(i), visitor)) {
                        return false;
                    }
                }
            }
            return result != VisitResult.Stop;
        }
    }
}

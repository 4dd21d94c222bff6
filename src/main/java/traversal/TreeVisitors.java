/*
 * Provides two shared depth-first walkers that visit each node before its children: one over
 * Android view hierarchies, one over maps that keep their children in a list under "z". Each node
 * goes to the NodeVisitor first. Only a Continue result descends into that node's children. A Stop
 * result ends the whole walk, because walk returns false and every enclosing loop returns at once.
 * Both walkers are built once, when the class loads, and the static getters hand them out.
 */
package traversal;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

/**
 * The walkers of the trees that the agent reads.
 */
public final class TreeVisitors<T> {

    private static final TreeVisitors<View> VIEWS = new TreeVisitors<>(new ViewTreeVisitor());

    private static final TreeVisitors<Map<String, Object>> MAPS = new TreeVisitors<>(new MapTreeVisitor());

    public final TreeVisitor<T> visitor;

    private TreeVisitors(TreeVisitor<T> visitor) {
        this.visitor = visitor;
    }

    public static TreeVisitors<View> getViewInstance() {
        return VIEWS;
    }

    public static TreeVisitors<Map<String, Object>> getMapInstance() {
        return MAPS;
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
            // Only Continue descends; any other result leaves this node's children unvisited.
            if (result == VisitResult.Continue && view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    // A false from a child means Stop was returned somewhere below, so no later
                    // sibling may be visited.
                    if (!walk(group.getChildAt(i), visitor)) {
                        return false;
                    }
                }
            }
            // A result that is neither Continue nor Stop skips this node's children but lets the
            // walk go on to its siblings.
            return result != VisitResult.Stop;
        }
    }

    /**
     * Walks a rendered tree: a map for each node, with its children as a list under "z".
     */
    static final class MapTreeVisitor implements TreeVisitor<Map<String, Object>> {

        @Override
        public void visit(Map<String, Object> root, NodeVisitor<Map<String, Object>> visitor) {
            walk(root, visitor);
        }

        @SuppressWarnings("unchecked")
        static boolean walk(Map<String, Object> node, NodeVisitor<Map<String, Object>> visitor) {
            VisitResult result = visitor.visitNode(node);
            // A node without "z", or whose "z" is not a List, is treated as a leaf.
            if (result == VisitResult.Continue && node.get("z") instanceof List) {
                for (Object child : (List<?>) node.get("z")) {
                    // Entries that are not maps are skipped, and the cast assumes string keys.
                    if (child instanceof Map && !walk((Map<String, Object>) child, visitor)) {
                        return false;
                    }
                }
            }
            return result != VisitResult.Stop;
        }
    }
}

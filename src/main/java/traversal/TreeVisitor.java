package traversal;

import android.content.res.Resources;
import android.view.View;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.selectors.SelectorSettings;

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

    /**
     * Looks at each view of a view tree with its selectors: the relative one names the view by
     * its class (and its id name where the settings allow), the absolute one joins the relative
     * ones from the root. Views deeper than the settings' depth are not visited.
     */
    abstract class ViewNodeAdapter implements NodeVisitor<View> {

        public final Map<View, String> selectors = new IdentityHashMap<>();
        public final Map<View, Integer> depths = new IdentityHashMap<>();
        public final Set<String> seen = new HashSet<>();

        public abstract VisitResult visit(String absoluteSelector, String relativeSelector, View view);

        public abstract SelectorSettings getSelectorSettings();

        public TraversalOptions getOptions() {
            return TraversalOptions.TraversalOptionsBuilder.create().build();
        }

        @Override
        public VisitResult visitNode(View view) {
            SelectorSettings settings = getSelectorSettings() != null ? getSelectorSettings() : new SelectorSettings();
            Object parent = view.getParent();
            String parentSelector = selectors.get(parent);
            int depth = parentSelector != null ? depths.get(parent) + 1 : 0;
            String relative = view.getClass().getSimpleName();
            if (settings.useIds && view.getId() != View.NO_ID) {
                try {
                    relative += "#" + view.getResources().getResourceEntryName(view.getId());
                } catch (Resources.NotFoundException e) {
                    relative += "#" + view.getId();
                }
            }
            String absolute = parentSelector != null ? parentSelector + ">" + relative : relative;
            // With firstOnly, views sharing a selector with one visited before are skipped.
            if (getOptions().firstOnly && !seen.add(absolute)) {
                return VisitResult.IgnoreChildren;
            }
            selectors.put(view, absolute);
            depths.put(view, depth);
            VisitResult result = visit(absolute, relative, view);
            return result == VisitResult.Continue && depth >= settings.maxDepth ? VisitResult.IgnoreChildren : result;
        }
    }

    /**
     * How a selector walk goes: with firstOnly, each selector is visited once.
     */
    final class TraversalOptions {

        public final boolean firstOnly;

        TraversalOptions(boolean firstOnly) {
            this.firstOnly = firstOnly;
        }

        public static final class TraversalOptionsBuilder {

            public boolean firstOnly;

            public static TraversalOptionsBuilder create() {
                return new TraversalOptionsBuilder();
            }

            public TraversalOptionsBuilder enableFirstOnly() {
                firstOnly = true;
                return this;
            }

            public TraversalOptions build() {
                return new TraversalOptions(firstOnly);
            }
        }
    }

    /**
     * Looks at each node of a rendered tree: its type, its bounds and all its properties. Absent
     * or non-numeric bounds read as 0.
     */
    abstract class MapNumberNodeAdapter implements NodeVisitor<Map<String, Object>> {

        public abstract VisitResult visit(String type, double left, double top, double width, double height, Map<String, Object> properties);

        @Override
        public VisitResult visitNode(Map<String, Object> node) {
            return visit((String) node.get("type"), number(node, "x"), number(node, "y"), number(node, "w"), number(node, "h"), node);
        }

        public boolean hasChildren(Map<String, Object> node) {
            return node.get("z") instanceof List && !((List<?>) node.get("z")).isEmpty();
        }

        static double number(Map<String, Object> node, String key) {
            Object value = node.get(key);
            return value instanceof Number ? ((Number) value).doubleValue() : 0.0;
        }
    }
}

/*
 * Asks an external engine either for ready-made mask rectangles or for a rendered node tree, and
 * turns the tree into screen rectangles for the nodes that must be hidden. While walking the tree
 * it may also fill the text or description of the event's target. requestShoshanable pushes the
 * engine's rectangles to the context and the surface. requestTree and requestRects both walk the
 * tree through collectRects and hand the rectangles to the callback. The mode field is shared
 * state: requestTree sets it to 1 and requestRects sets it to 0, and needsFill fills fields only
 * when it is 1, so filling depends on which request ran last.
 */
package app.capture;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.common.ResultCallback;
import agent.core.AppContextHolder;
import core.EngineCallback;
import app.tracking.events.EventContext;
import app.tracking.types.GestureType;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.capture.PainterFactory.FlutterRenderSurface;
import shoshana.ShoshanaEngine;
import shoshana.ShoshanaResult;
import traversal.TreeVisitor;
import traversal.TreeVisitors;
import app.views.ViewUtils;
import app.windowing.ViewLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects mask rectangles from the Shoshana engine and fills the text of the
 * tapped or alerted target from the rendered tree.
 */
public class ShoshanaMasker {

    public static final Logger LOG = LoggerFactory.getLogger(ShoshanaMasker.class);

    // platform views used as templates to decide whether a node type gets masked
    public static final Map<String, View> templateViews = new HashMap<String, View>();
    static {
        // The keys are node type names from the rendered tree, and the views exist only to be
        // passed to the screen rules as samples of a plain text view and an input field. Both are
        // built from the holder's context when the class is first loaded, so that context must be
        // available by then.
        templateViews.put("Textual", new TextView(AppContextHolder.getContext()));
        templateViews.put("Input", new EditText(AppContextHolder.getContext()));
    }

    /**
     * The engine may be null, so every request method checks isEngineSet before using it.
     */
    public final  ShoshanaEngine engine;
    // 1 after a tree request, 0 after a rects request
    public  int mode = 0;

    public  static Logger getLogger() {
        return LOG;
    }

    public ShoshanaMasker(ViewLookup lookup) {
        this.engine = lookup.findViewById(30);
    }

    /**
     * Filling happens only after a tree request, for Alert gestures, and while the target still
     * lacks its text or its description.
     */
    public final boolean needsFill(EventContext context) {
       return mode == 1 && isAlert(context) && hasEmptyField(context);
    }

    /**
     * Tap masking applies to Tap and LongPress gestures, and only while the target text is still
     * null.
     */
    public final boolean shouldMaskTap(EventContext context) {
        return isTapGesture(context) && isTextEmpty(context);
    }
    /**
     * When masked is false, the node's "text" attribute is returned, which is null if the node has
     * none.
     */
    public final String getValueText(boolean masked, Map<String, Object> attributes) {
        return masked ? "*****" : (String) attributes.get("text");
    }

    /**
     * Walks every node with the map visitor and returns the rectangles to hide, possibly filling
     * the target's fields on the way. Coordinates are rounded separately at each edge, so left
     * 10.4 and width 20.3 give the rect 10 to 31. A returned IgnoreChildren keeps a masked or
     * handled subtree from adding more rectangles.
     */
    public final Collection<Rect> collectRects(final EventContext context, Map<String, Object> result) {

        final ArrayList<Rect> rects = new ArrayList<Rect>();
        TreeVisitors.getMapInstance().getVisitor().visit(result, new TreeVisitor.MapNumberNodeAdapter() {

            @Override
            public TreeVisitor.VisitResult visit(String type, double left, double top, double width, double height, Map<String, Object> properties) {

                if ("GlaMasker".equals(type)) {
                    // Only a real Boolean can turn masking off, so a missing value or the string
                    // "false" both leave masked as true.
                    boolean masked = properties.get("mask") instanceof Boolean
                            ? (boolean) properties.get("mask") : true;
                    if (masked) {
                        Rect rect = new Rect(Math.round((float) left), Math.round((float) top), Math.round((float) (left + width)), Math.round((float) (top + height)));
                        rects.add(rect);
                    } else {
                        // An unmasked masker node is not masked itself, but its subtree is still
                        // searched for the target's text, with real values.
                        applyMasks(context, properties);
                    }

                    return TreeVisitor.VisitResult.IgnoreChildren;
                }

                View platformView = templateViews.get(type);

                // The tag is compared case-insensitively. Any value other than MASK or UNMASK
                // falls through to the template-type check below.
                if (properties.containsKey("Tagble")) {
                    String tag = properties.get("Tagble").toString();
                    if ("MASK".equalsIgnoreCase(tag)) {
                        Rect rect = new Rect(Math.round((float) left), Math.round((float) top), Math.round((float) (left + width)), Math.round((float) (top + height)));
                        rects.add(rect);
                        return TreeVisitor.VisitResult.IgnoreChildren;
                    } else if ("UNMASK".equalsIgnoreCase(tag)) {
                        // An unmasked container that is not a template type has no text of its
                        // own, so its descendants are searched instead. Otherwise the node itself
                        // is used, with masked false so its real text is copied.
                        if (platformView == null && hasChildren(properties)) {
                            applyMasks(context, properties);
                        } else {
                            maskRegion(context, type, left, top, width, height, properties, false);
                        }
                        return TreeVisitor.VisitResult.IgnoreChildren;
                    }
                }

                if (platformView == null) {
                    return TreeVisitor.VisitResult.Continue;
                }

                // The screen rules judge the template view, not the node, so every node of one
                // type gets the same verdict. That verdict decides both the rectangle and whether
                // copied text becomes asterisks.
                boolean masked = context.getScreenRules().getStyle(platformView, null, false).isMasked();
                maskRegion(context, type, left, top, width, height, properties, masked);

                if (masked) {
                    Rect rect = new Rect(Math.round((float) left), Math.round((float) top), Math.round((float) (left + width)), Math.round((float) (top + height)));
                    rects.add(rect);

                    return TreeVisitor.VisitResult.IgnoreChildren;
                } else {

                    return TreeVisitor.VisitResult.Continue;
                }
            }
        });

        return rects;
    }

    /**
     * Either argument may be null. The callback receives no value, a false flag and an exception
     * carrying the message.
     */
    public final void fail(String message, EventContext context,
                      ResultCallback<Pair<Boolean, Collection<Rect>>> callback) {

        if (context != null) {
            context.logError("Shoshana", message);
        }

        if (callback != null) {
            callback.onResult(null, false, new Exception(message));
        }
    }

    /**
     * Takes rectangles straight from the engine and does not change mode. The collected list goes
     * to the context and the surface, not to the callback.
     */
    public void requestShoshanable(final FlutterRenderSurface surface, final EventContext context,
                                   final ResultCallback<Pair<Boolean, Collection<Rect>>> callback) {
        if (!isEngineSet()) {
            if (context != null)
                context.logError("Shoshana", "Shoshana external platform engine was not set");
            if (callback != null) {
                callback.onResult(null, false,
                        new Exception(String.format("getShoshanable error : Shoshana external Platform Engine is null")));
            }
            return;
        }

        // The start time is used only for the elapsed-time log on success.
        final long startTime = System.currentTimeMillis();

        engine.fetchRects( new EngineCallback() {
            @Override
            public void onSuccess(Object result) {

                if (result instanceof ShoshanaResult){
                    ShoshanaResult tree = (ShoshanaResult)result;
                    Map<Integer, Rect> rects = tree.getRects();
                    if(rects!= null) {
                        ArrayList<Rect> list = new ArrayList<>();
                        // Null values in the engine's map are skipped, and the list follows the
                        // map's key iteration order.
                        for (Integer key : rects.keySet()) {
                            if (rects.get(key) !=null){
                               list.add(rects.get(key));
                            }
                        }

                    getLogger().log('e', "get ShoshanaRects success took : %d ms",
                            System.currentTimeMillis() - startTime);

                        // The same list goes to the context, when there is one, and to the
                        // surface. A successful callback carries no value.
                        if (context != null) {
                            context.setMaskRects(list);
                        }
                        surface.setMaskRects(list);

                    if (callback != null) {
                        callback.onResult(null, true, null);
                    }

                    }else {
                        // A ShoshanaResult without a rect map is reported as a failure.
                        fail("Masker is NULL therefor couldnt no be processed", context, callback);
                    }
                }
            }

            @Override
            public void onError(String code, String message, Object details) {
                fail(message, context, callback);
            }
        });
    }

    /**
     * Fetches the tree at the view's on-screen top-left corner, with fill mode on.
     */
    public void requestTree(final EventContext context, View view,
                            final ResultCallback<Pair<Boolean, Collection<Rect>>> callback) {
        if (!isEngineSet()) {
            fail("Shoshana external platform engine was not set", context, callback);
            return;
        }

        final Rect rect = ViewUtils.getBoundsOnScreen(view);
        final Point origin = new Point(rect.left, rect.top);

        // mode is set before the asynchronous fetch and read while the tree is walked. A
        // requestRects call made before this result arrives resets it to 0, and filling is then
        // skipped for this tree.
        mode = 1;

        final long startTime = System.currentTimeMillis();
        engine.fetchTreeAt(origin, view,
                new EngineCallback() {
                    @Override
                    public void onSuccess(Object result) {

                        if (result instanceof ShoshanaResult){
                            ShoshanaResult tree = (ShoshanaResult)result;
                            Map<String, Object> treeResult = tree.getTree();
                            Collection<Rect> masks = collectRects(context, treeResult);

                            getLogger().log('e', "get ShoshanaTree success took : %d ms",
                                    System.currentTimeMillis() - startTime);

                            if (callback != null) {
                                // Unlike requestRects, the first element of the pair is null,
                                // because no frame is examined here.
                                callback.onResult(new Pair<Boolean, Collection<Rect>>(null, masks), true, null);
                            }

                            getLogger().log('e', "get ShoshanaTree success took : %d ms",
                                    System.currentTimeMillis() - startTime);

                        }else {
                            fail("result Object is NOT an instanceof ShoshanaResult!!", context, callback);
                        }
                    }

                    @Override
                    public void onError(String code, String message, Object details) {
                        fail(message, context, callback);
                    }
                });
    }

    /**
     * Copies text into the target only when the touch point falls inside this node's bounds.
     * Rect.contains includes the left and top edges and excludes the right and bottom edges. For
     * example, bounds 0,0 to 100,40 contain a touch at (50,20) but not one at (100,20).
     */
    public final void maskTapRegion(EventContext context, String type, double left, double top, double width,
                               double height, Map<String, Object> properties, boolean masked) {
        boolean mask = isTextEmpty(context) && templateViews.containsKey(type);

        if (mask) {
            Point touchPoint = context.getTouchPoint();
            Rect rect = new Rect(Math.round((float) left), Math.round((float) top),
                    Math.round((float) (left + width)), Math.round((float) (top + height)));
            boolean isMaskRegion = rect.contains(touchPoint.x, touchPoint.y);

            if (isMaskRegion) {
                String text = getValueText(masked, properties);
                context.getTarget().setText(text);
            }
        }
    }

    /**
     * Sets at most one field per call: the text if it is null, otherwise the description if that
     * is null. Filling both therefore needs two qualifying nodes.
     */
    public final void fillEmptyField(EventContext context, String type, Map<String, Object> properties, boolean masked) {

        if (templateViews.containsKey(type)) {
            String text = getValueText(masked, properties);

            if (context.getTarget().getText() == null) {
                context.getTarget().setText(text);
            } else if (context.getTarget().getDescription() == null) {
                context.getTarget().setDescription(text);
            }
        }
    }

    public final boolean hasEmptyField(EventContext context) {
        return context.getTarget().getText() == null || context.getTarget().getDescription() == null;
    }

    /**
     * Fetches the tree for the view with fill mode off. A non-null frame marks a web view: the
     * whole frame goes into the list first, the tree's rectangles follow, and the flag is reported
     * as the first element of the pair.
     */
    public void requestRects(final EventContext context, View view,
                             final ResultCallback<Pair<Boolean, Collection<Rect>>> callback) {

        if (!isEngineSet()) {
            if(context !=null)
            context.logError("Shoshana", "Shoshana external platform engine was not set");
            if(callback != null) {
                callback.onResult(null, false,
                        new Exception(String.format("getShoshanable error : shoshana external Platform Engine is null")));
            }
            return;
        }

        mode = 0;

        final long startTime = System.currentTimeMillis();

        engine.fetchTree(view, new EngineCallback() {
            @Override
            public void onSuccess(Object result) {

                if (result instanceof ShoshanaResult){
                    ShoshanaResult tree = (ShoshanaResult)result;
                    Map<String, Object> treeResult = tree.getTree();
                    Rect WebViewframe = tree.getFrame();
                    ArrayList<Rect> masks = new ArrayList<>();
                    boolean isWebView = WebViewframe != null;

                    if (isWebView) {
                        masks.add(WebViewframe);
                    }

                    // A missing tree still succeeds, with only the frame, if any, in the list.
                    if (treeResult != null) {
                        Collection<Rect> shoshanaRects = collectRects(context, treeResult);
                        masks.addAll(shoshanaRects);
                    }

                    getLogger().log('e', "get ShoshanaTree success took : %d ms",
                            System.currentTimeMillis() - startTime);

                    if (callback != null) {
                        callback.onResult(new Pair<Boolean, Collection<Rect>>(isWebView, masks), true, null);
                    }
                }else {
                    fail("result Object is NOT an instanceof ShoshanaResult!!", context, callback);
                }
            }

            @Override
            public void onError(String code, String message, Object details) {
                fail(message, context, callback);
            }
        });
    }

    /**
     * Template types only. Tap masking needs Tap or LongPress, and filling needs Alert, so for a
     * given event at most one of the two branches runs.
     */
    public final void maskRegion(EventContext context, String type, double left, double top, double width,
                            double height, Map<String, Object> properties, boolean masked) {

        if (templateViews.containsKey(type)) {

            if (shouldMaskTap(context)) {
                maskTapRegion(context, type, left, top, width, height, properties, masked);
            }

            if (needsFill(context)) {
                fillEmptyField(context, type, properties, masked);
            }
        }
    }

    /**
     * Does the same work as maskRegion, but for a subtree with no text of its own, by walking its
     * descendants instead of using the node's bounds.
     */
    public final void applyMasks(EventContext context, Map<String, Object> properties) {

        if (shouldMaskTap(context)) {
            maskRegions(context, properties);
        }

        if (needsFill(context)) {
            fillFields(context, properties);
        }
    }

    public boolean isEngineSet() {
        return engine != null;
    }

    public final boolean isAlert(EventContext context) {
        return context.getGestureType() == GestureType.Alert;
    }

    public final void fillFields(final EventContext context, Map<String, Object> result) {

        // Each node is filled with its real text, since masked is false. The walk stops once both
        // the text and the description are set.
        TreeVisitors.getMapInstance().getVisitor().visit(result, new TreeVisitor.MapNumberNodeAdapter() {
            @Override
            public TreeVisitor.VisitResult visit(String type, double left, double top, double width, double height,
                                             Map<String, Object> properties) {
                fillEmptyField(context, type, properties, false);
                return hasEmptyField(context) ? TreeVisitor.VisitResult.Continue : TreeVisitor.VisitResult.Stop;
            }
        });
    }

    public final boolean isTapGesture(EventContext context) {
        return context.getGestureType() == GestureType.Tap || context.getGestureType() == GestureType.LongPress;
    }

    public final void maskRegions(final EventContext context, Map<String, Object> result) {

        // The walk stops at the first node that gives the target a text. Nodes without a "text"
        // attribute set null and let it continue.
        TreeVisitors.getMapInstance().getVisitor().visit(result, new TreeVisitor.MapNumberNodeAdapter() {
            @Override
            public TreeVisitor.VisitResult visit(String type, double left, double top, double width, double height,
                                             Map<String, Object> properties) {
                maskTapRegion(context, type, left, top, width, height, properties, false);
                return isTextEmpty(context) ? TreeVisitor.VisitResult.Continue : TreeVisitor.VisitResult.Stop;
            }
        });
    }

    public final boolean isTextEmpty(EventContext context) {
        return context.getTarget().getText() == null;
    }

}

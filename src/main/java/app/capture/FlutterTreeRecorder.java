package app.capture;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import agent.core.AppContextHolder;
import agent.core.FocusHelper;
import agent.core.MaskStyle;
import agent.core.MethodResult;
import app.common.ResourceProvider;
import app.common.ResultCallback;
import app.flutter.FlutterEngineAccess;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.nodes.VisibleNode;
import app.tracking.events.EventContext;
import app.views.ViewUtils;
import app.windowing.ViewLookup;
import traversal.TreeVisitor;
import traversal.TreeVisitors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class that generate a replica of flutter's view hierarchy.
 */
public class FlutterTreeRecorder {

    public static final Logger LOG = LoggerFactory.getLogger(FlutterTreeRecorder.class);
    /**
     * Device pixels per dp, for example 3.0 at density 3. This and the static blocks below call
     * AppContextHolder.getContext() when the class loads, so a context must be available before
     * this class is first used.
     */
    public static final float dpScale = dpToPx(1, AppContextHolder.getContext());
    public final ViewLookup services;
    public final ResourceProvider surfaceCopier;

    /**
     * Prototype views that are only used to ask the screen rules how text (key 0) and edit-text
     * (key 1) nodes are styled; all instances share them.
     */
    public static final Map<Integer, View> cachedViews = new HashMap<>();

    static {
        cachedViews.put(0, new TextViewNode(AppContextHolder.getContext()));
        cachedViews.put(1, new EditTextNode(AppContextHolder.getContext()));
    }

    public static final float screenArea;

    static {
        DisplayMetrics metrics = AppContextHolder.getContext().getResources().getDisplayMetrics();
        // Full screen size in pixels, for example 1080 by 2400 gives 2,592,000; createView
        // compares button areas against it.
        screenArea = metrics.widthPixels * metrics.heightPixels;
    }

    /**
     * One view that is reused for every id lookup in collectRects, with its id overwritten on each
     * node. Overlapping collectRects calls on one instance would therefore overwrite each other's
     * id.
     */
    public final ContainerNode probeView = new ContainerNode(AppContextHolder.getContext());
    /**
     * Given to enabled button nodes so that they carry a click listener; the click itself does
     * nothing.
     */
    public final View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //ignore click, for buttons.
        }
    };
    /**
     * Null until the first captureFrame creates it on the main looper. BitmapCaptureCallback
     * passes it to the surface copier for delivering the copy result.
     */
    public Handler handler;

    public FlutterTreeRecorder(ViewLookup services) {
        this.services = services;
        this.surfaceCopier = services.findViewById(31);
    }

    public static double readDouble(String key, Map<String, Object> node) {
        if (node.containsKey(key)) {
            // A present key must hold a Double: a null value fails on unboxing, and an Integer
            // fails the cast. A missing key gives 0.0.
            return (double) node.get(key);
        }
        return 0.0;
    }

    /**
     * Static bridges like this one, and those further down, let other classes in the package reach
     * instance members through an explicit recorder.
     */
    public static String describeStatus(FlutterTreeRecorder self, int code) {
        return self.statusText(code);
    }

    public static float dpToPx(float dp, Context context) {
        // Converts through the display's density, for example 1 dp at density 2.75 gives 2.75 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public View getFlutterView() {
        FlutterEngineAccess accessor = services.findViewById(29);
        // Returns null when no engine accessor is registered.
        return accessor != null ? accessor.getFlutterView() : null;
    }

    public static Rect computeBounds(double x, double y, double w, double h, float widthRatio, float heightRatio) {
        return toScreenRect(x, y, w, h, widthRatio, heightRatio);
    }

    /**
     * Builds one node from the map's bounds and flags, then recurses into the children under "z".
     * The recursion depth equals the depth of the tree.
     */
    public View buildViewTree(Map<String, Object> jsonRootNode, float widthRatio, float heightRatio, float pixArea) {
        double tempX = readDouble("x", jsonRootNode);
        double tempY = readDouble("y", jsonRootNode);
        double tempW = readDouble("w", jsonRootNode);
        double tempH = readDouble("h", jsonRootNode);

        Rect bounds = toScreenRect(tempX, tempY, tempW, tempH, widthRatio, heightRatio);
        View node = createView(jsonRootNode, bounds);

        // Only the ViewGroup node types (container, button and scrollable) receive children; the
        // "z" children under text, edit-text and image nodes are dropped.
        if (node instanceof ViewGroup) {
            if (jsonRootNode.get("z") != null) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> children = (List<Map<String, Object>>) jsonRootNode.get("z");
                for (int i = 0; i < children.size(); i++) {
                    Map<String, Object> child = children.get(i);
                    if (child != null && !child.isEmpty()) {
                        View childNode = buildViewTree(child, widthRatio, heightRatio, pixArea);
                        ((ViewGroup) node).addView(childNode);
                    }
                }
            }
        }
        return node;
    }

    /**
     * Picks the node type by flag priority: edit text, then text, then image, then button, then
     * scrollable, and otherwise a plain container. Each flag that is present must hold the type it
     * is cast to, or the cast throws.
     */
    public final View createView(Map<String, Object> jsonNode, Rect bounds) {
        // A missing text, label or hint becomes "", so applyNodeProps always receives non-null
        // strings from here.
        String text = "";
        if (jsonNode.get("text") != null) {
            text = jsonNode.get("text").toString();
        }

        String label = "";
        if (jsonNode.get("accLabel") != null) {
            label = jsonNode.get("accLabel").toString();
        }

        String hint = "";
        if (jsonNode.get("hint") != null) {
            hint = jsonNode.get("hint").toString();
        }

        boolean isImage = false;
        if (jsonNode.get("image") != null) {
            isImage = (boolean) jsonNode.get("image");
        }

        boolean isEnabled = false;
        if (jsonNode.get("enabled") != null) {
            isEnabled = (boolean) jsonNode.get("enabled");
        }

        boolean isButton = false;
        if (jsonNode.get("isGD") != null) {
            isButton = (boolean) jsonNode.get("isGD");
        }

        boolean isTextView = false;
        if (jsonNode.get("isText") != null) {
            isTextView = (boolean) jsonNode.get("isText");
        }

        boolean isEditText = false;
        if (jsonNode.get("isET") != null) {
            isEditText = (boolean) jsonNode.get("isET");
        }

        boolean isScrollable = false;
        if (jsonNode.get("isSV") != null) {
            isScrollable = (boolean) jsonNode.get("isSV");
        }
        double offset = 0.0;
        if (jsonNode.get("offset") != null) {
            offset = (double) jsonNode.get("offset");
        }

        boolean isVertical = false;
        if (jsonNode.get("isVerticalSV") != null) {
            isVertical = (boolean) jsonNode.get("isVerticalSV");
        }

        // Kept nullable: null leaves the masking state alone. Only the container branch uses this
        // flag and the id.
        Boolean isMasking = (Boolean) jsonNode.get("isMasking");
        String id = (String) jsonNode.get("id");

        View node;
        if (isEditText) {
            node = new EditTextNode(AppContextHolder.getContext());
        } else if (isTextView) {
            node = new TextViewNode(AppContextHolder.getContext());
        } else if (isImage) {
            node = new ImageNode(AppContextHolder.getContext());
        } else if (isButton && ((bounds.width()*bounds.height())/screenArea < 0.8)) {
            node = new ButtonNode(AppContextHolder.getContext());
            applyNodeProps(node, bounds, text, label, hint);
            node.setClickable(true);
            // The enabled state comes from the "enabled" flag, which defaults to false, and only
            // an enabled button gets the listener.
            node.setEnabled(isEnabled);
            if (isEnabled) {
                node.setOnClickListener(emptyClickListener);
            }
            // The button, scrollable and container branches finish their own setup and return
            // early; text, edit-text and image nodes reach the shared applyNodeProps at the end.
            return node;
        } else if (isScrollable) {
            node = new ScrollableNode(AppContextHolder.getContext());
            applyNodeProps(node, bounds, text, label, hint);
            ((ScrollableNode) node).setOffset(offset);
            ((ScrollableNode) node).setVertical(isVertical);

            return node;
        } else {
            ContainerNode container = new ContainerNode(AppContextHolder.getContext());
            // Only containers get layout params sized to their bounds.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(bounds.width(), bounds.height());
            container.setLayoutParams(lp);

            applyNodeProps(container, bounds, text, label, hint);
            // Setting the id after applyNodeProps means the id replaces the accLabel content
            // description, even when the id is null.
            container.setIdentifier(id);
            container.setContentDescription(id);

            if (isMasking != null) {
                if (isMasking) {
                    FocusHelper.mask(container);
                } else {
                    FocusHelper.unmask(container);
                }
            }

            return container;
        }

        applyNodeProps(node, bounds, text, label, hint);

        return node;
    }

    /**
     * Walks the tree and returns the screen rects to paint over. Text and edit-text nodes are
     * judged by type through the cached prototypes. Other nodes are judged by an explicit
     * isMasking flag, or else by id through probeView. A masked node stops descent, since its
     * rect covers the subtree.
     */
    public final Collection<Rect> collectRects(EventContext context, Map<String, Object> node, final float widthRatio, final float heightRatio) {
        final Collection<Rect> rects = new ArrayList<>();

        // Each visited node supplies its own bounds and map; the value the callback returns
        // decides whether that node's children are visited.
        TreeVisitors.getMapInstance().getVisitor().visit(node, new TreeVisitor.MapNumberNodeAdapter() {
            @Override
            public TreeVisitor.VisitResult visit(String key, double x, double y, double w, double h, Map<String, Object> tree) {
                TreeVisitor.VisitResult result = TreeVisitor.VisitResult.Continue;
                boolean isTextView = false;
                if (tree.get("isText") != null) {
                    isTextView = (boolean) tree.get("isText");
                }

                boolean isEditText = false;
                if (tree.get("isET") != null) {
                    isEditText = (boolean) tree.get("isET");
                }

                View view = null;
                if (isEditText) { //edit text is a subclass of text view
                    view = cachedViews.get(1);
                } else if (isTextView) {
                    view = cachedViews.get(0);
                }

                if (view != null) {
                    // The verdict comes from the shared prototype, not from this node's own text
                    // or id.
                    if (context.getScreenRules().getStyle(view, null, false).isMasked()) {
                        rects.add(computeBounds(x, y, w, h, widthRatio, heightRatio));
                        result = TreeVisitor.VisitResult.IgnoreChildren;
                    }
                } else {
                    // An explicit isMasking flag stops descent whether it is true or false; the
                    // flag only decides whether the rect is added. For example, isMasking false
                    // adds no rect and still skips the children.
                    if (tree.get("isMasking") instanceof Boolean) {
                        boolean isMasking = (boolean) tree.get("isMasking");
                        if (isMasking) {
                            rects.add(computeBounds(x, y, w, h, widthRatio, heightRatio));
                        }

                        result = TreeVisitor.VisitResult.IgnoreChildren;
                    } else if (tree.get("id") != null) {
                        String id = (String) tree.get("id");
                        probeView.setContentDescription(id);
                        probeView.setIdentifier(id);

                        // The probe carries this node's id as both identifier and content
                        // description, so the rules can match it.
                        MaskStyle style = context.getScreenRules().getStyle(probeView, null, false);
                        if (style.isMasked()) {
                            rects.add(computeBounds(x, y, w, h, widthRatio, heightRatio));
                            result = TreeVisitor.VisitResult.IgnoreChildren;
                        } else if (style.isVisible()) {
                            result = TreeVisitor.VisitResult.IgnoreChildren;
                        }
                    }
                }

                return result;
            }
        });

        return rects;
    }

    public static Handler getHandler(FlutterTreeRecorder self) {
        return self.handler;
    }

    public static Collection collectNodes(FlutterTreeRecorder self, EventContext context, Map jsonTree, float widthRatio, float heightRatio) {
        return self.collectRects(context, jsonTree, widthRatio, heightRatio);
    }

    public static Logger getLogger() {
        return LOG;
    }

    public static void requestTree(FlutterTreeRecorder self, TreeResultCallback callback, EventContext context) {
        self.recordTree(callback, context);
    }

    public static void reportError(FlutterTreeRecorder self, EventContext context, String error, ResultCallback callback) {
        self.notifyError(context, error, callback);
    }

    /**
     * Convert!
     *
     * @param x           The x.
     * @param y           The y.
     * @param w           The w.
     * @param h           The h.
     * @param widthRatio  The widthRatio.
     * @param heightRatio The heightRatio.
     * @return the rect
     */
    public static Rect toScreenRect(double x, double y, double w, double h, float widthRatio, float heightRatio) {
        // Pads each side by half a pixel before rounding, so partly covered pixels are included.
        // For example, x=10, w=20 and ratio 1.5 give left round(14.5)=15 and right round(45.5)=46,
        // one pixel wider than the exact 30.
        return new Rect(
                Math.round((float) (x * widthRatio - 0.5)),
                Math.round((float) (y * heightRatio - 0.5)),
                Math.round((float) ((x + w) * widthRatio + 0.5)),
                Math.round((float) ((y + h) * heightRatio + 0.5))
        );
    }

    public static ResourceProvider getSurfaceCopier(FlutterTreeRecorder self) {
        return self.surfaceCopier;
    }

    @SuppressLint("AppCompatCustomView")
    public static class EditTextNode extends EditText implements VisibleNode {

        /**
         * Instantiates a new Edit text node.
         *
         * @param context The context.
         */
        public EditTextNode(Context context) {
            super(context);
        }

        @Override
        public String getIdentifier() {
            return null;
        }

        @Override
        public Rect getVisibleBounds() {
            return new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
        }
    }

    @SuppressLint("AppCompatCustomView")
    public static class TextViewNode extends TextView implements VisibleNode {

        /**
         * Instantiates a new Text view node.
         *
         * @param context The context.
         */
        public TextViewNode(Context context) {
            super(context);
        }

        @Override
        public String getIdentifier() {
            return null;
        }

        @Override
        public Rect getVisibleBounds() {
            return new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
        }
    }

    public static class ContainerNode extends ViewGroup implements VisibleNode {

        private String identifier;

        /**
         * Instantiates a new View group node.
         *
         * @param context The context.
         */
        public ContainerNode(Context context) {
            super(context);
        }

        /**
         * Because this is empty, children keep the edges applyNodeProps gave them, which are in
         * screen pixels rather than relative to the parent.
         */
        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b) {
            // Don't need to layout children
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        @Override
        public String getIdentifier() {
            return identifier;
        }

        @Override
        public Rect getVisibleBounds() {
            return new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
        }
    }

    /**
     * Container that also keeps the tree's scroll offset and direction.
     */
    public static class ScrollableNode extends ContainerNode {

        public double offset;
        public boolean vertical;


        /**
         * Instantiates a new scrollable node.
         *
         * @param context The context.
         */
        public ScrollableNode(Context context) {
            super(context);
        }

        public void setOffset(double offset) {
            this.offset = offset;
        }

        public double getOffset() {
            return offset;
        }

        public void setVertical(boolean vertical) {
            this.vertical = vertical;
        }
    }

    /**
     * Container used for nodes flagged as buttons.
     */
    public static class ButtonNode extends ContainerNode {

        private String text;

        /**
         * Instantiates a new button node.
         *
         * @param context The context.
         */
        public ButtonNode(Context context) {
            super(context);
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    @SuppressLint("AppCompatCustomView")
    public static class ImageNode extends ImageView implements VisibleNode {

        public ImageNode(Context context) {
            super(context);
        }

        @Override
        public String getIdentifier() {
            return null;
        }

        @Override
        public Rect getVisibleBounds() {
            return new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
        }
    }

    /**
     * Callback type that recordTree accepts; on success recordTree sets the Flutter view before
     * calling onResult. The base onResult throws a NullPointerException, so each instance needs an
     * override.
     */
    public static class TreeResultCallback implements ResultCallback<Map<String, Object>> {

        public View view;

        // Always overridden by subclasses
        @Override
        public void onResult(Map<String, Object> data, boolean success, Exception reason) {
            throw null;
        }

        public View getView() {
            return view;
        }

        public void setView(View view) {
            this.view = view;
        }
    }

    /**
     * Sets the four edges directly without a layout pass and makes the node visible. Text and hint
     * apply only to TextView subclasses, so here only text and edit-text nodes get them.
     */
    public final void applyNodeProps(View node, Rect bounds, String text, String label, String hint) {
        node.setLeft(bounds.left);
        node.setTop(bounds.top);
        node.setRight(bounds.right);
        node.setBottom(bounds.bottom);
        node.setVisibility(View.VISIBLE);

        if (label != null) {
            node.setContentDescription(label);
        }

        if (text != null && node instanceof TextView) {
            ((TextView) node).setText(text);
        }

        if (hint != null && node instanceof TextView) {
            ((TextView) node).setHint(hint);
        }
    }

    /**
     * Maps the PixelCopy result codes to their constant names for logging and error messages; any
     * other code gives "ERROR_UNKNOWN".
     */
    public final String statusText(int code) {
        if (code == PixelCopy.SUCCESS) {
            return "SUCCESS";
        }
        if (code == PixelCopy.ERROR_SOURCE_INVALID) {
            return "ERROR_SOURCE_INVALID";
        }
        if (code == PixelCopy.ERROR_DESTINATION_INVALID) {
            return "ERROR_DESTINATION_INVALID";
        }
        if (code == PixelCopy.ERROR_TIMEOUT) {
            return "ERROR_TIMEOUT";
        }
        if (code == PixelCopy.ERROR_SOURCE_NO_DATA) {
            return "ERROR_SOURCE_NO_DATA";
        }
        return "ERROR_UNKNOWN";
    }

    /**
     * Taking frame from the flutter view.
     */
    public void captureFrame(PainterFactory.FlutterRenderSurface page, SurfaceView surface, Map<String, Object> jsonTree, ResultCallback<View> callback, EventContext context) {
        // Tree coordinates are scaled to the page: density over the page's scale. E.g. density 3
        // and scale 2 give 1.5. The surface is copied into its visible place on the page.
        Rect bounds = ViewUtils.getVisibleRect(surface);
        float widthRatio = dpScale / page.scale;
        float heightRatio = dpScale / page.scale;

        // Created once on the main looper and reused for later copies.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        page.captureBitmap(bounds, new BitmapCaptureCallback(this, surface, context, jsonTree, widthRatio, heightRatio, page, callback));
    }

    /**
     * Record surface.
     *
     * @param page     The page.
     * @param callback The callback.
     * @param context  the context
     */
    public void recordSurface(final PainterFactory.FlutterRenderSurface page, final ResultCallback<View> callback, final EventContext context) {

        // The flow is recordTree, then captureFrame with the tree, then the page. The view is the
        // Flutter view, which recordTree has already checked is a SurfaceView, so the cast holds.
        recordTree(new TreeResultCallback() {
            @Override
            public void onResult(Map<String, Object> data, boolean success, Exception reason) {
                if (success) {
                    try {
                        captureFrame(page, (SurfaceView) getView(), data, callback, context);
                    } catch (Exception e) {
                        // Only exceptions thrown while captureFrame itself runs reach this path; a
                        // copy that fails later is reported by PixelCopyListener.
                        reportError(FlutterTreeRecorder.this, context, "Failed recording flutter tree error : " + e.getMessage(), callback);
                    }
                } else if (callback != null) {
                    callback.onResult(null, false, reason);
                }
            }
        }, context);
    }

    /**
     * Capture tree.
     *
     * @param callback The callback.
     * @param context  the context
     */
    public void captureTree(final ResultCallback<View> callback, final EventContext context) {
        recordTree(new TreeResultCallback() {
            @Override
            public void onResult(Map<String, Object> data, boolean success, Exception reason) {
                if (success) {
                    // Scales by device density alone, not by a page scale, so dp coordinates
                    // become screen pixels; for example x=100 at density 3 gives a left edge near
                    // 300.
                    View view = buildViewTree(data, dpScale, dpScale, screenArea);
                    if (callback != null) {
                        callback.onResult(view, true, null);
                    }
                } else if (callback != null) {
                    callback.onResult(null, false, reason);
                }
            }
        }, context);
    }

    /**
     * Either argument may be null. The error is logged under "Flutter" on the context, and the
     * callback fails with a new exception carrying the same message.
     */
    public final void notifyError(EventContext context, String error, ResultCallback callback) {
        if (context != null) {
            context.logError("Flutter", error);
        }

        if (callback != null) {
            callback.onResult(null, false, new Exception(error));
        }
    }

    public final void recordTree(final TreeResultCallback callback, final EventContext event) {
        FlutterEngineAccess accessor = services.findViewById(29);

        if (accessor == null) {
            notifyError(event, "Flutter external platform engine was not set", callback);
            return;
        }

        final View flutterView = accessor.getFlutterView();
        // This check rejects a null view as well, so the surface path can cast it later.
        if (!(flutterView instanceof SurfaceView)) {
            notifyError(event, "Flutter view was not set", callback);
            return;
        }

        final long start = System.currentTimeMillis();
        accessor.requestRenderTree(new MethodResult() {
            @Override
            public void success(Object data) {
                // Only a non-empty Map counts as a tree; null, a non-map result or an empty map
                // all fail with the same message.
                if (data instanceof Map) {
                    Map<String, Object> dataMap = (Map<String, Object>) data;
                    if (!dataMap.isEmpty()) {
                        // The tree is stored on the event before the callback runs, and it is
                        // stored even if the callback then throws.
                        event.setFlutterTree(dataMap);
                        getLogger().log('e', "getFlutterViewTree success took : %d ms", System.currentTimeMillis() - start);
                        try {
                            if (callback != null) {
                                // The view is set before onResult so that the callback can read it
                                // through getView.
                                callback.setView(flutterView);
                                callback.onResult(dataMap, true, null);
                            }
                        } catch (Exception e) {
                            // When the callback throws, the same callback is then called again
                            // with a failure.
                            reportError(FlutterTreeRecorder.this, event, "Failed recording flutter tree error : " + e.getMessage(), callback);
                        }

                        return;
                    }
                }

                reportError(FlutterTreeRecorder.this, event, "Flutter render tree is not valid or empty", callback);
            }

            @Override
            public void error(String code, String message, Object details) {
                // The engine's code, message and details are both logged and passed on in the
                // failure message.
                getLogger().log('e', "getFlutterViewTree error : %s - %s - %s", code, message, details);
                reportError(FlutterTreeRecorder.this, event, String.format("getFlutterViewTree error : %s - %s - %s", code, message, details), callback);
            }
        });
    }
}

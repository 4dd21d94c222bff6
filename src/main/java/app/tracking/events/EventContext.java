/*
 * Holds everything known about one tracked event while it passes through processing, then turns it
 * into the JSON that is uploaded. Each constructor fills the fields of one kind of event (gesture
 * with points, dialog, screen, fragment, orientation, custom event, payload, page unload, debug
 * message, DOM blob, capture), and every one chains down to the base constructor that sets the
 * session and gesture. Processors then fill in screen, masking, text, clickmap, snapshot and crash
 * fields through setters, and toJson reads them all back, leaving out whatever was never set.
 * Nothing here is synchronized.
 */
package app.tracking.events;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.MapWrapper;
import app.dom.DomBlob;
import app.dom.DomElement;
import app.gestures.PointList;
import app.masking.ScreenRules;
import app.network.PayloadEvent;
import app.nodes.ExplorerResult;
import app.reporting.JsonSerializable;
import app.reporting.StatsMode;
import app.screens.PageUnloadMetrics;
import app.snapshot.SnapshotBuffer;
import app.tracking.types.CaptureType;
import app.tracking.types.GestureType;
import app.view.MaskableView;
import app.views.ViewInfo;
import tracking.ScreenState;

/**
 * One event on its way through the processors: what happened, where, and what each processor
 * found for it (screen, masks, texts, clickmap, snapshot, frustration signal).
 */
public class EventContext implements JsonSerializable {

    public final String sessionId;
    /**
     * A fresh random id per event; setEventId replaces it. toJson calls id.toString() outside the
     * JSONException handler, so a null id makes toJson throw NullPointerException.
     */
    public UUID id = UUID.randomUUID();
    public TrackedEvent.EventType type;
    public long timestamp;
    public int source;
    public GestureType gestureType;
    public CaptureType captureType;
    public View view;
    public ViewInfo target;
    public PointList startPoint;
    public PointList endPoint;
    public Class<?> activityClass;
    public View sourceView;
    public boolean fromTilt;
    public Integer orientation;
    public Long focusTime;
    public DomElement dom;
    public DomBlob domBlob;
    public PayloadEvent payload;
    public String customName;
    public int customValue;
    public Map<String, String> parameters;
    public MapWrapper extraInfo;
    public String pageSource;
    public PageUnloadMetrics pageUnloadMetrics;
    public Map<String, PageUnloadMetrics> fragmentsMetrics;
    public Integer debugId;
    public String message;
    public String errorMessage;
    public Collection<String> previousMessages;
    public StatsMode statsMode;
    public Throwable exception;
    public Thread crashThread;
    public Map<?, ?> runningThreads;
    public Long crashDuration;
    public Boolean fatal;
    public Integer anrSequenceCount;

    public ScreenState.ScreenStateKey screenKey;
    public ScreenRules screenRules;
    public String screenHash;
    /**
     * Filled by putMetric, addProperty and logError; putting a name again overwrites the earlier
     * value.
     */
    public final Map<String, Long> metrics = new HashMap<>();
    public final Map<String, String> properties = new LinkedHashMap<>();
    public final Map<String, String> errors = new LinkedHashMap<>();
    public Collection<ClickableView> clickableViews;
    public Collection<MaskableView> elements;
    public Collection<TextInfo> textItems;
    public List<ViewElement> viewElements;
    /**
     * Set only by markHasText, and independent of hasTextInfos, which looks at textInfos instead.
     */
    public boolean hasText;
    public boolean processed;
    public Collection<TextInfo> textInfos;
    /**
     * A list, not a set; setMaskRects keeps it free of duplicates by Rect equality, which compares
     * coordinates.
     */
    public final Collection<Rect> maskRects = new ArrayList<>();
    /**
     * Defaults to RGB_565, the same format SnapshotFactory.createBuffer falls back to when it is
     * given none.
     */
    public Bitmap.Config snapshotSpec = Bitmap.Config.RGB_565;
    public SnapshotBuffer snapshotBuffer;
    public Bitmap bitmap;
    public boolean snapshotTaken;
    public boolean discarded;
    public long cpuProcessTime;
    public ExplorerResult explorerResult;
    public SequenceEvent sequenceEvent;
    public Map<String, Object> flutterTree;

    /**
     * Every other constructor chains down to this one, so sessionId and gestureType are always set
     * here first.
     */
    public EventContext(String sessionId, GestureType gestureType) {
        this.sessionId = sessionId;
        this.gestureType = gestureType;
    }

    public EventContext(String sessionId, GestureType gestureType, View view) {
        this(sessionId, gestureType);
        // Goes through setView so the gesture's target ViewInfo is built from the view.
        setView(view);
    }

    public EventContext(String sessionId, PointList point, GestureType gestureType, View view) {
        this(sessionId, gestureType, view);
        this.startPoint = point;
    }

    public EventContext(String sessionId, PointList start, PointList end, GestureType gestureType, View view) {
        this(sessionId, start, gestureType, view);
        this.endPoint = end;
    }

    /**
     * A dialog shown on the screen.
     */
    public EventContext(String sessionId, View dialogView) {
        // The cast selects the base constructor; a bare null would be ambiguous among the (String,
        // reference) constructors. The view is assigned directly, not through setView, so a dialog
        // event has no target.
        this(sessionId, (GestureType) null);
        this.view = dialogView;
    }

    /**
     * A screen shown: an activity's root view, or a started screen name.
     */
    public EventContext(String sessionId, Class<?> activityClass, View view, long timestamp) {
        this(sessionId, (GestureType) null);
        this.activityClass = activityClass;
        // Assigned directly as well: a screen event's view builds no target.
        this.view = view;
        this.timestamp = timestamp;
    }

    /**
     * A fragment shown: the view to capture and the fragment's own view.
     */
    public EventContext(String sessionId, View view, View sourceView) {
        this(sessionId, (GestureType) null);
        this.view = view;
        // sourceView is kept apart from view, which is the one acted on and captured.
        this.sourceView = sourceView;
    }

    public EventContext(String sessionId, int orientation) {
        this(sessionId, (GestureType) null);
        // orientation is boxed, so events of other kinds leave it null and toJson omits it.
        this.orientation = orientation;
    }

    public EventContext(String sessionId, String customName, int value, Map<String, String> parameters) {
        this(sessionId, (GestureType) null);
        this.customName = customName;
        // customValue is a primitive that defaults to 0; toJson writes it only when customName is
        // set.
        this.customValue = value;
        this.parameters = parameters;
    }

    public EventContext(String sessionId, PayloadEvent payload) {
        this(sessionId, (GestureType) null);
        this.payload = payload;
    }

    public EventContext(String sessionId, String pageSource, PageUnloadMetrics metrics,
                        Map<String, PageUnloadMetrics> fragmentsMetrics) {
        this(sessionId, (GestureType) null);
        this.pageSource = pageSource;
        this.pageUnloadMetrics = metrics;
        this.fragmentsMetrics = fragmentsMetrics;
    }

    public EventContext(String sessionId, int debugId, String message, long timestamp, String errorMessage,
                        Collection<String> previousMessages) {
        this(sessionId, (GestureType) null);
        this.debugId = debugId;
        this.message = message;
        this.timestamp = timestamp;
        this.errorMessage = errorMessage;
        this.previousMessages = previousMessages;
    }

    public EventContext(String sessionId, DomBlob domBlob) {
        this(sessionId, (GestureType) null);
        this.domBlob = domBlob;
    }

    public EventContext(String sessionId, CaptureType captureType) {
        this(sessionId, (GestureType) null);
        this.captureType = captureType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public UUID getId() {
        return id;
    }

    public void setEventId(UUID id) {
        this.id = id;
    }

    /**
     * The custom event's name, else the screen's class, else the gesture, else the closed screen,
     * else a fragment's screen, else the kind of event.
     */
    public String getEventName() {
        // Checked first, so a custom event named "buy" returns "buy" even if a gesture or screen
        // class is also set.
        if (customName != null) {
            return customName;
        }
        if (activityClass != null || gestureType != null) {
            // The screen's class wins over the gesture when both are set; a gesture event with no
            // class returns gestureType.name().
            return activityClass != null ? activityClass.getSimpleName() : gestureType.name();
        }
        if (pageSource != null) {
            return pageSource;
        }
        // Only Fragment events use the screen key's name; other types that have a screen key fall
        // through to the type name.
        if (type == TrackedEvent.EventType.Fragment && screenKey != null) {
            return screenKey.getScreenName();
        }
        // With no type either, the name is null, and toJson then omits "name".
        return type != null ? type.name() : null;
    }

    public void setType(TrackedEvent.EventType type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public GestureType getGestureType() {
        return gestureType;
    }

    public void setCaptureType(CaptureType captureType) {
        this.captureType = captureType;
    }

    public View getView() {
        return view;
    }

    /**
     * The view acted on; it becomes the event's target.
     */
    public void setView(View view) {
        this.view = view;
        // Passing null clears both the view and the target.
        this.target = view != null ? new ViewInfo(view) : null;
    }

    public ViewInfo getTarget() {
        return target;
    }

    /**
     * Where the touch began, or null for events without points.
     */
    public Point getTouchPoint() {
        PointF first = startPoint != null ? startPoint.getFirst() : null;
        // Rounds each coordinate to the nearest pixel: (10.5, 3.4) gives (11, 3).
        return first != null ? new Point(Math.round(first.x), Math.round(first.y)) : null;
    }

    /**
     * True when the view acted on lies in a window over the activity, such as a dialog.
     */
    public boolean isDialogOpen() {
        // Only gesture events can report a dialog; dialog and screen events have no gesture type
        // and always give false here.
        if (gestureType == null || view == null) {
            return false;
        }
        // Root params that are not WindowManager params, including null, give false. A window type
        // other than TYPE_BASE_APPLICATION counts as a window over the activity.
        ViewGroup.LayoutParams params = view.getRootView().getLayoutParams();
        return params instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) params).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }

    public void markFromTilt() {
        this.fromTilt = true;
    }

    public void setFocusTime(Long focusTime) {
        this.focusTime = focusTime;
    }

    public DomElement getDomElement() {
        return dom;
    }

    public void setDom(DomElement dom) {
        this.dom = dom;
    }

    public PayloadEvent getPayload() {
        return payload;
    }

    public void setExtraInfo(MapWrapper extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setStatsMode(StatsMode statsMode) {
        this.statsMode = statsMode;
    }

    public void setCrash(Throwable exception, Thread thread, Map<?, ?> runningThreads, Long duration, Boolean fatal) {
        this.exception = exception;
        this.crashThread = thread;
        this.runningThreads = runningThreads;
        this.crashDuration = duration;
        this.fatal = fatal;
    }

    public void setAnrSequenceCount(Integer anrSequenceCount) {
        this.anrSequenceCount = anrSequenceCount;
    }

    public ScreenState.ScreenStateKey getScreenKey() {
        return screenKey;
    }

    public void setScreenKey(ScreenState.ScreenStateKey screenKey) {
        this.screenKey = screenKey;
    }

    public ScreenRules getScreenRules() {
        return screenRules;
    }

    /**
     * Sets the masking rules of the event's screen.
     */
    public void setScreenRules(ScreenRules screenRules) {
        this.screenRules = screenRules;
    }

    public void setScreenHash(String screenHash) {
        this.screenHash = screenHash;
    }

    public void putMetric(String name, long value) {
        metrics.put(name, value);
    }

    public void addProperty(String name, String value) {
        properties.put(name, value);
    }

    public void logError(String tag, String error) {
        errors.put(tag, error);
    }

    public void setClickableViews(Collection<ClickableView> clickableViews) {
        this.clickableViews = clickableViews;
    }

    public Collection<MaskableView> getElements() {
        return elements;
    }

    public void setElements(Collection<MaskableView> elements) {
        this.elements = elements;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void markProcessed() {
        this.processed = true;
    }

    public Collection<TextInfo> getTextItems() {
        return textItems;
    }

    public void setTextItems(Collection<TextInfo> textItems) {
        this.textItems = textItems;
    }

    public List<ViewElement> getViewElements() {
        return viewElements;
    }

    public void setViewElements(List<ViewElement> viewElements) {
        this.viewElements = viewElements;
    }

    public void markHasText() {
        this.hasText = true;
    }

    public boolean hasTextInfos() {
        return textInfos != null && !textInfos.isEmpty();
    }

    public void setTextInfos(Collection<TextInfo> textInfos) {
        this.textInfos = textInfos;
    }

    /**
     * Adds the rects that a masker covered (native views, a Flutter surface), each once; a view
     * masked without a rect adds none.
     */
    public void setMaskRects(Collection<Rect> maskRects) {
        // Nothing is ever removed, so repeated calls accumulate. A null collection throws
        // NullPointerException, and contains is a linear scan of the list as it grows.
        for (Rect rect : maskRects) {
            if (rect != null && !this.maskRects.contains(rect)) {
                this.maskRects.add(rect);
            }
        }
    }

    public Bitmap.Config getSnapshotSpec() {
        return snapshotSpec;
    }

    public void setSnapshotBuffer(SnapshotBuffer snapshotBuffer) {
        this.snapshotBuffer = snapshotBuffer;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void onSnapshotTaken() {
        this.snapshotTaken = true;
    }

    /**
     * The event keeps no snapshot, whatever was drawn for it.
     */
    public void discardSnapshot() {
        // Drops the bitmap reference, so toJson sends no snapshot even after onSnapshotTaken; the
        // bitmap is not recycled here.
        this.discarded = true;
        this.bitmap = null;
    }

    public boolean isDiscarded() {
        return discarded;
    }

    public void setCpuProcessTime(long cpuProcessTime) {
        this.cpuProcessTime = cpuProcessTime;
    }

    public void setExplorerResult(ExplorerResult explorerResult) {
        this.explorerResult = explorerResult;
    }

    public void setSequenceEvent(SequenceEvent sequenceEvent) {
        this.sequenceEvent = sequenceEvent;
    }

    public void setFlutterTree(Map<String, Object> flutterTree) {
        this.flutterTree = flutterTree;
    }

    /**
     * The event as it is uploaded: what happened, on which screen, and what the processors found.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so unset fields such as gesture,
            // capture or name are simply absent rather than written as null.
            json.put("id", id.toString()).put("type", type).put("name", getEventName()).put("timestamp", timestamp)
                    .put("source", source).put("gesture", gestureType).put("capture", captureType);
            if (screenKey != null) {
                json.put("screen", screenKey.getScreenName());
            }
            // customValue is boxed to an Integer when customName is set and is otherwise null, so
            // the key drops out.
            json.put("screenHash", screenHash).put("customValue", customName != null ? customValue : null)
                    .put("message", message).put("errorMessage", errorMessage);
            // The DOM element's message replaces any "message" added through addProperty; with no
            // DOM, the null put removes that property altogether.
            JSONObject props = new JSONObject(properties).put("message", dom != null ? dom.message : null);
            // In the same way, "duration" from the page unload metrics overrides a putMetric of
            // that name, and removes it when there are no page unload metrics.
            JSONObject metricsJson = new JSONObject(metrics)
                    .put("duration", pageUnloadMetrics != null ? pageUnloadMetrics.durationMillis : null);
            json.put("properties", props).put("metrics", metricsJson).put("errors", new JSONObject(errors));
            if (target != null) {
                // Only the simple class name, text and description of the ViewInfo built by
                // setView go out; a null or missing text or description drops its key.
                json.put("target", new JSONObject().put("type", target.getViewClass().getSimpleName())
                        .put("text", target.getText()).put("description", target.getDescription()));
            }
            // Only the first point of each list is written, and a missing start or end drops its
            // key.
            json.put("start", pointJson(startPoint)).put("end", pointJson(endPoint))
                    .put("focusTime", focusTime).put("orientation", orientation);
            if (exception != null) {
                // A crash block appears only once setCrash has given an exception; its thread,
                // fatal, duration and ANR count keys drop out when null.
                json.put("crash", new JSONObject().put("exception", exception.getClass().getName())
                        .put("message", exception.getMessage())
                        .put("thread", crashThread != null ? crashThread.getName() : null).put("fatal", fatal)
                        .put("duration", crashDuration).put("anrSequenceCount", anrSequenceCount));
            }
            if (parameters != null) {
                json.put("parameters", new JSONObject(parameters));
            }
            // texts come from setTextInfos and capturedTexts from setTextItems; an empty
            // collection still gives an empty array, but a null one gives no key.
            putTexts(json, "texts", textInfos);
            putTexts(json, "capturedTexts", textItems);
            if (clickableViews != null) {
                JSONArray clickmap = new JSONArray();
                for (ClickableView clickable : clickableViews) {
                    // flattenToString gives the bounds as "left top right bottom", so Rect(0, 0,
                    // 100, 50) becomes "0 0 100 50".
                    clickmap.put(new JSONObject().put("selector", clickable.selector)
                            .put("bounds", clickable.bounds != null ? clickable.bounds.flattenToString() : null));
                }
                json.put("clickmap", clickmap);
            }
            // The masks key appears only once some rect has been added.
            if (!maskRects.isEmpty()) {
                JSONArray masks = new JSONArray();
                for (Rect rect : maskRects) {
                    masks.put(rect.flattenToString());
                }
                json.put("masks", masks);
            }
            // Needs both a bitmap and onSnapshotTaken. The bitmap is compressed again on every
            // toJson call.
            if (bitmap != null && snapshotTaken) {
                // The picture as drawn, masks included: PNG bytes in Base64.
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // The quality argument is ignored for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                // NO_WRAP keeps the Base64 text free of line breaks.
                json.put("snapshot", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
            }
            if (sequenceEvent != null) {
                json.put("sequence", sequenceEvent.toJson());
            }
            if (explorerResult != null) {
                json.put("thirdParty", new JSONObject().put("type", explorerResult.getType())
                        .put("parts", new JSONArray(explorerResult.getParts())));
            }
        } catch (JSONException e) {
            // A JSONException here can come from a NaN or infinite coordinate passed to put; it is
            // rethrown unchecked because toJson declares no checked exception.
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * A gesture's first point, or null for events without points.
     */
    static JSONObject pointJson(PointList points) throws JSONException {
        // Float coordinates widen to doubles; null points or an empty first point give null, which
        // the caller's put turns into an absent key.
        PointF first = points != null ? points.getFirst() : null;
        return first != null ? new JSONObject().put("x", first.x).put("y", first.y) : null;
    }

    static void putTexts(JSONObject json, String key, Collection<TextInfo> infos) throws JSONException {
        // With null infos no key is written; each TextInfo serializes itself.
        if (infos != null) {
            JSONArray texts = new JSONArray();
            for (TextInfo text : infos) {
                texts.put(text.toJson());
            }
            json.put(key, texts);
        }
    }

    @Override
    public String toString() {
        // A short log form with the id and the event name, which may print as null.
        return "EventContext{" + id + ", " + getEventName() + '}';
    }
}

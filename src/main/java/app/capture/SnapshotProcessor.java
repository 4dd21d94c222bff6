package app.capture;

import agent.core.MaskStyle;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import app.views.ViewUtils;
import device.DisplayInfo;
import app.elements.DrawableElement;
import app.errors.AdapterException;
import app.exceptions.SnapshotAbortedException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.MaskingHandler;
import app.masking.ScreenRules;
import app.scheduling.TaskRunner;
import app.scheduling.TaskScheduler;
import config.Config;
import config.ConfigurableProcessor;
import app.snapshot.SnapshotBuffer;
import app.snapshot.SnapshotFactory;
import tracking.PerfConfig;
import tracking.ScreenState;
import app.tracking.events.EventContext;
import app.tracking.events.TextInfo;
import app.tracking.events.TrackedEvent.EventType;
import app.common.BitmapConsumer;
import app.utils.CollectionUtils;
import app.utils.EnumUtils;
import app.common.ResultCallback;
import app.selectors.MaskBuilder;
import app.view.MaskableView;
import app.windowing.AppState;
import app.windowing.ViewLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Takes masked snapshots for the trigger types in actionsByTrigger. cpuProcessTime, hasFloatWindow
 * and rootViewNames hold per-event values set by runMaskTask and are reset at the end of
 * processEvent. painterLock serializes captures across threads.
 */
public class SnapshotProcessor extends EventProcessor implements ConfigurableProcessor {
    public static final Logger LOG = LoggerFactory.getLogger(SnapshotProcessor.class);

    public static final RectFilter ROOT_FILTER = new RectFilter(0);
    public static final RectFilter CHILD_FILTER = new RectFilter(1);
    public final Lock painterLock = new ReentrantLock();
    public final PainterFactory painterFactory;
    public final MaskBuilder maskBuilder;
    public final AppState appState;
    public final MaskingHandler screenHasher;
    public final PerfConfig perfConfig;
    public final Map<EventType, SnapshotAction> actionsByTrigger = new HashMap<>();
    public final SnapshotFactory snapshotFactory;
    public final TaskScheduler taskScheduler;
    public final TaskScheduler.SchedulerConfig schedulerConfig;
    public final ScreenState screenState;
    public final Collection<TextInfo> maskedViews = Collections.synchronizedList(new ArrayList<>());
    public final int displayScale;
    public float minIntervalMillis = 700;
    public boolean takeSnapshots = true;
    public boolean flutterRendering = true;
    public SnapshotMode snapshotMode = SnapshotMode.All;
    public boolean maskOnUiThread = true;
    public long cpuProcessTime = 0;
    public boolean hasFloatWindow = false;
    public Collection<String> rootViewNames;
    public long lastSnapshotTime;
    public boolean textMaskAsterisks;
    public final BitmapConsumer<MaskableView, TextInfo> viewMapper = new BitmapConsumer<MaskableView, TextInfo>() {
        @Override
        public TextInfo map(MaskableView maskable) {
            return maskable.getTextInfo();
        }
    };
    public enum SnapshotMode {
        Load,
        All,
    }

    public SnapshotProcessor(PainterFactory painterFactory, SnapshotFactory snapshotFactory, ViewLookup viewLookup, MaskBuilder maskBuilder, TaskScheduler.SchedulerConfig schedulerConfig) {
        super(viewLookup);
        this.painterFactory = painterFactory;
        this.snapshotFactory = snapshotFactory;
        this.maskBuilder = maskBuilder;
        appState = viewLookup.findViewById(1);
        screenHasher = viewLookup.findViewById(7);
        taskScheduler = viewLookup.findViewById(9);
        this.schedulerConfig = schedulerConfig;
        displayScale = ((DisplayInfo) viewLookup.findViewById(13)).getScale();
        perfConfig = viewLookup.findViewById(25);
        screenState = viewLookup.findViewById(28);
        actionsByTrigger.put(EventType.Touch, new SnapshotAction() {
            @Override
            public SnapshotResult capture(EventContext session, PainterFactory.FlutterRenderSurface renderSurface) throws SnapshotAbortedException {
                // Only touch snapshots depend on snapshotMode. The default action below always
                // attempts a capture.
                Boolean snapshotAllowed = isSnapshotEnabled();
                if (snapshotAllowed) {
                    if (runMaskTask(renderSurface, session)) {
                        return SnapshotResult.BitmapTaken;
                    }
                } else {
                    LOG.log('d', "Touch event should be ignored");
                }
                return SnapshotResult.BitmapNotTaken;
            }
        });
        SnapshotAction defaultAction = new SnapshotAction() {
            @Override
            public SnapshotResult capture(EventContext session, PainterFactory.FlutterRenderSurface renderSurface) throws SnapshotAbortedException {
                boolean success = runMaskTask(renderSurface, session);
                if (success) {
                    return SnapshotResult.BitmapTaken;
                } else {
                    return SnapshotResult.BitmapNotTaken;
                }
            }
        };
        actionsByTrigger.put(EventType.Activity, defaultAction);
        actionsByTrigger.put(EventType.Fragment, defaultAction);
        actionsByTrigger.put(EventType.StartScreenName, defaultAction);
        actionsByTrigger.put(EventType.Dialog, defaultAction);
    }

    /**
     * Determines if we should take a snapshot for the requested trigger. All configurations
     * taken into consideration: is it enabled, etc.
     *
     * @param triggeringMethodClass the trigger method of the event
     * @return true if should be taken, false otherwise
     */
    public final boolean shouldTakeSnapshot(EventType triggeringMethodClass) {
        // Only Touch and Web are throttled, and lastSnapshotTime moves only when one of them
        // passes the interval. Other triggers just follow takeSnapshots. Example: with
        // minIntervalMillis 700, a last snapshot at t=1000 and a Touch at t=1500, 500 < 700 gives
        // false and lastSnapshotTime stays 1000.
        boolean takeSnapshotOfEvent =(takeSnapshots && (EventType.Touch == triggeringMethodClass || EventType.Web == triggeringMethodClass));
        long currentTimeMillis = System.currentTimeMillis();
        if (takeSnapshotOfEvent) {
            float timeSinceLastSnapshot = (float) (currentTimeMillis - lastSnapshotTime);
            if (timeSinceLastSnapshot < minIntervalMillis) {
                LOG.log('d', "Snapshot should not be taken as the last 1 occurred less then %f milliseconds ago ago", minIntervalMillis);
                return false;
            }
            lastSnapshotTime = currentTimeMillis;
        }
        return takeSnapshots;
    }


    /**
     * Replaces the shared masked views with the given ones, unless they are empty.
     * @param maskInfos maskedViews
     */
    public final void updateMaskedViews(Collection<TextInfo> maskInfos) {
        // A null or empty input keeps the previous masked views, so the last non-empty set stays
        // available to attachMaskedViews.
        if (!CollectionUtils.isEmpty(maskInfos)) {

            // Clear and addAll run under the list's own lock, so a reader synchronized on it never
            // sees the list half replaced.
            synchronized (maskedViews) {

                maskedViews.clear();

                maskedViews.addAll(maskInfos);
            }
        }
    }

    public final void attachMaskedViews(EventContext eventContext) {

        if (eventContext.getScreenRules().shouldMask()) {

            synchronized (maskedViews) {

                // The shared list is handed to the context while its lock is held.
                eventContext.setTextInfos(maskedViews);
            }
        }
    }

    public boolean isTextMaskMode(ScreenRules screenRules) {
        return screenRules.getMode() == 3 && textMaskAsterisks;
    }

    public final int computeMaskMode(ScreenRules screenRules) {

        // Text masking mode forces mask mode 1, which selects CHILD_FILTER in getMaskRects.
        // Otherwise the rules' mask type decides.
        return isTextMaskMode(screenRules) ? 1 : screenRules.getMaskType();
    }

    public final Collection<Rect> getMaskRects(int maskMode, Collection<MaskableView> views) {
        // Mode 0 uses ROOT_FILTER, and any other value uses CHILD_FILTER.
        return CollectionUtils.map(views, maskMode == 0 ? ROOT_FILTER : CHILD_FILTER);
    }

    public final Map<Integer, MaskStyle> buildMaskMap(Collection<MaskableView> views) {
        HashMap<Integer, MaskStyle> masks = new HashMap<>();
        if (!CollectionUtils.isEmpty(views)) {
            LOG.log('d', "received array of unMaskViews size: %s", views.size());
            for (MaskableView view : views) {
                if (!TextUtils.isEmpty(view.getText())) {
                    // Entries are keyed by the hash of the text, so views with equal text share a
                    // key and the last one's style wins. Views with null or empty text are
                    // skipped.
                    masks.put(ViewUtils.hash(view.getText().toCharArray()), view.getMaskStyle());
                }
            }
        }
        return masks;
    }

    public final int getLockTimeout() {
        // Lock wait in milliseconds: 20 in fast mode, 500 otherwise.
        return schedulerConfig.isFastMode() ? 20 : 500;
    }

    public final Boolean isSnapshotEnabled() {
        if (SnapshotMode.All == snapshotMode) {

            return true;
        } else if (SnapshotMode.Load == snapshotMode) {

            return appState.isLoadPhase();
        } else {

            return false;
        }

    }

    /**
     * process snap shot, will call to {@link #actionsByTrigger} to decide when to take snapshot and
     * under what action
     *
     * @param eventContext an eventContext config
     * @param tag          the trigger method class
     * @return ProcessResult {@code ProcessResult}
     */
    @Override
    public EventProcessor.ProcessResult processEvent(EventContext eventContext, EventType tag) {
        // Triggers that have no action are passed through untouched as Processed.
        if (!actionsByTrigger.containsKey(tag)) {
            LOG.log('d', "Event due to trigger method %s should not be handled by the snapshot processor", tag);
            return EventProcessor.ProcessResult.Processed;
        }

        ScreenState.ScreenStateKey screenKey = screenState.getCurrentKey();
        // Refresh the key and recompute the screen hash only when the current screen state differs
        // from the one on the context.
        if (!eventContext.getScreenKey().equals(screenKey)) {
            eventContext.setScreenKey(screenKey);
            eventContext.setScreenHash(screenHasher.hashScreen(screenKey));
        }
        if (eventContext.getScreenRules().isSensitive()) {

            LOG.log('d', "Excluding snapshot on screen state %s as sensitive screen configuration forbid it", eventContext.getScreenKey());
            eventContext.discardSnapshot();

            return EventProcessor.ProcessResult.Processed;
        }

        if (!shouldTakeSnapshot(tag)) {
            LOG.log('d', "Snapshot should not be taken for this session");
            return EventProcessor.ProcessResult.Processed;
        }

        View rootView = appState.getCurrentRootView();
        if (rootView == null) {
            LOG.log('w', "Current application root view is null, can't take screenshot");

            return EventProcessor.ProcessResult.Processed;
        }

        // This is the only guard before capture that returns Discard. The earlier guards keep the
        // event without a snapshot.
        if (appState.isAppInBackground()) {
            LOG.log('w', "Taking snapshot when application is in the background is not allowed. event %s is rejected", tag);

            return EventProcessor.ProcessResult.Discard;
        }

        SnapshotBuffer buffer = snapshotFactory.createBuffer(displayScale, eventContext.getSnapshotSpec());
        eventContext.setSnapshotBuffer(buffer);
        // This stays false until tryLock succeeds, and it tells the finally block whether to
        // unlock.
        boolean couldLock = false;
        PainterFactory.FlutterRenderSurface flutterRenderSurf = null;
        try {
            try {
                // wait for the painter lock; the snapshot is skipped if it can't be acquired in time
                couldLock = painterLock.tryLock(getLockTimeout(), TimeUnit.MILLISECONDS);
                if (!couldLock) {
                    LOG.log('e', "could not acquire lock for painter");
                    eventContext.addProperty("snapshotPainter", "Could not acquire lock for painter");
                    return EventProcessor.ProcessResult.Processed;
                }
                boolean textViewMode = isTextMaskMode(eventContext.getScreenRules());

                flutterRenderSurf = painterFactory.create(rootView.getWidth(), rootView.getHeight(), snapshotFactory.getPainterConfig(), buffer.getScaleFactor(), textViewMode);
            } catch (final IllegalStateException e) {
                LOG.log('e', "painter is already in process, Snapshot should not be taken for this event");
                eventContext.addProperty("snapshotPainter", "painter is already in process, Snapshot is not taken for this event");
                return EventProcessor.ProcessResult.Processed;
            } catch (InterruptedException e) {
                LOG.logError('e', "could not acquire lock for painter", e);
                eventContext.addProperty("snapshotPainter", "could not acquire lock for painter, error = " + e.getMessage());
                return EventProcessor.ProcessResult.Processed;
            }
            if (LOG.isEnabled()) {
                logScreenScale(rootView.getWidth(), rootView.getHeight(), buffer.getScaleFactor());
            }
            SnapshotProcessor.SnapshotResult snapshotResult;
            try {
                SnapshotProcessor.SnapshotAction action = this.actionsByTrigger.get(tag);
                snapshotResult = action.capture(eventContext, flutterRenderSurf);
                if (!CollectionUtils.isEmpty(rootViewNames)) {
                    eventContext.addProperty("root_views", rootViewNames.toString());
                }
            } catch (SnapshotAbortedException e) {
                LOG.logError('e', "Snapshot was aborted, this event won't have a snapshot", e);

                return EventProcessor.ProcessResult.Processed;
            } catch (AdapterException e) {
                LOG.logError('e', "Failed to run action on UI thread, this event won't have a snapshot", e);

                return EventProcessor.ProcessResult.Processed;
            } catch (Exception e) {

                // Any other failure recycles the whole painter factory and discards the event. The
                // per-surface recycle in the finally block still runs as well.
                LOG.logError('e', "Failed taking snapshot", e);
                LOG.log('i', "Recycling painter object");
                painterFactory.recycle();

                return EventProcessor.ProcessResult.Discard;
            }

            // Failure discards the event. BitmapNotTaken, or a context discarded during capture
            // (by a task timeout or a failed async draw), keeps the event without a bitmap.
            if (snapshotResult == SnapshotProcessor.SnapshotResult.Failure) {
                LOG.log('w', "Failed to take a snapshot !!");
                return ProcessResult.Discard;
            } else if (snapshotResult != SnapshotProcessor.SnapshotResult.BitmapNotTaken && !eventContext.isDiscarded()) {

                Bitmap bitmap = flutterRenderSurf.renderBitmap(buffer.getOutputSpec());
                eventContext.setBitmap(bitmap);
                eventContext.onSnapshotTaken();
                if (cpuProcessTime > perfConfig.getCpuTimeThreshold()) {
                    LOG.log('s', "cpu process time for event %s took %d which exceed threshold of %d. Screen Hierarchy: %s. maskOnUiThread: %b", eventContext.getEventName(), cpuProcessTime, perfConfig.getCpuTimeThreshold(), appState.getScreenHierarchy(), hasFloatWindow);
                }

                return EventProcessor.ProcessResult.Processed;
            } else {

                LOG.log('d', "Snapshot should not be taken for this event");
                return EventProcessor.ProcessResult.Processed;
            }
        } finally {
            // This runs for every path after the buffer is created, including the returns on lock
            // failure. cpuProcessTime is stored on the context before it is zeroed below, so the
            // next event starts from 0, false and null.
            eventContext.setCpuProcessTime(cpuProcessTime);
            if (flutterRenderSurf != null) {
                try {
                    flutterRenderSurf.recycle();
                } catch (Exception e) {
                    LOG.logError('e', "Exception when trying to recycle painter object", e);
                    LOG.log('i', "Recycling painter object");
                    painterFactory.recycle();
                }
            }
            if (!eventContext.hasTextInfos()) {
                attachMaskedViews(eventContext);
            }
            cpuProcessTime = 0;
            hasFloatWindow = false;
            rootViewNames = null;
            // Unlock only when tryLock succeeded. A ReentrantLock that the thread does not hold
            // throws IllegalMonitorStateException on unlock.
            if (couldLock) {
                painterLock.unlock();
            }
        }
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.CONFIG_TYPES;
    }

    @Override
    public void configure(final Config config) {
        // The interval is configured in seconds and stored in milliseconds, so the default 0.7
        // becomes 700.
        minIntervalMillis = config.getFloat("minimumSecondsDelayBetweenSnapshot", 0.7f) * 1000;
        takeSnapshots = config.getValue("takeSnapshot", true);
        flutterRendering = config.getValue("enableFlutterRendering", true);
        maskOnUiThread = config.getValue("maskOnUIThread", true);
        textMaskAsterisks = config.getValue("asterisksOnTextualMaskingMode", false);
        // An absent value falls back to All, which allows every touch snapshot.
        snapshotMode = EnumUtils.fromName(SnapshotMode.class, config.getValue("snapshotMode", SnapshotMode.All.name()));
    }

    public String toString() {
        return SnapshotProcessor.class.getSimpleName();
    }

    public final void logScreenScale(int width, int height, int scale) {
        LOG.log('d', "Scale factor %d", scale);
        LOG.log('d', "Current Screen size (width : %d, height : %d)", width, height);
        // Integer division: 1080 x 1920 with scale 2 logs width 540 and height 960.
        int newHeight = height / scale;
        int newWidth = width / scale;
        LOG.log('d', "after scale factor Height : %d, Width : %d", newHeight, newWidth);
    }

    public final void applyMaskRects(EventContext eventContext, PainterFactory.FlutterRenderSurface surface, int maskMode, Collection<MaskableView> views, boolean drawCenterRect, Rect rect) {
        Collection<Rect> maskRects = getMaskRects(maskMode, views);
        // A null rect passes zero width and height. drawMaskRects takes height before width.
        int rectWidth = rect != null ? rect.width() : 0;
        int rectHeight = rect != null ? rect.height() : 0;
        eventContext.setMaskRects(maskRects);
        surface.drawMaskRects(maskRects, drawCenterRect, rectHeight, rectWidth);
    }

    public boolean shouldSkipFlutterView(DrawableElement element) {
        return "FlutterActivity".equals(element.getTypeName()) && !flutterRendering;
    }

    public final boolean runMaskTask(PainterFactory.FlutterRenderSurface renderSurface, EventContext eventContext) throws SnapshotAbortedException {
        MaskTask task = new MaskTask(renderSurface, eventContext);
        // Waits up to 10000 ms for the task.
        taskScheduler.runAndWait(task, 10000L);
        if (!task.isFloatWindowPresent()) {
            // masks were not applied on the UI thread, apply them now
            applyMaskRects(eventContext, renderSurface, computeMaskMode(eventContext.getScreenRules()), task.maskedViews, task.asyncDrawing, task.maskBounds);
        }
        // task.maskedViews is a HashSet, so views collected from several elements are collapsed by
        // equals before conversion.
        Collection<TextInfo> textInfos = CollectionUtils.map(task.maskedViews, viewMapper);
        updateMaskedViews(textInfos);
        eventContext.setTextInfos(textInfos);
        cpuProcessTime = task.getRunTimeMillis();
        hasFloatWindow = task.floatWindowPresent;
        rootViewNames = task.drawLog;
        // This is false after a timeout, after an exception inside run, or after a failed
        // asynchronous draw.
        return task.isDone();
    }

    public enum SnapshotResult {
        BitmapTaken,
        BitmapNotTaken,
        Failure
    }

    public interface SnapshotAction {
        SnapshotProcessor.SnapshotResult capture(EventContext session, PainterFactory.FlutterRenderSurface renderSurface) throws SnapshotAbortedException;
    }

    /**
     * Collects masks and draws every visible drawable element onto the painter. It is run by
     * taskScheduler from runMaskTask.
     */
    public class MaskTask implements TaskScheduler.ScheduledTask {
        public final PainterFactory.FlutterRenderSurface painter;
        public final EventContext session;
        public final Collection<MaskableView> maskedViews;
        /**
         * These are volatile because they may be written on a different thread from the one that
         * reads them after runAndWait.
         */
        public volatile boolean done = false;
        public volatile long runTimeMillis = 0;
        public boolean asyncDrawing = false;
        public Rect maskBounds;
        public boolean floatWindowPresent;
        public final Collection<String> drawLog = new ArrayList<>();
        /**
         * The run and each asynchronous draw it started; the last to finish signals completion.
         */
        public final AtomicInteger pending = new AtomicInteger(1);

        public MaskTask(PainterFactory.FlutterRenderSurface renderSurface, EventContext eventContext) {
            painter = renderSurface;
            session = eventContext;
            maskedViews = new HashSet<>();
        }

        public boolean isFloatWindowPresent() {
            return floatWindowPresent;
        }

        /**
         * Time spent on the UI thread.
         * <p>
         * NOTE: Asynchronous tasks are not taken into consideration
         *
         * @return time in milliseconds.
         */
        public long getRunTimeMillis() {
            return runTimeMillis;
        }

        /**
         * set to true if this tasks was completed before timed out
         * NOTE: if this flag is false, it can be due to timeout, or exception, or Asynchronous tasks
         *
         * @return whether the task completed
         */
        public boolean isDone() {
            return done;
        }

        @Override
        public void onTimeout() {
            session.addProperty("Flutter_NewSnapshotProcessor_2", "timeout!!");
            // A timed-out task discards the snapshot and reports not done.
            session.discardSnapshot();
            done = false;
        }

        @Override
        public void run(final TaskRunner.TaskCallback callback) {
            long timeOnUiStart = System.currentTimeMillis();
            long maskRunElapsed = System.currentTimeMillis() - timeOnUiStart;

            try {
                Collection<DrawableElement> elements = appState.getDrawableElements();
                final int maskMode = computeMaskMode(session.getScreenRules());
                // When masking on the UI thread is disabled, floatWindowPresent stays false, so
                // runMaskTask applies the masks afterwards.
                if (SnapshotProcessor.this.maskOnUiThread) {
                    floatWindowPresent = shouldMaskOnUiThread(elements);
                }

                for (DrawableElement element : elements) {
                    String description;
                    try {
                        // toString on an element may throw. A fallback description keeps the draw
                        // log going.
                        description = element.toString();
                    } catch (Exception ex) {
                        LOG.log('e', "Exception when trying to run toString on drawable view element of type %s", element.getTypeName());
                        description = String.format("toString Drawable view element of type %s", element.getTypeName());
                    }

                    if (element.isVisible()) {
                        if (SnapshotProcessor.this.isTextMaskMode(session.getScreenRules())) {
                            Collection<MaskableView> views = maskBuilder.collectTextMasks(session.getScreenRules(), element.getView(), element.isFloat());
                            painter.setTextMasks(buildMaskMap(views));
                        } else if (session.getScreenRules().shouldMask()){

                            Collection<MaskableView> masksOnly = maskBuilder.collectMasks(session.getScreenRules(), element.getView(), element.isFloat());
                            painter.setMasks(buildMaskMap(masksOnly));
                        }
                        /*
                         * Flutter views are not drawn when Flutter rendering is disabled
                         */
                        if (shouldSkipFlutterView(element)) {
                            // The element is skipped after its masks are set but before drawing,
                            // so it adds nothing to maskedViews or drawLog.
                            continue;
                        }

                        View afterDrawRootView = element.getView();
                        if (element.isAsyncDrawing()) {
                            asyncDrawing = true;
                            pending.incrementAndGet();
                            maskBounds = element.getBounds();
                            element.drawAsync(painter, session, new ResultCallback<View>() {
                                @Override
                                public void onResult(View o, boolean success, Exception e) {
                                    // This overrides the done = true set at the end of run, so an
                                    // asynchronous draw decides the final result.
                                    done = success;
                                    if (!done) {
                                        session.discardSnapshot();
                                        session.addProperty("Flutter_NewSnapshotProcessor_1", "error: " + e + " " + (e != null ? e.getMessage() : " "));
                                    }
                                    // For asynchronous drawing, completion is signalled here
                                    // by the last draw, instead of in the finally block of run.
                                    if (pending.decrementAndGet() == 0 && callback != null) {
                                        callback.onComplete();
                                    }
                                }
                            });
                        } else {
                            element.draw(painter, session);
                        }

                        maskView(session, afterDrawRootView, element, maskMode);
                        drawLog.add("Successfully draw " + description);
                    } else {
                        drawLog.add("Did not draw " + description);
                        LOG.log('s', "ViewElement not visible %s", description);
                    }
                }
                done = true;
                runTimeMillis = System.currentTimeMillis() - timeOnUiStart;
            } finally {
                // Synchronous runs signal completion here even if the loop throws, and done then
                // stays false; so do runs whose asynchronous draws all finished during the loop.
                if (pending.decrementAndGet() == 0 && callback != null) {
                    callback.onComplete();
                }
                LOG.log('d', "total run on UI thread %d mls, only mask %d mls", runTimeMillis, maskRunElapsed);
            }
        }

        public final void maskView(EventContext session, View afterDrawRootView, DrawableElement element, int maskMode) {
            Collection<MaskableView> masks = maskBuilder.collectMaskedViews(session.getScreenRules(), afterDrawRootView, element.isFloat(), element.hashCode());
            // With a float window, masks are drawn per element here. Otherwise runMaskTask draws
            // them once after the task finishes.
            if (floatWindowPresent) {
                // A centered, non-full-size rect is drawn only for asynchronously drawn elements
                // that report bounds.
                boolean drawCenterNonFullSizeRect = element.getBounds() != null && element.isAsyncDrawing();
                applyMaskRects(session, painter, maskMode, masks, drawCenterNonFullSizeRect, element.getBounds());
            }

            // Views are collected in both cases so they end up in the event's text infos.
            maskedViews.addAll(masks);
        }

        public final boolean shouldMaskOnUiThread(Collection<DrawableElement> elements) {
            if (!maskOnUiThread) {
                return false;
            }
            for (DrawableElement element : elements) {
                // This returns true as soon as one visible float element exists. Invisible float
                // elements don't count.
                if (element.isFloat() && element.isVisible()) {
                    LOG.log('i', "About to mask on UI thread as window hierarchy contains at least 1 float window. hierarchy depth: %d. float window %s", elements.size(), element);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Maps a maskable view to its bounds for drawing, or to null.
     */
    public static class RectFilter implements BitmapConsumer<MaskableView, Rect> {
        public final int mode;


        public RectFilter(int mode) {
            this.mode = mode;
        }

        @Override
        public Rect map(MaskableView maskedView) {
            // Bounds are kept for views with null or empty text in either mode. In mode 0 they are
            // also kept for views whose style is not text-only. Every other view maps to null.
            if ((mode == 0 && !maskedView.getMaskStyle().isTextOnly()) || TextUtils.isEmpty(maskedView.getText())) {
                return maskedView.getBounds();
            } else {
                return null;
            }
        }
    }
}

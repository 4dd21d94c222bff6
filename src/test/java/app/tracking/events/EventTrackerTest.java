/*
 * Drives EventTracker through its public callbacks and through the registry, with every
 * collaborator replaced by an anonymous implementation that records what reaches it. Handlers add
 * the processor route and the event type to handled. The queue adds priority and delay to
 * scheduled but holds each task back until runTasks runs it. The dispatcher keeps dispatched and
 * processed events in separate lists. Tests set schedulingFails or handlerFailure to push the
 * tracker into its retry and failure paths, then assert on these lists.
 */
package app.tracking.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PointF;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import activity.ActivityLookup;
import app.dom.DomBlob;
import app.dom.DomElement;
import app.errors.ProcessException;
import app.errors.SchedulingException;
import app.eventbus.EventDispatcher;
import app.eventbus.EventParams;
import app.eventbus.EventRegistry;
import app.events.CustomEventReporter;
import app.gestures.PointList;
import app.masking.PerformanceMonitor;
import app.network.PayloadEvent;
import app.processing.EventHandler;
import app.processing.EventProcessors;
import app.scheduling.TaskScheduler;
import app.tracking.types.GestureType;
import app.windowing.AppState;
import app.windowing.ViewLookup;
import app.windowing.WindowElementFactory;
import app.windowing.WindowType;
import tracking.ScreenState;

/**
 * The tracker wired as the agent wires it, with short doubles for the agent's store, queue and
 * processors (their classes come with the agent).
 */
@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    /**
     * Entries read "route:type", where the route is now, default, deferred or retry after the
     * processor getter that built the handler, so both the order and the route of each handled
     * event can be asserted.
     */
    private final List<String> handled = new ArrayList<>();
    /**
     * Entries read "priority/delayMillis"; a call that throws because schedulingFails is set adds
     * nothing here.
     */
    private final List<String> scheduled = new ArrayList<>();
    /**
     * Queued tasks, which the queue never runs itself; only runTasks runs them.
     */
    private final List<Runnable> tasks = new ArrayList<>();
    private final List<EventContext> processed = new ArrayList<>();
    private final List<EventContext> dispatched = new ArrayList<>();
    /**
     * Filled by the crash handler given to the tracker as crashes::add.
     */
    private final List<Throwable> crashes = new ArrayList<>();
    /**
     * Holds one listener per event name; a later addListener for the same name replaces the
     * earlier one.
     */
    private final Map<EventRegistry.EventName, EventRegistry.Listener> listeners =
            new EnumMap<>(EventRegistry.EventName.class);
    private final AppState appState = new AppState();
    /**
     * When true, every schedule call throws SchedulingException before recording anything.
     */
    private boolean schedulingFails;
    /**
     * When set, every handler throws it instead of recording; it must be an Error or an unchecked
     * exception, because the handler casts it to one of these.
     */
    private Throwable handlerFailure;
    private Activity activity;
    private ViewLookup services;
    private EventTracker tracker;

    private final EventRegistry registry = new EventRegistry() {
        @Override public void addListener(EventName name, Listener listener) {
            listeners.put(name, listener);
        }

        @Override public void dispatch(EventName name, EventParams params) {
            // Calls the listener for the name on the calling thread; a name that never had a
            // listener added has no map entry, so get returns null.
            listeners.get(name).onEvent(params);
        }
    };

    /**
     * Every handler from this factory checks handlerFailure first, so setting it makes all four
     * routes fail alike; otherwise it records its route and the type it was given.
     */
    private EventHandler handler(String name) {
        return (type, event) -> {
            if (handlerFailure instanceof Error) {
                throw (Error) handlerFailure;
            } else if (handlerFailure != null) {
                throw (RuntimeException) handlerFailure;
            }
            handled.add(name + ":" + type);
        };
    }

    @Before
    public void setUp() {
        // Robolectric's setup takes the activity through create, start and resume, so it has a
        // window with a decor view for the capture and dialog tests.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        appState.setCurrentActivity(activity);
        appState.tiltEnabled = true;
        // Each getter builds a fresh handler tagged with its route, so handled shows which of the
        // four routes the tracker chose for each event.
        EventProcessors processors = new EventProcessors() {
            @Override public EventHandler getNowHandler() { return handler("now"); }
            @Override public EventHandler getDefaultHandler() { return handler("default"); }
            @Override public EventHandler getDeferredHandler() { return handler("deferred"); }
            @Override public EventHandler getRetryHandler() { return handler("retry"); }
        };
        // Keeps the tracker's two outputs apart: events handed to dispatch and events reported
        // through onProcessed.
        EventDispatcher store = new EventDispatcher() {
            @Override public void dispatch(EventContext event) { dispatched.add(event); }
            @Override public void onProcessed(EventContext event) { processed.add(event); }
        };
        // Returns null for every service id, so no service the tracker looks up through this is
        // found.
        services = new ViewLookup() {
            @Override public <T> T findViewById(int serviceId) { return null; }
        };
        PerformanceMonitor monitor = new PerformanceMonitor() {
            @Override public void onEventStarted(EventContext event) { }
            @Override public void onEventDispatched(EventContext event, long elapsedMillis) { }
        };
        // Records and holds each task instead of running it, so a test can see that work was
        // queued, and with what priority and delay, before anything is handled.
        TaskScheduler queue = new TaskScheduler() {
            @Override public void schedule(Runnable task, Priority priority, boolean isAsync, long delayMillis) {
                if (schedulingFails) {
                    throw new SchedulingException("queue stopped");
                }
                scheduled.add(priority + "/" + delayMillis);
                tasks.add(task);
            }

            // Any path that reaches runAndWait fails the test with UnsupportedOperationException.
            @Override public void runAndWait(ScheduledTask task, long timeoutMillis) {
                throw new UnsupportedOperationException();
            }
        };
        // The session id is fixed at session-1, crashes go to the crashes list, and the listener
        // argument's lambda returns its input unchanged.
        tracker = new EventTracker(store, processors, queue, () -> "session-1", registry, appState, crashes::add,
                listener -> listener, new ScreenState(null, appState, null, false, null), services, monitor);
    }

    /**
     * Copies and clears the queue before running it, so tasks queued while these run wait for the
     * next call instead of changing the list being iterated.
     */
    private void runTasks() {
        List<Runnable> due = new ArrayList<>(tasks);
        tasks.clear();
        due.forEach(Runnable::run);
    }

    /**
     * A gesture path of a single point.
     */
    private static PointList point(float x, float y) {
        return new PointList(Collections.singletonList(new PointF(x, y)));
    }

    /**
     * Pairs alternating key and value arguments into params named after the event and sends them
     * through the registry, as the tracker's listener would receive them; an odd number of
     * arguments throws ArrayIndexOutOfBoundsException.
     */
    private void emit(EventRegistry.EventName name, Object... keysAndValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        registry.dispatch(name, new EventParams(name.name(), values));
    }

    @Test
    public void tapsSwipesAndBackKeyBecomeProcessedEvents() {
        View view = new View(activity);
        tracker.onTouchEvent(null, point(1, 2), GestureType.Tap, view);
        tracker.onTouchEvent(null, point(1, 2), GestureType.Tap, view);
        tracker.onSwipeEvent(null, point(3, 4), point(9, 9), GestureType.Swipe, new WebView(activity));
        // Three gestures queue only two tasks, both at Event priority with no delay, because the
        // second tap at the same point on the same view is expected to add none.
        assertEquals(Arrays.asList("Event/0", "Event/0"), scheduled);
        runTasks();
        // The back key is expected to be handled at once, since handled gets its Key entry without
        // another runTasks.
        tracker.onBackKeyClicked(null);

        assertEquals(Arrays.asList("default:Touch", "default:Touch", "default:Key"), handled);
        assertSame(view, processed.get(0).getView());
        // A tap on a plain View is expected with source 2 and a swipe over a WebView with source
        // 6; the swipe is still handled as a Touch.
        assertEquals(2, processed.get(0).source);
        assertEquals(GestureType.Swipe, processed.get(1).getGestureType());
        assertEquals(6, processed.get(1).source);
        assertEquals(GestureType.Back, processed.get(2).getGestureType());
    }

    @Test
    public void touchInDialogRunsAtOnceAndFailedSchedulingRetries() {
        android.app.Dialog dialog = new android.app.Dialog(activity);
        dialog.show();
        WindowElementFactory windows = new WindowElementFactory(ActivityLookup.getInstance(), services);
        appState.setElements(windows.createElements());
        assertEquals(WindowType.WindowKind.Dialog, appState.getWindowKind());
        // While the dialog is the current window kind, a touch is expected to be handled at once,
        // with no task queued.
        tracker.onTouchEvent(null, point(1, 1), GestureType.Tap, null);
        dialog.dismiss();
        appState.setElements(windows.createElements());
        // From here on the queue throws, and the tracker is expected to pass the touch to the
        // retry handler instead of dropping it, so both touches reach onProcessed.
        schedulingFails = true;
        tracker.onTouchEvent(null, point(2, 2), GestureType.Tap, null);

        assertTrue(scheduled.isEmpty());
        assertEquals(Arrays.asList("default:Touch", "retry:Touch"), handled);
        assertEquals(2, processed.size());
    }

    @Test
    public void failingHandlerDispatchesNothingAndOutOfMemoryGoesToCrashHandler() {
        // A ProcessException from the handler is expected to leave the event unprocessed and not
        // to count as a crash.
        handlerFailure = new ProcessException("bad event");
        tracker.onBackKeyClicked(null);
        OutOfMemoryError oom = new OutOfMemoryError();
        // An OutOfMemoryError, by contrast, must reach the crash handler; both back key calls run
        // at once, so no runTasks is needed.
        handlerFailure = oom;
        tracker.onBackKeyClicked(null);

        assertTrue(processed.isEmpty());
        assertEquals(Collections.singletonList(oom), crashes);
    }

    @Test
    public void tiltInForegroundMarksOnlyTheNextActivityCapture() {
        // The tilt is queued and then handled as Tilt; the next activity capture carries fromTilt,
        // and the one after it does not.
        tracker.onOrientationChanged(null, 2);
        runTasks();
        tracker.processActivity(activity, 1L);
        tracker.processActivity(activity, 2L);
        // In the background a tilt is expected to queue nothing, so scheduled keeps only the first
        // entry.
        appState.setAppInBackground(true);
        tracker.onOrientationChanged(null, 1);

        assertEquals(Arrays.asList("default:Tilt", "default:Activity", "default:Activity"), handled);
        assertTrue(processed.get(1).fromTilt);
        assertFalse(processed.get(2).fromTilt);
        assertEquals(1, scheduled.size());
    }

    @Test
    public void activityAndFragmentAreCapturedAfterTheRenderDelay() {
        View fragmentView = new View(activity);
        // Both captures wait 700 ms at their own priority, the fragment flagged as a system
        // component is expected to queue nothing, and nothing is handled before runTasks.
        tracker.onActivityEvent(null, activity, "MainActivity");
        tracker.onFragmentEvent("Details", new EventParams("Details", Collections.singletonMap("view", fragmentView)));
        tracker.onFragmentEvent("Glide", new EventParams("Glide", Collections.singletonMap("isSystemComponent", true)));
        assertEquals(Arrays.asList("Activity/700", "Fragment/700"), scheduled);
        assertTrue(handled.isEmpty());
        runTasks();

        assertEquals(Arrays.asList("default:Activity", "default:Fragment"), handled);
        // The activity capture is expected to point at the window's decor view, and the fragment
        // capture at the view passed in its params.
        assertSame(activity.getWindow().getDecorView(), processed.get(0).getView());
        assertSame(fragmentView, processed.get(1).getView());
    }

    @Test
    public void registryEventsMakeTheirEvents() {
        View view = new View(activity);
        // Eleven events go in, and after runTasks each has one handled entry in emit order: Stats
        // goes through the deferred route and all the others through the default route.
        emit(EventRegistry.EventName.ViewFocusedChanged, "targetView", view, "FocusTime", 5L);
        // With a DomElement the web event takes its timestamp 42 and source 1; without one, the
        // next emit is expected as a NonNative gesture.
        emit(EventRegistry.EventName.WebViewEvent, "dom", new DomElement(GestureType.Tap, 42L, null));
        emit(EventRegistry.EventName.WebViewEvent);
        emit(EventRegistry.EventName.DialogPopup, "view", view);
        emit(EventRegistry.EventName.StartScreenName, "targetView", view);
        // The payload's last argument, 7, is expected to become the event's timestamp.
        emit(EventRegistry.EventName.PayLoad, "rawhttp", new PayloadEvent("/api/cart", "application/json", "{}", 7L));
        emit(EventRegistry.EventName.PageUnload, "source", "MainActivity");
        emit(EventRegistry.EventName.Debug, "message", "m", "timestamp", 3L, "id", 1);
        emit(EventRegistry.EventName.Background);
        emit(EventRegistry.EventName.Stats);
        // A DOM blob is expected to be handled as a View event.
        emit(EventRegistry.EventName.DomBlob, "dom", new DomBlob("<p/>"));
        runTasks();

        assertEquals(Arrays.asList("default:View", "default:Web", "default:Web", "default:Dialog",
                "default:StartScreenName", "default:PayLoad", "default:PageUnload", "default:Debug",
                "default:AppBackground", "deferred:Metrics", "default:View"), handled);
        assertEquals(42L, processed.get(1).getTimestamp());
        assertEquals(1, processed.get(1).source);
        assertEquals(GestureType.NonNative, processed.get(2).getGestureType());
        assertEquals(7L, processed.get(5).getTimestamp());
        assertEquals(GestureType.Background, processed.get(8).getGestureType());
    }

    @Test
    public void fatalCrashIsDispatchedNonFatalProcessed() {
        // A non-fatal error, then one with an ANR sequence count but no fatal flag; both take the
        // deferred Crash route.
        emit(EventRegistry.EventName.Error, "exception", new IllegalStateException(), "isFatalException", false);
        emit(EventRegistry.EventName.Error, "exception", new IllegalStateException(), "anrSequenceCount", 2);

        assertEquals(Arrays.asList("deferred:Crash", "deferred:Crash"), handled);
        // Only one of the two reaches onProcessed, as UnHandledException, and one goes to the
        // store's dispatch; the test name pairs the dispatched one with the fatal crash.
        assertEquals(GestureType.UnHandledException, processed.get(0).getGestureType());
        assertEquals(1, processed.size());
        assertEquals(1, dispatched.size());
    }

    @Test
    public void customEventReportedThroughTheRegistry() {
        Map<String, Object> parameters = Collections.singletonMap("plan", "gold");
        // A named report returns true and is handled at once through the now route; a null name
        // returns false and reaches no handler.
        assertTrue(new CustomEventReporter("purchase", registry, parameters).report());
        assertFalse(new CustomEventReporter(null, registry, parameters).report());

        assertEquals(Collections.singletonList("now:Custom"), handled);
        assertEquals("purchase", processed.get(0).customName);
        // No value is given, so customValue is expected as 0, and the parameters arrive equal to
        // the map passed in.
        assertEquals(0, processed.get(0).customValue);
        assertEquals(parameters, processed.get(0).parameters);
    }
}

/*
 * Turns app signals into tracked events: registry notifications, gestures, orientation changes,
 * activity and fragment callbacks, and crash reports each become an EventContext. The constructor
 * registers one listener per registry event name, and each listener builds a context and hands it
 * to the inner EventWorker. A worker stamps the event's type and timestamp when it is created,
 * then runs it through one of the EventProcessors handlers (default, now, deferred or retry), sets
 * its source, notifies the EventDispatcher and reports the processing time to the
 * PerformanceMonitor. Activity and fragment work waits screenRenderDelayMs on the TaskScheduler.
 * Gesture and tilt events go through submitEvent, which drops them on excluded screens and picks
 * synchronous or scheduled processing. Shared state lives in lastTarget, the tilt flag in AppState
 * and the screen name in ScreenState.
 */
package app.tracking.events;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import java.util.Collection;
import java.util.Map;

import config.Config;
import config.ConfigurableProcessor;
import app.core.CrashHandler;
import app.data.MapWrapper;
import app.dom.DomBlob;
import app.dom.DomElement;
import app.elements.DrawableElement;
import app.elements.ViewElement;
import app.errors.AbortException;
import app.errors.ProcessException;
import app.errors.SchedulingException;
import app.tracking.types.CaptureType;
import app.eventbus.EventDispatcher;
import app.eventbus.EventParams;
import app.eventbus.EventRegistry;
import app.tracking.types.GestureType;
import app.eventbus.ListenerFactory;
import app.flutter.FlutterEngineAccess;
import app.gestures.GestureDetector;
import app.gestures.PointList;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.masking.ActivityEventListener;
import app.masking.ActivityStartedListener;
import app.masking.EventListener;
import app.masking.FragmentEventListener;
import app.masking.PerformanceMonitor;
import app.network.PayloadEvent;
import app.processing.EventHandler;
import app.processing.EventProcessors;
import app.reporting.StatsMode;
import app.scheduling.TaskScheduler;
import app.screens.PageUnloadMetrics;
import capture.AgentBridge;
import tracking.ScreenState;
import app.session.SessionSource;
import app.utils.CollectionUtils;
import app.views.ViewUtils;
import app.windowing.AppState;
import app.windowing.ViewLookup;
import app.windowing.WindowType;

public class EventTracker implements TrackedEvent, GestureDetector.Listener, EventListener, ActivityStartedListener,
        ActivityEventListener, ConfigurableProcessor, AgentBridge,
        FragmentEventListener {
    public static final Logger LOG = LoggerFactory.getLogger(EventTracker.class);
    public final EventProcessors processors;
    public final TaskScheduler scheduler;
    public final EventDispatcher eventDispatcher;
    public final PerformanceMonitor performanceMonitor;

    public final AppState appState;
    public final CrashHandler crashHandler;
    public final ViewLookup serviceLocator;

    /**
     * Start point of the last accepted touch or swipe; touches and swipes share it, so a new
     * gesture whose point equals it is dropped as a repeat.
     */
    public PointList lastTarget;
    public final ScreenState screenNameTracker;
    public final SessionSource sessionSource;
    /**
     * Wait between an activity or fragment callback and the processing of its view; configure()
     * replaces it with the config value, keeping 700 ms when the key is absent.
     */
    public long screenRenderDelayMs = 700L;

    public EventTracker(EventDispatcher eventDispatcher, EventProcessors processors, TaskScheduler scheduler,
                        SessionSource sessionSource, EventRegistry eventRegistry,
                        AppState appState, CrashHandler crashHandler, ListenerFactory listenerFactory,
                        ScreenState screenNameTracker, ViewLookup serviceLocator, PerformanceMonitor performanceMonitor) {

        this.processors = processors;
        this.scheduler = scheduler;
        this.sessionSource = sessionSource;
        this.eventDispatcher = eventDispatcher;
        this.appState = appState;
        this.crashHandler = crashHandler;
        this.screenNameTracker = screenNameTracker;
        this.serviceLocator = serviceLocator;
        this.performanceMonitor = performanceMonitor;

        // Only this listener is passed through listenerFactory.wrap; the others are registered as
        // they are.
        eventRegistry.addListener(EventRegistry.EventName.Error, listenerFactory.wrap(new EventRegistry.Listener() {
            @Override
            public void onEvent(EventParams params) {
                LOG.log('d', "On error event %s", params);
                // Only an explicit Boolean.FALSE counts as non-fatal, so a missing flag or a null
                // is treated as fatal.
                boolean isNonFatalException = Boolean.FALSE.equals(params.get("isFatalException"));
                // Creating the crash event already runs it through the deferred handler; the
                // non-fatal flag decides whether that run notifies the dispatcher.
                EventContext event = createCrashEvent(params, isNonFatalException);
                // Fatal crashes are processed without onProcessed, so they reach the dispatcher
                // only through this direct dispatch call.
                if (!isNonFatalException) {
                    getEventDispatcher().dispatch(event);
                }
            }
        }));

        eventRegistry.addListener(EventRegistry.EventName.ViewFocusedChanged, new EventRegistry.Listener() {
            @Override
            public void onEvent(EventParams eventParams) {
                // Guards the getName() call below; a null notification produces no event.
                if (eventParams == null) {
                    LOG.log('w', "event notification with null parameters !");
                    return;
                }
                LOG.log('d', "On Event for event %s", eventParams.getName());

                EventContext event = new EventContext(sessionSource.getSessionInfo(), GestureType.SetText);
                event.setView(eventParams.getTargetView());

                // Focus time is copied only when it is a Long; any other type or a missing key
                // leaves it unset.
                Object focusTimeObject = eventParams.get("FocusTime");
                if (focusTimeObject instanceof Long) {
                    event.setFocusTime((Long)eventParams.get("FocusTime"));
                }
                dispatchEvent(EventType.View, event, false);
            }
        });

        eventRegistry.addListener(EventRegistry.EventName.WebViewEvent, new EventRegistry.Listener() {
            @Override public void onEvent(EventParams eventParams) {
                LOG.log('d', "On hybrid dom event");

                DomElement domEvent = (DomElement) eventParams.get("dom");

                // Without a DOM element the gesture falls back to NonNative, and the timestamp
                // falls back to the current time as well.
                GestureType gestureType = domEvent != null ? domEvent.getGestureType() : GestureType.NonNative;

                EventContext eventContext = new EventContext(sessionSource.getSessionInfo(), gestureType);
                eventContext.setDom(domEvent);
                eventContext.setView(eventParams.getTargetView());

                dispatchEvent(EventType.Web, eventContext, false);
            }
        });

        eventRegistry.addListener(EventRegistry.EventName.DialogPopup, new EventRegistry.Listener() {
            @Override
            public void onEvent(EventParams params) {
                LOG.log('d', "onDialog event triggered post delay ");
                EventContext eventContext = new EventContext(sessionSource.getSessionInfo(), params.getView());
                dispatchEvent(EventType.Dialog, eventContext, false);
            }
        });

        eventRegistry.addListener(EventRegistry.EventName.StartScreenName, new EventRegistry.Listener() {
            @Override
            public void onEvent(EventParams params) {
                // Screen-name starts are always marked as tilt-triggered and are processed
                // synchronously on the calling thread, stamped with the current time.
                forwardView(params.getTargetView(), getAppState().getCurrentActivity(), System.currentTimeMillis(),
                        true, EventType.StartScreenName);
            }
        });

        eventRegistry.addListener(EventRegistry.EventName.Custom, new EventRegistry.Listener() {
            @Override
            public void onEvent(EventParams params) {
                @SuppressWarnings("unchecked") Map<String, String> parameters = (Map<String, String>)params.get("parameters");
                int value = params.getValue();

                @SuppressWarnings("unchecked") Map<String, Object> extraInfo = (Map<String, Object>)params.get("extraInfo");

                EventContext eventContext = new EventContext(sessionSource.getSessionInfo(), params.getName(), value, parameters);
                if (extraInfo != null) {
                    eventContext.setExtraInfo(new MapWrapper(extraInfo));
                }

                // Custom events skip dispatchEvent and run at once through the "now" handler,
                // which also notifies the dispatcher.
                new EventWorker(EventType.Custom, eventContext).processNow();
            }
        });

        eventRegistry.addListener(EventRegistry.EventName.PayLoad, new EventRegistry.Listener() {
            @Override
            public void onEvent(EventParams params) {
                PayloadEvent payload = (PayloadEvent)params.get("rawhttp");
                LOG.log('d', "On PayLoad event, requestResponseInfo=%s", payload);
                EventContext eventContext = new EventContext(sessionSource.getSessionInfo(), payload);

                dispatchEvent(EventType.PayLoad, eventContext, false);
            }
        });

        eventRegistry.addListener(EventRegistry.EventName.PageUnload, new EventRegistry.Listener() {
            @Override
            public void onEvent(EventParams params) {
                LOG.log('d', "On PageUnload event");
                PageUnloadMetrics pageUnloadMetrics = (PageUnloadMetrics) params.get("PageUnloadMetrics");

                Object rawFragmentsMetrics = params.get("PageUnloadFragmentsMetrics");
                // Any value that is not a Map is replaced with null instead of being cast.
                Map<String, PageUnloadMetrics> fragmentsMetrics = rawFragmentsMetrics instanceof Map ? (Map<String, PageUnloadMetrics>) rawFragmentsMetrics : null;

                EventContext eventContext = new EventContext(sessionSource.getSessionInfo(), params.getSource(), pageUnloadMetrics,
                        fragmentsMetrics);

                dispatchEvent(EventType.PageUnload, eventContext, false);
            }
        });

        eventRegistry.addListener(EventRegistry.EventName.Debug, new EventRegistry.Listener() {
            @Override
            public void onEvent(EventParams params) {
                LOG.log('d', "On Debug event");
                String message = (String) params.get("message");
                String errorMessage = (String) params.get("errorMessage");
                long timestamp = (Long) params.get("timestamp");
                int id = (Integer) params.get("id");
                @SuppressWarnings("unchecked")
                Collection<String> prev = (Collection<String>) params.get("prev");

                EventContext eventContext = new EventContext(sessionSource.getSessionInfo(), id, message, timestamp, errorMessage, prev);

                dispatchEvent(EventType.Debug, eventContext, false);
            }
        });

        eventRegistry.addListener(EventRegistry.EventName.Background, new EventRegistry.Listener() {
            @Override
            public void onEvent(EventParams params) {
                LOG.log('d', "On AppBackground event");
                EventContext eventContext = new EventContext(sessionSource.getSessionInfo(), GestureType.Background);
                dispatchEvent(EventType.AppBackground, eventContext, false);
            }
        });

        eventRegistry.addListener(EventRegistry.EventName.DomBlob, new EventRegistry.Listener() {
            @Override public void onEvent(EventParams eventParams) {
                LOG.log('d', "On dom blob event");
                EventContext context = new EventContext(sessionSource.getSessionInfo(),
                        (DomBlob)eventParams.get("dom"));
                // Unlike the other registry events, DOM blobs go through submitEvent, so an
                // excluded screen drops them and the window kind decides whether they are
                // scheduled.
                submitEventFor(EventType.View, context);
            }
        });

        eventRegistry.addListener(EventRegistry.EventName.Stats, new EventRegistry.Listener() {
            @Override
            public void onEvent(EventParams params) {
                EventContext eventContext = new EventContext(sessionSource.getSessionInfo(), CaptureType.deviceStats);
                eventContext.setStatsMode(StatsMode.DEFAULT);
                // Stats run through the deferred handler on the calling thread, and the dispatcher
                // is still notified.
                new EventWorker(EventType.Metrics, eventContext).processDeferred(true);
            }
        });
    }

    private PerformanceMonitor getPerformanceMonitor() {
        return performanceMonitor;
    }

    private static void stampEvent(EventType eventType, EventContext event) {
        setEventTimestamp(eventType, event);
    }

    private void forwardView(View currentView, Activity activity, long ts, boolean byTilt, EventType eventType) {
        processActivityView(currentView, activity, ts, byTilt, eventType);
    }

    private void applyEventSourceFor(EventContext event, EventType eventType) {
        applyEventSource(event, eventType);
    }

    private void submitEventFor(EventType method, EventContext context) {
        submitEvent(method, context);
    }

    private CrashHandler getCrashHandler() {
        return crashHandler;
    }

    private EventDispatcher getEventDispatcher() {
        return eventDispatcher;
    }

    /**
     * The first timestamp wins: one already set above zero is kept. Otherwise web events use their
     * DOM element's time, payload events the payload's own time, and all others the current time.
     * For example, a PayLoad event whose payload carries 1000 gets 1000 even if processing happens
     * later.
     */
    private static void setEventTimestamp(EventType method, EventContext event) {
        if (event.getTimestamp() > 0) {
            LOG.log('d', "skip set timestamp for method=%s", method);
            return;
        }
        long eventTimestamp;
        if (method == EventType.Web && event.getDomElement() != null) {
            eventTimestamp = event.getDomElement().getTimestamp();
        } else if (method == EventType.PayLoad) {
            eventTimestamp = event.getPayload().getTimestamp();
        }
        else {
            eventTimestamp = System.currentTimeMillis();
        }

        event.setTimestamp(eventTimestamp);
    }

    private AppState getAppState() {
        return appState;
    }

    private ScreenState getScreenNameTracker() {
        return screenNameTracker;
    }

    private SessionSource getSessionSource() {
        return sessionSource;
    }

    private EventProcessors getProcessors() {
        return processors;
    }

    private EventContext createCrashEvent(EventParams params, boolean isNonFatalException) {
        return buildCrashEvent(params, isNonFatalException);
    }

    @Override
    public void onComponentEvent(String name, EventParams params) {
        // no code here
    }

    @Override
    public void onActivityEvent(Object gesture, final Activity activity, final String activityKey) {
        // Taken before the delay, so the event records when the activity callback arrived, not
        // when it was processed.
        final long ts = System.currentTimeMillis();
        // The screen name is updated at once, before the delayed task runs, so events submitted in
        // between see the new screen.
        screenNameTracker.setScreenName(activityKey);
        scheduleTask(TaskScheduler.Priority.Activity, new Runnable() {
            @Override public void run() {
                processActivity(activity, ts);
            }
        }, true, screenRenderDelayMs);
    }

    public void processActivity(Activity activity, long ts) {
        if (activity == null) {
            LOG.log('s', "Empty activity");
            return;
        }
        // The tilt flag is read and cleared in one step, so only the first activity processed
        // after an orientation change is marked as tilt-triggered.
        boolean triggeringFromTilt = appState.isTriggeringFromTilt();
        LOG.log('d', "Is Triggering Activity from Tilt Event: " + triggeringFromTilt);
        appState.setTriggeringFromTilt(false);
        // A null root view drops the event, but the tilt flag has already been cleared.
        View window = ViewUtils.getRootView(activity.getWindow());
        if (window != null) {
            processActivityView(window, activity, ts, triggeringFromTilt, EventType.Activity);
        } else {
            LOG.log('e', "Failed extracting root view from activity %s, dropping activity event", activity);
        }
    }

    public final void processActivityView(View view, Activity activity, long ts, boolean byTilt, EventType method) {
        // The context records the activity's class, the view and the caller's timestamp; the
        // worker keeps that timestamp because it is already above zero.
        EventContext eventContext = new EventContext(sessionSource.getSessionInfo(), activity.getClass(), view, ts);
        if (byTilt) {
            eventContext.markFromTilt();
        }

        // Runs synchronously on the current thread with the default handler.
        new EventWorker(method, eventContext).run();
    }

    public final void scheduleTask(TaskScheduler.Priority priority, Runnable runnable, boolean isAsync,
                              long delay) {
        try {
            // A scheduling failure is only logged; the runnable does not run.
            scheduler.schedule(runnable, priority, isAsync, delay);
        } catch (SchedulingException e) {
            LOG.logError('s', "Could not schedule task %s due to exception", e, priority);
        }
    }


    public final void applyEventSource(EventContext event, EventType method) {
        // Source is 1 for web events, 6 for any other event whose view is a WebView, and 2
        // otherwise.
        event.setSource(EventType.Web == method ? 1 : event.getView() instanceof WebView ? 6 : 2);
    }

    /**
     * With async the worker is queued at Event priority with no delay; without it, it runs on the
     * caller's thread.
     */
    public void dispatchEvent(EventType method, EventContext context, boolean async) {
        EventWorker eventWorker = new EventWorker(method, context);
        if (async) {
            try {
                scheduler.schedule(eventWorker, TaskScheduler.Priority.Event, true, 0L);
            } catch (SchedulingException e) {
                LOG.log('e', "could not start processing event %s due to exception %s", context.getId(), e.getMessage());
                LOG.log('d', "Attempting recovery for event %s", context.getId());
                // When queuing fails, the same worker is processed at once through the retry
                // handler, so the event is not lost.
                eventWorker.processRetry();
            }
        } else {
            eventWorker.run();
        }
    }

    public final void submitEvent(EventType method, EventContext context) {
        // An excluded screen drops the event before any worker is created, so it is neither
        // stamped nor processed.
        if (screenNameTracker.isExcluded()) {
            LOG.log('d', "Screen %s is excluded, event dropped", screenNameTracker.namedScreen);
            return;
        }
        // Scheduled processing is chosen only when canSendNow() allows it; otherwise the event
        // runs synchronously.
        dispatchEvent(method, context, canSendNow());
    }

    public final boolean canSendNow() {
        // A non-null result from this lookup allows scheduled processing even in popup, dialog and
        // floating windows.
        FlutterEngineAccess flutterEngineAccess = this.serviceLocator.findViewById(29);
        WindowType.WindowKind windowKind = appState.getWindowKind();
        // Example: in a Dialog window with a null lookup result this returns false; in any window
        // kind other than the three listed it returns true.
        return (windowKind != WindowType.WindowKind.Popup &&
                windowKind != WindowType.WindowKind.Dialog &&
                windowKind != WindowType.WindowKind.FloatingWindow) ||
                flutterEngineAccess != null;
    }


    @Override
    public void onDetectorConnected(Object detector) {
        LOG.log('d', "connected to detector %s", detector);
    }

    @Override
    public void onMenuKeyClicked(Object detector) {
        LOG.log('d', "On Menu Key clicked");
    }

    @Override
    public void onStringEvent(String value) {
        // not implemented
    }

    @Override
    public void onTouchEvent(Object detector, PointList point, GestureType type, View view) {
        // A null point or a point equal to the last accepted one is dropped with a warning;
        // lastTarget is updated only after the event has been submitted.
        if (point != null && !point.equals(lastTarget)) {
            EventContext eventContext = new EventContext(sessionSource.getSessionInfo(), point, type, view);
            submitEvent(EventType.Touch, eventContext);
            lastTarget = point;
        } else {
            LOG.log('w', "drop event after repeat it %s", lastTarget);
        }
    }

    @Override
    public void onBackKeyClicked(Object detector) {
        LOG.log('d', "On Back Key clicked");
        // Back presses bypass the exclusion check and run synchronously, targeting the current
        // root view.
        EventContext eventContext = new EventContext(sessionSource.getSessionInfo(), GestureType.Back, appState.getCurrentRootView());
        dispatchEvent(EventType.Key, eventContext, false);
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.MONITORED_IDS;
    }

    @Override
    public void onSwipeEvent(Object detector, PointList start, PointList end, GestureType type, View view) {
        // Swipes are deduplicated on their start point only, so two swipes from the same start are
        // collapsed even if their ends differ.
        if (start != null && !start.equals(lastTarget)) {
            EventContext eventContext = new EventContext(sessionSource.getSessionInfo(), start, end, type, view);
            submitEvent(EventType.Touch, eventContext);
            lastTarget = start;
        } else {
            LOG.log('w', "drop event after repeat it %s", lastTarget);
        }
    }

    @Override
    public void onActivityResumed(Object gesture, Activity activity, String activityKey) {
        LOG.log('d', "onActivityResumed");
    }

    @Override
    public void onActivityStarted(Object gesture, Activity activity, String activityKey) {
        // no code here
    }

    @Override
    public void onActivityPaused(Object gesture, Activity activity, String activityKey) {
        // no code here
    }

    @Override
    public void onScreenClosed(String currentScreenName) {
        // no code here
    }

    @Override
    public void onNamedEventWithParams(String name, EventParams triggerParams) {
        // no code here
    }

    @Override
    public void onOrientationChanged(Object source, int currentOrientation) {
        LOG.log('d', "On Orientation changed");
        // Tilt events are sent only while the app is in the foreground and tilt is enabled.
        if (!appState.isAppInBackground() && appState.isTiltEnabled()) {
            EventContext eventContext = new EventContext(sessionSource.getSessionInfo(), currentOrientation);
            // The flag is set before submitting, so the next processActivity call marks its event
            // as tilt-triggered.
            appState.setTriggeringFromTilt(true);
            submitEvent(EventType.Tilt, eventContext);
        } else {
            LOG.log('d', "Detected application orientation change while application is background. not sending tilt event");
        }
    }

    @Override
    public void configure(Config config) {
        screenRenderDelayMs = config.getLong("screenRenderTimeDelayMs", 700L);
    }

    public final EventContext buildCrashEvent(EventParams params, boolean isNonFatalException) {
        // The values read from params below are cast without checks, so each key must hold the
        // type it is cast to or be absent.
        EventContext eventContext = new EventContext(sessionSource.getSessionInfo(), GestureType.UnHandledException);
        Throwable exception = (Throwable)params.get("exception");
        Map runningThreads = (Map)params.get("runningThreads");

        eventContext.setCrash(exception, (Thread)params.get("currentThread"), runningThreads,
                (Long)params.get("crashDuration"), (Boolean)params.get("isFatalException"));

        // The ANR sequence count is optional and is set only when present.
        Integer anrSequenceCount = (Integer)params.get("anrSequenceCount");
        if (anrSequenceCount != null) {
            eventContext.setAnrSequenceCount(anrSequenceCount);
        }

        // Processing happens here, before the caller gets the context back; isNonFatalException
        // decides whether the dispatcher's onProcessed is called.
        new EventWorker(EventType.Crash, eventContext).processDeferred(isNonFatalException);
        return eventContext;
    }

    @Override
    public void onFragmentEvent(final String fragmentKey, final EventParams params) {
        try {
            // Only an explicit TRUE marks a system fragment; a missing flag lets the fragment
            // through.
            if (Boolean.TRUE.equals(params.get("isSystemComponent"))) {
                LOG.log('w', "Ignoring fragment %s as it is a system fragment", fragmentKey);
                return;
            }

            // The screen name and target view are resolved only after screenRenderDelayMs has
            // passed.
            scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            getScreenNameTracker().setScreenName(fragmentKey);
                            View targetView = params.getView();
                            Collection<DrawableElement> elements = getAppState().getDrawableElements();
                            // With more than one drawable element, the view of the first
                            // ViewElement replaces the params view; with zero or one element, or
                            // no ViewElement among them, the params view is kept.
                            if (elements != null && elements.size() > 1) {
                                ViewElement viewElement = CollectionUtils.firstViewElement(elements);

                                if (viewElement != null) {
                                    targetView = viewElement.getView();
                                }
                            }

                            EventContext eventContext = new EventContext(getSessionSource().getSessionInfo(), targetView, params.getTargetView());

                            dispatchEvent(EventType.Fragment, eventContext, false);
                        }
                    }, TaskScheduler.Priority.Fragment, true,
                    screenRenderDelayMs);
        } catch (Exception e) {
            LOG.logError('e', "Could not schedule task %s due to exception", e, TaskScheduler.Priority.Fragment);
        }
    }


    /**
     * Wraps one event with its type; the method called picks the handler, and every path ends in
     * runWithProcessor.
     */
    public class EventWorker implements Runnable {
        public final EventType eventType;
        public final EventContext event;

        public EventWorker(EventType eventType, EventContext event) {
            this.eventType = eventType;
            this.event = event;
            // The type and timestamp are fixed at construction, so queued workers keep the time
            // they were created, not the time they run.
            event.setType(eventType);
            stampEvent(eventType, event);
        }

        public void processNow() {
            runWithProcessor(getProcessors().getNowHandler(), true);
        }


        /**
         * Starts the performance measurement, runs the handler, sets the event's source and, if
         * asked, tells the dispatcher the event was processed.
         */
        private void runWithProcessor(EventHandler processor, boolean shouldDispatch) {
            /* measure event processing latency */
            try {
                LOG.log('d', "Processing start for event %s", event.getId());
                getPerformanceMonitor().onEventStarted(event);
                long startTimeMillis = System.currentTimeMillis();

                processor.handle(eventType, event);
                // The source is set after the handler has run, so this value is the one left on
                // the event.
                applyEventSourceFor(event, eventType);

                if (shouldDispatch) {
                    getEventDispatcher().onProcessed(event);
                }

                // The measured duration covers the handler, the source and onProcessed; when any
                // of these throws, the timing is never reported.
                long endTimeMillis = System.currentTimeMillis();
                /* continue measuring event processing duration */
                getPerformanceMonitor().onEventDispatched(event, endTimeMillis - startTimeMillis);
            }
            catch (OutOfMemoryError oem) {
                // Out-of-memory errors go to the crash handler; the catches below only log, so no
                // failure leaves this method except other Error types.
                getCrashHandler().handle(oem);
            }
            catch (ProcessException pe) {
                LOG.log('e', pe.getMessage());
            }
            catch (AbortException ae) {
                LOG.log('e', "Aborted exception : %s", ae.getMessage());
            }
            catch (Exception e) {
                LOG.logError('e', "Failed processing event", e);
            }
            finally {
                // The end log is written on success and on every handled failure alike.
                LOG.log('d', "Processing end for event %s", event.getId());
            }
        }

        /**
         * The deferred handler is the only path where the dispatcher notification is optional.
         */
        public void processDeferred(boolean dispatch) {
            runWithProcessor(getProcessors().getDeferredHandler(), dispatch);
        }

        public void processRetry() {
            runWithProcessor(getProcessors().getRetryHandler(), true);
        }


        @Override public String toString() {
            return "User Event Processor Event Worker runnable";
        }

        /**
         * Used both for direct synchronous calls and when the scheduler runs the worker; in both
         * cases the default handler is used and the dispatcher is notified.
         */
        @Override
        public void run() {
            runWithProcessor(getProcessors().getDefaultHandler(), true);
        }
    }
}

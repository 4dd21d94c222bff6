/*
 * Owns the components of a capture session and wires them together. initialize sets the
 * Application, the startup settings and the SDK info, then calls startSession. startSession
 * creates the stores, queues, recorders and dispatchers in dependency order, registers them as
 * lifecycle listeners, data receivers, view filters and config processors, and then starts a
 * config fetch. A later config without monitoring, a startup failure or a security violation calls
 * stopSession. stopSession notifies the listeners and drains the event queue, and when the queue
 * is depleted it shuts the listeners down and unregisters the components. The nested
 * ServiceLocator hands the shared fields out by numeric id, and ComponentFactory builds the config
 * tasks.
 */
package agent.core;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import activity.ActivityLookup;

import bootstrap.AgentBootstrap;
import bootstrap.AgentInitializer;
import bootstrap.AgentSettings;
import bootstrap.ConfigSetupListener;
import bootstrap.CrashReporter;
import bootstrap.ErrorReporter;
import bootstrap.EventBuffer;

import bridge.EventBridge;

import capture.ActivityTracker;
import capture.AgentBridge;
import app.tracking.events.EventTracker;
import capture.NetworkHandler;
import capture.NetworkHandlerImpl;
import capture.NetworkStateProvider;
import capture.TrackingEvent;

import cleanup.SessionCleaner;

import clock.ClockProvider;

import config.Config;
import config.ConfigRefresher;
import config.ConfigSource;
import config.ConfigUpdate;
import config.ConfigurableProcessor;
import config.DependencyGraph;
import config.EventRecorder;
import config.FeatureFlags;

import core.ActivityCallbacks;
import core.AppStateListener;
import core.BatchConfigFetcher;
import core.CallbackRegistry;
import app.masking.ConfigFetchCallback;
import core.ConfigFetcher;
import app.masking.ConfigListener;
import core.DataDispatcher;
import core.EventSourceProvider;
import core.ExplorerConfig;
import core.FrameBuffer;
import core.LifecycleListener;
import app.masking.MaskingHandler;
import app.masking.PerformanceMonitor;
import core.NetworkSink;
import core.OfflineExecutor;
import core.ReplayCoordinator;
import app.masking.ScreenMaskingManager;
import core.SecurityListener;
import core.SessionRecorder;
import core.SessionTask;
import core.SnapshotHandler;

import device.DisplayInfo;

import errors.ValidationException;

import events.EventQueue;
import events.EventQueueImpl;
import app.scheduling.TaskScheduler;
import events.TaskSchedulerImpl;

import hybrid.FlutterConfig;
import app.flutter.FlutterEngineAccess;

import identity.SessionIdHolder;
import identity.SessionUtils;

import app.windowing.AppState;
import app.windowing.PermissionChecker;
import app.windowing.PermissionCheckerFactory;
import app.windowing.ViewLookup;
import app.windowing.WindowElementFactory;

import app.logging.Logger;
import app.logging.LoggerFactory;

import replay.ReplayRecorder;
import replay.ReplayRecorderImpl;

import sender.EventSender;
import sender.EventSenderFactory;

import startup.SessionException;

import store.EventStore;
import store.EventStoreImpl;
import store.LogCollector;
import store.QueueAdapter;
import store.SessionStore;

import threading.ThreadPool;

import timing.ClockFactory;

import tracking.LifecycleTracker;
import tracking.PerfConfig;
import tracking.ScreenState;
import tracking.SessionWriter;
import tracking.UploadScheduler;

import transport.ConfigStoreImpl;
import transport.DrainPolicy;
import transport.EventDispatcher;
import transport.QueueDrainer;
import transport.RequestDispatcher;
import app.service.RequestHandlerRegistry;
import app.service.RpcRequestDispatcher;
import app.service.ServiceEndpointFactory;
import transport.SdkInfoImpl;
import app.service.SdkInfoProvider;
import transport.StartupListener;

import traversal.TreeVisitors;

import updates.ConfigUpdateListener;

import util.ActivityClassHolder;
import util.AppInfoProvider;
import util.KeyValueStorage;
import util.PreferenceStore;
import app.common.ResourceProvider;
import util.WindowBinder;

import views.ViewRepository;
import views.ViewRepositoryImpl;

import viewtree.ElementKinds;
import viewtree.FragmentConfig;
import viewtree.FragmentRegistry;
import viewtree.ListenerRegistry;

/**
 * Builds the whole capture pipeline in startSession and tears it down in stopSession. Subclasses
 * supply the session store, the view repository and the setup and release hooks. initialize must
 * run first because it sets application, startupState and sdkInfo.
 */
public abstract class SessionAgent implements ConfigListener, StartupListener, SecurityListener, PerformanceMonitor {
   /**
    * One static logger is shared by every agent and by the nested classes.
    */
   public static final Logger LOG = LoggerFactory.getLogger(SessionAgent.class);
   public ActivityCallbacks activityCallbacks;
   public EventStore eventStore;
   public ExplorerConfig componentCallbacks;
   public RequestDispatcher requestDispatcher;
   public MaskingHandler maskingHandler;
   public ReplayRecorderImpl replayRecorder;
   public SessionStore sessionStore;
   public SessionWriter sessionWriter;
   public UploadScheduler uploadScheduler;
   public ClockProvider clockProvider;
   public RequestDispatcher.ConfigStore configStore;
   public LifecycleTracker lifecycleTracker;
   public EventQueue eventQueue;
   public TaskScheduler taskScheduler;
   public EventSender eventSender;
   public ViewLookup serviceLocator;
   public QueueDrainer queueDrainer;
   public EventDispatcher eventDispatcher;
   public ViewRepository viewRepository;
   public ConfigFetchCallback configTasks;
   public SessionRecorder sessionRecorder;
   public EventRecorder eventRecorder;
   public SnapshotHandler snapshotHandler;
   public ActivityTracker activityTracker;
   public FrameBuffer frameBuffer;
   public ScreenState screenState;
   public SdkInfoProvider sdkInfo;
   public AppInfoProvider appInfoProvider;
   public PerfConfig perfConfig;
   public CrashReporter crashReporter;
   public LogCollector logCollector;
   /**
    * Set in startSession from the SDK info value sdkType. It changes how the app state, the screen
    * state and the fragment config behave.
    */
   public boolean reactNativeFlag;
   /**
    * Set to true only by initialize, and only when a Flutter config is supplied.
    */
   public boolean optedIn;
   /**
    * true only after a full startSession has finished. stopSession clears it. isStarted and
    * isInitialized both read it.
    */
   public boolean started;
   /**
    * Set by both the full start and the reduced start. No method in this class reads it.
    */
   public boolean initialized;
   public AgentSettings startupState;
   public FlutterEngineAccess flutterEngineAccess;
   public Application application;
   public FlutterConfig flutterConfig;
   public FragmentRegistry fragmentHelper;
   public PermissionChecker permissionChecker;
   public AppState sessionStateManager;
   public AgentBridge agentBridge;
   public final int agentId;
   public final Logger loggerHolder;
   /**
    * Synchronized set. Adding the same listener twice keeps one entry. startSession,
    * shutdownListeners and the drain callback iterate over it.
    */
   public final Set<LifecycleListener> lifecycleListeners;
   public final DependencyGraph dependencyGraph;
   public final FeatureFlags featureFlags;
   public final ErrorReporter errorReporter;
   public final SessionIdHolder sessionIdHolder;
   public final ThreadPool threadPool;
   public final AnalyticsCollector analyticsCollector;
   public final DataDispatcher dataDispatcher;
   public ConfigRefresher configRefresher;
   public final NetworkHandler networkHandler;
   public final NetworkSink networkSink;
   public final CallbackRegistry callbackRegistry;
   /**
    * LinkedHashSet keeps first-insertion order, which is the order in which checkViewType asks the
    * providers.
    */
   public final Set<EventSourceProvider> eventSourceProviders;

   /**
    * The final fields are created once per agent, so they survive any number of stop and start
    * cycles. The other fields are rebuilt by each full startSession.
    */
   public SessionAgent(int agentId) {
      this.agentId = agentId;
      this.loggerHolder = LoggerFactory.getDefault();
      this.lifecycleListeners = Collections.synchronizedSet(new HashSet<>());
      this.dependencyGraph = new DependencyGraph();
      this.featureFlags = new FeatureFlags();
      this.errorReporter = new ErrorReporter();
      this.sessionIdHolder = new SessionIdHolder();
      // Takes the shared ActivityLookup instance, the same one that the element kinds and the
      // window element factory receive.
      this.threadPool = new ThreadPool(ActivityLookup.getInstance());
      this.analyticsCollector = new AnalyticsCollector();
      this.dataDispatcher = new DataDispatcher();
      // The shared ConfigRefresher instance. startSession's drain policy uses it, and
      // ServiceLocator hands it out as id 20.
      this.configRefresher = ConfigRefresher.getInstance();
      this.networkHandler = new NetworkHandlerImpl();
      // Same object as networkHandler, seen through the NetworkSink interface.
      this.networkSink = this.networkHandler;
      this.callbackRegistry = new CallbackRegistry();
      this.eventSourceProviders = Collections.synchronizedSet(new LinkedHashSet<>());
   }

   /**
    * These static accessors let the nested classes read the fields. Each one returns the field as
    * it is at call time, which is null for any field not yet built.
    */
   public static ClockProvider getClockProvider(SessionAgent agent) {
      return agent.clockProvider;
   }

   public static ActivityTracker getActivityTracker(SessionAgent agent) {
      return agent.activityTracker;
   }

   public static AnalyticsCollector getAnalyticsCollector(SessionAgent agent) {
      return agent.analyticsCollector;
   }

   public static AppInfoProvider getAppInfoProvider(SessionAgent agent) {
      return agent.appInfoProvider;
   }

   public static FlutterEngineAccess getFlutterEngineAccess(SessionAgent agent) {
      return agent.flutterEngineAccess;
   }

   public static FlutterConfig getFlutterConfig(SessionAgent agent) {
      return agent.flutterConfig;
   }

   public static SessionStore getSessionStore(SessionAgent agent) {
      return agent.sessionStore;
   }

   public static Set<LifecycleListener> getLifecycleListeners(SessionAgent agent) {
      return agent.lifecycleListeners;
   }

   public static SdkInfoProvider getSdkInfo(SessionAgent agent) {
      return agent.sdkInfo;
   }

   public static DependencyGraph getDependencyGraph(SessionAgent agent) {
      return agent.dependencyGraph;
   }

   public static EventDispatcher getEventDispatcher(SessionAgent agent) {
      return agent.eventDispatcher;
   }

   public static FeatureFlags getFeatureFlags(SessionAgent agent) {
      return agent.featureFlags;
   }

   public static PermissionChecker getPermissionChecker(SessionAgent agent) {
      return agent.permissionChecker;
   }

   public static ErrorReporter getErrorReporter(SessionAgent agent) {
      return agent.errorReporter;
   }

   public static ReplayRecorderImpl getReplayRecorder(SessionAgent agent) {
      return agent.replayRecorder;
   }

   public Application getApplication() {
      return this.application;
   }

   public void registerLifecycleListener(LifecycleListener listener) {
      this.lifecycleListeners.add(listener);
   }

   public void removeLifecycleListener(LifecycleListener listener) {
      this.lifecycleListeners.remove(listener);
   }

   /**
    * Called by stopSession after onReleased. Because application becomes null, a new initialize
    * must resolve the Application again before startSession can run.
    */
   public void clearState() {
      if (this.fragmentHelper != null) {
         this.fragmentHelper.release();
      }

      AgentBootstrap.uninstall();
      this.agentBridge = null;
      this.componentCallbacks = null;
      this.sessionStore = null;
      this.queueDrainer = null;
      this.eventRecorder = null;
      this.sessionRecorder = null;
      this.viewRepository = null;
      this.maskingHandler = null;
      this.application = null;
   }

   public abstract void onSetup();

   public abstract ViewRepository createViewRepository();

   public abstract void onReleased();

   public abstract void configure(SdkConfig config);

   public abstract SessionStore createSessionStore();

   public final void startSession() throws SessionException {
      // A repeated start call does not rebuild anything. It renews the session through
      // restartSession, and any failure there is logged instead of thrown.
      if (this.started) {
         try {
            this.restartSession(true);
         } catch (Exception e) {
            LOG.logError('e', "Exception when restarting session", e);
         }

         return;
      }

      // Requires sdkInfo, which initialize creates just before calling this.
      this.reactNativeFlag = "ReactNative".equals(this.sdkInfo.getString("sdkType"));
      // Built from the Application that initialize resolved, so initialize must run first.
      this.appInfoProvider = new AppInfoProvider(this.getApplication());
      this.activityTracker = new ActivityTracker();
      AgentBootstrap.install(this.getApplication());
      this.fragmentHelper = new FragmentRegistry();

      // The initializer may reject the start with a SessionException. Code 8 takes the reduced
      // path below. Any other code goes to the caller with started still false and nothing else
      // built.
      try {
         new AgentInitializer(this.getApplication(), this.startupState, this.sdkInfo).initialize();
      } catch (SessionException e) {
         if (e.getCode() != 8) {
            throw e;
         }

         // Error code 8: start without monitoring and report the reason
         this.sessionIdHolder.renew();
         // The reduced start builds only the service locator and the analytics collector. started
         // stays false, so isStarted, isInitialized, getUserId and getCurrentSessionId report a
         // session that has not started.
         this.serviceLocator = new ServiceLocator();
         this.analyticsCollector.onUpdate(this.serviceLocator);
         this.registerViewFilter(this.analyticsCollector);
         this.initialized = true;
         HashMap<String, Object> params = new HashMap<>();
         params.put("monitorSession", Boolean.FALSE);
         this.errorReporter.reportExcluded(e.getMessage(), params);
         return;
      }

      // Removes any callbacks left from an earlier start before the new ones are registered at the
      // end, so one Application does not hold two sets.
      this.unregisterActivityCallbacks();
      // The id is renewed before the config store is created, so the store and the user id below
      // see the new session id.
      this.sessionIdHolder.renew();
      this.serviceLocator = new ServiceLocator();
      // AppState is a shared instance that stopSession releases. Each full start therefore takes
      // whatever instance AppState.getInstance provides at that moment.
      this.sessionStateManager = AppState.getInstance();
      this.sessionStateManager.setReactNative(this.reactNativeFlag);
      this.eventQueue = new EventQueueImpl();
      this.configTasks = new ComponentFactory();
      this.eventStore = new EventStoreImpl();
      this.sessionWriter = new SessionWriter(this.eventStore);
      this.screenState = new ScreenState(
         this.eventStore, this.sessionStateManager, this.eventQueue, this.reactNativeFlag, this.sdkInfo
      );
      // The same event buffer feeds the task scheduler and, further down, the EventTracker.
      EventBuffer eventBuffer = new EventBuffer(this.eventStore);
      this.taskScheduler = new TaskSchedulerImpl(eventBuffer);
      // This one display snapshot is reused for the performance config, the event recorder, the
      // upload scheduler and the startup log line.
      DisplayInfo displayInfo = SessionUtils.getDisplayInfo(this.getApplication());
      this.perfConfig = new PerfConfig(this.appInfoProvider, displayInfo, this.featureFlags);
      this.maskingHandler = new ScreenMaskingManager(this.getApplication(), TreeVisitors.getViewInstance().getVisitor());
      this.configStore = ConfigStoreImpl.create(this.sdkInfo, this.sessionIdHolder.getSessionId());
      // The store has the user id from the start on, so the started callback and the tokens carry it.
      ((ConfigStoreImpl) this.configStore).setUserId(this.sessionIdHolder.createUserId(this.sdkInfo.getString("cuid")));
      this.crashReporter = new CrashReporter(this.errorReporter, this.configStore, this.sessionIdHolder);
      this.clockProvider = ClockFactory.create();
      // The agent itself is passed last, so the dispatcher holds a reference back to this listener
      // object.
      this.requestDispatcher = new RpcRequestDispatcher(
         this.getApplication(), this.configStore, this.sdkInfo, this.configTasks, this.sessionStateManager, this
      );
      this.lifecycleTracker = new LifecycleTracker(this.eventStore);
      this.eventSender = new EventSender(EventSenderFactory.getInstance(), this.eventStore, this.sessionIdHolder);
      this.replayRecorder = new ReplayRecorderImpl(
         this.eventStore, this.taskScheduler, this.eventSender, this.sessionStateManager
      );
      this.frameBuffer = new FrameBuffer(this.eventStore);
      this.snapshotHandler = new SnapshotHandler(this.frameBuffer);
      this.eventRecorder = new EventRecorder(displayInfo);
      this.uploadScheduler = new UploadScheduler(displayInfo);
      // Must come after sessionIdHolder, sessionStateManager, eventRecorder, networkHandler,
      // eventQueue, configStore, configTasks and perfConfig exist. The DefaultAgent
      // implementation passes all of them to its session store.
      this.sessionStore = this.createSessionStore();
      this.permissionChecker = PermissionCheckerFactory.create(this.application);
      WindowBinder.bind(this.permissionChecker);
      this.logCollector = new LogCollector(this.eventStore);
      // Calls the subclass hook, which may read serviceLocator, so it must come after
      // serviceLocator is set at the top of the full start.
      this.viewRepository = new ViewRepositoryImpl(this.createViewRepository());
      EventTracker eventTracker = new EventTracker(
         this.sessionStore,
         this.viewRepository,
         this.eventQueue,
         this.sessionIdHolder,
         this.eventStore,
         this.sessionStateManager,
         eventBuffer,
         new QueueAdapter(this.taskScheduler, this.eventQueue),
         this.screenState,
         this.serviceLocator,
         this
      );
      // The tracker is also the PainterFactory, ViewEventSource, ViewConstants and
      // ConfigurableProcessor that the parts below take.
      this.agentBridge = eventTracker;
      EventBridge eventBridge = new EventBridge(eventTracker);
      // The fragment and AndroidX support flags default to true when the SDK info lacks them.
      // Fragment handling in FragmentConfig is turned off only for the ReactNative sdkType.
      ElementKinds viewTracker = new ElementKinds(
         eventBridge,
         ActivityLookup.getInstance(),
         new FragmentConfig(this.replayRecorder, !this.reactNativeFlag),
         this.sdkInfo.get("isFragmentsSupported", Boolean.TRUE),
         this.sdkInfo.get("isAndroidXSupported", Boolean.TRUE).booleanValue()
      );
      // A single registry is shared: the ReplayCoordinator receives it, and the registrations
      // below fill it.
      ListenerRegistry registry = new ListenerRegistry();
      this.sessionRecorder = new ReplayCoordinator(
         this.sessionStateManager,
         viewTracker,
         this.fragmentHelper,
         this.agentBridge,
         registry,
         this.maskingHandler,
         this.eventStore,
         this.eventQueue,
         new WindowElementFactory(ActivityLookup.getInstance(), this.serviceLocator),
         this.dataDispatcher
      );
      // The session recorder is registered as a source, an observer and a tracker. The screen
      // state and the bridge act only as sources, or as observers for the bridge.
      registry.registerSource(this.screenState);
      registry.registerSource(this.sessionRecorder);
      registry.registerSource(this.agentBridge);
      registry.registerObserver(this.sessionRecorder);
      registry.registerObserver(this.agentBridge);
      registry.registerObserver(this.sessionWriter);
      registry.registerTracker(this.sessionRecorder);
      // The event queue must implement AppStateListener as well as EventQueue, or this cast fails
      // and the start stops with started still false.
      this.sessionStateManager.addListener((AppStateListener) this.eventQueue);
      this.sessionStateManager.addListener(this.lifecycleTracker);
      // These callbacks are created here but registered with the Application only after onSetup
      // and the config processors, so no callback fires before the pipeline is complete.
      this.componentCallbacks = new ExplorerConfig(this.sessionStateManager);
      this.activityCallbacks = new ActivityCallbacks(this.sessionStateManager);
      // Needs sessionRecorder, requestDispatcher, logCollector and sessionStore, so it runs after
      // all of them are created.
      this.registerCallbacks();
      this.registerPrimaryListeners();
      this.callbackRegistry.add(this.sessionWriter);
      this.eventDispatcher = new EventDispatcher(this.eventQueue, this, this.configStore);
      // The drain policy reads the network state from the config that the dependency graph holds
      // at this moment.
      this.queueDrainer = new QueueDrainer(
         this.eventQueue,
         this.sessionStore,
         this.requestDispatcher,
         this.eventDispatcher,
         this.featureFlags,
         new DrainPolicy(this.configRefresher, NetworkStateProvider.from(this.dependencyGraph.getConfig()))
      );
      // The subclass hook runs when every component exists, but before any config processor is
      // registered.
      this.onSetup();
      // Must follow the queue drainer's creation, because the drainer is one of the registered
      // processors.
      this.registerConfigProcessors();
      this.getApplication().registerComponentCallbacks(this.componentCallbacks);
      this.getApplication().registerActivityLifecycleCallbacks(this.activityCallbacks);
      // Logged once for each full start. Apart from the display info, the arguments are fixed
      // strings.
      LOG.log(
         'i',
         "Exampleco agent initialized [Package : %s; Version : %s; BuildType : %s; device : %s]",
         "com.exampleco.mobile",
         "6.690.0",
         "release",
         displayInfo
      );
      // Each listener receives the service locator, including the listeners that registerCallbacks
      // just added.
      for (LifecycleListener listener : this.lifecycleListeners) {
         listener.onUpdate(this.serviceLocator);
      }

      // Flags are set once all is built. If an exception is thrown above, started stays false and
      // the next call runs the full build again.
      this.initialized = true;
      this.started = true;
      // Starts a config fetch. createComponentsWithConfig adds this agent as a listener, so
      // configure can stop the session from here, once it is started.
      this.configTasks.createComponentsWithConfig(true).execute();
   }

   public void stopSession() {
      if (!this.started) {
         LOG.log('w', "Exampleco services weren't initialized yet.");
      } else {
         // Listeners are notified and the queue drain is begun before the Application callbacks
         // are removed and the references are cleared.
         this.shutdownListeners();
         this.unregisterActivityCallbacks();
         this.errorReporter.clear();
         this.snapshotHandler.stop();
         // The analytics collector stays in the provider set. Adding it again on the next start
         // leaves a single entry.
         this.eventSourceProviders.remove(this.sessionRecorder);
         AppState.release();
         // The subclass hook runs before clearState, so it can still reach the fields that
         // clearState sets to null.
         this.onReleased();
         this.clearState();
         LOG.log('i', "Exampleco agent released");
         LOG.log('d', "on shutdown - agentLifecycleListeners state %s", this.lifecycleListeners);
         // Cleared last, so the methods gated on started behave as started until the teardown
         // above has finished.
         this.started = false;
      }
   }

   /**
    * A failure in one listener is logged and the loop goes on, so every listener is still told
    * that the agent stopped.
    */
   public final void shutdownListeners() {
      for (LifecycleListener listener : this.lifecycleListeners) {
         try {
            listener.onAgentStopped();
         } catch (Exception e) {
            LOG.logError('e', "failed notifying agent stop for listener %s", e, listener);
         }
      }

      // Config processors are unregistered before the drain, so later config changes no longer
      // reach them while the queue empties.
      this.unregisterConfigProcessors();
      // The listener shutdown and stopTracking run only when the drainer reports an empty queue,
      // through this callback.
      this.queueDrainer.drain(new QueueDrainer.Callback() {
         @Override
         public void onQueueDepleted() {
            // Reads the live listener set at the time the queue is depleted, not a copy taken when
            // the drain began.
            for (LifecycleListener listener : SessionAgent.getLifecycleListeners(SessionAgent.this)) {
               try {
                  listener.shutdown();
               } catch (Exception e) {
                  SessionAgent.LOG.logError('e', "failed notifying queue depleted for listener %s", e, listener);
               }
            }

            SessionAgent.this.stopTracking();
         }
      });
   }

   /**
    * Mirrors registerCallbacks. The instanceof checks allow a requestDispatcher or sessionStore
    * that is not a listener.
    */
   public void stopTracking() {
      this.removeLifecycleListener(this.sessionStateManager);
      this.removeLifecycleListener(this.threadPool);
      this.removeLifecycleListener(this.sessionRecorder);
      this.removeLifecycleListener((LifecycleListener) this.loggerHolder);
      this.removeLifecycleListener(this.analyticsCollector);
      this.removeLifecycleListener((EventStoreImpl) this.eventStore);
      this.removeLifecycleListener((EventQueueImpl) this.eventQueue);
      if (this.requestDispatcher instanceof RpcRequestDispatcher) {
         this.removeLifecycleListener((RpcRequestDispatcher) this.requestDispatcher);
      }

      this.removeLifecycleListener(this.sessionWriter);
      this.removeLifecycleListener(this.lifecycleTracker);
      this.removeLifecycleListener(this.logCollector);
      if (this.sessionStore instanceof LifecycleListener) {
         this.removeLifecycleListener((LifecycleListener) this.sessionStore);
      }

      // Removes the four data receivers that registerCallbacks added.
      this.dataDispatcher.remove(this.sessionRecorder);
      this.dataDispatcher.remove(this.sessionStateManager);
      this.dataDispatcher.remove(this.sessionWriter);
      this.dataDispatcher.remove(this.agentBridge);
   }

   public final void unregisterActivityCallbacks() {
      this.getApplication().unregisterActivityLifecycleCallbacks(this.activityCallbacks);
      this.getApplication().unregisterComponentCallbacks(this.componentCallbacks);
   }

   /**
    * Any listener or data receiver added here must also be removed in stopTracking.
    */
   public void registerCallbacks() {
      this.registerLifecycleListener(this.sessionStateManager);
      this.registerLifecycleListener(this.threadPool);
      this.registerLifecycleListener(this.threadPool);
      this.registerLifecycleListener((LifecycleListener) this.loggerHolder);
      this.registerLifecycleListener(this.sessionRecorder);
      this.registerLifecycleListener(this.analyticsCollector);
      this.registerLifecycleListener((EventStoreImpl) this.eventStore);
      this.registerLifecycleListener((EventQueueImpl) this.eventQueue);
      this.registerLifecycleListener((RpcRequestDispatcher) this.requestDispatcher);
      this.registerLifecycleListener(this.sessionWriter);
      this.registerLifecycleListener(this.lifecycleTracker);
      this.registerLifecycleListener(this.logCollector);
      if (this.sessionStore instanceof LifecycleListener) {
         this.registerLifecycleListener((LifecycleListener) this.sessionStore);
      }

      this.dataDispatcher.add(this.sessionRecorder);
      this.dataDispatcher.add(this.sessionStateManager);
      this.dataDispatcher.add(this.sessionWriter);
      this.dataDispatcher.add(this.agentBridge);
   }

   public final void registerPrimaryListeners() {
      // Registered in this order, so the analytics collector is asked about a view before the
      // session recorder.
      this.registerViewFilter(this.analyticsCollector);
      this.registerViewFilter(this.sessionRecorder);
   }

   /**
    * Every object registered here is also unregistered in unregisterConfigProcessors; any new
    * object belongs in both lists. The feature flags are registered as primary, the rest as
    * ordinary entries.
    */
   public final void registerConfigProcessors() {
      this.dependencyGraph.registerPrimary(this.featureFlags);
      // Registering the agent lets config updates reach configure(Config), which stops the session
      // when monitoring is off.
      this.dependencyGraph.register(this);
      this.dependencyGraph.register(this.configRefresher);
      this.dependencyGraph.register(this.threadPool);
      this.dependencyGraph.register((ConfigurableProcessor) this.loggerHolder);
      this.dependencyGraph.register(this.analyticsCollector);
      this.dependencyGraph.register(this.sessionStore);
      this.dependencyGraph.register(this.eventRecorder);
      this.dependencyGraph.register((ConfigurableProcessor) this.viewRepository);
      this.dependencyGraph.register(this.screenState);
      this.dependencyGraph.register((ConfigurableProcessor) this.maskingHandler);
      this.dependencyGraph.register(this.snapshotHandler);
      this.dependencyGraph.register(this.perfConfig);
      this.dependencyGraph.register(this.crashReporter);
      this.dependencyGraph.register(this.uploadScheduler);
      this.dependencyGraph.register(this.replayRecorder);
      this.dependencyGraph.register(this.logCollector);
      this.dependencyGraph.register((ReplayCoordinator) this.sessionRecorder);
      this.dependencyGraph.register(this.queueDrainer);
      this.dependencyGraph.register(this.agentBridge);
      this.dependencyGraph.register((ConfigurableProcessor) this.networkHandler);
      this.dependencyGraph.register((ConfigurableProcessor) this.requestDispatcher);
   }

   public final void unregisterConfigProcessors() {
      // Unregisters the same set of objects that registerConfigProcessors adds, in a different
      // order.
      this.dependencyGraph.unregister(this.featureFlags);
      this.dependencyGraph.unregister(this);
      this.dependencyGraph.unregister(this.configRefresher);
      this.dependencyGraph.unregister(this.sessionStore);
      this.dependencyGraph.unregister(this.analyticsCollector);
      this.dependencyGraph.unregister((ConfigurableProcessor) this.loggerHolder);
      this.dependencyGraph.unregister(this.queueDrainer);
      this.dependencyGraph.unregister(this.eventRecorder);
      this.dependencyGraph.unregister(this.snapshotHandler);
      this.dependencyGraph.unregister(this.threadPool);
      this.dependencyGraph.unregister((ConfigurableProcessor) this.viewRepository);
      this.dependencyGraph.unregister(this.screenState);
      this.dependencyGraph.unregister((ConfigurableProcessor) this.maskingHandler);
      this.dependencyGraph.unregister(this.replayRecorder);
      this.dependencyGraph.unregister(this.crashReporter);
      this.dependencyGraph.unregister(this.logCollector);
      this.dependencyGraph.unregister(this.perfConfig);
      this.dependencyGraph.unregister(this.uploadScheduler);
      this.dependencyGraph.unregister((ReplayCoordinator) this.sessionRecorder);
      this.dependencyGraph.unregister(this.agentBridge);
      this.dependencyGraph.unregister((ConfigurableProcessor) this.networkHandler);
      this.dependencyGraph.unregister((ConfigurableProcessor) this.requestDispatcher);
   }

   /**
    * Delegates to the screen state, which exists only after a full start.
    */
   public String getSessionUrl() {
      return this.screenState.getSessionUrl();
   }

   /**
    * Returns null if the agent has not started or has no base URL for the key it passes. With base
    * B and user id U the result is B/integration_id:U/replay?timeframe=month_1.
    */
   public String buildReplayUrl() {
      if (!this.isInitialized()) {
         return null;
      } else {
         String userId = this.getUserId();
         String baseUrl = this.crashReporter.getBaseUrl("crashlytics");
         if (baseUrl != null) {
            return String.format("%s/integration_id:%s/replay?timeframe=month_1", baseUrl, userId);
         } else {
            return null;
         }
      }
   }

   @Override
   public void onStartupFailed(Throwable cause) {
      // The session id is logged before the stop, while the session state is still in place.
      LOG.logError('e', "Startup process for session %s failed, shutting down...", cause, this.sessionIdHolder.getSessionId());
      this.stopSession();
   }

   @Override
   public void onSecurityViolation() {
      LOG.log('e', "Security violation encountered, shutting down.");
      // The session is stopped first, and the validation error is reported after that.
      this.stopSession();
      this.errorReporter.reportError(new ValidationException("Security violation encountered, shutting down."));
   }

   public boolean isStarted() {
      return this.started;
   }

   /**
    * Reads started, not the initialized field, so it is false after the reduced start and after
    * stopSession.
    */
   public boolean isInitialized() {
      return this.started;
   }

   /**
    * Expects a completed full start, since it uses configStore, queueDrainer, configTasks,
    * logCollector and snapshotHandler. The new id reaches the config store before the config fetch
    * runs.
    */
   public void restartSession(boolean fetchConfiguration) {
      // The new id goes to the config store before the queue reset and the config fetch, so both
      // run under the new session.
      this.sessionIdHolder.renew();
      String sessionId = this.sessionIdHolder.getSessionId();
      ((ConfigStoreImpl) this.configStore).setSessionId(sessionId);
      this.queueDrainer.reset();
      LOG.log('w', "demoview is already initialized, resetting session after continues call to start api, new session %s", sessionId);
      // With false, the fetcher is built with fetchConfiguration false. It still registers its
      // listeners, including this agent.
      this.configTasks.createComponentsWithConfig(fetchConfiguration).execute();
      LOG.log('d', "Restarted session with fetchConfiguration: %s", fetchConfiguration);
      this.logCollector.reset();
      SessionUtils.resetSession(this.getApplication());
      // Stopping before starting lets the snapshot handler begin again from a stopped state.
      this.snapshotHandler.stop();
      this.snapshotHandler.start();
   }

   public void setFlutterEngineAccess(FlutterEngineAccess flutterEngineAccess) {
      this.flutterEngineAccess = flutterEngineAccess;
   }

   @Override
   public Collection<Integer> getConfigTypes() {
      // The config keys for which this processor receives updates.
      return Config.KEYS;
   }

   /**
    * Only writes the preference. It does not start a session; that requires a new initialize.
    */
   public void optIn(Context context) {
      new PreferenceStore(context).putBoolean("optOut", false);
      LOG.log('d', "The user has opted in for session monitoring");
   }

   public void optOut(Context context) {
      PreferenceStore preferences = new PreferenceStore(context);
      // The preference is saved before the started check, so opting out is recorded even when no
      // session is running.
      preferences.putBoolean("optOut", true);
      LOG.log('d', "The user has opted out from session monitoring");
      if (this.started) {
         try {
            // Any Throwable from the stop, the storage clear or the update is logged, so optOut
            // never throws to its caller.
            this.stopSession();
            new SessionCleaner(context).getStorage().clear();
            HashMap<String, Object> values = new HashMap<>();
            values.put("monitorSession", Boolean.FALSE);
            // After the stop, the analytics collector is sent a config update with monitorSession
            // false.
            this.analyticsCollector.applyUpdate(new ConfigUpdate(values, 2));
         } catch (Throwable e) {
            LOG.logError('e', "Failed stopping session for opt out user", e);
         }
      }
   }

   @Override
   public void configure(Config config) {
      // A missing monitorSession key counts as false. A config without the key therefore stops the
      // session, and if no session is running stopSession only logs a warning.
      if (!config.getBoolean("monitorSession", Boolean.FALSE).booleanValue()) {
         this.stopSession();
      }
   }

   public FeatureFlags getFeatureFlags() {
      return this.featureFlags;
   }

   public DependencyGraph getDependencyGraph() {
      return this.dependencyGraph;
   }

   public EventStore getEventStore() {
      return this.eventStore;
   }

   public MaskingHandler getMaskingHandler() {
      return this.maskingHandler;
   }

   public void setRecording(boolean recording) {
      // sessionStateManager exists only after a full start.
      this.sessionStateManager.setRecording(recording);
   }

   public boolean isFeatureEnabled(int feature) {
      // Short-circuits, so the crash reporter is not touched before a full start.
      return this.isInitialized() && this.crashReporter.isEnabled(feature);
   }

   public Map<String, String> getIntegrationAttributes(int feature) {
      // Null means the feature is disabled or the agent has not started. It is not the same as an
      // empty attribute map.
      if (!this.isFeatureEnabled(feature)) {
         return null;
      }
      return this.crashReporter.getAttributes(feature);
   }

   public final void applyComponentInfo(Map<Integer, String> map) {
      // Key 7 is always assigned, so a map without it sets composeViewClass to null.
      WindowElementFactory.composeViewClass = map.get(7);
      // Uses the held activity class if there is one, and otherwise keeps the value already in
      // WindowElementFactory.
      WindowElementFactory.appCompatActivityClass = ActivityClassHolder.getActivityClass() != null
         ? ActivityClassHolder.getActivityClass().getName()
         : WindowElementFactory.appCompatActivityClass;
      // Key 6 is applied only when present. Without it, the earlier value stays and an error is
      // logged.
      if (map.containsKey(6)) {
         WindowElementFactory.componentActivityClass = map.get(6);
      } else {
         LOG.log(
            'e',
            "ComponentActivity was not Implmeneted in project, please make sure all the Activities or Fragments working with ComposeView Implement GlassboxFullscreenCompose"
         );
      }
   }

   public void updateConfig(Map<Integer, String> map) {
      // Same effect as applyAppInfo.
      this.applyAppInfo(map);
   }

   public void addListener(EventObserver observer) {
      this.errorReporter.addObserver(observer);
   }

   public String getCurrentSessionId() {
      // Null until a full start has finished.
      return this.isInitialized() ? this.sessionIdHolder.getSessionId() : null;
   }

   public ReplayRecorder getReplayRecorder() {
      return this.replayRecorder;
   }

   /**
    * Order matters: subclass configure, class names, Application, startup settings, Flutter
    * settings, SDK info, then start.
    */
   public void initialize(SdkConfig config) throws SessionException {
      // The subclass configure runs before the Application is resolved, so it cannot rely on
      // getApplication.
      this.configure(config);
      if (config.getClassNames() != null) {
         this.applyAppInfo(config.getClassNames());
      }

      this.application = AgentInitializer.resolveApplication(config.getContext());
      // Startup settings are loaded only by the first initialize. Later calls keep the existing
      // settings and ignore new options.
      if (this.startupState == null) {
         this.startupState = new AgentSettings(this.getApplication(), AgentSettings.load(this.application, config.getOptions()));
      }

      // The component info is applied only when a Flutter config is given, and in that case it
      // runs after applyAppInfo on the same map.
      if (config.getFlutterConfig() != null) {
         this.optedIn = true;
         this.flutterConfig = config.getFlutterConfig();
         if (config.getClassNames() != null) {
            this.applyComponentInfo(config.getClassNames());
         }
      }

      // The SDK info is rebuilt on every initialize, so a repeated start sees the latest SDK
      // values.
      this.sdkInfo = new SdkInfoImpl(this.getApplication(), this.startupState.getValues(), config.getSdkInfo(), this.featureFlags);
      this.startSession();
   }

   /**
    * Apply application information fields from the provided map to WindowElementFactory.
    *
    * @param map A map of field keys to values
    */
   public final void applyAppInfo(Map<Integer, String> map) {
      // A key missing from the map sets its field to null. For example, a map with only key 0
      // leaves the other five fields null.
      WindowElementFactory.hostClassName = map.get(0);
      WindowElementFactory.rootClassName = map.get(1);
      WindowElementFactory.wrapperClassName = map.get(5);
      WindowElementFactory.containerClassName = map.get(2);
      WindowElementFactory.contentClassName = map.get(3);
      WindowElementFactory.itemClassName = map.get(4);
   }

   /**
    * Returns the user id, not the session id. It is null before start; startSession takes the
    * custom user id or makes one, and writes it to the config store.
    */
   public String getUserId() {
      if (!this.isInitialized()) {
         return null;
      } else {
         return this.sessionIdHolder.getUserId();
      }
   }

   public void flushEvents() {
      // Delegates to the screen state, which exists only after a full start.
      this.screenState.flush();
   }

   /**
    * Providers are asked in the order they were registered, so the analytics collector (the
    * primary one) takes a WebView first. With no providers every view throws.
    */
   public void checkViewType(View view) throws ValidationException {
      // Stays false when the set is empty, so the check below then throws for any view.
      boolean handled = false;
      // The first provider that accepts the view ends the search
      for (EventSourceProvider provider : this.eventSourceProviders) {
         handled = provider.handleView(view);
         if (handled) {
            break;
         }
      }
      if (!handled) {
         throw new ValidationException("Unexpected view type %s", view.getClass());
      }
   }

   public void registerViewFilter(EventSourceProvider provider) {
      // Adding a provider that is already present does not change its position in the order.
      eventSourceProviders.add(provider);
   }

   public void recordScreen(String screenName, int delayMillis) {
      // screenState exists only after a full start.
      screenState.record(screenName, delayMillis);
   }

   /**
    * As an inner class, it reads the agent's fields when each task is created, not when the
    * factory is built. The factory is created before eventDispatcher, snapshotHandler and
    * permissionChecker exist, which is why startSession asks it for the first task only at its
    * very end.
    */
   public class ComponentFactory implements ConfigFetchCallback {
      public ComponentFactory() {
      }

      @Override
      public SessionTask createDefaultComponents() {
         // Offline execution is off unless the SDK info sets permitOfflineExecution.
         boolean isOfflineExecutionPermitted = getSdkInfo(SessionAgent.this)
            .get("permitOfflineExecution", Boolean.FALSE)
            .booleanValue();
         DisplayInfo displayInfo = SessionUtils.getDisplayInfo(SessionAgent.this.getApplication());
         return new OfflineExecutor(
            SessionAgent.getDependencyGraph(SessionAgent.this),
            SessionAgent.getEventDispatcher(SessionAgent.this),
            SessionAgent.this.getApplication(),
            SessionAgent.this.eventQueue,
            displayInfo,
            SessionAgent.this.serviceLocator,
            isOfflineExecutionPermitted,
            SessionAgent.getErrorReporter(SessionAgent.this)
         );
      }

      @Override
      public SessionTask createComponentsWithConfig(boolean fetchConfiguration) {
         // Null when the SDK info has no configPath. The fetcher receives it unchanged.
         String configUrl = getSdkInfo(SessionAgent.this).get("configPath", null);
         boolean isOfflineExecutionPermitted = getSdkInfo(SessionAgent.this)
            .get("permitOfflineExecution", Boolean.FALSE)
            .booleanValue();
         ConfigFetcher fetcher = new ConfigFetcher(
            SessionAgent.getDependencyGraph(SessionAgent.this),
            SessionAgent.getEventDispatcher(SessionAgent.this),
            SessionAgent.this.eventQueue,
            SessionAgent.this.eventStore,
            SessionAgent.this.getApplication(),
            SessionUtils.getDisplayInfo(SessionAgent.this.getApplication()),
            SessionAgent.getFeatureFlags(SessionAgent.this),
            SessionAgent.this.snapshotHandler,
            SessionAgent.getPermissionChecker(SessionAgent.this),
            SessionAgent.this.serviceLocator,
            configUrl,
            isOfflineExecutionPermitted,
            fetchConfiguration
         );
         // The setup listener is added before the agent, whose configure may stop the
         // session.
         fetcher.addListener(new ConfigSetupListener(SessionAgent.getDependencyGraph(SessionAgent.this), SessionAgent.this.eventRecorder, SessionAgent.getErrorReporter(SessionAgent.this)));
         fetcher.addListener(SessionAgent.this);
         return fetcher;
      }

      @Override
      public SessionTask createWithComponents(List<TrackingEvent> events, boolean applyImmediately) {
         Application application = SessionAgent.this.getApplication();
         // The config is read from the graph at call time, and a new request handler registry is
         // built for each task.
         return new BatchConfigFetcher(
            SessionAgent.this.eventQueue,
            SessionAgent.getDependencyGraph(SessionAgent.this).getConfig(),
            RequestHandlerRegistry.create(
               application,
               ServiceEndpointFactory.create(SessionAgent.this.configStore, SessionAgent.this.serviceLocator)
            ),
            events,
            applyImmediately,
            application
         );
      }

      /**
       * The cache is the stored configuration.
       */
      @Override
      public KeyValueStorage getCache() {
         // Builds a new SessionCleaner on every call over the same Application storage, which
         // optOut clears.
         return new SessionCleaner(SessionAgent.this.getApplication()).getStorage();
      }
   }

   /**
    * Marks a snapshot as pending on the display info, sets takeSnapshot false in the graph's
    * config and applies that config through the graph. execute always returns true.
    */
   public static class SnapshotListener implements SessionTask {
      public DependencyGraph dependencyGraph;
      public DisplayInfo displayInfo;

      public SnapshotListener(DisplayInfo displayInfo, DependencyGraph dependencyGraph) {
         this.dependencyGraph = dependencyGraph;
         this.displayInfo = displayInfo;
      }

      @Override
      public boolean execute() {
         displayInfo.setSnapshotPending(true);
         Config config = dependencyGraph.getConfig();
         config.put("takeSnapshot", Boolean.FALSE);
         dependencyGraph.applyConfig(config);
         return true;
      }
   }

   /**
    * Maps numeric ids to agent fields and reads each field at lookup time, so a lookup made before
    * a full start can return null. Ids 1 and 2 return the same object. Ids 5, 17 and any id not
    * listed return null. Ids 15, 18 and 31 create a new object on each call, and id 13 reads the
    * display info again.
    */
   public class ServiceLocator implements ViewLookup {
      public ServiceLocator() {
      }

      public final Object getService(int serviceId) {
         Object service;
         switch (serviceId) {
            case 1:
            case 2:
               service = SessionAgent.this.sessionStateManager;
               break;
            case 3:
               service = SessionAgent.getSdkInfo(SessionAgent.this);
               break;
            case 4:
               service = SessionAgent.this.eventStore;
               break;
            case 6:
               service = SessionAgent.this.getApplication();
               break;
            case 7:
               service = SessionAgent.this.maskingHandler;
               break;
            case 8:
               service = SessionAgent.getReplayRecorder(SessionAgent.this);
               break;
            case 9:
               service = SessionAgent.this.taskScheduler;
               break;
            case 10:
               service = SessionAgent.this.eventQueue;
               break;
            case 11:
               service = SessionAgent.getDependencyGraph(SessionAgent.this).getConfig();
               break;
            case 12:
               service = SessionAgent.getFeatureFlags(SessionAgent.this);
               break;
            case 13:
               service = SessionUtils.getDisplayInfo(SessionAgent.this.getApplication());
               break;
            case 14:
               service = SessionAgent.this.sessionWriter;
               break;
            case 15:
               service = new ConfigUpdateListener() {
                  @Override
                  public void setSessionTokens(Map<String, String> vals) {
                     // The config version is updated only when the value is present and non-empty,
                     // but the tokens are always passed on. For example, a map without _cls_cfgver
                     // changes only the tokens.
                     String cfgVer = vals.get("_cls_cfgver");
                     if (!TextUtils.isEmpty(cfgVer)) {
                        SessionAgent.this.sessionStateManager.setConfigVersion(cfgVer);
                     }

                     ((ConfigStoreImpl) SessionAgent.this.configStore).updateTokens(vals);
                  }
               };
               break;
            case 16:
               service = SessionAgent.getClockProvider(SessionAgent.this);
               break;
            case 18:
               service = new ConfigSource(SessionAgent.getDependencyGraph(SessionAgent.this).getConfig(), SessionAgent.this.getApplication(), SessionAgent.this.configStore);
               break;
            case 19:
               service = SessionAgent.getActivityTracker(SessionAgent.this);
               break;
            case 20:
               service = SessionAgent.this.configRefresher;
               break;
            case 21:
               service = SessionAgent.getAnalyticsCollector(SessionAgent.this);
               break;
            case 22:
               service = SessionAgent.this.sessionIdHolder;
               break;
            case 23:
               service = SessionAgent.getAppInfoProvider(SessionAgent.this);
               break;
            case 24:
               service = SessionAgent.this.logCollector;
               break;
            case 25:
               service = SessionAgent.this.perfConfig;
               break;
            case 26:
               service = SessionAgent.this.configStore;
               break;
            case 27:
               service = SessionAgent.this.snapshotHandler;
               break;
            case 28:
               service = SessionAgent.this.screenState;
               break;
            case 29:
               service = SessionAgent.getFlutterEngineAccess(SessionAgent.this);
               break;
            case 30:
               service = SessionAgent.getFlutterConfig(SessionAgent.this);
               break;
            case 31:
               service = new ResourceProvider();
               break;
            case 32:
               service = SessionAgent.getSessionStore(SessionAgent.this);
               break;
            default:
               service = null;
               break;
         }

         return service;
      }

      @Override
      public <T> T findViewById(int serviceId) {
         // The cast is unchecked. If the caller asks for the wrong T, the ClassCastException
         // appears where the caller uses the result, not here.
         return (T) this.getService(serviceId);
      }
   }
}

/*
 * Receives processed events, stamps them with the current session id and either queues them or
 * holds them until configure decides whether the session is monitored. A pending session-info
 * record from the recorder is queued just ahead of an event. Crash events skip the queue and go
 * straight to the service client as a work request. onUpdate registers a default-network callback
 * that feeds the network handler, and onAgentStopped removes it.
 */
package store;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import app.masking.ConfigFetchCallback;
import app.service.SessionServiceClient;
import app.service.WorkRequest;
import app.tracking.events.EventContext;
import app.windowing.AppState;
import app.windowing.ViewLookup;
import capture.NetworkHandler;
import capture.TrackingEvent;
import capture.TrackingSource;
import config.Config;
import config.EventRecorder;
import core.LifecycleListener;
import core.SessionTask;
import events.EventQueue;
import identity.SessionIdHolder;
import tracking.PerfConfig;
import transport.RequestDispatcher;

/**
 * Takes the processed events of a recording session into the event queue. Events processed before
 * the configuration has come are held, then queued if the session is monitored and dropped if
 * not. An event whose snapshot held the main thread past the performance threshold turns snapshots
 * off for the session. A fatal crash is sent at once, in this process. It also reports the
 * device's network changes while the agent runs.
 */
public class SessionStoreImpl implements SessionStore, LifecycleListener {
    public final Application application;
    public final SessionIdHolder sessionIdHolder;
    public final AppState appState;
    public final TrackingSource<TrackingEvent> held;
    public final EventRecorder eventRecorder;
    public final NetworkHandler networkHandler;
    public final SessionServiceClient serviceClient;
    public final EventQueue eventQueue;
    public final RequestDispatcher.ConfigStore configStore;
    public final ConfigFetchCallback configTasks;
    public final PerfConfig perfConfig;
    public final SessionTask snapshotListener;
    /**
     * Set only by configure; until then every recorded event goes to the held source.
     */
    public volatile boolean configured;
    /**
     * Kept so the same callback object can be unregistered on stop.
     */
    public ConnectivityManager.NetworkCallback networkCallback;

    public SessionStoreImpl(Application application, SessionIdHolder sessionIdHolder, AppState appState,
            TrackingSource<TrackingEvent> held, EventRecorder eventRecorder, NetworkHandler networkHandler,
            SessionServiceClient serviceClient, EventQueue eventQueue, RequestDispatcher.ConfigStore configStore,
            ConfigFetchCallback configTasks, PerfConfig perfConfig, SessionTask snapshotListener) {
        this.application = application;
        this.sessionIdHolder = sessionIdHolder;
        this.appState = appState;
        this.held = held;
        this.eventRecorder = eventRecorder;
        this.networkHandler = networkHandler;
        this.serviceClient = serviceClient;
        this.eventQueue = eventQueue;
        this.configStore = configStore;
        this.configTasks = configTasks;
        this.perfConfig = perfConfig;
        this.snapshotListener = snapshotListener;
    }

    @Override
    public void onProcessed(EventContext event) {
        // Events that arrive while not recording are dropped, not held.
        if (!appState.isRecording()) {
            return;
        }
        // Checked before queueing, so the snapshot listener runs even when the event itself is
        // held and later dropped.
        if (event.cpuProcessTime > perfConfig.getCpuTimeThreshold()) {
            snapshotListener.execute();
        }
        // The session id is read now, so a held event keeps the session it was recorded in even if
        // the id is renewed before it is queued.
        TrackingEvent trackingEvent = new TrackingEvent(sessionIdHolder.getSessionId(), event.toJson());
        if (configured) {
            enqueue(trackingEvent);
        } else {
            held.add(trackingEvent);
        }
    }

    @Override
    public void dispatch(EventContext event) {
        List<TrackingEvent> crash = Collections.singletonList(new TrackingEvent(sessionIdHolder.getSessionId(), event.toJson()));
        // The work request's list holds only this crash; nothing already in the event queue goes
        // with it.
        serviceClient.execute(new WorkRequest<>(5, crash), configStore, event);
    }

    public void enqueue(TrackingEvent event) {
        // Asked on every enqueue; when it returns an object, that info is queued just ahead of the
        // event under the event's own session id.
        JSONObject sessionInfo = eventRecorder.takeSessionInfo(configStore.getUserId());
        if (sessionInfo != null) {
            eventQueue.add(new TrackingEvent(event.sessionId, sessionInfo));
        }
        eventQueue.add(event);
    }

    @Override
    public void configure(Config config) {
        // Held events are taken on every configure, so any held under a configuration that turns
        // monitoring off are discarded.
        configured = config.getBoolean("monitorSession", Boolean.FALSE);
        // Three held events, then a configuration with monitorSession true, queues all three in
        // order; with false, all three are taken and dropped.
        for (TrackingEvent event : held.takeAll()) {
            if (configured) {
                enqueue(event);
            }
        }
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.KEYS;
    }

    @Override
    public void onUpdate(ViewLookup services) {
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                networkHandler.onNetworkChanged(true);
            }

            @Override
            public void onLost(Network network) {
                networkHandler.onNetworkChanged(false);
            }
        };
        // The default network's availability and loss are passed on as true and false.
        application.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    public void onAgentStopped() {
        // The null check makes a second stop do nothing.
        if (networkCallback != null) {
            application.getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }
}

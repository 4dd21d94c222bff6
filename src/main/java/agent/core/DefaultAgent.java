/*
 * Provides a concrete SessionAgent that is kept as one lazily created shared instance. It builds
 * the session store from the fields that SessionAgent.startSession has already set up, and it gets
 * the view repository from a factory. The configure, setup, release and event hooks are left
 * empty.
 */
package agent.core;

import app.tracking.events.EventContext;
import capture.TrackingSource;
import identity.SessionUtils;
import store.SessionStore;
import store.SessionStoreImpl;
import app.service.SessionServiceClient;
import views.ViewRepository;
import views.ViewRepositoryFactory;

public class DefaultAgent extends SessionAgent {

    public static SessionAgent instance;

    public DefaultAgent() {
        // Passes 2 to SessionAgent as its agentId.
        super(2);
    }

    /**
     * Synchronized, so two threads making the first call at the same time still create only one
     * agent.
     */
    public static synchronized SessionAgent getInstance() {
        if (instance == null) {
            instance = new DefaultAgent();
        }
        return instance;
    }

    @Override
    public void configure(SdkConfig sessionConfig) {
    }

    @Override
    public SessionStore createSessionStore() {
        TrackingSource trackingSource = new TrackingSource<>();
        // The listener shares the agent's dependency graph, so running it changes the graph's
        // config rather than a private copy.
        SnapshotListener snapshotListener = new SnapshotListener(SessionUtils.getDisplayInfo(getApplication()), getDependencyGraph());
        // startSession calls this only after each field passed here has been set, so none of them
        // is null at this point.
        return new SessionStoreImpl(getApplication(), sessionIdHolder, sessionStateManager, trackingSource, eventRecorder, networkHandler, new SessionServiceClient(application), eventQueue, configStore, configTasks, perfConfig, snapshotListener);
    }

    @Override
    public ViewRepository createViewRepository() {
        return ViewRepositoryFactory.create(serviceLocator);
    }

    @Override
    public void onSetup() {
    }

    @Override
    public void onReleased() {
    }

    @Override
    public void onEventDispatched(EventContext eventContext, long elapsedMillis) {
    }

    @Override
    public void onEventStarted(EventContext eventContext) {
    }
}

package core;

import android.app.Application;

import java.util.List;

import org.json.JSONException;

import app.masking.ConfigListener;
import app.masking.ConfigLoader;
import app.service.RequestHandlerRegistry;
import app.service.ServiceEndpointFactory;
import app.windowing.PermissionChecker;
import app.windowing.ViewLookup;
import capture.TrackingEvent;
import config.Config;
import config.ConfigValidator;
import config.DependencyGraph;
import config.FeatureFlags;
import device.DisplayInfo;
import events.EventQueue;
import store.EventStore;
import transport.EventDispatcher;
import transport.RequestDispatcher;
import util.AssetReader;
import util.KeyValueStorage;

/**
 * The configuration task that the agent starts: loads the stored and asset configuration,
 * fetches the server's (or replays the stored one), and hands each completed configuration to
 * the listeners.
 */
public class ConfigFetcher extends ConfigLoader implements SessionTask {
    public final DependencyGraph dependencyGraph;
    public final EventDispatcher eventDispatcher;
    public final EventQueue eventQueue;
    public final EventStore eventStore;
    public final Application application;
    public final FeatureFlags featureFlags;
    public final SnapshotHandler snapshotHandler;
    public final PermissionChecker permissionChecker;

    /**
     * configPath names the asset configuration; fetchConfiguration false replays the stored one
     * instead of fetching.
     */
    public ConfigFetcher(DependencyGraph dependencyGraph, EventDispatcher eventDispatcher, EventQueue eventQueue,
            EventStore eventStore, Application application, DisplayInfo displayInfo, FeatureFlags featureFlags,
            SnapshotHandler snapshotHandler, PermissionChecker permissionChecker, ViewLookup services,
            String configPath, boolean offlineAllowed, boolean fetchConfiguration) {
        super(new ConfigValidator(), new app.service.ConfigFetcher(), application,
                new KeyValueStorage(application), services.findViewById(32), displayInfo, services,
                offlineAllowed, configPath, new AssetReader(application), fetchConfiguration);
        this.dependencyGraph = dependencyGraph;
        this.eventDispatcher = eventDispatcher;
        this.eventQueue = eventQueue;
        this.eventStore = eventStore;
        this.application = application;
        this.featureFlags = featureFlags;
        this.snapshotHandler = snapshotHandler;
        this.permissionChecker = permissionChecker;
    }

    /**
     * The stored configuration, replayed to the same listeners without a fetch.
     */
    @Override
    public SessionTask createDefaultComponents() {
        return createComponentsWithConfig(false);
    }

    /**
     * Another load on the same settings, for the same listeners.
     */
    @Override
    public SessionTask createComponentsWithConfig(boolean fetchConfiguration) {
        ConfigFetcher fetcher = new ConfigFetcher(dependencyGraph, eventDispatcher, eventQueue, eventStore,
                application, deviceMonitor, featureFlags, snapshotHandler, permissionChecker, serviceLocator,
                assetPath, offlineAllowed, fetchConfiguration);
        fetcher.listeners.addAll(listeners);
        return fetcher;
    }

    /**
     * Hands the events to this process's request handlers, with the current configuration.
     */
    @Override
    public SessionTask createWithComponents(List<TrackingEvent> events, boolean applyImmediately) {
        RequestDispatcher.ConfigStore configStore = serviceLocator.findViewById(26);
        return new BatchConfigFetcher(eventQueue, dependencyGraph.getConfig(),
                RequestHandlerRegistry.create(application, ServiceEndpointFactory.create(configStore, serviceLocator)),
                events, applyImmediately, application);
    }

    public void addListener(ConfigListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean execute() {
        loadConfig();
        return true;
    }

    @Override
    public void onFetchFailed(Throwable error) {
        super.onFetchFailed(error);
        complete(false, error.getMessage());
    }

    @Override
    public void onFetchCompleted(boolean success, String response) {
        super.onFetchCompleted(success, response);
        complete(success, response);
    }

    /**
     * A configuration that passes is marked for the device and dispatched; processConfig reports
     * the rest to the listeners.
     */
    public void complete(boolean success, String response) {
        try {
            if (processResponse(success, response)) {
                Config config = configValidator.getConfig();
                if (isSessionUnmonitored(config)) {
                    LOG.log('i', "the configuration leaves this session unmonitored");
                }
                dispatchConfig(config);
            }
        } catch (JSONException e) {
            notifyError(e);
        }
    }
}

/*
 * When offline execution is permitted, execute hands the dependency graph's current configuration
 * to its registered parts again and reports a warning through the error reporter. Otherwise it
 * logs a warning and returns false without touching the graph.
 */
package core;

import android.app.Application;

import app.logging.Logger;
import app.logging.LoggerFactory;
import app.windowing.ViewLookup;
import bootstrap.ErrorReporter;
import config.DependencyGraph;
import device.DisplayInfo;
import events.EventQueue;
import transport.EventDispatcher;

/**
 * Runs the session on the configuration it already has, without the server: allowed only when
 * offline execution is permitted, and reported to the observers as a warning.
 */
public class OfflineExecutor implements SessionTask {
    public static final Logger LOG = LoggerFactory.getLogger(OfflineExecutor.class);
    public final DependencyGraph dependencyGraph;
    public final EventDispatcher eventDispatcher;
    public final Application application;
    public final EventQueue eventQueue;
    public final DisplayInfo displayInfo;
    public final ViewLookup services;
    /**
     * Fixed at construction, so a later change of permission is not seen by this task.
     */
    public final boolean offlinePermitted;
    public final ErrorReporter reporter;

    public OfflineExecutor(DependencyGraph dependencyGraph, EventDispatcher eventDispatcher, Application application,
            EventQueue eventQueue, DisplayInfo displayInfo, ViewLookup services, boolean offlinePermitted,
            ErrorReporter reporter) {
        this.dependencyGraph = dependencyGraph;
        this.eventDispatcher = eventDispatcher;
        this.application = application;
        this.eventQueue = eventQueue;
        this.displayInfo = displayInfo;
        this.services = services;
        this.offlinePermitted = offlinePermitted;
        this.reporter = reporter;
    }

    @Override
    public boolean execute() {
        if (!offlinePermitted) {
            LOG.log('w', "Offline execution is not permitted");
            // False means no configuration was applied and nothing was reported.
            return false;
        }
        // Applying the same configuration again reruns configure on each matching part, including
        // parts registered since the last apply. Before any other applyConfig call, this is the
        // graph's initial empty configuration of type 1.
        dependencyGraph.applyConfig(dependencyGraph.getConfig());
        reporter.reportWarning("Running offline with the stored configuration");
        return true;
    }
}

/*
 * Sends a list of tracking events as one work request of type 5 through a request handler
 * registry, either on the calling thread or as an event-priority task on the event queue. execute
 * returns send's success directly, or true once the task is queued; a scheduling failure is logged
 * and gives false.
 */
package core;

import android.app.Application;

import java.util.List;

import app.errors.SchedulingException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.scheduling.TaskScheduler;
import app.service.RequestHandlerRegistry;
import app.service.WorkRequest;
import capture.TrackingEvent;
import config.Config;
import events.EventQueue;

/**
 * Hands events straight to the request handlers in this process (request type 5), now or on the
 * event queue.
 */
public class BatchConfigFetcher implements SessionTask {
    public static final Logger LOG = LoggerFactory.getLogger(BatchConfigFetcher.class);
    public final EventQueue eventQueue;
    public final Config config;
    public final RequestHandlerRegistry registry;
    public final List<TrackingEvent> events;
    public final boolean applyImmediately;
    public final Application application;

    public BatchConfigFetcher(EventQueue eventQueue, Config config, RequestHandlerRegistry registry,
            List<TrackingEvent> events, boolean applyImmediately, Application application) {
        this.eventQueue = eventQueue;
        this.config = config;
        this.registry = registry;
        this.events = events;
        this.applyImmediately = applyImmediately;
        this.application = application;
    }

    @Override
    public boolean execute() {
        if (applyImmediately) {
            return send();
        }
        try {
            // The queued send's result is not reported back, so true here means only that the task
            // was queued.
            eventQueue.schedule(this::send, TaskScheduler.Priority.Event, true, 0L);
            return true;
        } catch (SchedulingException e) {
            // The count logged is the number of events this task will not send.
            LOG.logError('e', "Could not schedule sending %d events", e, events.size());
            return false;
        }
    }

    public boolean send() {
        // The result is the success flag of the registry's answer to this single request.
        return registry.handle(new WorkRequest<>(5, events)).isSuccess();
    }
}

package views;

import java.util.Collection;

import app.capture.EventProcessor;
import app.processing.EventProcessors;

/**
 * The event processors of a session and the handlers that run them.
 */
public interface ViewRepository extends EventProcessors {

    Collection<EventProcessor> getProcessors();
}

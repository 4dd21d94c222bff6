package app.processing;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

import app.logging.Logger;
import app.logging.LoggerFactory;
import app.tracking.events.TrackedEvent;

/**
 * Makes the processor of the events that a request handler has uploaded.
 */
public class RequestProcessorFactory {

    public static final Logger LOG = LoggerFactory.getLogger(RequestProcessorFactory.class);

    public final Context context;

    public RequestProcessorFactory(Context context) {
        this.context = context;
    }

    public Processor create() {
        return new Processor();
    }

    /**
     * Reports how many events of each kind went to the collection server.
     */
    public class Processor {

        public void process(Iterable<TrackedEvent> events) {
            Map<String, Integer> counts = new TreeMap<>();
            for (TrackedEvent event : events) {
                counts.merge(event.getClass().getSimpleName(), 1, Integer::sum);
            }
            LOG.log('d', "uploaded from %s: %s", context.getPackageName(), counts);
        }
    }
}

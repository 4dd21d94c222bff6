/*
 * Watches the UI thread with a daemon Timer that ticks every timeoutMillis once both a positive
 * timeout and the services are known. On each tick, check either posts a fresh ping to the UI
 * handler or, if the last ping has not run yet, counts a stall and dispatches a non-fatal Error
 * event carrying the UI thread's stack. The answered flag is shared between the timer thread and
 * the UI thread. onAgentStopped cancels the timer.
 */
package threading;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import activity.ActivityLookup;
import app.eventbus.EventRegistry;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.windowing.ViewLookup;
import config.Config;
import config.ConfigurableProcessor;
import core.LifecycleListener;
import sender.EventSenderFactory;
import store.EventStore;

/**
 * Watches the UI thread while the agent runs: when a ping posted to it waits longer than
 * "anrTimeout" ms (0, the default, watches nothing), a non-fatal Error event reports the stall
 * with the UI thread's stack and how many stalls came in a row.
 */
public class ThreadPool implements LifecycleListener, ConfigurableProcessor {
    public static final Logger LOG = LoggerFactory.getLogger(ThreadPool.class);
    public final ActivityLookup uiThread;
    public volatile long timeoutMillis;
    /**
     * Starts true so that the first tick only posts a ping and does not report a stall.
     */
    public volatile boolean answered = true;
    public int stalls;
    public Timer timer;
    public volatile ViewLookup services;

    public ThreadPool(ActivityLookup uiThread) {
        this.uiThread = uiThread;
    }

    @Override
    public void onUpdate(ViewLookup services) {
        this.services = services;
        watch();
    }

    /**
     * Starts watching once the agent runs and a timeout is configured.
     */
    synchronized void watch() {
        ViewLookup lookup = services;
        // onUpdate and configure both call this, so watching starts in whichever order they
        // arrive. The timer != null check keeps a repeated call from starting a second timer.
        if (timeoutMillis <= 0 || timer != null || lookup == null) {
            return;
        }
        timer = new Timer("ui-watch", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each tick uses the services captured when the timer started. A null store skips
                // the dispatch, but the stall is still counted and logged.
                check(lookup.<EventStore>findViewById(4));
            }
        }, timeoutMillis, timeoutMillis);
    }

    void check(EventStore eventStore) {
        if (answered) {
            stalls = 0;
            answered = false;
            // The ping runs only when the UI thread is free to take it. answered is volatile
            // because the UI thread writes it and the timer thread reads it.
            uiThread.mainHandler.post(() -> answered = true);
            return;
        }
        // With a timeout of 2000, a ping posted on one tick and still waiting gives stalls 1 and a
        // duration of 2000 on the next tick, then 2 and 4000.
        stalls++;
        LOG.log('w', "UI thread has not answered for %d ms", timeoutMillis * stalls);
        Thread main = uiThread.mainHandler.getLooper().getThread();
        IllegalStateException stall = new IllegalStateException("UI thread not responding");
        stall.setStackTrace(main.getStackTrace());
        Map<String, Object> values = new HashMap<>();
        values.put("exception", stall);
        values.put("currentThread", main);
        values.put("crashDuration", timeoutMillis * stalls);
        values.put("isFatalException", Boolean.FALSE);
        values.put("anrSequenceCount", stalls);
        if (eventStore != null) {
            eventStore.dispatch(EventRegistry.EventName.Error,
                    EventSenderFactory.getInstance().create(EventRegistry.EventName.Error, values));
        }
    }

    @Override
    public synchronized void onAgentStopped() {
        // With services cleared, watch does nothing until onUpdate supplies services again, even
        // if configure runs meanwhile.
        services = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void configure(Config config) {
        timeoutMillis = config.getValue("anrTimeout", 0L);
        watch();
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.KEYS;
    }
}

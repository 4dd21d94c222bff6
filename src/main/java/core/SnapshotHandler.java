/*
 * Runs frameBuffer.capture at a fixed rate on a daemon timer thread. configure reads the interval,
 * stops any running timer and starts a new one only for a monitored session. start, stop and
 * configure all lock the instance, so the timer field only changes under that one lock.
 */
package core;

import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import config.Config;
import config.ConfigurableProcessor;

/**
 * Captures the device's state every "statsInterval" ms (0, the default, never) while a monitored
 * session runs.
 */
public class SnapshotHandler implements ConfigurableProcessor {
    public final FrameBuffer frameBuffer;
    public long intervalMillis;
    public Timer timer;

    public SnapshotHandler(FrameBuffer frameBuffer) {
        this.frameBuffer = frameBuffer;
    }

    public synchronized void start() {
        // Does nothing if a timer already runs or the interval is 0; with an interval of 500 the
        // first capture comes 500 ms after start, then every 500 ms.
        if (timer == null && intervalMillis > 0) {
            timer = new Timer("stats", true);
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    frameBuffer.capture();
                }
            }, intervalMillis, intervalMillis);
        }
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public synchronized void configure(Config config) {
        intervalMillis = config.getValue("statsInterval", 0L);
        stop();
        if (config.getBoolean("monitorSession", Boolean.FALSE)) {
            start();
        }
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.KEYS;
    }
}

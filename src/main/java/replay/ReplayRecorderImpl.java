/*
 * Attaches one input watcher per edit text, registered on the UI thread through the scheduler, and
 * sends each typing pause through the event sender while the app records. The adapted set holds
 * edit texts weakly, so a discarded view drops out of it. A scheduling failure is logged, not
 * thrown, so adapt still returns true when the watcher could not be registered.
 */
package replay;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import app.errors.SchedulingException;
import app.eventbus.EventRegistry;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.scheduling.TaskScheduler;
import app.windowing.AppState;
import config.Config;
import sender.EventSender;
import store.EventStore;

/**
 * Watches adapted edit texts: once typing pauses for "textInputDelay" ms (1000 by default), the
 * edit text's input becomes a ViewFocusedChanged event with the time spent typing.
 */
public class ReplayRecorderImpl implements ReplayRecorder {
    public static final Logger LOG = LoggerFactory.getLogger(ReplayRecorderImpl.class);
    public final EventStore eventStore;
    public final TaskScheduler uiScheduler;
    public final EventSender eventSender;
    public final AppState appState;
    public final Set<EditText> adapted = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    public volatile long inputDelayMillis = 1000L;

    public ReplayRecorderImpl(EventStore eventStore, TaskScheduler uiScheduler, EventSender eventSender, AppState appState) {
        this.eventStore = eventStore;
        this.uiScheduler = uiScheduler;
        this.eventSender = eventSender;
        this.appState = appState;
    }

    @Override
    public boolean adapt(View view) {
        // Views that are not edit texts, and edit texts already in the set, return false here
        // before anything is scheduled, so no view gets two watchers.
        if (!(view instanceof EditText) || !adapted.add((EditText) view)) {
            return false;
        }
        EditText editText = (EditText) view;
        onUiThread(() -> editText.addTextChangedListener(new InputWatcher(editText)), 0L);
        return true;
    }

    /**
     * Posts to the main thread, since isAsync is false, with the Event priority.
     */
    void onUiThread(Runnable task, long delayMillis) {
        try {
            uiScheduler.schedule(task, TaskScheduler.Priority.Event, false, delayMillis);
        } catch (SchedulingException e) {
            LOG.logError('e', "Could not schedule edit text task", e);
        }
    }

    @Override
    public void configure(Config config) {
        inputDelayMillis = config.getValue("textInputDelay", 1000L);
    }

    @Override
    public Collection<Integer> getConfigTypes() {
        return Config.KEYS;
    }

    /**
     * Each change waits the input delay; the last one of a pause reports the typing.
     */
    public class InputWatcher implements TextWatcher {
        public final EditText editText;
        /**
         * typingStart is 0 while no typing is waiting to be reported; both fields are set and read
         * in the text callbacks and in the checks this class schedules on the UI thread.
         */
        public long typingStart;
        public long lastChange;

        public InputWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each change schedules its own check; the earlier checks still run but find the last
            // change too recent and return.
            lastChange = System.currentTimeMillis();
            if (typingStart == 0L) {
                typingStart = lastChange;
            }
            onUiThread(this::reportIfPaused, inputDelayMillis);
        }

        void reportIfPaused() {
            // With a 1000 ms delay, keys at 0 and 400 schedule checks at 1000 and 1400; the first
            // sees only 600 ms since the last change and returns, and the second reports a focus
            // time of 400.
            if (typingStart == 0L || System.currentTimeMillis() - lastChange < inputDelayMillis) {
                return;
            }
            long focusTime = lastChange - typingStart;
            // Cleared before the recording check, so typing done while not recording is dropped
            // rather than carried into the next report.
            typingStart = 0L;
            if (appState.isRecording()) {
                Map<String, Object> values = new HashMap<>();
                values.put("targetView", editText);
                values.put("FocusTime", focusTime);
                eventSender.send(EventRegistry.EventName.ViewFocusedChanged, values);
            }
        }
    }
}

package app.scheduling;

import app.exceptions.SnapshotAbortedException;

/**
 * Runs the SDK's work off the caller's thread, and UI work on the main thread.
 */
public interface TaskScheduler {

    /**
     * Runs the task after the delay, on a worker when async, else on the main thread.
     *
     * @throws app.errors.SchedulingException when the task can't be queued
     */
    void schedule(Runnable task, Priority priority, boolean isAsync, long delayMillis);

    /**
     * Runs the task on the main thread and waits until it signals completion; past the timeout
     * the task hears onTimeout and the wait ends.
     *
     * @throws SnapshotAbortedException when the waiting thread is interrupted
     * @throws app.errors.AdapterException when the task can't be handed to the main thread
     */
    void runAndWait(ScheduledTask task, long timeoutMillis) throws SnapshotAbortedException;

    enum Priority {
        Activity,
        Fragment,
        Event
    }

    interface ScheduledTask {
        void run(TaskRunner.TaskCallback callback);

        void onTimeout();
    }

    interface SchedulerConfig {
        boolean isFastMode();
    }
}

/*
 * Sends each task either to one daemon worker thread or to the main looper, after wrapping it so
 * that any Throwable it throws goes to the crash handler instead of ending that thread. A task
 * that cannot be queued raises SchedulingException to the caller. runAndWait goes to a runner on
 * the main looper.
 */
package events;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.core.CrashHandler;
import app.errors.SchedulingException;
import app.exceptions.SnapshotAbortedException;
import app.scheduling.TaskRunner;
import app.scheduling.TaskScheduler;

/**
 * Runs tasks on its worker thread or on the main thread; an error that a task throws goes to the
 * crash handler.
 */
public class TaskSchedulerImpl implements TaskScheduler {
    public final CrashHandler crashHandler;
    /**
     * One thread runs async tasks one at a time in delay order; as a daemon it does not keep the
     * process alive.
     */
    public final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "agent-worker");
        thread.setDaemon(true);
        return thread;
    });
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final TaskRunner mainRunner = new TaskRunner(Looper.getMainLooper());

    public TaskSchedulerImpl(CrashHandler crashHandler) {
        this.crashHandler = crashHandler;
    }

    @Override
    public void schedule(Runnable task, Priority priority, boolean isAsync, long delayMillis) {
        Runnable guarded = () -> {
            try {
                task.run();
            } catch (Throwable error) {
                crashHandler.handle(error);
            }
        };
        // Only the worker call can reject, once shutdownWorker has run; the main-thread branch
        // sits outside this try.
        try {
            if (isAsync) {
                worker.schedule(guarded, delayMillis, TimeUnit.MILLISECONDS);
                return;
            }
        } catch (RejectedExecutionException e) {
            throw new SchedulingException("The worker is shut down, " + priority + " task dropped");
        }
        // postDelayed returns false when the main looper is quitting.
        if (!mainHandler.postDelayed(guarded, delayMillis)) {
            throw new SchedulingException("The main thread is gone, " + priority + " task dropped");
        }
    }

    @Override
    public void runAndWait(ScheduledTask task, long timeoutMillis) throws SnapshotAbortedException {
        mainRunner.runAndWait(task, timeoutMillis);
    }

    public void shutdownWorker() {
        worker.shutdown();
    }
}

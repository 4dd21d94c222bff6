/*
 * Blocks the caller until a task run on one looper's thread counts down a one-shot latch through
 * its callback, or the timeout passes.
 */
package app.scheduling;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.errors.AdapterException;
import app.exceptions.SnapshotAbortedException;

/**
 * Runs scheduled tasks on one looper's thread and waits for them: the runAndWait of a
 * TaskScheduler. On the looper's own thread the task runs inline.
 */
public class TaskRunner {

    public interface TaskCallback {
        void onComplete();
    }

    public final Handler handler;

    public TaskRunner(Looper looper) {
        this.handler = new Handler(looper);
    }

    public void runAndWait(final TaskScheduler.ScheduledTask task, long timeoutMillis) throws SnapshotAbortedException {
        final CountDownLatch done = new CountDownLatch(1);
        final TaskCallback callback = done::countDown;
        // Posting from the looper's own thread would queue the task behind this blocked call, so
        // it runs inline instead.
        if (Looper.myLooper() == handler.getLooper()) {
            task.run(callback);
        } else if (!handler.post(() -> task.run(callback))) {
            throw new AdapterException("Could not post task to the main thread");
        }
        try {
            // A timeout is not an error: the task is told, and the method returns normally.
            if (!done.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                task.onTimeout();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into the checked abort.
            Thread.currentThread().interrupt();
            throw new SnapshotAbortedException("Interrupted while waiting for " + task);
        }
    }
}

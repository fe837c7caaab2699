/*
 * Static helpers that let callers keep a possibly null AsyncTask field and test or stop it without
 * null checks.
 */
package app.http;

import android.os.AsyncTask;

/**
 * Null-safe checks on request tasks (HttpRequests.HttpTaskAsync and other AsyncTasks).
 */
public class TaskUtils {

    /** True while the task exists, has not finished and has not been cancelled. */
    public static boolean isRunning(AsyncTask<?, ?, ?> task) {
        // A PENDING task that has not started yet also counts as running.
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled();
    }

    /** Cancels the task, interrupting its worker thread; a null task is ignored. */
    public static void cancelInterrupting(AsyncTask<?, ?, ?> task) {
        if (task != null) {
            task.cancel(true);
        }
    }
}

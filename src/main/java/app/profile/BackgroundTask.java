/*
 * Runs task bodies on a shared cached thread pool and posts the outcome to the main looper,
 * choosing onPostExecute or onCancelled by the cancelled flag at the moment of delivery. A task
 * registers with its TaskExecutor when started. It removes itself on the main thread just before
 * its result callback, so the executor lists exactly the tasks whose outcome has not been
 * delivered yet. Each default background and result hook forwards to the next, so a subclass may
 * override any single one of them.
 */
package app.profile;

import android.os.Handler;
import android.os.Looper;

import debug.Logger;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A task that computes its result on a worker thread and hands it to the main looper, like
 * AsyncTask. Each task belongs to a TaskExecutor, the screen or request that started it, so that
 * all tasks of an owner can be cancelled together and callbacks can tell whose work finished.
 * Subclasses override one of the background hooks (doInBackground, doInBackgroundTask,
 * loadInBackground or runInBackground) and one of the result hooks (onPostExecute,
 * onPostExecuteTask, onLoadFinished or onSuccess).
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    private static final String TAG = "BackgroundTask";

    /**
     * Daemon threads, numbered in their names, so idle workers never keep the JVM from exiting.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "BackgroundTask #" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Created lazily under the class lock by mainHandler() and bound to the main looper.
     */
    private static Handler mainHandler;

    private final TaskExecutor owner;
    private final int taskId;
    private volatile boolean started = false;
    private volatile boolean cancelled = false;
    /**
     * The thread running doInBackground, or null before and after it; cancel(true) interrupts this
     * thread.
     */
    private volatile Thread worker;

    protected BackgroundTask(TaskExecutor owner) {
        this.owner = owner;
        // A task built with an owner has taskId 0. A task built with a taskId has no owner, so no
        // shutdown ever cancels it.
        this.taskId = 0;
    }

    protected BackgroundTask(int taskId) {
        this.owner = null;
        this.taskId = taskId;
    }

    /**
     * Runs the runnable as a task of no owner and returns the started task.
     */
    public static BackgroundTask<Void, Void, Void> runInBackground(Runnable runnable) {
        // With no owner, only cancel() on the returned task can stop it.
        RunnableTask task = new RunnableTask(null, runnable);
        task.execute();
        return task;
    }

    protected Result doInBackground(Params... params) {
        return doInBackgroundTask(params);
    }

    protected Result doInBackgroundTask(Params... params) {
        return loadInBackground(params);
    }

    protected Result loadInBackground(Params... params) {
        runInBackground();
        // The chain ends here: unless a subclass overrides a hook on the way, runInBackground runs
        // and the result is null.
        return null;
    }

    protected void runInBackground() {
    }

    protected void onPostExecute(Result result) {
        onPostExecuteTask(result);
    }

    protected void onPostExecuteTask(Result result) {
        onLoadFinished(result);
    }

    protected void onLoadFinished(Result result) {
        onSuccess(result);
    }

    protected void onSuccess(Result result) {
    }

    protected void onCancelled(Result result) {
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    /**
     * Marks the task cancelled; onCancelled runs instead of onPostExecute. With
     * mayInterruptIfRunning the worker thread is interrupted as well.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // A second cancel returns false; only the first sets the flag and, if asked, interrupts.
        if (cancelled) return false;
        cancelled = true;
        Thread w = worker;
        if (mayInterruptIfRunning && w != null) w.interrupt();
        return true;
    }

    /**
     * Starts the task. A task runs once: a second call throws IllegalStateException. A task whose
     * owner was shut down is cancelled at once.
     */
    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        synchronized (this) {
            // Checking and setting under one lock means two threads calling execute at once cannot
            // both start the task.
            if (started) throw new IllegalStateException("Cannot execute task: the task has already been executed");
            started = true;
        }
        // Registration fails once the owner is shut down; the task then never runs, and
        // onCancelled(null) is posted.
        if (owner != null && !owner.add(this)) {
            cancelled = true;
            post(null);
            return this;
        }
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                // Published before the cancelled check, so a cancel(true) that arrives while
                // doInBackground runs can interrupt it.
                worker = Thread.currentThread();
                try {
                    if (!cancelled) result = doInBackground(params);
                } catch (Throwable t) {
                    // A hook that throws is logged and turned into a cancellation, so the main
                    // thread gets onCancelled(null) instead of a crash.
                    cancelled = true;
                    Logger.error(TAG, "doInBackground - Exception=" + t.getMessage(), t);
                } finally {
                    worker = null;
                    // Clears any interrupt left by cancel(true), so the pooled thread starts its
                    // next task uninterrupted.
                    Thread.interrupted();
                }
                post(result);
            }
        });
        return this;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> start(Params... params) {
        return execute(params);
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> executeTask(Params... params) {
        return execute(params);
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> doExecute(Params... params) {
        return execute(params);
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> refresh(Params... params) {
        return execute(params);
    }

    private void post(final Result result) {
        mainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Removal happens on the main thread right before the callback, so a shutdown
                // after delivery no longer reaches this task.
                if (owner != null) owner.remove(BackgroundTask.this);
                // Read at delivery, not when the work finished: a task cancelled after
                // doInBackground returned gets onCancelled with its computed result.
                if (cancelled) {
                    onCancelled(result);
                } else {
                    onPostExecute(result);
                }
            }
        });
    }

    private static synchronized Handler mainHandler() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    /**
     * Owner of a group of tasks, usually one screen. Listener callbacks receive it so that a
     * screen can tell its own requests from others; shutdown() cancels every task still running.
     */
    public static class TaskExecutor {
        private final ArrayList<BackgroundTask<?, ?, ?>> running = new ArrayList<>();
        private boolean shutdown = false;

        /**
         * Returns false once shut down, and execute treats that as an immediate cancel.
         */
        synchronized boolean add(BackgroundTask<?, ?, ?> task) {
            if (shutdown) return false;
            running.add(task);
            return true;
        }

        synchronized void remove(BackgroundTask<?, ?, ?> task) {
            running.remove(task);
        }

        public void shutdown() {
            ArrayList<BackgroundTask<?, ?, ?>> tasks;
            synchronized (this) {
                shutdown = true;
                // Copied under the lock and cancelled outside it, so tasks finishing meanwhile can
                // still call remove.
                tasks = new ArrayList<>(running);
            }
            for (BackgroundTask<?, ?, ?> task : tasks) {
                task.cancel(true);
            }
        }
    }
}

package app.profile;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs an action on a handler after a delay that backs off while it is rescheduled in quick succession.
 *
 */
public class DelayedRunner {

    /**
     * One timer thread serves every runner built with the public constructor.
     */
    private static Timer sharedTimer = new Timer();

    private final String name;
    private final Runnable action;
    private final Timer timer;
    private final Handler handler;
    private final int minDelay;
    private final int maxDelay;

    /**
     * lastRunTime records the last reschedule call, not the last run. It starts at 0, so the first
     * call always resets the delay to minDelay.
     */
    private int currentDelay;
    private BackoffTimerTask pendingTask;
    private long lastRunTime;

    /**
     * Creates a runner that runs the given action with the given handler with
     * delays anywhere between the minimum and maximum delays. Uses a shared
     * static Timer.
     *
     * @param name  The name of this runner
     * @param action  The code to run
     * @param handler  The handler to run the action on
     * @param minDelay  The min delay in milliseconds
     * @param maxDelay  The max delay in milliseconds
     */
    public DelayedRunner(String name, Runnable action, Handler handler, int minDelay, int maxDelay) {
        this(name, action, handler, minDelay, maxDelay, sharedTimer);
    }

    /**
     * Updates the delay and schedules the action unless it is already pending.
     */
    public void reschedule() {
        updateBackoff();

        // Only one task is pending at a time. Calls made while a task is pending change
        // currentDelay but not the time already scheduled.
        if (!isScheduled()) {
            pendingTask = new BackoffTimerTask();
            timer.schedule(pendingTask, currentDelay);
        }
    }

    /**
     * Doubles the delay (up to the maximum) when called again within 500 ms, otherwise resets it to the minimum.
     */
    void updateBackoff() {
        final long now = System.currentTimeMillis();
        if ((now - lastRunTime) <= 500) {
            // For example, with minDelay 100 and maxDelay 1000, calls 500 ms apart or less give
            // 200, 400, 800, 1000, then 1000. With minDelay 0 the delay stays 0.
            currentDelay *= 2;
            if (currentDelay >= maxDelay) {
                currentDelay = maxDelay;
            }
        } else {
            currentDelay = minDelay;
        }

        lastRunTime = now;
    }

    /**
     * Creates a runner that runs the given action with the given handler and timer with
     * delays anywhere between the minimum and maximum delays.
     *
     * @param name  The name of this runner
     * @param action  The code to run
     * @param handler  The handler to run the action on
     * @param minDelay  The min delay in milliseconds
     * @param maxDelay  The max delay in milliseconds
     * @param timer  The timer to use for the delay
     */
    DelayedRunner(String name,
            Runnable action,
            Handler handler,
            int minDelay,
            int maxDelay,
            Timer timer) {
        // maxDelay must not be below minDelay.
        if(maxDelay < minDelay) {
            throw new IllegalArgumentException();
        }
        this.name = name;
        this.action = action;
        this.timer = timer;
        this.handler = handler;
        this.minDelay = minDelay;
        this.maxDelay = maxDelay;
        this.currentDelay = minDelay;
    }

    private boolean isScheduled() {
        return pendingTask != null;
    }

    /**
     * Timer task that posts the action to the handler.
     */
    private class BackoffTimerTask extends TimerTask {
        private boolean cancelled;

        @Override
        public boolean cancel() {
            cancelled = true;
            return super.cancel();
        }

        @Override
        public void run() {
            handler.post(new PostedRunnable());
        }

        private class PostedRunnable implements Runnable {
            @Override
            public void run() {
                // Cleared on the handler thread before the action runs, so the action may
                // reschedule itself.
                pendingTask = null;
                // A cancel that comes after the timer fired but before the handler ran still
                // suppresses the action.
                if (!cancelled) {
                    action.run();
                }
            }
        }
    }
}

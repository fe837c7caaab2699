package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
    private static class Task extends BackgroundTask<Integer, Void, Integer> {
        final List<String> events = new ArrayList<>();
        final CountDownLatch gate = new CountDownLatch(1);

        Task(TaskExecutor owner) {
            super(owner);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            assertFalse(Looper.getMainLooper().isCurrentThread());
            return params[0] * 2;
        }

        @Override
        protected void onPostExecute(Integer result) {
            events.add("post " + result);
        }

        @Override
        protected void onCancelled(Integer result) {
            events.add("cancelled");
        }
    }

    private static void settle(Task task) throws InterruptedException {
        for (int i = 0; i < 100 && task.events.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void resultIsComputedOffTheMainThreadAndDeliveredOnIt() throws Exception {
        Task task = new Task(new BackgroundTask.TaskExecutor());
        task.execute(21);
        task.gate.countDown();
        settle(task);
        assertEquals("[post 42]", task.events.toString());
        try {
            task.start(1);
            fail("a task runs once");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void shutdownOfTheOwnerCancelsRunningAndLaterTasks() throws Exception {
        BackgroundTask.TaskExecutor owner = new BackgroundTask.TaskExecutor();
        Task running = new Task(owner);
        running.execute(1);
        owner.shutdown();
        running.gate.countDown();
        settle(running);
        assertEquals("[cancelled]", running.events.toString());

        Task later = new Task(owner);
        later.execute(1);
        settle(later);
        assertTrue(later.isCancelled());
        assertEquals("[cancelled]", later.events.toString());
    }
}

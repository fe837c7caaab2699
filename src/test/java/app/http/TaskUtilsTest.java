package app.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskUtilsTest {

  @Test
  public void aTaskRunsUntilCancelledAndNullIsNeverRunning() {
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        return null;
      }
    };
    assertTrue(TaskUtils.isRunning(task));
    TaskUtils.cancelInterrupting(task);
    assertFalse(TaskUtils.isRunning(task));
    assertFalse(TaskUtils.isRunning(null));
    TaskUtils.cancelInterrupting(null);
  }
}

/*
 * Checks DisplayUtils in a landscape 640x360 dp configuration: height must be the screen's shorter
 * side, width the longer, and dpToPx must round up.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.lorsatix.mthink.TTTalkApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DisplayUtilsTest {

  @After
  public void clearAppContext() {
    // appContext is a static set by the test, so it is cleared after each test to keep it from
    // leaking into others.
    TTTalkApplication.appContext = null;
  }

  @Test
  @Config(qualifiers = "w640dp-h360dp-land")
  public void landscapeHeightIsTheShorterSideAndDpRoundsUp() {
    TTTalkApplication.appContext = RuntimeEnvironment.getApplication();
    Resources resources = RuntimeEnvironment.getApplication().getResources();
    DisplayMetrics dm = resources.getDisplayMetrics();
    // Taken from the real metrics so the check holds whatever pixel size the qualifiers give.
    int shorter = Math.min(dm.widthPixels, dm.heightPixels);
    int longer = Math.max(dm.widthPixels, dm.heightPixels);

    assertEquals(shorter, DisplayUtils.getScreenHeightPixels(resources));
    assertEquals(longer, DisplayUtils.getScreenWidthPixels(resources));
    // 1.2 dp at density 2 is 2.4 px, rounded up.
    float density = DisplayUtils.density;
    // density is a static field; it is saved first and put back after, so other tests see the
    // device value.
    DisplayUtils.density = 2f;
    assertEquals(3, DisplayUtils.dpToPx(1.2f));
    DisplayUtils.density = density;
  }
}

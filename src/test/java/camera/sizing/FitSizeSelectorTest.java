/*
 * Checks FitSizeSelector's choice of camera size against a screen size, and the framing rectangle
 * it gives.
 */
package camera.sizing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FitSizeSelectorTest {

  private final FitSizeSelector selector = new FitSizeSelector();

  @Test
  public void picksMatchingAspectRatioOverCloserResolutionAndFramesWholeScreen() {
    // The screen is 16:9; so is the 1280x720 size, while 1920x1440 is 4:3 though nearer in
    // resolution.
    Size screen = new Size(1920, 1080);
    Size fourThirds = new Size(1920, 1440);
    Size sixteenNinths = new Size(1280, 720);
    Size broken = new Size(640, 0);
    List<Size> sizes = new ArrayList<>(Arrays.asList(broken, fourThirds, sixteenNinths));

    // The result is the same instance taken from the list.
    assertSame(sixteenNinths, selector.pickBestSize(sizes, screen));
    // The list is ranked in place; a size with a zero side ranks last.
    assertEquals(Arrays.asList(sixteenNinths, fourThirds, broken), sizes);
    // A size with the screen's aspect ratio frames the whole 1920x1080 screen.
    assertEquals(new Rect(0, 0, 1920, 1080), selector.getFramingRect(sixteenNinths, screen));
  }

  @Test
  public void withoutScreenSizeKeepsOrderAndEmptyListThrows() {
    Size first = new Size(320, 240);
    List<Size> sizes = new ArrayList<>(Arrays.asList(first, new Size(1280, 720)));
    // With no screen size there is nothing to compare against, so the list's first entry comes
    // back.
    assertSame(first, selector.pickBestSize(sizes, null));

    try {
      // An empty list is expected to throw IndexOutOfBoundsException rather than return null;
      // reaching the next line fails the test.
      selector.pickBestSize(new ArrayList<Size>(), new Size(1920, 1080));
      throw new AssertionError("expected IndexOutOfBoundsException");
    } catch (IndexOutOfBoundsException expected) {
    }
  }
}

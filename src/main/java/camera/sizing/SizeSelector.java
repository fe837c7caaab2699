/*
 * Base class that ranks sizes by a score a subclass supplies. sortBySize orders the list from
 * highest to lowest score, and pickBestSize returns the first entry after logging the ranking.
 */
package camera.sizing;

import android.graphics.Rect;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.journeyapps.barcodescanner.Size;

public abstract class SizeSelector {
  private static final String TAG = "l";

  /**
   * An empty list makes get(0) throw; with a null screen size the caller's first entry is returned
   * unsorted.
   */
  public Size pickBestSize(List<Size> sizes, Size screenSize) {
    List<Size> rankedPreviewSizes = sortBySize(sizes, screenSize);

    Log.i(TAG, "Viewfinder size: " + screenSize);
    Log.i(TAG, "Preview in order of preference: " + rankedPreviewSizes);

    return rankedPreviewSizes.get(0);
  }

  public List<Size> sortBySize(
          List<Size> sizes, final Size screenSize) {

    // Without a screen size the list comes back unchanged, in the caller's order.
    if(screenSize == null) return  sizes;
    final SizeSelector sizeSelector = this;
    // Sorts the caller's list in place; comparing b before a puts the highest score first.
    Collections.sort(sizes,
            new Comparator<Size>() {
              public int compare(Size a, Size b) {
                float aScore = sizeSelector.score(a, screenSize);
                float bScore = sizeSelector.score(b, screenSize);
                return Float.compare(bScore, aScore);
              }
            });

    return sizes;
  }

  protected abstract float score(Size previewSize, Size screenSize);
  public abstract Rect getFramingRect(Size edText_recipient, Size edgeText_expressor);
}

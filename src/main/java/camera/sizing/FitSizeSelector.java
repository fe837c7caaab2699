/*
 * Ranks a camera preview size against a desired size. The score drops with any difference in
 * resolution and even more steeply with a differing aspect ratio. The framing rectangle is always
 * the whole screen.
 */
package camera.sizing;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;

public class FitSizeSelector extends SizeSelector {

  @Override
  protected float score(Size candidateSize, Size desiredSize) {
    // A non-positive dimension scores 0, below any valid size, whose score is always positive.
    if (candidateSize.width <= 0 || candidateSize.height <= 0) {
      return 0.0f;
    }
    // Calculate how close the resolution is
    float widthRatio2 = candidateSize.width * 1.0f / desiredSize.width;
    widthRatio2 = invertIfBelowOne(widthRatio2);
    float heightRatio2 = candidateSize.height * 1.0f / desiredSize.height;
    heightRatio2 = invertIfBelowOne(heightRatio2);

    float widthRatio1 = candidateSize.width * 1.0f / candidateSize.height;
    float heightRatio1 = desiredSize.width * 1.0f / desiredSize.height;

    // For a desired 1280x720, a 1920x1080 candidate gives ratios 1.5 and 1.5, a resolution score
    // of 0.444 and a matching aspect, so 0.444. A 1280x960 candidate gives 0.75, divided by the
    // cube of 1.333, which is about 2.37, so 0.316 and it ranks lower.
    float scoreResolution = 1.0f / widthRatio2 / heightRatio2;

    float scoreAspectRatio = widthRatio1 / heightRatio1;
    scoreAspectRatio = invertIfBelowOne(scoreAspectRatio);
    // Penalize a differing aspect ratio much more strongly than a differing resolution.
    float score = scoreResolution * (1.0f / scoreAspectRatio / scoreAspectRatio / scoreAspectRatio);

    return score;
  }

  /**
   * Folds any ratio to 1 or more, so being half and double the target count the same.
   */
  private static float invertIfBelowOne(float ratio) {
    return ratio < 1.0f ? 1.0f / ratio : ratio;
  }

  @Override
  public Rect getFramingRect(Size previewSize, Size screenSize) {
    // The preview size plays no part in this rectangle.
    return new Rect(0, 0, screenSize.width, screenSize.height);
  }
}

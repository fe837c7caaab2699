package camera.sizing;

import camera.SizeChooser;

/**
 * Single-method callback that receives a SizeChooser.
 */
public interface SelectorCallback {
  void onSizeSelected(SizeChooser chooser);
}

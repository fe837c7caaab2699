package camera.sizing;

/**
 * Single-method callback that receives a SizeSelector.
 */
public interface SelectorCallback {
  void onSizeSelected(SizeSelector chooser);
}

/*
 * A clickable text span that, when tapped, asks the stored accessibility node to perform the
 * stored action, handing over this span's virtual view id in the argument bundle.
 */
package app.accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class AccessibleLinkSpan extends ClickableSpan {

  private final int virtualViewId;

  private final AccessibilityNodeInfoCompat host;

  private final int action;

  public AccessibleLinkSpan(
      int virtualViewId, AccessibilityNodeInfoCompat host, int action) {
    this.virtualViewId = virtualViewId;
    this.host = host;
    this.action = action;
  }

  @Override
  public void onClick(View widget) {
    final Bundle args = new Bundle();
    	// The id travels under this key so whatever handles the action on the node can tell which
    	// span was tapped.
    	args.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID",
        virtualViewId);
    host.performAction(action, args);
  }
}

/*
 * Checks two accessibility helpers under Robolectric. The first test builds a NodeProviderCompat
 * with overridden callbacks, takes its framework provider and calls it as the system would,
 * expecting each answer to be the compat result unwrapped to a framework node, or null where the
 * override returns null. The second clicks an AccessibleLinkSpan and reads back, through the
 * Robolectric shadow of the host node, the action it performed and its arguments.
 */
package app.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Pair;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class NodeProviderCompatTest {

  @Test
  public void frameworkProviderForwardsToOverriddenCallbacks() {
    final AccessibilityNodeInfoCompat node = AccessibilityNodeInfoCompat.obtain();
    // Every override answers only the inputs the test asks for, so a wrong id or text forwarded by
    // the provider shows up as null or false.
    NodeProviderCompat compat = new NodeProviderCompat() {
      @Override public AccessibilityNodeInfoCompat createNodeInfo(int virtualViewId) {
        return virtualViewId == 7 ? node : null;
      }
      @Override public List<AccessibilityNodeInfoCompat> findNodesByText(String text, int id) {
        return text.equals("hit") ? Collections.singletonList(node) : null;
      }
      @Override public AccessibilityNodeInfoCompat findFocus2(int focus) {
        return node;
      }
      @Override public boolean performAction2(int virtualViewId, int action, Bundle arguments) {
        return virtualViewId == 7 && action == AccessibilityNodeInfo.ACTION_CLICK;
      }
    };
    // The cast checks that getProvider returns a framework AccessibilityNodeProvider.
    AccessibilityNodeProvider provider = (AccessibilityNodeProvider) compat.getProvider();

    // assertSame: the provider must hand back the very node object the compat node wraps, not a
    // copy.
    assertSame(node.unwrap(), provider.createAccessibilityNodeInfo(7));
    assertNull(provider.createAccessibilityNodeInfo(8));
    assertEquals(Collections.singletonList(node.unwrap()),
        provider.findAccessibilityNodeInfosByText("hit", 7));
    assertNull(provider.findAccessibilityNodeInfosByText("miss", 7));
    // findFocus2 ignores its argument, so this only proves that the framework findFocus reaches
    // it.
    assertSame(node.unwrap(), provider.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY));
    assertTrue(provider.performAction(7, AccessibilityNodeInfo.ACTION_CLICK, null));
  }

  @Test
  public void linkSpanClickPerformsHostActionWithItsId() {
    AccessibilityNodeInfoCompat host = AccessibilityNodeInfoCompat.obtain();
    // The test passes null for the clicked view, so the span must not need it; the action has to
    // go to the host node it was built with.
    new AccessibleLinkSpan(42, host, AccessibilityNodeInfo.ACTION_CLICK).onClick(null);

    List<Pair<Integer, Bundle>> performed =
        Shadows.shadowOf(host.unwrap()).getPerformedActionsWithArgs();
    assertEquals(1, performed.size());
    assertEquals(AccessibilityNodeInfo.ACTION_CLICK, (int) performed.get(0).first);
    // The span id travels in the action's arguments under the ACCESSIBILITY_CLICKABLE_SPAN_ID key.
    assertEquals(42, performed.get(0).second.getInt("ACCESSIBILITY_CLICKABLE_SPAN_ID"));
  }
}

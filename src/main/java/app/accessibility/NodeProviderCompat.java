/*
 * Bridges the platform accessibility provider API to overridable methods that work with compat
 * node infos. The no-argument constructor builds a FrameworkNodeProvider whose callbacks forward
 * to this object's createNodeInfo, findNodesByText, findFocus2 and performAction2. It unwraps each
 * returned compat node into a platform node. The base versions return null or false, so a subclass
 * overrides whichever ones its virtual views need. getProvider hands out the platform-side object.
 */
package app.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.ArrayList;
import java.util.List;

public class NodeProviderCompat {

    /**
     * Either the adapter built by the no-argument constructor or the object passed by the caller;
     * getProvider returns it unchanged.
     */
    private final Object provider;

    public NodeProviderCompat() {
        provider = new FrameworkNodeProvider(this);
    }

    public NodeProviderCompat(Object provider) {
        this.provider = provider;
    }

    /**
     * Returning null here makes the adapter report no node for this virtual view id.
     */
    public AccessibilityNodeInfoCompat createNodeInfo(int virtualViewId) {
        return null;
    }

    public List<AccessibilityNodeInfoCompat> findNodesByText(String text, int virtualViewId) {
        return null;
    }

    public AccessibilityNodeInfoCompat findFocus2(int focus) {
        return null;
    }

    public boolean performAction2(int virtualViewId, int action, Bundle arguments) {
        return false;
    }

    public Object getProvider() {
        return provider;
    }

    static class NodeProviderAdapter extends AccessibilityNodeProvider {

        final NodeProviderCompat owner;

        NodeProviderAdapter(NodeProviderCompat owner) {
            this.owner = owner;
        }

        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
            AccessibilityNodeInfoCompat retCompat = owner.createNodeInfo(virtualViewId);
            return (retCompat == null) ? null : retCompat.unwrap();
        }

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text, int virtualViewId) {
            List<AccessibilityNodeInfoCompat> compatInfos = owner.findNodesByText(text, virtualViewId);
            // A null list from the owner is passed on as null, not as an empty list.
            if (compatInfos == null) {
                return null;
            }

            List<AccessibilityNodeInfo> result = new ArrayList<AccessibilityNodeInfo>();
            // Each compat node is unwrapped in order, so the result has the same size and order as
            // the owner's list.
            for (int i = 0, count = compatInfos.size(); i < count; i++) {
                result.add(compatInfos.get(i).unwrap());
            }

            return result;
        }

        @Override
        public boolean performAction(int virtualViewId, int action, Bundle arguments) {
            // The framework's action callback is answered entirely by the owner; false means the
            // action was not handled.
            return owner.performAction2(virtualViewId, action, arguments);
        }
    }

    static class FrameworkNodeProvider extends NodeProviderAdapter {

        FrameworkNodeProvider(NodeProviderCompat owner) {
            super(owner);
        }

        /**
         * Focus lookup exists only on this subclass, so only providers built by the no-argument
         * constructor forward it to findFocus2.
         */
        @Override
        public AccessibilityNodeInfo findFocus(int focus) {
            AccessibilityNodeInfoCompat retCompat = owner.findFocus2(focus);
            return (retCompat == null) ? null : retCompat.unwrap();
        }
    }
}

/*
 * Replaces the layout's scroll-up test, which decides whether a downward pull starts a refresh or
 * is left to the content, with an optional callback.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A swipe-to-refresh layout that asks a callback whether its content can still scroll up, for
 * content (such as a web view) whose scroll position the layout cannot see itself.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    public interface ScrollUpCallback {
        boolean canChildScrollUp();
    }

    private ScrollUpCallback scrollUpCallback;

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanChildScrollUpCallback(ScrollUpCallback callback) {
        this.scrollUpCallback = callback;
    }

    @Override
    public boolean canChildScrollUp() {
        // A set callback fully replaces the default check; setting null brings back the default
        // test on the child view.
        if (scrollUpCallback != null) {
            return scrollUpCallback.canChildScrollUp();
        }
        return super.canChildScrollUp();
    }
}

package com.lorsatix.mthink.ui.view.slidingmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * A frame with a menu (first child) under the content (last child). While sliding is enabled the
 * content can be dragged right from the left edge to uncover the menu; released past half the
 * menu's width it stays open ({@link #MENU_RATE} of the width), otherwise it slides back. A tap on
 * the open content closes it. Disabling sliding closes the menu.
 */
public class SlidingMenu extends FrameLayout {

    private static final float MENU_RATE = 0.8f;

    private final ViewDragHelper dragHelper;
    private boolean slidingEnabled = true;
    private int contentLeft;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    public void setSlidingMenuEnabled(boolean enabled) {
        slidingEnabled = enabled;
        if (!enabled && contentLeft != 0) {
            contentLeft = 0;
            requestLayout();
        }
    }

    private View content() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    private int menuWidth() {
        return (int) (getWidth() * MENU_RATE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View content = content();
        if (content != null) {
            content.offsetLeftAndRight(contentLeft - content.getLeft());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!slidingEnabled || content() == null) {
            dragHelper.cancel();
            return false;
        }
        View content = content();
        if (contentLeft > 0 && ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getX() >= content.getLeft()) {
            return true;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!slidingEnabled || content() == null) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE
                && contentLeft > 0 && event.getX() >= contentLeft) {
            dragHelper.smoothSlideViewTo(content(), 0, content().getTop());
            ViewCompat.postInvalidateOnAnimation(this);
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return slidingEnabled && child == content() && contentLeft > 0;
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            if (slidingEnabled && content() != null) {
                dragHelper.captureChildView(content(), pointerId);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return menuWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return Math.max(0, Math.min(left, menuWidth()));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            contentLeft = left;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            boolean open = xvel > 0 || (xvel == 0 && releasedChild.getLeft() > menuWidth() / 2);
            dragHelper.settleCapturedViewAt(open ? menuWidth() : 0, releasedChild.getTop());
            ViewCompat.postInvalidateOnAnimation(SlidingMenu.this);
        }
    }
}

package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * A frame whose first child is a panel that pops up from the bottom: it rests part-way down
 * ({@link #REST_RATE} of the height from the top) and can be dragged up to fully open (top 0) or
 * down. Released, it settles fully open, back at rest, or (dragged or flung far enough down) off
 * the bottom, which counts as a click outside. A tap above the panel is a click outside too.
 */
public class DrawerPopLayout extends FrameLayout {

    private static final float REST_RATE = 0.4f;

    private final ViewDragHelper dragHelper;
    private final int touchSlop;
    private final float minFlingVelocity;
    private View.OnClickListener outsideListener;
    private int panelTop = -1;
    private boolean closing;
    private float downX;
    private float downY;

    public DrawerPopLayout(Context context) {
        this(context, null);
    }

    public DrawerPopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minFlingVelocity = dragHelper.getMinVelocity() * 4;
    }

    public void setOnClickOutsideListener(View.OnClickListener listener) {
        this.outsideListener = listener;
    }

    /** How far the panel's top is below the fully open position: 0 or less when fully open. */
    public int getTopOffset() {
        View panel = panel();
        return panel != null ? panel.getTop() : 0;
    }

    private View panel() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private int restTop() {
        return (int) (getHeight() * REST_RATE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View panel = panel();
        if (panel != null) {
            if (panelTop < 0) {
                panelTop = restTop();
            }
            panel.offsetTopAndBottom(panelTop - panel.getTop());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                boolean tap = Math.abs(event.getX() - downX) < touchSlop && Math.abs(event.getY() - downY) < touchSlop;
                if (tap && downY < getTopOffset() && outsideListener != null) {
                    outsideListener.onClick(this);
                }
                break;
            default:
                break;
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
            return child == panel();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return getHeight();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return Math.max(0, Math.min(top, getHeight()));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return child.getLeft();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            panelTop = top;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int top = releasedChild.getTop();
            int rest = restTop();
            int target;
            closing = false;
            if (yvel > minFlingVelocity) {
                closing = top > rest;
                target = closing ? getHeight() : rest;
            } else if (yvel < -minFlingVelocity) {
                target = top > rest ? rest : 0;
            } else if (top > rest + (getHeight() - rest) / 2) {
                closing = true;
                target = getHeight();
            } else {
                target = top < rest / 2 ? 0 : rest;
            }
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), target);
            ViewCompat.postInvalidateOnAnimation(DrawerPopLayout.this);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE && closing) {
                closing = false;
                if (outsideListener != null) {
                    outsideListener.onClick(DrawerPopLayout.this);
                }
            }
        }
    }
}

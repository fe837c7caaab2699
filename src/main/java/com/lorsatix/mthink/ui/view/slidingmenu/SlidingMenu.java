/*
 * Lets the last child be dragged with a ViewDragHelper along one axis between offset 0 and
 * dragRange, horizontally by default or vertically when vertical is set. The drag callback records
 * the panel's position in panelOffset, and onLayout reapplies it after each layout so an open
 * panel stays open. Touch handling first claims downs on an open panel, then defers to the helper,
 * and a short tap on the open panel slides it back to 0. The protected hooks decide which child
 * moves, how far it goes, when it may be captured and where a release settles, and onSettled
 * reports a finished slide.
 */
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
 * Subclasses ({@code DrawerPopLayout}) reuse the dragging through the hooks below; the panel's left,
 * or top when {@link #vertical}, is kept across layouts.
 */
public class SlidingMenu extends FrameLayout {

    /**
     * Open offset as a share of the frame width: in a 1000 px frame the menu opens to 800 px.
     */
    private static final float MENU_RATE = 0.8f;

    /**
     * Created once with sensitivity 1 and left-edge tracking; edge drags reach the panel through
     * onEdgeDragStarted.
     */
    protected final ViewDragHelper dragHelper;
    protected boolean vertical;
    private boolean slidingEnabled = true;
    /**
     * Panel position along the drag axis, 0 when closed; set from the drag callback and reset when
     * sliding is disabled.
     */
    protected int panelOffset;
    /**
     * Where the last down landed, used to tell a tap from a drag on release.
     */
    private float downX;
    private float downY;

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
        // Closes without animation: the requested layout moves the panel back to 0 through
        // onLayout.
        if (!enabled && panelOffset != 0) {
            panelOffset = 0;
            requestLayout();
        }
    }

    /** The dragged child: here the content. */
    protected View panel() {
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    /** The farthest offset the panel can be dragged to: here the menu's width. */
    protected int dragRange() {
        return (int) (getWidth() * MENU_RATE);
    }

    protected boolean canCapture(boolean fromEdge) {
        // A closed panel can be grabbed only from the edge; an open one can be grabbed anywhere,
        // since tryCaptureView passes false.
        return slidingEnabled && (fromEdge || panelOffset > 0);
    }

    /** Where the panel released at {@code offset} with {@code velocity} along its axis settles. */
    protected int settleOffset(int offset, float velocity) {
        // Any fling in the positive direction opens and any opposite fling closes; with no
        // velocity the halfway mark decides, so with a range of 800, offset 401 opens and 400
        // closes.
        return velocity > 0 || (velocity == 0 && offset > dragRange() / 2) ? dragRange() : 0;
    }

    protected void onSettled() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View panel = panel();
        if (panel != null) {
            // The base layout puts the panel back at its normal place, so these offsets move it to
            // panelOffset on the active axis; with panelOffset 800 and the panel laid out at left
            // 0, it shifts right by 800.
            panel.offsetTopAndBottom(vertical ? panelOffset - panel.getTop() : 0);
            panel.offsetLeftAndRight(vertical ? 0 : panelOffset - panel.getLeft());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!slidingEnabled || panel() == null) {
            // Drops any gesture the helper was tracking, so a drag begun before sliding was
            // disabled does not resume.
            dragHelper.cancel();
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        // A down on the uncovered part of the open panel is taken at once, so the panel's children
        // do not get the tap that closes the menu.
        if (panelOffset > 0 && ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getX() >= panel().getLeft()) {
            return true;
        }
        // Otherwise the helper decides whether the gesture has become a drag.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!slidingEnabled || panel() == null) {
            return super.onTouchEvent(event);
        }
        // Every event goes to the helper so it can capture and move the panel; returning true
        // keeps the rest of the gesture coming here.
        dragHelper.processTouchEvent(event);
        // A release counts as a tap on the open panel only when the helper is idle and the finger
        // moved less than the touch slop on both axes since the down; the panel then slides
        // closed.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE
                && panelOffset > 0 && event.getX() >= panelOffset
                && Math.abs(event.getX() - downX) < dragHelper.getTouchSlop()
                && Math.abs(event.getY() - downY) < dragHelper.getTouchSlop()) {
            dragHelper.smoothSlideViewTo(panel(), 0, panel().getTop());
            ViewCompat.postInvalidateOnAnimation(this);
        }
        return true;
    }

    @Override
    public void computeScroll() {
        // Drives the settle animation frame by frame; each step moves the panel, which updates
        // panelOffset through onViewPositionChanged.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Direct captures, those not started from the edge, succeed only on an open panel.
            return child == panel() && canCapture(false);
        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            if (panel() != null && canCapture(true)) {
                dragHelper.captureChildView(panel(), pointerId);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A non-zero range on only the active axis lets the helper count motion on that axis
            // alone as a drag.
            return vertical ? 0 : dragRange();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return vertical ? dragRange() : 0;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Pins the inactive axis and clamps the active one to 0..dragRange, so the panel
            // cannot go past closed or open.
            return vertical ? child.getLeft() : Math.max(0, Math.min(left, dragRange()));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return vertical ? Math.max(0, Math.min(top, dragRange())) : child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // Tracks every drag and settle step so onLayout can put the panel back in the same
            // place.
            panelOffset = vertical ? top : left;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            if (vertical) {
                // Only the active axis changes, and its velocity picks the target through
                // settleOffset.
                dragHelper.settleCapturedViewAt(releasedChild.getLeft(), settleOffset(releasedChild.getTop(), yvel));
            } else {
                dragHelper.settleCapturedViewAt(settleOffset(releasedChild.getLeft(), xvel), releasedChild.getTop());
            }
            ViewCompat.postInvalidateOnAnimation(SlidingMenu.this);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE) {
                // Also reached after the tap-to-close slide, since that too ends in the idle
                // state.
                onSettled();
            }
        }
    }
}

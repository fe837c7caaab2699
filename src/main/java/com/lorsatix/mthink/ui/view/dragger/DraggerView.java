/*
 * Wraps a ViewDragHelper kept to one axis and one direction. Interception first drops gestures
 * that do not move mainly towards closing, then lets the helper decide; clamping keeps the content
 * between its rest position and one full view size away. On release a target is chosen and settled
 * through computeScroll, and when the helper goes idle the callback hears open or close from the
 * flag set at release.
 */
package com.lorsatix.mthink.ui.view.dragger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * A frame whose first child can be dragged away from the edge set by {@link DraggerPosition}
 * (down from TOP, up from BOTTOM, right from LEFT, left from RIGHT) while sliding is enabled.
 * Released past half the view's size, or flung that way, it slides off and the callback is told
 * it closed; otherwise it slides back and the callback is told it opened.
 */
public class DraggerView extends FrameLayout {

    private static final float CLOSE_RATE = 0.5f;

    private final ViewDragHelper dragHelper;
    /**
     * Four times the helper's minimum, so slow releases are judged by distance.
     */
    private final float minFlingVelocity;
    private DraggerPosition position = DraggerPosition.TOP;
    private DraggerCallback callback;
    private boolean slideEnabled = true;
    /**
     * Written at release, read once the settle reaches idle.
     */
    private boolean closing;
    private float downX;
    private float downY;

    public DraggerView(Context context) {
        this(context, null);
    }

    public DraggerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
        minFlingVelocity = dragHelper.getMinVelocity() * 4;
    }

    public void setDraggerCallback(DraggerCallback callback) {
        this.callback = callback;
    }

    public void setDraggerPosition(DraggerPosition position) {
        this.position = position;
    }

    public void setSlideEnabled(boolean enabled) {
        this.slideEnabled = enabled;
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private boolean vertical() {
        return position == DraggerPosition.TOP || position == DraggerPosition.BOTTOM;
    }

    /** +1 when closing moves the content towards larger x or y, -1 otherwise. */
    private int closeSign() {
        return position == DraggerPosition.TOP || position == DraggerPosition.LEFT ? 1 : -1;
    }

    private int range() {
        return vertical() ? getHeight() : getWidth();
    }

    private int offset(View child) {
        return vertical() ? child.getTop() : child.getLeft();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!slideEnabled || content() == null) {
            // Drops any drag in progress, so turning sliding off mid-gesture stops it, and leaves
            // every touch to the children.
            dragHelper.cancel();
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // along is positive only when moving towards closing. For TOP, a down at y 100 and
                // a move to y 130 with x drifting 10 gives along 30 over across 10, so the helper
                // is asked; moving up makes along negative and the touch stays with the children.
                float along = (vertical() ? ev.getY() - downY : ev.getX() - downX) * closeSign();
                float across = vertical() ? ev.getX() - downX : ev.getY() - downY;
                if (along <= Math.abs(across)) {
                    return false;
                }
                break;
            default:
                break;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!slideEnabled || content() == null) {
            // Disabled, it behaves as a plain FrameLayout.
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        // Claiming every event keeps the rest of the gesture coming to the helper.
        return true;
    }

    @Override
    public void computeScroll() {
        // Advances the settle one frame at a time; without this the settle started on release
        // would not move the view.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return slideEnabled && child == content();
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            // A zero range on the unused axis tells the helper that axis is not draggable.
            return vertical() ? getHeight() : 0;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return vertical() ? 0 : getWidth();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return vertical() ? clamp(top) : child.getTop();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return vertical() ? child.getLeft() : clamp(left);
        }

        private int clamp(int value) {
            // With height 800, TOP allows 0..800 and BOTTOM -800..0, so the content never goes
            // past its rest edge.
            return closeSign() > 0 ? Math.max(0, Math.min(value, range())) : Math.min(0, Math.max(value, -range()));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // The range check avoids dividing by zero before layout.
            if (callback != null && range() > 0) {
                callback.onDrag(Math.abs(offset(changedView)) / (double) range());
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            float velocity = (vertical() ? yvel : xvel) * closeSign();
            float rate = Math.abs(offset(releasedChild)) / (float) range();
            // A fling towards closing always closes; past half the range it closes unless flung
            // back faster than the threshold. With height 800, offset 500 (rate 0.625) released
            // slowly closes, while offset 100 closes only with a fast fling.
            closing = velocity > minFlingVelocity || (rate > CLOSE_RATE && velocity >= -minFlingVelocity);
            // Closed means fully off: top 800 for TOP, -800 for BOTTOM, when the height is 800.
            int target = closing ? range() * closeSign() : 0;
            if (vertical()) {
                dragHelper.settleCapturedViewAt(releasedChild.getLeft(), target);
            } else {
                dragHelper.settleCapturedViewAt(target, releasedChild.getTop());
            }
            // Starts the frames that computeScroll keeps going.
            ViewCompat.postInvalidateOnAnimation(DraggerView.this);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Idle follows each settle, so one release gives one onOpen or onClose.
            if (state == ViewDragHelper.STATE_IDLE && callback != null) {
                if (closing) {
                    callback.onClose();
                } else {
                    callback.onOpen();
                }
            }
        }
    }
}

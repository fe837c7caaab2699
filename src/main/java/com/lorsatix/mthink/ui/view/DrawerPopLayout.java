/*
 * Sets up the inherited sliding-menu drag machinery for a bottom panel: vertical, draggable from
 * any point, over the full height. Touches go straight to the drag helper; this class adds tap
 * detection above the panel and picks the release target in settleOffset, remembering whether it
 * is the off-screen one so onSettled can report the close once the settle ends.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lorsatix.mthink.ui.view.slidingmenu.SlidingMenu;

/**
 * A frame whose first child is a panel that pops up from the bottom: it rests part-way down
 * ({@link #REST_RATE} of the height from the top) and can be dragged up to fully open (top 0) or
 * down. Released, it settles fully open, back at rest, or (dragged or flung far enough down) off
 * the bottom, which counts as a click outside. A tap above the panel is a click outside too.
 * The dragging itself is the sliding menu's, turned vertical.
 */
public class DrawerPopLayout extends SlidingMenu {

    private static final float REST_RATE = 0.4f;

    private final int touchSlop;
    private final float minFlingVelocity;
    private View.OnClickListener outsideListener;
    private boolean closing;
    private float downX;
    private float downY;

    public DrawerPopLayout(Context context) {
        this(context, null);
    }

    public DrawerPopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        vertical = true;
        dragHelper.setEdgeTrackingEnabled(0);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Four times the helper's minimum, so only a decided fling overrides where the panel was
        // dropped.
        minFlingVelocity = dragHelper.getMinVelocity() * 4;
        panelOffset = -1;
    }

    public void setOnClickOutsideListener(View.OnClickListener listener) {
        this.outsideListener = listener;
    }

    /** How far the panel's top is below the fully open position: 0 or less when fully open. */
    public int getTopOffset() {
        View panel = panel();
        return panel != null ? panel.getTop() : 0;
    }

    @Override
    protected View panel() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    protected int dragRange() {
        return getHeight();
    }

    @Override
    protected boolean canCapture(boolean fromEdge) {
        // Any touch point may start a drag, not only one at an edge.
        return true;
    }

    private int restTop() {
        // E.g. height 1000 gives rest top 400, with any fraction cut off by the int cast.
        return (int) (getHeight() * REST_RATE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // panelOffset starts at -1, so only the first layout with a panel sets the rest position;
        // later layouts keep the value already held.
        if (panelOffset < 0 && panel() != null) {
            panelOffset = restTop();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The helper sees every event first; returning true below keeps the gesture here so
        // ACTION_UP arrives for the tap check.
        dragHelper.processTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // A tap moved less than the touch slop on both axes; it counts as outside only if
                // it started above the panel's current top.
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
    protected int settleOffset(int top, float yvel) {
        int rest = restTop();
        closing = false;
        // With height 1000 and rest 400: a downward fling closes from top 500 but lands at rest
        // from top 300; an upward fling takes 500 to rest and 300 to fully open. Without a fling,
        // a top past 700 closes, below 200 opens fully, anything else returns to rest.
        if (yvel > minFlingVelocity) {
            closing = top > rest;
            return closing ? getHeight() : rest;
        } else if (yvel < -minFlingVelocity) {
            return top > rest ? rest : 0;
        } else if (top > rest + (getHeight() - rest) / 2) {
            closing = true;
            return getHeight();
        }
        return top < rest / 2 ? 0 : rest;
    }

    @Override
    protected void onSettled() {
        // closing was set by the last settleOffset; clearing it stops a later settle from
        // reporting again.
        if (closing && outsideListener != null) {
            outsideListener.onClick(this);
        }
        closing = false;
    }
}

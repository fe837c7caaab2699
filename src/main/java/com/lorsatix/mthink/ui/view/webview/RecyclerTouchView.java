/*
 * RecyclerView that decides, gesture by gesture, whether to take touch events away from child
 * views registered through addChild, which getChildScrollYAt casts to WebView. On ACTION_DOWN it
 * records the pointer, its Y and whether the raw touch point lies inside a visible registered
 * child. Gestures outside every child get plain RecyclerView interception. Over a child, a
 * single-finger downward move is left to the child if the child under it is scrolled. Otherwise
 * RecyclerView's own intercept decision is taken; when that decision is yes, the event is fed to
 * onTouchEvent while false is still returned. ACTION_UP either ends a multi-touch gesture without
 * intercepting or ends a custom drag by handling the event and returning true.
 */
package com.lorsatix.mthink.ui.view.webview;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

import debug.Logger;

import androidx.core.view.MotionEventCompat;

 public class RecyclerTouchView  extends RecyclerView{

  public final boolean interceptEnabled = true;
    /**
     * The order of registration is the hit-test order; the first visible child that contains the
     * point is the one used.
     */
    private final ArrayList<View> childViews = new ArrayList();
    private float downPosition = 0.0F;
    /**
     * -1 means no usable pointer. The id is also used as a pointer index, so it is checked against
     * the pointer count before use.
     */
    private int activePointerId = -1;
    /**
     * True while RecyclerView's own interception accepted a move over a child; ACTION_UP uses it
     * to decide whether to handle the event and return true.
     */
    private boolean inCustomDrag = false;
    /**
     * Set once a move over a child carries more than one pointer, and kept until the next down or
     * up, so a pinch is not turned into a list drag at release.
     */
    private boolean multiTouched = false;
    private boolean eventOverChild = false;
    /**
     * Static and shared by every instance, so their contents are valid only until the next hit
     * test runs.
     */
    private static final Point tmpPoint = new Point();
    private static final Rect tmpRect = new Rect();

    public RecyclerTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    /**
     * Converts the action pointer to screen coordinates by adding the primary pointer's
     * raw-minus-local offset. For example, primary local (10,20) and raw (110,520) give an offset
     * of (100,500), so an action pointer at local (40,60) maps to (140,560). It returns the
     * scrollY of the first visible child whose global visible rect holds that point, or 0 when no
     * child matches, which callers treat the same as "at top".
     */
    private static int getChildScrollYAt(MotionEvent ev, ArrayList<View> children) {
        int index = ev.getActionIndex();
        float x = ev.getX(index) + ev.getRawX() - ev.getX();
        float y = ev.getY(index) + ev.getRawY() - ev.getY();
        Iterator<View> iterator = children.iterator();

        View webView;
        do {
            do {
                if(!iterator.hasNext()) {
                    return 0;
                }

                webView = (View)iterator.next();
            } while(!isViewVisible(webView));
            webView.getGlobalVisibleRect(tmpRect, tmpPoint);
        } while(!tmpRect.contains((int)x, (int)y));

        return ((WebView)webView).getScrollY();
    }

    private boolean isEventOverGlobalChild(MotionEvent ev) {
        // Returns false when the pointer count does not exceed activePointerId; for example, an id
        // of 1 with a single pointer. An id of -1 always passes, because the count is at least 1.
        if(MotionEventCompat.getPointerCount(ev) <= this.activePointerId) {
            return false;
        } else {
            // Uses the raw position of the primary pointer, not of the pointer that went down.
            float x = ev.getRawX();
            float y = ev.getRawY();
            Iterator<View> iterator = this.childViews.iterator();

            while(iterator.hasNext()) {
                View webView = (View)iterator.next();
                if(isViewVisible(webView)) {
                    webView.getGlobalVisibleRect(tmpRect, tmpPoint);
                    if(Logger.enabled) {
                        Logger.info("RecyclerTouchView", "isEventOverGlobalChild - left=" + tmpRect.left + ", right=" + tmpRect.right + ", x=" + x + ", top=" + tmpRect.top + ", bottom=" + tmpRect.bottom + ", y=" + y);
                    }

                    if(tmpRect.contains((int)x, (int)y)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

     @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // The masked action values 0, 1 and 2 are MotionEvent's ACTION_DOWN, ACTION_UP and
        // ACTION_MOVE.
        boolean isDown = action == 0;
        boolean isUp = action == 1;
        boolean isMove = action == 2;

        try {
            // Logging only; it does not change the result.
            switch(action) {
                case 0:
                    Logger.info("RecyclerTouchView", "onInterceptTouchEvent - [ACTION_DOWN], intercept");
                    break;
                case 1:
                    Logger.info("RecyclerTouchView", "onInterceptTouchEvent - [ACTION_UP], intercept");
                    break;
                case 2:
                    Logger.info("RecyclerTouchView", "onInterceptTouchEvent - [ACTION_MOVE], intercept");
            }

            if(isDown) {
                // The id is then used as an index in getY, so it must be below the pointer count.
                // Otherwise it resets to -1, which later skips the drag-direction check.
                this.activePointerId = MotionEventCompat.getPointerId(ev, MotionEventCompat.getActionIndex(ev));
                if(MotionEventCompat.getPointerCount(ev) > this.activePointerId) {
                    this.downPosition = MotionEventCompat.getY(ev, this.activePointerId);
                } else {
                    Logger.info("RecyclerTouchView", "onInterceptTouchEvent - [ACTION_DOWN], mActivePointerId is out of index");
                    this.activePointerId = -1;
                }

                // Fixed once per gesture at down; later moves do not re-test whether the pointer
                // is still over a child.
                this.eventOverChild = this.isEventOverGlobalChild(ev);
                this.multiTouched = false;
            } else if(isUp) {
                this.activePointerId = -1;
                // A gesture that became multi-touch over a child ends without intercepting, and
                // the flag is cleared for the next gesture.
                if(this.multiTouched) {
                    Logger.debug("RecyclerTouchView", "onInterceptTouchEvent - [ACTION_UP], mIsMultiTouched=" + this.multiTouched);
                    this.multiTouched = false;
                    return false;
                }

                // Finishing a drag that RecyclerView took over: the release is handed to
                // onTouchEvent, and true claims the event.
                if(this.inCustomDrag) {
                    Logger.debug("RecyclerTouchView", "onInterceptTouchEvent - [ACTION_UP], mInCustomDrag=false, onTouchEvent, return TRUE");
                    this.inCustomDrag = false;
                    this.onTouchEvent(ev);
                    return true;
                }
            }

            Logger.debug("RecyclerTouchView", "onInterceptTouchEvent - mIsEventOverChild=" + this.eventOverChild);
            if(!this.eventOverChild) {
                // Outside any child this view behaves as a plain RecyclerView, and stale drag
                // state is dropped.
                this.inCustomDrag = false;
                return super.onInterceptTouchEvent(ev);
            } else {
                if(isMove) {
                    // True also when no registered child lies under the pointer, because
                    // getChildScrollYAt then returns 0.
                    boolean topChildScrollAtTop = this.eventOverChild && getChildScrollYAt(ev, this.childViews) == 0;
                    boolean multiTouch = ev.getPointerCount() > 1;
                    if(!this.multiTouched) {
                        // Sticky: once a second pointer was seen, later single-pointer moves keep
                        // it set.
                        this.multiTouched = multiTouch && this.eventOverChild;
                    }

                    // A downward drag over a scrolled child is left to the child
                    if(!topChildScrollAtTop && !multiTouch) {
                        // Example: down at y = 300 and now at y = 350 gives 300 - 350 = -50, a
                        // downward drag, so false is returned and the scrolled child keeps the
                        // gesture.
                        int pointerIndex = this.activePointerId == -1?-1:MotionEventCompat.findPointerIndex(ev, this.activePointerId);
                        if(pointerIndex != -1) {
                            float y = MotionEventCompat.getY(ev, pointerIndex);
                            if(this.downPosition - y < 0.0F) {
                                return false;
                            }
                        }
                    }
                }

                // Scrolling is driven by calling onTouchEvent directly rather than by returning
                // true, so the child keeps receiving the event stream as well.
                this.inCustomDrag = super.onInterceptTouchEvent(ev);
                if(this.inCustomDrag) {
                    Logger.debug("RecyclerTouchView", "onInterceptTouchEvent - mInCustomDrag=TRUE, onTouchEvent");
                    this.onTouchEvent(ev);
                } else {
                    Logger.debug("RecyclerTouchView", "onInterceptTouchEvent - return FALSE");
                }

                return false;
            }
        } catch (Exception e) {
            Logger.error("RecyclerTouchView", "onInterceptTouchEvent - Exception=" + e.getMessage(), e);
        }

        return false;
    }

    private static boolean isViewVisible(View view) {
        // A hidden view still counts as a hit target while an animation is attached to it.
        return view.getVisibility() == View.VISIBLE || view.getAnimation() != null;
    }

    public void addChild(View view) {
        // Entries are not deduplicated; a view added twice is simply tested twice.
        this.childViews.add(view);
    }
}

/*
 * ScrollView counterpart of the list's touch routing: it lets registered WebView children keep a
 * single-finger downward drag while they are scrolled, and otherwise follows ScrollView's own
 * intercept decision, feeding accepted moves to onTouchEvent while returning false. The flag roles
 * are swapped here. inCustomDrag records a multi-touch move over a child and makes ACTION_UP
 * return false. multiTouched holds ScrollView's intercept result and makes ACTION_UP handle the
 * event and return true. Down clears inCustomDrag, and a gesture outside the children clears
 * multiTouched.
 */
package com.lorsatix.mthink.ui.view.webview;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Iterator;

import debug.Logger;

import androidx.core.view.MotionEventCompat;

public class ScrollTouchView extends ScrollView {
	/**
	 * Registered children, tested in insertion order; getChildScrollYAt requires each to be a
	 * WebView.
	 */
	private final ArrayList<View> childViews = new ArrayList();
    private float downPosition = 0.0F;
    /**
     * -1 means no usable pointer; the id doubles as a pointer index and is range-checked first.
     */
    private int activePointerId = -1;
    private boolean inCustomDrag = false;
    private boolean multiTouched = false;
    private boolean eventOverChild = false;
    private static final Point tmpPoint = new Point();
    private static final Rect tmpRect = new Rect();
	
	public ScrollTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    /**
     * Same mapping as the list version: the primary pointer's raw-minus-local offset shifts the
     * action pointer to screen coordinates. It returns the matched child's scrollY, or 0 when
     * nothing matches.
     */
    private static int getChildScrollYAt(MotionEvent ev, ArrayList<View> children) {
        int index = ev.getActionIndex();
        float x = ev.getX(index) + (ev.getRawX() - ev.getX());
        float y = ev.getY(index) + (ev.getRawY() - ev.getY());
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

    private boolean isEventOverChild(MotionEvent ev) {
        // An id of -1 always passes this check; a larger id with too few pointers counts as not
        // over a child.
        if(MotionEventCompat.getPointerCount(ev) <= this.activePointerId) {
            return false;
        } else {
            float x = ev.getRawX();
            float y = ev.getRawY();
            Iterator<View> iterator = this.childViews.iterator();

            while(iterator.hasNext()) {
                View webView = (View)iterator.next();
                if(isViewVisible(webView)) {
                    webView.getGlobalVisibleRect(tmpRect, tmpPoint);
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
        boolean isDown = action == 0;
        boolean isUp = action == 1;
        boolean isMove = action == 2;

        try {

            if(isDown) {
                // The id is also used as the index for getY, so it is checked against the pointer
                // count first.
                this.activePointerId = MotionEventCompat.getPointerId(ev, MotionEventCompat.getActionIndex(ev));
                if(MotionEventCompat.getPointerCount(ev) > this.activePointerId) {
                    this.downPosition = MotionEventCompat.getY(ev, this.activePointerId);
                } else {
                    this.activePointerId = -1;
                }

                // Decided once at down and kept for every later event of the gesture.
                this.eventOverChild = this.isEventOverChild(ev);
                this.inCustomDrag = false;
            } else if(isUp) {
                this.activePointerId = -1;
                // Here this flag marks a gesture that went multi-touch over a child, so release is
                // not intercepted.
                if(this.inCustomDrag) {
                    this.inCustomDrag = false;
                    return false;
                }

                // Here this flag holds ScrollView's earlier acceptance, so release is handled and
                // claimed.
                if(this.multiTouched) {
                    this.multiTouched = false;
                    this.onTouchEvent(ev);
                    return true;
                }
            }

            if(!this.eventOverChild) {
                this.multiTouched = false;
                return super.onInterceptTouchEvent(ev);
            } else {
                if(isMove) {
                    // A missing child under the pointer also yields 0 and so counts as "at top".
                    boolean topChildScrollAtTop = this.eventOverChild && getChildScrollYAt(ev, this.childViews) == 0;
                    boolean multiTouch = ev.getPointerCount() > 1;
                    if(!this.inCustomDrag) {
                        // Once set by a second pointer, it stays set until the next down or up.
                        this.inCustomDrag = multiTouch && this.eventOverChild;
                    }

                    // A downward drag over a scrolled child is left to the child
                    if(!topChildScrollAtTop && !multiTouch) {
                        // With down at 300 and y now 340, 300 - 340 = -40 is negative, so the
                        // downward drag is left to the scrolled child.
                        int pointerIndex = this.activePointerId == -1?-1:MotionEventCompat.findPointerIndex(ev, this.activePointerId);
                        if(pointerIndex != -1) {
                            float y = MotionEventCompat.getY(ev, pointerIndex);
                            if(this.downPosition - y < 0.0F) {
                                return false;
                            }
                        }
                    }
                }

                // ScrollView is scrolled through a direct onTouchEvent call, and false still lets
                // the child receive the event.
                this.multiTouched = super.onInterceptTouchEvent(ev);
                if(this.multiTouched) {
                    this.onTouchEvent(ev);
                }

                return false;
            }
        } catch (Exception e) {
            // Errors, including a failed WebView cast, are logged, and the event is not
            // intercepted.
            Logger.error("ScrollTouchView", "onInterceptTouchEvent - Exception=" + e.getMessage(), e);
            return false;
        }
    }

    private static boolean isViewVisible(View view) {
        // Views with an attached animation count as visible even when hidden.
        return view.getVisibility() == View.VISIBLE || view.getAnimation() != null;
    }

    /**
     * No duplicate check is made.
     */
    public void addChild(View view) {
        this.childViews.add(view);
    }
}

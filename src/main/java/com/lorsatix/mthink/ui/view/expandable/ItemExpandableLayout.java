/*
 * Shows and hides the second child of a vertical layout by animating its layout height between
 * zero and its measured height. At the end it restores WRAP_CONTENT so later content changes still
 * size it. expand and collapse flip the expanded flag at once, cancel any running animation and
 * start a new one through animateHeight, so the shared animator field holds at most one live
 * animator. collapseImmediately sets the collapsed state with no animation, and the content starts
 * hidden once inflation finishes.
 */
package com.lorsatix.mthink.ui.view.expandable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical row whose first child is the always-shown header and whose second child is the
 * content, hidden until expanded. Expanding and collapsing animate the content's height.
 */
public class ItemExpandableLayout extends LinearLayout {

    /**
     * Animation length in milliseconds, used for both directions.
     */
    private static final long DURATION = 200;

    /**
     * Reports the target state as soon as expand or collapse is called, not when its animation
     * ends.
     */
    private boolean expanded;
    private boolean expandable = true;
    private ValueAnimator animator;

    public ItemExpandableLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ItemExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        // Hidden here so the row starts collapsed whatever visibility the XML gives; a child added
        // later from code is not hidden by this.
        super.onFinishInflate();
        View content = getContentLayout();
        if (content != null) {
            content.setVisibility(GONE);
        }
    }

    /** The second child: the part shown only while expanded. */
    public View getContentLayout() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** While disabled, expand() does nothing. */
    public void setEnableExpandable(boolean enable) {
        this.expandable = enable;
    }

    public void expand() {
        final View content = getContentLayout();
        if (expanded || !expandable || content == null) {
            return;
        }
        expanded = true;
        cancelAnimation();
        // Measures the content at the row's inner width and unbounded height to learn its natural
        // height. For example, a 400 px wide row with 16 px padding on each side measures it at
        // exactly 368 px wide.
        content.measure(MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        animateHeight(content, 0, content.getMeasuredHeight(), false);
    }

    public void collapse() {
        final View content = getContentLayout();
        if (!expanded || content == null) {
            return;
        }
        expanded = false;
        cancelAnimation();
        // Starts from the current laid-out height, so a collapse that interrupts an expand shrinks
        // from wherever the expand had reached.
        animateHeight(content, content.getHeight(), 0, true);
    }

    public void collapseImmediately() {
        final View content = getContentLayout();
        // Unlike collapse, this runs even when already collapsed or when there is no content.
        expanded = false;
        cancelAnimation();
        if (content != null) {
            content.setVisibility(GONE);
            ViewGroup.LayoutParams params = content.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            content.setLayoutParams(params);
        }
    }

    /**
     * The height is set to from before the content is made visible, so it appears at the start
     * height rather than at its full wrapped height.
     */
    private void animateHeight(final View content, int from, int to, final boolean hideAtEnd) {
        final ViewGroup.LayoutParams params = content.getLayoutParams();
        params.height = from;
        content.setLayoutParams(params);
        content.setVisibility(VISIBLE);
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                content.setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // One flag per animator: a cancelled run still gets onAnimationEnd, and must not reset
            // the height or hide the content, because the call that cancelled it has already
            // started the next animation or set the final state.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                // Restores WRAP_CONTENT so the expanded content can resize with its children.
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                content.setLayoutParams(params);
                if (hideAtEnd) {
                    content.setVisibility(GONE);
                }
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            // Cancelling runs the listener's cancel path above, so the old run's end handler does
            // nothing.
            animator.cancel();
            animator = null;
        }
    }
}

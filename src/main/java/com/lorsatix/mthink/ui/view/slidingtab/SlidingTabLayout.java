/*
 * Keeps a row of equal-width tab views in step with a ViewPager. setViewPager clears the row,
 * inflates one tab per adapter page and hooks a PageListener into the pager. From then on every
 * pager callback moves the TabStrip's indicator and the scroll position, then goes on to the
 * listener set with setOnPageChangeListener. The TabStrip holds the only drawing state, a page
 * position and a fractional offset, and repaints from it in the colorizer's colours.
 * setCustomTabView must come before setViewPager, which inflates with that id at once; the
 * colorizer may come at any time, and nothing is drawn without it.
 */
package com.lorsatix.mthink.ui.view.slidingtab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page of a view pager, each inflated from the custom tab layout and
 * sharing the row's width. A tap on a tab shows its page. An indicator line under the tabs
 * follows the pager as it scrolls, and dividers separate the tabs, in the colours the colorizer
 * gives per position. Page changes are passed on to the listener set here.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Asked for colours by position on every draw: the indicator colour for the current page and,
     * mid-scroll, for the next one, and a divider colour for each tab but the last.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    /**
     * Sole child of this scroll view, holding the tab views in adapter order, so a child's index
     * equals its page position.
     */
    private final TabStrip tabStrip;
    /**
     * Layout resource inflated for each tab; stays 0 until setCustomTabView is called.
     */
    private int tabViewLayoutId;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the viewport's width, so the weighted tabs split the
        // visible width instead of collapsing.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabView(int layoutResId) {
        this.tabViewLayoutId = layoutResId;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.colorizer = colorizer;
        // Repaints at once so a new colorizer shows without waiting for a scroll.
        tabStrip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Old tabs go first, so a second call, or a null pager, leaves no stale tabs behind.
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            // The pager reports every scroll, selection and state change to this listener, which
            // keeps the tabs in step.
            viewPager.addOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    public int getTabViewCount() {
        return tabStrip.getChildCount();
    }

    public View getTabView(int position) {
        return tabStrip.getChildAt(position);
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A pager without an adapter gets no tabs, but the strip is still told the current item
        // below.
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            View tabView = inflater.inflate(tabViewLayoutId, tabStrip, false);
            // Width 0 with weight 1 gives every tab the same share of the strip, e.g. three tabs
            // in 900 px get 300 px each.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            // Copied into a final local so each click listener keeps its own page index, not the
            // loop's last value.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView, params);
        }
        // Places the indicator under the pager's current page before any scroll has happened;
        // otherwise it would sit at position 0.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    /**
     * Scrolls so that the point offset of the way across the tab sits at the left edge: a tab at
     * left 200 and 100 wide with offset 0.5 gives scrollTo(250). HorizontalScrollView clamps this
     * to its scroll range, so while all tabs fit the row stays put. A position with no tab does
     * nothing.
     */
    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        /**
         * Last state from onPageScrollStateChanged; starts at 0, which is
         * ViewPager.SCROLL_STATE_IDLE.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.onPageScrolled(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only when idle, e.g. after an instant setCurrentItem, does the selection move the
            // indicator here; during a drag or settle onPageScrolled is already moving it, and
            // jumping to the new page would run ahead of the animation.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0f);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /** The tabs' row; draws the indicator under the selected tab and dividers between tabs. */
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int indicatorHeight;
        private final int dividerWidth;
        private TabColorizer colorizer;
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default when it has nothing of its own to draw; without
            // this the indicator and dividers would never appear.
            setWillNotDraw(false);
            float density = getResources().getDisplayMetrics().density;
            // 3 dp in pixels, e.g. 6 px at density 2.
            indicatorHeight = Math.round(3 * density);
            // One dp rounded, but never below 1 px, so a low density such as 0.4 still shows
            // dividers.
            dividerWidth = Math.max(1, Math.round(density));
        }

        void onPageScrolled(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        /**
         * Draws the indicator as a bar along the strip's bottom edge, then a divider on the right
         * edge of every tab but the last. Nothing is drawn while there are no tabs or no
         * colorizer.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            int count = getChildCount();
            if (count == 0 || colorizer == null) {
                return;
            }
            int height = getHeight();
            // Clamped so a position past the last tab still finds a view; the colour below is
            // still asked for the unclamped position.
            View selected = getChildAt(Math.min(position, count - 1));
            float left = selected.getLeft();
            float right = selected.getRight();
            int color = colorizer.getIndicatorColor(position);
            // Mid-scroll the bar slides toward the next tab: with offset 0.25, a tab spanning 0 to
            // 100 and the next 100 to 200, left becomes 25 and right 125. The last tab has no next
            // one, so it is drawn as is.
            if (offset > 0f && position < count - 1) {
                View next = getChildAt(position + 1);
                left = offset * next.getLeft() + (1f - offset) * left;
                right = offset * next.getRight() + (1f - offset) * right;
                // The next tab's colour is weighted by offset, so the blend reaches that colour as
                // the page arrives.
                color = blend(colorizer.getIndicatorColor(position + 1), color, offset);
            }
            paint.setColor(color);
            canvas.drawRect(left, height - indicatorHeight, right, height, paint);

            // Dividers leave a quarter of the height free above and below, e.g. 12 to 36 on a 48
            // px strip; each is dividerWidth wide, centred on the tab's right edge.
            int inset = height / 4;
            for (int i = 0; i < count - 1; i++) {
                View tab = getChildAt(i);
                paint.setColor(colorizer.getDividerColor(i));
                canvas.drawRect(tab.getRight() - dividerWidth / 2f, inset, tab.getRight() + dividerWidth / 2f, height - inset, paint);
            }
        }

        /** {@code first} weighted by {@code ratio}, {@code second} by the rest, channel by channel. */
        private static int blend(int first, int second, float ratio) {
            // Works on all four 8-bit channels of the packed colour, alpha included; with ratio
            // 0.25, channel values 200 and 100 give round(50 + 75) = 125. Each result stays within
            // 0 to 255, so no channel spills into its neighbour.
            int result = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                int a = (first >>> shift) & 0xFF;
                int b = (second >>> shift) & 0xFF;
                result |= Math.round(a * ratio + b * (1f - ratio)) << shift;
            }
            return result;
        }
    }
}

/*
 * Runs a search screen: a text field sits above a paged set of search fragments, one per tab, in
 * the order feed, chat, calendar. The feed tab is always built; chat and calendar are added only
 * when FeatureConfig enables them, and chat also needs a device flag. Each keystroke passes the
 * query to the visible fragment's subtitle, and each page switch passes the current text to the
 * new page. Closing, by back button or back press, goes through onInit, which fades the pager,
 * hides the keyboard and finishes the activity with a slide-out.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.settings.AppConfig;
import app.settings2.FeatureConfig;
import app.util.InputUtils;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.TabItemTextView;
import com.lorsatix.mthink.ui.view.slidingtab.SlidingTabLayout;
import debug.Logger;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends TTTalkActivity {

    private View searchLayout;
	private EditText searchEditText = null;
	private Button backButton = null;
	private Button deleteButton = null;
	private ViewPager viewPager = null;
	private SlidingTabLayout tabLayout = null;
	private List<TabInfo> tabInfos = new ArrayList<TabInfo>();
	private ViewPagerAdapter pagerAdapter = null;
    /**
     * Set true whenever the keyboard may be showing (a touch on the field or the delete button)
     * and cleared once it is hidden. It starts true, so the first close always asks for the
     * keyboard to be hidden.
     */
    private boolean keyboardPending = true;

	/**
	 * The back button uses the same animated close as a back press. Delete reopens the keyboard
	 * and clears the field, and through textWatcher that also clears the current fragment's
	 * subtitle.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			int viewId = view.getId();
			if (viewId == R.id.title_left_button) {
                onInit();
			} else if (viewId == R.id.btn_delete_search) {
                InputUtils.showKeyboard(SearchActivity.this, searchEditText,null);
                keyboardPending = true;
				searchEditText.setText("");
			}
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// getItem returns the instance stored in tabInfos rather than building a new one, so
			// the subtitle reaches the fragment the pager is showing.
			int position = viewPager.getCurrentItem();
			TitledFragment fragment = (TitledFragment) pagerAdapter.getItem(position);
			if (fragment != null) {
				fragment.setSubtitle(s);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Only the tab at the given index is marked selected; an index outside the tab count leaves
	 * every tab deselected. Called on create and on each page change so the highlight follows the
	 * pager.
	 */
	private void selectTab(final int tab) {

		int tabViews = tabLayout.getTabViewCount();
		for (int index = 0; index < tabViews; ++index) {
			TabItemTextView tabItem = (TabItemTextView) tabLayout.getTabView(index);
			if (index == tab) {
				tabItem.setSelected(true);
			} else {
				tabItem.setSelected(false);
			}
		}
	}

	/**
	 * search_tab_id is the string resource id of a tab title, such as
	 * R.string.search_tab_calendar, not a position; findTabIndex resolves it after the tabs are
	 * built.
	 */
	public static void start(final Activity activity, final int search_tab_id) {
		Intent intent = new Intent(activity, SearchActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("com.lorsatix.mthink.search_tab", search_tab_id);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_from_top, R.anim.hold);
	}

	/**
	 * Resolves the title text and compares it with each tab's label. It falls back to 0, the feed
	 * tab, when nothing matches, for example when the calendar tab is asked for but calendar is
	 * disabled.
	 */
	private int findTabIndex(int tabId) {
		Resources resources = getResources();
		String title = resources.getString(tabId);
		int tabViews = tabLayout.getTabViewCount();
		for (int index = 0; index < tabViews; ++index) {
			TabItemTextView tabItem = (TabItemTextView) tabLayout.getTabView(index);
			String tabTitle = tabItem.getTabTextString();
			if (title.equals(tabTitle)) {
				return index;
			}
		}

		return 0;
	}

	/**
	 * Fades the pager from full to 0.1 alpha over 100 ms and finishes only when the fade ends. The
	 * tinted background is cleared and the keyboard hidden straight away.
	 */
	@Override
	public void onInit() {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.1f);
        animation.setDuration(100);
        animation.setStartOffset(0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation does not fill after, so the pager would return to full opacity
                // when it ends; hiding it first stops it from reappearing before the exit
                // transition.
                viewPager.setVisibility(View.INVISIBLE);
                finish();
                overridePendingTransition(R.anim.hold, R.anim.slide_to_top);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        viewPager.setAnimation(animation);
        searchLayout.setBackgroundColor(Color.parseColor("#00000000"));

        hideSoftInput();
    }

    /**
     * The keyboardPending guard means repeated closes call hideKeyboard only once until the field
     * is touched again.
     */
    public void hideSoftInput(){
        if (keyboardPending) {
            InputUtils.hideKeyboard(SearchActivity.this, searchEditText);
            keyboardPending = false;
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Resources resources = getResources();
        searchLayout = ViewFinder.findActivityView(this, R.id.search_layout);
        searchLayout.setBackgroundColor(Color.parseColor("#11000000"));

        searchEditText = (EditText) ViewFinder.findActivityView(this, R.id.edit_text_search);
		searchEditText.addTextChangedListener(textWatcher);
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                keyboardPending = true;
                return false;
            }
        });
		deleteButton = (Button) ViewFinder.findActivityView(this, R.id.btn_delete_search);
		backButton = (Button) ViewFinder.findActivityView(this, R.id.title_left_button);

		deleteButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);

		FeatureConfig featureConfig = FeatureConfig.getInstance();
		final boolean calendarEnabled = featureConfig.containsOrder(3);
		final boolean chatEnabled = featureConfig.containsOrder(1);

		// Search feed always enabled
		int selectedColor = resources.getColor(R.color.title_bar_background_color);
		// Positions in tabInfos double as pager positions and tab view indexes, so the order of
		// these adds sets the label indexes used below.
		tabInfos.add(new TabInfo(SearchFeedFragment.newInstance(), selectedColor, Color.WHITE));

		if (chatEnabled && AppConfig.DeviceInfo.isTypeThreeEnabled()) {
			tabInfos.add(new TabInfo(SearchChatFragment.newInstance(), selectedColor, Color.WHITE));
		}

		if (calendarEnabled) {
			tabInfos.add(new TabInfo(SearchCalendarFragment.newInstance(), selectedColor, Color.WHITE));
		}

		pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), tabInfos);

		viewPager = (ViewPager) findViewById(R.id.pager);
		// An off-screen limit equal to the tab count keeps every page's fragment alive while the
		// user switches tabs.
		viewPager.setOffscreenPageLimit(tabInfos.size());
		viewPager.setAdapter(pagerAdapter);

		tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
		tabLayout.setBackgroundColor(Color.WHITE);
		tabLayout.setCustomTabView(R.layout.layout_tab_item_text);

		tabLayout.setViewPager(viewPager);
		// The adapter also listens for page changes, which is how onPageSelected keeps the tab
		// highlight and subtitle in step.
		tabLayout.setOnPageChangeListener(pagerAdapter);

		tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return tabInfos.get(position).getIndicatorColor();
			}

			@Override
			public int getDividerColor(int position) {
				return tabInfos.get(position).getDividerColor();
			}
		});

		selectedColor = resources.getColor(R.color.title_bar_background_color);
		int unselectedColor = resources.getColor(R.color.color_gray_dark);
		TabItemTextView feedItem = (TabItemTextView) tabLayout.getTabView(0);
		feedItem.setText(R.string.search_tab_feed).setColors(selectedColor, unselectedColor);

		// The calendar tab sits at 2 when chat is present and at 1 otherwise. These conditions
		// must match the ones used to build tabInfos, or labels land on the wrong tab views.
		int calendarTabIndex = 1;
		if (chatEnabled && AppConfig.DeviceInfo.isTypeThreeEnabled()) {
			calendarTabIndex = 2;
			TabItemTextView chatItem = (TabItemTextView) tabLayout.getTabView(1);
			chatItem.setText(R.string.search_tab_chat).setColors(selectedColor, unselectedColor);
		}

        if (calendarEnabled) {
            TabItemTextView calendarItem = (TabItemTextView) tabLayout.getTabView(calendarTabIndex);
            calendarItem.setText(R.string.search_tab_calendar).setColors(selectedColor, unselectedColor);
        }

		// The default is the feed title id, so starting without the extra opens the feed tab.
		int defaultIndex = getIntent().getIntExtra("com.lorsatix.mthink.search_tab", R.string.search_tab_feed);
		int position = findTabIndex(defaultIndex);

		selectTab(position);

        searchEditText.setHint(R.string.search_tab_hint_search);
		viewPager.setCurrentItem(position);

        // With a delay of 0 the fade-in runs after onCreate returns, on a later pass of the
        // main-thread queue; fillAfter keeps the pager fully opaque afterwards.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {

                AlphaAnimation animation = new AlphaAnimation(0.0f, 1f);
                animation.setDuration(400);
                animation.setStartOffset(0);
                animation.setFillAfter(true);
                viewPager.setAnimation(animation);
            }
        }, 0);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Detaches the watcher so no late text events reach a pager or adapter that belongs to a
		// destroyed activity.
		searchEditText.removeTextChangedListener(textWatcher);
	}

	@Override
	public int getInvalidId() {
		return 70;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.search_activity;
	}

	@Override
	public void onBackPressed() {
        // Routes back through the animated close instead of finishing at once.
        onInit();
	}

	/**
	 * Pairs each page's fragment with its colors; onCreate passes the title bar color as the
	 * divider color and white as the indicator color.
	 */
	private class TabInfo {
		private final TitledFragment fragment;
		private final int dividerColor;
		private final int indicatorColor;

		public TabInfo(final TitledFragment fragment, final int dividerColor, final int indicatorColor) {
			this.fragment = fragment;
			this.dividerColor = dividerColor;
			this.indicatorColor = indicatorColor;
		}

		public int getIndicatorColor() {
			return indicatorColor;
		}

		public TitledFragment getFragment() {
			return fragment;
		}

		public int getDividerColor() {
			return dividerColor;
		}
	}

	private class ViewPagerAdapter extends FragmentPagerAdapter
			implements ViewPager.OnPageChangeListener {
		private List<TabInfo> tabs;
		/**
		 * Both positions stay -1 until the first page selection.
		 */
		private int currentPosition = -1;
		private int previousPosition = -1;

		public ViewPagerAdapter(final FragmentManager fragmentManager, final List<TabInfo> tabs) {
			super(fragmentManager);

			this.tabs = tabs;
		}

		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(final int position) {
			if (Logger.enabled) {
				Logger.log("SearchActivity", "onPageSelected - ViewPager, position=" + position);
			}

			previousPosition = currentPosition;
			currentPosition = position;

			selectTab(position);
			// Passes the current query to the newly shown page so it reflects text typed while
			// another page was visible.
			TitledFragment fragment = (TitledFragment) pagerAdapter.getItem(position);
			if (fragment != null) {
				fragment.setSubtitle(searchEditText.getText().toString());
			}
		}

		@Override
		public void onPageScrollStateChanged(final int state) {
			if (Logger.enabled) {
				Logger.log("SearchActivity", "onPageScrollStateChanged - ViewPager, state=" + state);
			}
		}

		@Override
		public Fragment getItem(final int position) {
			if (Logger.enabled) {
				Logger.log("SearchActivity", "ViewPagerAdapter.getItem - position=" + position);
			}

			// Returns the same stored instance on every call, one per tab.
			return tabs.get(position).getFragment();
		}

		@Override
		public int getCount() {
			return tabs.size();
		}
	}
}

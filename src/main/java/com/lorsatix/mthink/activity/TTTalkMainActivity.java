/*
 * Runs the main screen. onCreate turns FeatureConfig's active order into the features list, and
 * that list drives the tab views, the pager adapter, the titles and the icons. features, tabViews
 * and pager positions share one index. Tab fragments announce themselves through onEvent and
 * receive their listeners there. selectTab keeps the highlighted tab, the chat edit button, the
 * title and the calendar load in step with the pager. Drawer rows, notification intents and the
 * channel picker result end in showFeeds or in other activities. feedMode, feedKey and feedTitle
 * remember the requested feed view until the feed fragment exists or is shown again.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.NotificationController;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.mqtt.service.MQTTNServiceWatcher;
import com.lorsatix.mthink.settings.DefaultSettings;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.SlidingPageStack;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.TabItemView;

import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.http.HttpRequests;
import app.http.ServerApis;
import app.http.TaskUtils;
import app.http.UploadCallback;
import app.profile.NetworkMonitor;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.StatusResponse;
import app.response.TicketResponse;
import app.response.UserIdResponse;
import app.settings.AppConfig;
import app.settings2.FeatureConfig;
import app.settings2.Preferences;
import app.settings2.SettingsStore;
import app.util.AppUtils;
import app.util.StringTruncator;
import debug.Logger;

import java.util.ArrayList;

/**
 * The main screen: one tab per feature in FeatureConfig's active order (0 feeds, 1 chat rooms,
 * 2 alerts, 3 calendar, 4 members, 5 dashboard), the side menu in a drawer, and the overlay page
 * stack for the new-chat member picker. Notification intents that reach it in the background are
 * routed the way NotificationActivity routes them in the foreground.
 */
public class TTTalkMainActivity extends TTTalkActivity {
    private static final String TAG = "TTTalkMainActivity";
    /**
     * Request code used to start ChannelActivity; onActivityResult reacts only to this code.
     */
    private static final int REQ_CODE_CHANNEL = 1;

    /**
     * Feature ids as FeatureConfig delivers them; onCreate drops any id outside 0..5, so these six
     * are the only values features can hold.
     */
    private static final int FEATURE_FEED = 0;
    private static final int FEATURE_CHAT = 1;
    private static final int FEATURE_ALERT = 2;
    private static final int FEATURE_CALENDAR = 3;
    private static final int FEATURE_MEMBER = 4;
    private static final int FEATURE_DASHBOARD = 5;

    private DrawerLayout drawerLayout = null;
    private ViewPager viewPager = null;
    private ViewGroup tabBar = null;
    private TextView titleText = null;
    /** Shown on the chat tab: puts the chat list in its selection mode (leave several rooms). */
    private Button chatEditButton = null;
    /**
     * Overlay pages go into one_pane above the main layout. While it holds pages, back pops them
     * and the drawer stays locked.
     */
    private SlidingPageStack pageStack = null;

    /** Feature id of each tab, in tab order. */
    private final ArrayList<Integer> features = new ArrayList<Integer>();
    /**
     * Parallel to features: tabViews.get(i) is the tab for features.get(i) and for pager position
     * i.
     */
    private final ArrayList<TabItemView> tabViews = new ArrayList<TabItemView>();

    /**
     * Set only in onEvent and null until those fragments attach, so every use checks for null.
     */
    private FeedListFragment feedList = null;
    private ChattListFragment chatList = null;
    /**
     * The feed view last asked for through showFeeds. onEvent replays mode and key into a feed
     * fragment that attaches later, and selectTab shows feedTitle, with null falling back to the
     * tab's own title.
     */
    private int feedMode = FeedListFragment.MODE_ALL;
    private String feedKey = null;
    private String feedTitle = null;

    private SettingsStore preferences = null;
    /**
     * Kept so confirmLogout can ignore new taps while a logout request is still running.
     */
    private HttpRequests.HttpTaskAsync logoutTask = null;

    @Override
    public int getInvalidId() {
        return 10;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.main_activity;
    }

    /**
     * True while this screen shows the feed tab.
     */
    public boolean isFeedListVisible() {
        return isVisible() && currentFeature() == FEATURE_FEED;
    }

    /**
     * Unlike isFeedListVisible, this checks only the pager's current tab and not whether the
     * screen is visible.
     */
    public boolean isNotificationTabSelected() {
        return currentFeature() == FEATURE_ALERT;
    }

    /**
     * index is a position in FeatureConfig's active order (as FeatureConfig gives it for a
     * feature); it is mapped to the tab of that feature, and ignored when there is none.
     */
    public void setCurrentTab(int index) {
        // Example: with features [1, 0, 3], when getActiveOrderAt(index) yields 0, indexOf gives 1
        // and the pager moves to its second page. An id that has no tab gives -1 and nothing
        // changes.
        int position = features.indexOf(FeatureConfig.getInstance().getActiveOrderAt(index));
        if (position >= 0) {
            viewPager.setCurrentItem(position);
        }
    }

    /**
     * Returns -1 before onCreate has built the pager or when no valid feature exists. Callers
     * compare the result with feature ids, so -1 matches none of them.
     */
    private int currentFeature() {
        if (viewPager == null || features.isEmpty()) {
            return -1;
        }
        // The pager position indexes features directly because the adapter's count is
        // features.size().
        return features.get(viewPager.getCurrentItem());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come first: onResume, the menu handlers and the push-token code all read
        // preferences.
        preferences = SettingsStore.getInstance(this);

        drawerLayout = (DrawerLayout) ViewFinder.findActivityView(this, R.id.drawer_layout);
        View mainLayout = ViewFinder.findActivityView(this, R.id.layout_main);
        pageStack = new SlidingPageStack(this, ViewFinder.findActivityView(this, R.id.one_pane), mainLayout);

        View titleLayout = ViewFinder.findActivityView(this, R.id.layout_title);
        titleText = (TextView) ViewFinder.findChildView(titleLayout, R.id.title_title_text);
        Button leftButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_left_button);
        Button rightButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_right_button);
        leftButton.setBackgroundResource(R.drawable.btn_title_menu_selector);
        rightButton.setBackgroundResource(R.drawable.btn_title_search_selector);
        rightButton.setVisibility(View.VISIBLE);
        // Both title buttons and the edit button share clickListener, which tells them apart by
        // view id.
        leftButton.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);
        // selectTab shows this button only on the chat tab.
        chatEditButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_sub_right_button);
        chatEditButton.setOnClickListener(clickListener);

        // side menu
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the FragmentManager already holds the menu, so it is reused rather than
        // added twice. The listener is set on both paths so a restored menu also reports here.
        SlidingMenuFragment menu = (SlidingMenuFragment) fragmentManager.findFragmentById(R.id.layout_sliding_menu);
        if (menu == null) {
            menu = SlidingMenuFragment.newInstance();
            fragmentManager.beginTransaction().add(R.id.layout_sliding_menu, menu).commit();
        }
        menu.setMenuActionListener(menuListener);

        // tabs
        for (Integer feature : FeatureConfig.getInstance().getActiveOrder()) {
            // Unknown ids are skipped, which keeps features, tabViews and pager pages the same
            // length. Example: an active order of [0, 7, 1] gives features [0, 1].
            if (feature >= FEATURE_FEED && feature <= FEATURE_DASHBOARD) {
                features.add(feature);
            }
        }
        tabBar = (ViewGroup) ViewFinder.findActivityView(this, R.id.layout_tab_bar);
        for (int i = 0; i < features.size(); i++) {
            TabItemView tab = (TabItemView) getLayoutInflater().inflate(R.layout.layout_tab_item, tabBar, false);
            // First icon for the normal state, second for the selected state; TabItemView picks
            // one when setSelected changes.
            tab.setIcons(tabIcon(features.get(i), false), tabIcon(features.get(i), true));
            // Captured per iteration, so each tab moves the pager to its own position; the page
            // change listener then calls selectTab.
            final int position = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabBar.addView(tab);
            tabViews.add(tab);
        }

        viewPager = (ViewPager) ViewFinder.findActivityView(this, R.id.pager);
        // Every tab stays attached, so lists keep their state and listeners while hidden.
        viewPager.setOffscreenPageLimit(Math.max(1, features.size()));
        viewPager.setAdapter(new MainPagerAdapter(fragmentManager));
        // Swipes, tab clicks and setCurrentItem calls that change the page all reach selectTab
        // through this listener.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // The page change listener does not run for the starting page, so the first tab's
        // highlight, title and edit button are set here.
        selectTab(0);

        if (AppConfig.DeviceInfo.hasCredentials()) {
            // A logged-out session must not connect.
            MQTTNServiceWatcher.startConnectWatcher(this);
            // The feed attachment downloads' receiver, which the MQTT service registered on start.
            NetworkMonitor.getInstance().registerReceiver(getApplicationContext());
            registerPushToken();
        }

        Intent intent = getIntent();
        // When the launching intent carries this flag, a prompt offers the settings screen. Only
        // the positive button opens it; any other button just closes the prompt.
        if (intent.getBooleanExtra("MAIN_EXTRA_EQUAL_ID_PW", false)) {
            DialogHelper.create(this, 0xFF0000FFL, R.string.main_info_equal_id_password, new DialogHelper.DialogClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        SettingsActivity.startSettings(TTTalkMainActivity.this);
                    }
                }
            }).show();
        }
        // Runs after the tabs exist, so an ALERT action can already select the alert tab.
        routeNotification(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the newest intent, whose action routeNotification then clears.
        setIntent(intent);
        routeNotification(intent);
    }

    @Override
    protected void onResume() {
        // The badge count is reset only for a logged-in session that has a stored badge above
        // zero, and this happens before super.onResume.
        if (AppConfig.DeviceInfo.hasCredentials() && preferences.getBadgeNumber() > 0) {
            Context context = TTTalkApplication.appContext;
            NotificationController.getInstance(context).resetBadgeCount(context);
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then pops an overlay page, and only then leaves the app,
        // after a confirmation when the preference asks for one.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (!pageStack.isEmpty()) {
            popPage();
        } else if (Preferences.getInstance(this).isAskAppFinish()) {
            DialogHelper.create(this, 0xFF0000FFL, R.string.main_info_app_finish, new DialogHelper.DialogClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        finish();
                    }
                }
            }).show();
        } else {
            finish();
        }
    }

    /**
     * Tab fragments report here once attached; each gets its listener. Fragments the pager
     * restores after a process restart reach this too, which getItem alone would miss.
     */
    @Override
    public void onEvent(ChatBaseFragment fragment) {
        // feedMode differs from the fragment's mode when showFeeds ran before this fragment
        // attached, for example when a channel was picked from the drawer. changeMode applies that
        // request now.
        if (fragment instanceof FeedListFragment) {
            feedList = (FeedListFragment) fragment;
            feedList.setListener(feedListener);
            if (feedList.getMode() != feedMode) {
                feedList.changeMode(feedMode, feedKey);
            }
        } else if (fragment instanceof ChattListFragment) {
            chatList = (ChattListFragment) fragment;
            chatList.setListener(chatListener);
        } else if (fragment instanceof NotificationFragment) {
            ((NotificationFragment) fragment).setListener(notificationListener);
        } else if (fragment instanceof CalendarFragment) {
            ((CalendarFragment) fragment).setListener(calendarListener);
            // The calendar loads at once only if it attaches while its tab is current; otherwise
            // selectTab loads it when the tab is chosen.
            if (currentFeature() == FEATURE_CALENDAR) {
                ((CalendarFragment) fragment).loadCalendar();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a channel pick that returned RESULT_OK with data switches the feed; a cancelled
        // picker leaves the feed tab unchanged.
        if (requestCode == REQ_CODE_CHANNEL && resultCode == Activity.RESULT_OK && data != null) {
            TTTalkContent.Channel channel = (TTTalkContent.Channel) data.getExtras().get("tttalk_fragment_channel");
            if (channel != null) {
                showFeeds(FeedListFragment.MODE_CHANNEL, channel.channelId, channel.name);
            }
        }
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabViews.size(); i++) {
            tabViews.get(i).setSelected(i == position);
        }
        // Guards the features lookup below, for example when no valid feature exists and position
        // 0 has no entry. The tab highlights are still updated first.
        if (position >= features.size()) {
            return;
        }
        int feature = features.get(position);
        chatEditButton.setVisibility(feature == FEATURE_CHAT ? View.VISIBLE : View.GONE);
        // The calendar syncs the schedules once it is shown (loadCalendar does it once).
        Fragment page = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);
        if (feature == FEATURE_CALENDAR && page instanceof CalendarFragment) {
            ((CalendarFragment) page).loadCalendar();
        }
        // A channel or mode title chosen earlier stays on the feed tab: leaving and coming back
        // shows feedTitle again, not the default title.
        if (feature == FEATURE_FEED && feedTitle != null) {
            titleText.setText(feedTitle);
        } else {
            titleText.setText(tabTitle(feature));
        }
    }

    /**
     * Shows the feed tab in the given list mode; title null means the tab's own title.
     */
    private void showFeeds(int mode, String key, String title) {
        feedMode = mode;
        feedKey = key;
        feedTitle = title;
        // The request is stored before this check, so it is kept even when no feed tab exists and
        // the method returns early.
        int position = features.indexOf(FEATURE_FEED);
        if (position < 0) {
            Logger.warn(TAG, "showFeeds - no feed tab");
            return;
        }
        // If the feed fragment has not attached yet, onEvent applies the stored mode and key
        // later.
        if (feedList != null) {
            feedList.changeMode(mode, key);
        }
        // setCurrentItem fires onPageSelected only when the page actually changes. The explicit
        // selectTab refreshes the title when the feed tab is already shown.
        viewPager.setCurrentItem(position);
        selectTab(position);
    }

    /**
     * FEATURE_FEED and any unknown id both fall to the default feed title.
     */
    private static int tabTitle(int feature) {
        switch (feature) {
            case FEATURE_CHAT: return R.string.main_title_chat;
            case FEATURE_ALERT: return R.string.main_title_alert;
            case FEATURE_CALENDAR: return R.string.main_title_calendar;
            case FEATURE_MEMBER: return R.string.main_title_member;
            case FEATURE_DASHBOARD: return R.string.main_title_dashboard;
            default: return R.string.main_title_feed;
        }
    }

    /**
     * Same fallback as tabTitle: FEATURE_FEED and unknown ids both get the feed icons.
     */
    private static int tabIcon(int feature, boolean selected) {
        switch (feature) {
            case FEATURE_CHAT: return selected ? R.drawable.tab_ic_chat_on : R.drawable.tab_ic_chat;
            case FEATURE_ALERT: return selected ? R.drawable.tab_ic_alert_on : R.drawable.tab_ic_alert;
            case FEATURE_CALENDAR: return selected ? R.drawable.tab_ic_calendar_on : R.drawable.tab_ic_calendar;
            case FEATURE_MEMBER: return selected ? R.drawable.tab_ic_member_on : R.drawable.tab_ic_member;
            case FEATURE_DASHBOARD: return selected ? R.drawable.tab_ic_dashboard_on : R.drawable.tab_ic_dashboard;
            default: return selected ? R.drawable.tab_ic_feed_on : R.drawable.tab_ic_feed;
        }
    }

    /**
     * Builds one page per entry of features. FragmentPagerAdapter calls getItem only when no
     * fragment with the page's switcher tag exists, so listeners are not attached here.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {
        MainPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (features.get(position)) {
                case FEATURE_CHAT: return ChattListFragment.newInstance();
                case FEATURE_ALERT: return NotificationFragment.newInstance();
                case FEATURE_CALENDAR: return CalendarFragment.newInstance();
                case FEATURE_MEMBER: return MemberListFragment.newInstance();
                case FEATURE_DASHBOARD: return DashBoardFragment.newInstance();
                default: return FeedListFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // Must match features.size(); currentFeature and selectTab index features by pager
            // position.
            return features.size();
        }
    }

    private void pushPage(ChatBaseFragment page) {
        // Locking the drawer closed stops a swipe from opening it over the overlay; popPage
        // unlocks it once the stack is empty.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        pageStack.pushPage(page, R.anim.slide_from_bottom, R.anim.hold);
    }

    private void popPage() {
        pageStack.popWithDefaultAnimation();
        // Unlocks only after the last page is gone, so nested overlay pages keep the drawer
        // locked.
        if (pageStack.isEmpty()) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Same targets as NotificationActivity's foreground branch. The action is cleared once
     * handled, so a recreated activity does not open the target again.
     */
    private void routeNotification(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // Unknown actions match none of the branches and are still cleared at the end.
        if (action.equals("com.lorsatix.mthink.noti.action.CHAT")) {
            String topic = intent.getStringExtra("com.lorsatix.mthink.noti.TOPIC");
            if (!TextUtils.isEmpty(topic)) {
                ChattActivity.startChatWithTopic(this, topic);
            }
        } else if (action.equals("com.lorsatix.mthink.noti.action.FEED")) {
            String feedId = intent.getStringExtra("com.lorsatix.mthink.noti.FEED_ID");
            FeedDetailActivity.startByType(this, intent.getIntExtra("com.lorsatix.mthink.noti.FEED_TYPE", 0), feedId);
        } else if (action.equals("com.lorsatix.mthink.noti.action.FEED_COMMENT")) {
            String feedId = intent.getStringExtra("com.lorsatix.mthink.noti.FEED_ID");
            if (!TextUtils.isEmpty(feedId)) {
                // -1 means the feed is not stored locally; type 0 is then assumed.
                int type = TTTalkContent.ContentStore.getInstance().getFeedType(feedId);
                FeedDetailActivity.startWithComment(this, type == -1 ? 0 : type, feedId,
                        intent.getStringExtra("com.lorsatix.mthink.noti.FEED_COMMENT_ID"));
            }
        } else if (action.equals("com.lorsatix.mthink.noti.action.ALERT")) {
            // Switching the page fires onPageSelected, which updates the title and the highlight.
            // With no alert tab nothing happens.
            int position = features.indexOf(FEATURE_ALERT);
            if (position >= 0) {
                viewPager.setCurrentItem(position);
            }
        } else if (action.equals("com.lorsatix.mthink.noti.action.NOTICE")) {
            NoticeDetailActivity.openNotice(this, intent.getStringExtra("com.lorsatix.mthink.noti.action.NOTICE_ID"));
        } else if (action.equals("com.lorsatix.mthink.noti.action.POLL")) {
            PollDetailActivity.openPollById(this, intent.getStringExtra("com.lorsatix.mthink.noti.action.POLL_ID"));
        }
        intent.setAction(null);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.title_left_button) {
                drawerLayout.openDrawer(GravityCompat.START);
            } else if (id == R.id.title_right_button) {
                // Search opens on the chat or calendar section for those tabs; every other tab,
                // including alerts, members and the dashboard, opens it on the feed section.
                int feature = currentFeature();
                int searchTab = R.string.search_tab_feed;
                if (feature == FEATURE_CHAT) {
                    searchTab = R.string.search_tab_chat;
                } else if (feature == FEATURE_CALENDAR) {
                    searchTab = R.string.search_tab_calendar;
                }
                SearchActivity.start(TTTalkMainActivity.this, searchTab);
            } else if (id == R.id.title_sub_right_button && chatList != null) {
                chatList.setSelectionMode(true);
            }
        }
    };

    private final FeedListFragment.FeedActionListener feedListener = new FeedListFragment.FeedActionListener() {
        @Override
        public void onFeedClicked(FeedListFragment invoker, String groupId, TTTalkContent.FeedItem feed) {
            FeedDetailActivity.startByType(TTTalkMainActivity.this, feed.feedType, feed.feedId);
        }

        @Override
        public void onCommentClicked(FeedListFragment invoker, String groupId, TTTalkContent.FeedItem feed) {
            // groupId is passed through unchanged from the fragment to the comment screen.
            FeedDetailCommentActivity.startComment(TTTalkMainActivity.this, groupId, feed.feedType, feed.feedId);
        }

        @Override
        public void onComposeClicked(FeedListFragment invoker, String groupId) {
            FeedComposeActivity.startCompose(TTTalkMainActivity.this, groupId);
        }
    };

    private final ChattListFragment.ChatRoomListener chatListener = new ChattListFragment.ChatRoomListener() {
        @Override
        public void onBackClick(ChattListFragment fragment) {
            drawerLayout.openDrawer(GravityCompat.START);
        }

        @Override
        public void onNewChatClick(ChattListFragment fragment) {
            // The picker is pushed as an overlay page; both of its callbacks pop it before doing
            // anything else.
            MemberPickerFragment picker = MemberPickerFragment.newInstance();
            picker.setListener(new MemberPickerFragment.MemberPickerListener() {
                @Override
                public void onSelected(MemberPickerFragment fragment, ArrayList<TTTalkContent.UserInfo> members) {
                    popPage();
                    // One member opens a 1:1 room, several a group room.
                    if (members.size() == 1) {
                        ChattActivity.launchWithUserId(TTTalkMainActivity.this, members.get(0).userId);
                    } else if (members.size() > 1) {
                        String[] ids = new String[members.size()];
                        for (int i = 0; i < ids.length; i++) {
                            ids[i] = members.get(i).userId;
                        }
                        // ids keeps the order in which the picker returned the members.
                        ChattActivity.launchWithMembers(TTTalkMainActivity.this, ids);
                    }
                }

                @Override
                public void onClose(MemberPickerFragment fragment) {
                    popPage();
                }
            });
            pushPage(picker);
        }
    };

    private final NotificationFragment.NotificationListener notificationListener = new NotificationFragment.NotificationListener() {
        @Override
        public void onBackClicked(NotificationFragment fragment) {
            drawerLayout.openDrawer(GravityCompat.START);
        }

        @Override
        public void onUnreadChanged(NotificationFragment fragment, int unreadCount) {
            // The unread count becomes the badge on the alert tab; with no alert tab it is
            // dropped.
            int position = features.indexOf(FEATURE_ALERT);
            if (position >= 0) {
                tabViews.get(position).setBadgeNumber(unreadCount);
            }
        }
    };

    private final CalendarFragment.CalendarListener calendarListener = new CalendarFragment.CalendarListener() {
        @Override
        public void onCloseClicked(CalendarFragment fragment) {
        }

        @Override
        public void onWriteFeedClicked(CalendarFragment fragment, String groupId, long timeMillis) {
            // The calendar's chosen group and time are handed on to the compose screen.
            FeedComposeActivity.startComposeWithGroupAndTime(TTTalkMainActivity.this, groupId, timeMillis);
        }

        @Override
        public void onEventClicked(CalendarFragment fragment, CalendarFragment.EventItem item) {
            // Events open through type 0 by their event id, as in the group calendar.
            FeedDetailActivity.startByType(TTTalkMainActivity.this, 0, item.eventId);
        }
    };

    private final SlidingMenuFragment.MenuActionListener menuListener = new SlidingMenuFragment.MenuActionListener() {
        @Override
        public void onTabOpened(SlidingMenuFragment fragment, int tabType) {
            // Every drawer handler closes the drawer before it starts the next screen.
            closeDrawer();
            GroupActivity.startByType(TTTalkMainActivity.this, tabType);
        }

        /**
         * The work-group placeholder row and the plus buttons: create a work group where allowed,
         * otherwise the work-group list.
         */
        @Override
        public void onItemSelected(SlidingMenuFragment fragment, ChatRequests.BaseRequest menuItem) {
            closeDrawer();
            if (preferences.isOptionCreateWorkgroup()) {
                GroupActivity.startManage(TTTalkMainActivity.this);
            } else {
                GroupActivity.startByType(TTTalkMainActivity.this, 20);
            }
        }

        @Override
        public void onItemClicked(SlidingMenuFragment fragment, View v, ChatRequests.BaseRequest menuItem) {
            closeDrawer();
            switch (menuItem.type) {
                case 0:
                    // The feed block; iconType 4 is the poll row.
                    if (menuItem.iconType == 4) {
                        PollActivity.openPollList(TTTalkMainActivity.this);
                    } else if (menuItem.iconType >= FeedListFragment.MODE_ALL && menuItem.iconType <= FeedListFragment.MODE_BOOKMARK) {
                        showFeeds(menuItem.iconType, null, menuItem.iconType == FeedListFragment.MODE_ALL ? null : menuItem.payload);
                    }
                    break;
                case 10:
                    SettingsActivity.startSettings(TTTalkMainActivity.this);
                    break;
                case 11:
                    confirmLogout();
                    break;
                case 13:
                    // Rows of type 13 are expected to be PageSizeRequest instances; the cast
                    // depends on that.
                    openMenuLink((ChatRequests.PageSizeRequest) menuItem);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onGroupClicked(SlidingMenuFragment fragment, TTTalkContent.GroupInfo groupInfo) {
            closeDrawer();
            GroupActivity.startWithGroupId(TTTalkMainActivity.this, groupInfo.groupId);
        }

        @Override
        public void onChannelClicked(SlidingMenuFragment fragment, TTTalkContent.Channel channelInfo) {
            closeDrawer();
            // The channel id becomes the feed key and the channel name the feed title.
            showFeeds(FeedListFragment.MODE_CHANNEL, channelInfo.channelId, channelInfo.name);
        }

        /**
         * Reached from the channel section's "show all" row: the channel list, whose chosen channel
         * comes back in onActivityResult.
         */
        @Override
        public void onSettingsOpened(SlidingMenuFragment fragment) {
            closeDrawer();
            ChannelActivity.startForResult(TTTalkMainActivity.this, REQ_CODE_CHANNEL);
        }

        @Override
        public void onSectionMore(SlidingMenuFragment fragment, int menuType) {
            closeDrawer();
            ExtendMenuActivity.start(TTTalkMainActivity.this, menuType);
        }
    };

    private void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * An extend-menu or tenant link row: page size 999 is a notice category (its id in userId),
     * otherwise the page size is the link type, 30 browser, 10 web view, 40 app, with the link
     * in token and the app's fallback address in url.
     */
    private void openMenuLink(final ChatRequests.PageSizeRequest item) {
        // payload supplies the title and token the link for every branch below; a page size
        // matching none of the branches does nothing.
        final String title = item.payload;
        final String link = item.token;
        if (item.pageSize == 999) {
            NoticeActivity.openListWithTitle(this, title, item.userId);
        } else if (item.pageSize == 30) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } else if (item.pageSize == 10) {
            // Web view links without the single-sign-on scheme open directly, with no ticket
            // request.
            if (!link.startsWith("mthinkslo://")) {
                TTTalkWebview.start(this, title, link);
                return;
            }
            // Single-sign-on links open with a fresh ticket appended.
            ServerApis.newTicket(this, 0, new UploadCallback() {
                // Created together with the callback so onStart, onSuccess and onFailure share one
                // dialog. It is not cancelable, so the user waits for the ticket.
                final BaseDialog loadingDialog = LoadingDialogFactory.create(TTTalkMainActivity.this);

                @Override
                public void onStart(int requestCode, String url) {
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();
                }

                @Override
                public ResponseBase parseResponse(int requestCode, String url, String body) {
                    return ResponseBase.create(TicketResponse.class, body);
                }

                @Override
                public void onSuccess(int requestCode, String url, ResponseBase response) {
                    if (loadingDialog.isShowing()) loadingDialog.dismiss();
                    // The scheme prefix is cut off, and the ticket goes after the separator
                    // AppUtils.queryPrefix picks for the link, so the web view opens the remaining
                    // address with the ticket as a query parameter.
                    String startUrl = link.substring("mthinkslo://".length()) + AppUtils.queryPrefix(link)
                            + "ticket=" + ((TicketResponse) response).ticket;
                    TTTalkWebview.start(TTTalkMainActivity.this, title, startUrl);
                }

                @Override
                public void onFailure(int requestCode, int statusCode, ErrorResponse error) {
                    if (loadingDialog.isShowing()) loadingDialog.dismiss();
                    DialogHelper.create(TTTalkMainActivity.this, 4278190080L, error.message, null).show();
                }
            });
        } else if (item.pageSize == 40) {
            // The link is a package name: launch the app, else its web address, else its store page.
            try {
                PackageManager packageManager = getPackageManager();
                Intent launch = packageManager.getLaunchIntentForPackage(link);
                if (launch != null) {
                    launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(launch);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
                }
            } catch (Exception e) {
                Logger.error(TAG, "openMenuLink - Exception=" + e.getMessage(), e);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + link)));
            }
        }
    }

    /**
     * The side-menu logout: the same confirmation, request and reset as the settings screen's.
     */
    private void confirmLogout() {
        // A second tap is ignored while the logout request is still running.
        if (TaskUtils.isRunning(logoutTask)) {
            return;
        }
        int msgId = R.string.onlyGroup_settings_notification_logout_info;
        // The second message is used only when type three is enabled, backup is disabled and type
        // four is disabled; every other combination shows the first.
        if (AppConfig.DeviceInfo.isTypeThreeEnabled() && !AppConfig.UserSettings.isBackupEnabled()
                && !AppConfig.DeviceInfo.isTypeFourEnabled()) {
            msgId = R.string.settings_notification_logout_info;
        }
        DialogHelper.create(this, 4278190335L, msgId, new DialogHelper.DialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which != DialogInterface.BUTTON_POSITIVE) {
                    return;
                }
                // Stored in logoutTask so that confirmLogout's running check sees this request.
                logoutTask = ServerApis.fetchAuth(TTTalkMainActivity.this, 1, AppConfig.DeviceInfo.getEmail(), new UploadCallback() {
                    @Override
                    public void onStart(int requestCode, String url) {
                    }

                    @Override
                    public ResponseBase parseResponse(int requestCode, String url, String body) {
                        return ResponseBase.create(UserIdResponse.class, body);
                    }

                    @Override
                    public void onSuccess(int requestCode, String url, ResponseBase response) {
                        // A response parsed as failed shows a generic error and leaves the session
                        // as it was.
                        if (response.isFailed()) {
                            DialogHelper.create(TTTalkMainActivity.this, 4278190080L, R.string.error_network_result_state_error, null).show();
                            return;
                        }
                        // State is reset before the login screen opens. The app settings' login
                        // intent is used first, and DefaultSettings provides one when that returns
                        // null.
                        AppConfig.DeviceInfo.resetAppState();
                        Intent loginIntent = TTTalkApplication.AppSettingsProvider.getAppSettings().createLoginIntent(TTTalkMainActivity.this);
                        if (loginIntent == null) {
                            loginIntent = new DefaultSettings().createLoginIntent(TTTalkMainActivity.this);
                        }
                        startActivity(loginIntent);
                    }

                    @Override
                    public void onFailure(int requestCode, int statusCode, ErrorResponse error) {
                        DialogHelper.create(TTTalkMainActivity.this, 4278190080L, error.message, null).show();
                    }
                });
            }
        }).show();
    }

    /**
     * Sends the push token when it differs from the stored one, or the failure reason when the
     * token can't be had and one was stored before, as the notice screen does.
     */
    private void registerPushToken() {
        // The result arrives asynchronously, after onCreate has returned.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<com.google.firebase.iid.InstanceIdResult>() {
            @Override
            public void onComplete(Task<com.google.firebase.iid.InstanceIdResult> task) {
                String old = preferences.getGcmPushId();
                if (task.isSuccessful()) {
                    String recentToken = task.getResult().getToken();
                    // A token is sent only when none is stored or it differs from the stored one;
                    // an unchanged token sends nothing.
                    if (TextUtils.isEmpty(old) || !old.equals(recentToken)) {
                        savePushToken(recentToken);
                    }
                } else if (!TextUtils.isEmpty(old)) {
                    // The reason combines the Play services availability code with the exception
                    // message and is shortened to 250 by StringTruncator before it is sent. When
                    // no token was stored, a failure sends nothing.
                    String msg = "error-" + com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(TTTalkMainActivity.this)
                            + ":" + task.getException().getMessage();
                    savePushToken(StringTruncator.truncateUtf8(msg, 250));
                }
            }
        });
    }

    private void savePushToken(final String pushId) {
        ServerApis.registerDeviceToken(this, 0, AppConfig.DeviceInfo.getEmail(), pushId, new UploadCallback() {
            @Override
            public void onStart(int requestCode, String url) {
            }

            @Override
            public ResponseBase parseResponse(int requestCode, String url, String body) {
                return ResponseBase.create(StatusResponse.class, body);
            }

            @Override
            public void onSuccess(int requestCode, String url, ResponseBase response) {
                // Stored only once the server accepts it, so a failure retries on the next start.
                if (((StatusResponse) response).isSuccess()) {
                    SharedPreferences.Editor editor = preferences.edit();
                    preferences.setGcmPushId(editor, pushId);
                    preferences.commitEditor(editor);
                }
            }

            @Override
            public void onFailure(int requestCode, int statusCode, ErrorResponse error) {
                // A failed request is only logged. Because the stored id is left unchanged, the
                // next registerPushToken call sends the token again.
                Logger.d(TAG, "savePushToken - onFailure - " + (error != null ? error.message : null));
            }
        });
    }
}

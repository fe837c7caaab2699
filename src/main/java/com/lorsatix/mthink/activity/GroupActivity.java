/*
 * Hosts a single-pane stack of group screens: a group list, one group's feed, group creation,
 * member picking, a member list and a calendar. The first pages depend on an int extra set by the
 * three static start methods. Fragment callbacks push more pages onto the PageStack or start other
 * activities, and back presses pop pages or close the activity once one page is left. Member and
 * settings actions first join the group through the shared ChatConnection: pendingAction records
 * which action to run, and groupCallback runs it when the join reports users or fails for a group
 * that has a cache time. While requestInFlight is true, later clicks run the action at once
 * without joining again.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.OnePaneStack;
import com.lorsatix.mthink.ui.PageStack;

import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;
import app.dialog.PopupDialogs;
import app.profile.ActivityLifecycleManager;
import app.profile.ChatConnection;
import app.response.ErrorResponse;
import app.settings.AppConfig;
import app.settings2.SettingsStore;
import debug.Logger;

import java.util.ArrayList;

public class GroupActivity extends TTTalkActivity {

    @Override
    public int getInvalidId() {
        return 30;
    }

    /**
     * Extra key holding the launch mode that onCreate switches on: 0 opens a group's feed, 9 a
     * typed group list, 10 the group list with the creation page on top.
     */
    private static String launchExtraKey = "group_launch_group";
    /**
     * Values stored in pendingAction; handlePendingAction opens settings for 10 and the member
     * list for 20, and does nothing for the initial 0.
     */
    private static int settingsMode = 10;
    private static int chatMode = 20;

    private PageStack navigator = null;
    private ChatConnection groupManager = null;
    private Context context = null;

    /**
     * Set by launch mode 0 and by the member and settings clicks; read by handlePendingAction and
     * by the cache-time check in onError.
     */
    private String currentGroupId = null;
    private int pendingAction = 0;
    /**
     * Set true just before a join and when a join reports users; cleared when it reports none, on
     * any error, and on back presses from most pages.
     */
    private boolean requestInFlight = false;
    private BaseDialog progressDialog = null;

    @Override
    public void onInit() {
        // Closes the whole activity with a slide-out animation; reached when back is pressed with
        // one page left or when a group is closed.
        finish();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected int getLayoutId() {
        // The stack is built here because its layout id is what this method returns; onCreate
        // later calls findViews on the same stack.
        navigator = new OnePaneStack(this);
        return navigator.getLayoutId();
    }

    /**
     * Yields a group id only when the page from getFirstPage is added and its getInvalidId is 0,
     * in which case it is treated as a FeedListFragment; every other case gives null.
     */
    public String getCurrentGroupId() {
        ChatBaseFragment inst = navigator.getFirstPage();
        if (inst == null || inst.isAdded() == false) return null;

        if (inst.getInvalidId() == 0) {
            FeedListFragment listObj = (FeedListFragment) inst;
            return listObj.getGroupId();
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        ChatBaseFragment activeObj = navigator.getFirstPage();
        // Clearing the flag makes the next member or settings click join the group again; pages
        // whose getInvalidId is 7 or 16 keep it.
        if (activeObj.getInvalidId() != 7 &&
            activeObj.getInvalidId() != 16)
            requestInFlight = false;

        // Nothing happens unless the current page returns true from isLoadMoreEnabled.
        if (activeObj.isLoadMoreEnabled()) {
            // With a single page left, the activity is closed by posting onInit to the UI thread
            // instead of popping.
            if (navigator.isSingle()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onInit();
                    }
                });
            } else {
                adjustSoftInput();

                // For auto-refresh pages other than page index 2, the pop is posted to run after
                // the current UI work; other pages pop right away.
                if (activeObj.isAutoRefreshEnabled() && activeObj.getPageIndex() != 2) {
                    TTTalkApplication.UiThreadPoster.post(new Runnable() {
                        @Override
                        public void run() {
                            navigator.popWithDefaultAnimation();
                        }
                    });
                } else {
                    navigator.popWithDefaultAnimation();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not cancelable so the user cannot dismiss it during a join; groupCallback dismisses it,
        // and onDestroy does if it is still showing.
        progressDialog = LoadingDialogFactory.create(this);
        progressDialog.setCancelable(false);

        context = this;
        groupManager = ChatConnection.getInstance(this);
        // Registered here and removed in onDestroy, so join results stop reaching this activity
        // once it is destroyed.
        groupManager.setListener(this.groupCallback);

        adjustSoftInput();

        navigator.findViews();
        Intent start = getIntent();
        // A missing extra falls back to mode 9, the group list.
        int openMode = start.getIntExtra(GroupActivity.launchExtraKey, 9);
        switch (openMode) {
            case 9: {
                // Without a group type extra the list uses type 10.
                int filter = start.getIntExtra("tttalk_fragment_group_type", 10);
                GroupListFragment groupList = GroupListFragment.newInstance(filter);
                groupList.setListener(this.listListener);
                navigator.pushPage(groupList, 0, 0);
            }
            break;

            case 0: {
                // currentGroupId stays null if the intent carries no group id extra.
                currentGroupId = start.getStringExtra("tttalk_fragment_group_id");
                FeedListFragment feedList = FeedListFragment.newInstance(currentGroupId);
                feedList.setListener(this.groupListener);
                navigator.pushPage(feedList, 0, 0);
            }
            break;

            case 10: {
                // Mode 10 pushes a type 20 group list and then the creation page above it, so
                // leaving the creation page returns to that list.
                GroupListFragment groupList = GroupListFragment.newInstance(20);
                groupList.setListener(this.listListener);
                navigator.pushPage(groupList, 0, 0);

                GroupMakeFragment groupMakeObj = GroupMakeFragment.newInstance();
                groupMakeObj.setListener(this.selectListener);
                navigator.pushPage(groupMakeObj, 0, 0);
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        if (groupManager != null && groupCallback != null) groupManager.removeListener(groupCallback);
        if (progressDialog.isShowing()) progressDialog.dismiss();

        super.onDestroy();
    }

    /**
     * Stops the window resizing for the keyboard and keeps the keyboard hidden; reapplied on each
     * back press that pops a page.
     */
    private void adjustSoftInput() {
        Window win = getWindow();
        win.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING |
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        );
    }

    /**
     * Runs the action named by pendingAction for currentGroupId. pendingAction is never reset
     * here, so a later call repeats the same action.
     */
    private void handlePendingAction() {
        if (pendingAction == GroupActivity.chatMode) {
            MemberListFragment memberList = MemberListFragment.newGroupInstance(currentGroupId);
            memberList.setListener(new MemberListFragment.OnCloseListener() {
                @Override
                public void onClose(MemberListFragment invoker) {
                    GroupActivity.this.onBackPressed();
                }
            });
            // The member list slides up from the bottom while the page below holds still; its
            // close callback goes through onBackPressed like any other back.
            navigator.pushPage(memberList, R.anim.slide_from_bottom, R.anim.hold);
        } else if (pendingAction == GroupActivity.settingsMode) {
            SettingsActivity.startWithGroup(this, currentGroupId);
        }
    }

    private GroupListFragment.GroupListener listListener = new GroupListFragment.GroupListener() {

        @Override
        public void onAddGroup(GroupListFragment invoker) {
            // Group creation opens as a bottom sheet over the list, sharing selectListener with
            // the one pushed at launch mode 10.
            GroupMakeFragment group = GroupMakeFragment.newInstance();
            group.setListener(GroupActivity.this.selectListener);
            GroupActivity.this.navigator.pushPage(group, R.anim.slide_from_bottom, R.anim.hold);
        }

        @Override
        public void onGroupClick(GroupListFragment invoker, String groupId) {
            // Each click pushes a fresh feed page for the chosen group, wired to the same
            // groupListener as the launch-mode 0 feed.
            FeedListFragment group = FeedListFragment.newInstance(groupId);
            group.setListener(GroupActivity.this.groupListener);
            GroupActivity.this.navigator.pushPage(group, R.anim.slide_to_left, R.anim.slide_zoom_out);
        }

        @Override
        public void onBack(GroupListFragment invoker) {
            GroupActivity.this.onBackPressed();
        }
    };

    private FeedListFragment.FeedActionListener groupListener = new FeedListFragment.FeedActionListener() {

        @Override
        public void onMembersClicked(FeedListFragment invoker, String groupId) {
            // With previews enabled the member list opens directly and no join is made; otherwise
            // the click is recorded and may start a join.
            if (AppConfig.UserSettings.isPreviewEnabled()) {
                MemberListFragment memberList = MemberListFragment.newGroupInstance(groupId);
                memberList.setListener(new MemberListFragment.OnCloseListener() {
                    @Override
                    public void onClose(MemberListFragment invoker) {
                        GroupActivity.this.onBackPressed();
                    }
                });
                GroupActivity.this.navigator.pushPage(memberList, R.anim.slide_from_bottom, R.anim.hold);
            } else {
                GroupActivity.this.currentGroupId = groupId;
                GroupActivity.this.pendingAction = GroupActivity.chatMode;

                if (GroupActivity.this.requestInFlight) {
                    handlePendingAction();
                } else {
                    GroupActivity.this.requestInFlight = true;

                    GroupActivity.this.progressDialog.show();
                    if (GroupActivity.this.groupManager != null)
                        GroupActivity.this.groupManager.setListener(GroupActivity.this.groupCallback);

                    // The outcome arrives in groupCallback, which dismisses the progress dialog
                    // and may run the recorded action.
                    GroupActivity.this.groupManager.joinGroup(groupId);
                }
            }
        }

        @Override
        public void onFeedClicked(FeedListFragment invoker, String groupId, TTTalkContent.FeedItem feed) {
            // Feed detail is a separate activity, so it gets the group id plus the feed's number
            // and token instead of a page on this stack.
            FeedDetailActivity.startGroupFeed(GroupActivity.this, groupId, feed.feedNo, feed.feedToken);
        }

        @Override
        public void onChatClicked(FeedListFragment invoker, String groupId) {
            ChattActivity.startChatWithGroup(GroupActivity.this, groupId);
        }

        @Override
        public void onClose(FeedListFragment invoker) {
            GroupActivity.this.onBackPressed();
        }

        @Override
        public void onListUpdated(FeedListFragment invoker) {

        }

        @Override
        public void onComposeClicked(FeedListFragment invoker, String groupId) {
            FeedComposeActivity.startCompose(GroupActivity.this, groupId);
        }

        @Override
        public void onPollClicked(FeedListFragment invoker, String groupId) {
            PollActivity.openPollListInGroup(GroupActivity.this, groupId);
        }

        @Override
        public void onGroupClosed(FeedListFragment invoker, String groupId) {
            // Any exception here is logged and swallowed, leaving the pages as they were.
            try {
                // The count decides the timing: 0 lets pages close at once, anything else waits
                // 500 ms first.
                int matchingCount = ActivityLifecycleManager.getInstance().finishMatchingActivities(groupId);
                if (matchingCount == 0) {
                    if (GroupActivity.this.navigator.isSingle())
                        GroupActivity.this.onInit();
                    else popFragments();
                } else {
                    // give the finished activities time to close first
                    TTTalkApplication.UiThreadPoster.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (GroupActivity.this.navigator.isSingle())
                                        GroupActivity.this.onInit();
                                    else popFragments();
                                }
                            },
                            500L);
                }
            } catch(Exception e1) {
                Logger.warn("GroupActivity", "onGroupClosed - Exception=" + e1.getMessage(), e1);
            }
        }

        @Override
        public void onCommentClicked(FeedListFragment invoker, String groupId, TTTalkContent.FeedItem feed) {
            FeedDetailCommentActivity.startComment(GroupActivity.this, groupId, feed.feedNo, feed.feedToken);
        }

        @Override
        public void onSettingsClicked(FeedListFragment invoker, String groupId) {
            // Same join flow as onMembersClicked without the preview shortcut; on success
            // handlePendingAction starts SettingsActivity.
            GroupActivity.this.currentGroupId = groupId;
            GroupActivity.this.pendingAction = GroupActivity.settingsMode;

            if (GroupActivity.this.requestInFlight) {
                handlePendingAction();
            } else {
                if (GroupActivity.this.groupManager != null)
                    GroupActivity.this.groupManager.setListener(GroupActivity.this.groupCallback);

                GroupActivity.this.requestInFlight = true;

                GroupActivity.this.progressDialog.show();
                GroupActivity.this.groupManager.joinGroup(groupId);
            }
        }

        @Override
        public void onHashTagClicked(FeedListFragment invoker, String groupId) {
            FeedHashTagActivity.start(GroupActivity.this, groupId);
        }

        @Override
        public void onCalendarClicked(FeedListFragment invoker, String groupId) {
            // The calendar opens over the feed; its events open feed detail by event id with type
            // 0, and writing a feed passes the tapped time on to the composer.
            CalendarFragment calendarObj = CalendarFragment.newInstanceForGroup(groupId);
            calendarObj.setListener(new CalendarFragment.CalendarListener() {
                @Override
                public void onEventClicked(CalendarFragment calendar, CalendarFragment.EventItem event) {
                    FeedDetailActivity.startByType(GroupActivity.this, 0, event.eventId);
                }

                @Override
                public void onWriteFeedClicked(CalendarFragment calendar, String groupId, long timeInMillis) {
                    FeedComposeActivity.startComposeWithGroupAndTime(GroupActivity.this, groupId, timeInMillis);
                }

                @Override
                public void onCloseClicked(CalendarFragment calendar) {
                    onBackPressed();
                }
            });
            navigator.pushPage(calendarObj, R.anim.slide_from_bottom, R.anim.hold);
        }
    };

    /**
     * Listens to group creation pages; both cancel and update simply go back one page.
     */
    private GroupMakeFragment.GroupMakeListener selectListener = new GroupMakeFragment.GroupMakeListener() {

        @Override
        public void onGroupCancel(GroupMakeFragment invoker) {
            GroupActivity.this.onBackPressed();
        }

        @Override
        public void onGroupUpdated(GroupMakeFragment invoker, TTTalkContent.GroupInfo group) {
            GroupActivity.this.onBackPressed();
        }

        @Override
        public void onMembersSelected(final GroupMakeFragment invoker, ArrayList<String> userIdList) {
            // The picker starts from the ids already chosen and takes the creation page's
            // getInvalidId as its mode.
            MemberPickerFragment userList = MemberPickerFragment.newInstance(userIdList);
            userList.setMode(invoker.getInvalidId());
            userList.setListener(new MemberPickerFragment.MemberPickerListener() {

                @Override
                public void onSelected(MemberPickerFragment picker, ArrayList<TTTalkContent.UserInfo> pickedUsers) {
                    // An empty pick adds nothing, but the picker is still popped either way.
                    if (pickedUsers.isEmpty() == false)
                        invoker.addMembers(pickedUsers);

                    GroupActivity.this.onBackPressed();
                }

                @Override
                public void onClose(MemberPickerFragment picker) {
                    GroupActivity.this.onBackPressed();
                }
            });
            GroupActivity.this.navigator.pushPage(userList, R.anim.slide_from_bottom, R.anim.hold);
        }
    };

    private ChatConnection.StatusListener groupCallback = new ChatConnection.StatusListener() {
        @Override
        public void onLoaded(int count) {
            // The dialog is dismissed first in every case. A count of 0 shows an error and clears
            // the flag so the next click joins again; any other count keeps the flag set and runs
            // the pending action, e.g. count 3 with pendingAction 20 pushes the member list.
            GroupActivity.this.progressDialog.dismiss();
            if (count == 0) {
                GroupActivity.this.requestInFlight = false;

                Dialog dlg = DialogHelper.create(GroupActivity.this.context, 4278190080L, R.string.error_empty_group_user_cache, new DialogHelper.DialogClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                dlg.show();
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
            } else {
                GroupActivity.this.requestInFlight = true;
                GroupActivity.this.handlePendingAction();
            }
        }

        @Override
        public void onError(ErrorResponse res) {
            // After dismissing the dialog and clearing the flag, code 40106 shows a link dialog
            // whose button closes the activity.
            GroupActivity.this.progressDialog.dismiss();
            GroupActivity.this.requestInFlight = false;

            SettingsStore prefs = SettingsStore.getInstance(GroupActivity.this.context);

            if (res.code == 40106) {
                PopupDialogs.showLinkDialog(GroupActivity.this.context, res, new DialogHelper.DialogClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
            } else if (prefs.getLastCacheTimeFor(GroupActivity.this.currentGroupId).equals("19700101000000")) {
                // nothing cached for this group yet
                String errorMsg = res.message;
                if (TextUtils.isEmpty(errorMsg))
                    errorMsg = GroupActivity.this.getResources().getString(R.string.error_empty_user_cache);

                Dialog dlg = DialogHelper.create(GroupActivity.this.context, 4278190080L, errorMsg, new DialogHelper.DialogClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                dlg.show();
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
            } else {
                // For any other error the pending action still runs, so members or settings open
                // despite the failed join.
                GroupActivity.this.handlePendingAction();
            }
        }
    };

    /**
     * Each start method clears activities above an existing GroupActivity and sets the launch mode
     * extra that onCreate reads; this one uses mode 0 with a group id.
     */
    public static void startWithGroupId(Activity invoker, String groupId) {
        Intent goChatList = new Intent(invoker, GroupActivity.class);
        goChatList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        goChatList.putExtra(GroupActivity.launchExtraKey, 0);
        goChatList.putExtra("tttalk_fragment_group_id", groupId);
        invoker.startActivity(goChatList);
        invoker.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    public static void startByType(Activity invoker, int groupType) {
        Intent goGroupList = new Intent(invoker, GroupActivity.class);
        goGroupList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Mode 9 with a caller-chosen type; onCreate uses 10 if the type is left out.
        goGroupList.putExtra(GroupActivity.launchExtraKey, 9);
        goGroupList.putExtra("tttalk_fragment_group_type", groupType);
        invoker.startActivity(goGroupList);
        invoker.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    public static void startManage(Activity invoker) {
        Intent goGroupManage = new Intent(invoker, GroupActivity.class);
        goGroupManage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Mode 10 needs no further extras.
        goGroupManage.putExtra(GroupActivity.launchExtraKey, 10);
        invoker.startActivity(goGroupManage);
        invoker.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_from_right);
    }

    /**
     * Loops as many times as there were pages at the start, removing the page from getFirstPage on
     * each pass until isSingle is true. Feed pages (getInvalidId 0) pop with the default animation
     * and other pages are removed without one, so one page always stays.
     */
    private void popFragments() {
        int pageCount = navigator.getPageCount();
        for (int i = 0; i < pageCount; i++) {
            if (navigator.isSingle() == false) {
                ChatBaseFragment innerPage = navigator.getFirstPage();
                if (innerPage.getInvalidId() == 0)
                    navigator.popWithDefaultAnimation();
                else
                    navigator.removeFirstPage(0, 0);
            }
        }
    }
}

/*
 * Acts as a short-lived entry point for notification taps: it reads the intent action, routes to a
 * chat, feed, alert tab, notice or poll screen, then finishes. Each action branch checks
 * ActivityLifecycleManager.isForeground. When the app is in front it opens the target screen
 * directly. Otherwise it forwards the same action and its extras with CLEAR_TOP to
 * TTTalkMainActivity, or to NoticeActivity for notices when a device flag is set, and that screen
 * does the routing. NotificationController reports which chat room or feed is already on screen,
 * so a tap for it opens nothing new.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorsatix.mthink.common.NotificationController;
import com.lorsatix.mthink.store.TTTalkContent;

import app.settings2.FeatureConfig;
import app.profile.ActivityLifecycleManager;
import debug.Logger;
import app.settings.AppConfig;

/**
 * Routes a tapped notification to the matching screen, or hands it to the main activity
 * when the app is not in the foreground.
 */

public class NotificationActivity extends Activity {
    /**
     * Singleton taken when the activity is constructed; used only to find the alert tab position.
     */
    private FeatureConfig prefs = FeatureConfig.getInstance();
    /**
     * Used only to look up the locally stored type of a feed in the feed-comment branch.
     */
    private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Goes through the override at the end of this class, so on API 26 the portrait lock is
        // not applied.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Intent intent = getIntent();
        String action = intent.getAction();
        NotificationController controller = NotificationController.getInstance(this);
        ActivityLifecycleManager lifecycle = ActivityLifecycleManager.getInstance();
        if (action.equals("com.lorsatix.mthink.noti.action.CHAT")) {
            String topic = intent.getStringExtra("com.lorsatix.mthink.noti.TOPIC");
            if (lifecycle.isForeground()) {
                // While in the foreground, an empty or missing topic opens nothing, and a chat
                // room already showing this topic is not reopened.
                if (!TextUtils.isEmpty(topic)) {
                    if (!controller.isChatRoomForeground(topic)) {
                        // Which of the two chat entry points is used depends on whether an
                        // activity registered under type 20 is alive.
                        if (lifecycle.getActivityByType(20) != null) {
                            ChattActivity.startChatWithTopic(this, topic);
                        } else {
                            ChattActivity.launchWithTopic(this, topic);
                        }
                    }

                }
            } else {
                // The extras are copied onto a fresh intent for the main activity, keeping the
                // original action so it can dispatch on it.
                Intent newIntent = new Intent(this, TTTalkMainActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.setAction(action);
                newIntent.putExtra("com.lorsatix.mthink.noti.TOPIC", topic);
                startActivity(newIntent);
            }
        } else if (action.equals("com.lorsatix.mthink.noti.action.FEED")) {
            String id = intent.getStringExtra("com.lorsatix.mthink.noti.FEED_ID");
            int type = intent.getIntExtra("com.lorsatix.mthink.noti.FEED_TYPE", 0);
            if (lifecycle.isForeground()) {
                // Feed id and type are passed as read; the type defaults to 0 when the extra is
                // absent.
                FeedDetailActivity.startByType(this, type, id);
            } else {
                Intent newIntent = new Intent(this, TTTalkMainActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.setAction(action);
                newIntent.putExtra("com.lorsatix.mthink.noti.FEED_ID", id);
                newIntent.putExtra("com.lorsatix.mthink.noti.FEED_TYPE", type);
                startActivity(newIntent);
            }

        } else if (action.equals("com.lorsatix.mthink.noti.action.FEED_COMMENT")) {
            String id = intent.getStringExtra("com.lorsatix.mthink.noti.FEED_ID");
            String commentId = intent.getStringExtra("com.lorsatix.mthink.noti.FEED_COMMENT_ID");
            if (lifecycle.isForeground()) {
                if (!controller.isFeedDetailForeground(id)) {
                    // The store returns -1 when it has no type for this feed, and the type carried
                    // by the notification is used instead, default 0. For example, a stored type 3
                    // is used as is, while -1 falls back to the extra.
                    int type = contentStore.getFeedType(id);
                    if (!TextUtils.isEmpty(id)) {
                        if (type == -1) {
                            type = intent.getIntExtra("com.lorsatix.mthink.noti.FEED_TYPE", 0);
                        }
                        FeedDetailActivity.startWithComment(this, type, id, commentId);
                    }
                }
            } else {
                Intent newIntent = new Intent(this, TTTalkMainActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.setAction(action);
                newIntent.putExtra("com.lorsatix.mthink.noti.FEED_ID", id);
                newIntent.putExtra("com.lorsatix.mthink.noti.FEED_COMMENT_ID", commentId);
                // Only the notification's type extra is forwarded on this path; the stored type is
                // not consulted.
                newIntent.putExtra("com.lorsatix.mthink.noti.FEED_TYPE",
                        intent.getIntExtra("com.lorsatix.mthink.noti.FEED_TYPE", 0));
                startActivity(newIntent);
            }

        } else if (action.equals("com.lorsatix.mthink.noti.action.ALERT")) {
            int type = intent.getIntExtra("com.lorsatix.mthink.noti.TYPE", -1);
            if (lifecycle.isForeground()) {
                // While an activity of type 50 is alive, the alert tap is logged and dropped,
                // returning before any routing.
                if (lifecycle.getActivityByType(50) != null) {
                    if (Logger.enabled) {
                        Logger.log("MTHINK", "NotificationActivity.onCreate - FeedCompose is Activity");
                    }
                    return;
                }
                TTTalkActivity activity = lifecycle.getTopActivity();
                // A top activity reporting id 10 is treated as the main activity and cast to it.
                // Pending state is cleared and the tab whose order entry is 2 is selected. Any
                // other top activity leaves the screen unchanged.
                if (activity.getInvalidId() == 10) {
                    lifecycle.clearPending();
                    int alertTabIndex = prefs.indexOfOrder(2);
                    TTTalkMainActivity mainActivity = (TTTalkMainActivity) activity;
                    mainActivity.setCurrentTab(alertTabIndex);
                }
            } else {
                Intent newIntent = new Intent(this, TTTalkMainActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.setAction(action);
                newIntent.putExtra("com.lorsatix.mthink.noti.TYPE", type);
                startActivity(newIntent);
            }

        } else if (action.equals("com.lorsatix.mthink.noti.action.NOTICE")) {

            String noticeId = intent.getStringExtra("com.lorsatix.mthink.noti.action.NOTICE_ID");
            if (lifecycle.isForeground()) {
                NoticeDetailActivity.openNotice(this, noticeId);
            } else {
                Intent newIntent = new Intent(this, TTTalkMainActivity.class);
                // When the device flag is on, the tap goes straight to NoticeActivity instead of
                // the main activity; both get the same action and notice id.
                if (AppConfig.DeviceInfo.isTypeFourEnabled()) {
                    newIntent = new Intent(this, NoticeActivity.class);
                }
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.setAction(action);
                newIntent.putExtra("com.lorsatix.mthink.noti.action.NOTICE_ID", noticeId);
                startActivity(newIntent);
            }
        } else if (action.equals("com.lorsatix.mthink.noti.action.POLL")) {
            String pollId = intent.getStringExtra("com.lorsatix.mthink.noti.action.POLL_ID");
            if (lifecycle.isForeground()) {
                // Only the poll id is known here; openPollById builds the Poll to send.
                PollDetailActivity.openPollById(this, pollId);
            } else {
                Intent newIntent = new Intent(this, TTTalkMainActivity.class);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIntent.setAction(action);
                newIntent.putExtra("com.lorsatix.mthink.noti.action.POLL_ID", pollId);
                startActivity(newIntent);
            }
        }

        // Ends this routing activity once the target has been started, so it does not stay in the
        // back stack.
        finish();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // orientation requests are ignored on API 26
        } else {
            super.setRequestedOrientation(requestedOrientation);
        }
    }
}

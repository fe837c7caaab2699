/*
 * Opens the feed detail screen in its untitled mode for a group's feed item, reusing
 * FeedDetailActivity's onCreate. With hasTitle false, onCreate builds the page with
 * newFeedDetailInGroup and onInit closes it with the slide-down animation.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;

public class FeedDetailCommentActivity extends FeedDetailActivity {

    public static void startComment(Activity activity, String groupId, int type, String feedId) {
        final Intent newIntent = new Intent(activity, FeedDetailCommentActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("tttalk_fragment_title_has", false);
        newIntent.putExtra("tttalk_fragment_group_id", groupId);
        newIntent.putExtra("tttalk_fragment_feed_id", feedId);
        newIntent.putExtra("tttalk_fragment_feed_type", type);

        activity.startActivity(newIntent);

        activity.overridePendingTransition(0, 0);
    }
}

/*
 * Shows one feed item in a single-pane page stack, with a comment editor that can be pushed above
 * it. The static starters encode the launch mode in extras: the title flag, the position_last
 * flag, a comment id, a group id and a search text. onCreate turns these into a call to one of the
 * FeedDetailFragment factories. feedListener ties the detail page to the comment editor, the
 * hashtag screen and back handling. Back presses pop the stack or close the activity, the exit
 * animation follows hasTitle, and on resume the notification for the shown feed is cancelled.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorsatix.mthink.common.NotificationController;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.OnePaneStack;
import com.lorsatix.mthink.ui.PageStack;

public class FeedDetailActivity extends TTTalkActivity {
    private PageStack contentController = null;
    private NotificationController feedStore = null;
    /**
     * Chooses both the fragment factory in onCreate and the exit animation in onInit; true unless
     * the launcher set it false.
     */
    private boolean hasTitle = false;
    private String groupId = null;
    private String feedId = null;
    
    /**
     * Shared navigator for every detail page this activity creates.
     */
    private FeedDetailFragment.FeedDetailNavigator feedListener = new FeedDetailFragment.FeedDetailNavigator() {

        @Override
        public void onEditComment(FeedDetailFragment detailFragment, String commentId) {
            // The edit page is created for the same group as the detail page and pushed with a
            // slide-up animation.
            final FeedDetailCommentEditFragment editFragment =
                    FeedDetailCommentEditFragment.newInstance(detailFragment.getGroupId(),
                            commentId);
            editFragment.setEditListener(new FeedDetailCommentEditFragment.EditListener() {
                @Override
                public void onUpdateFailed(FeedDetailCommentEditFragment editFragment, TTTalkContent.FeedComment feedComment) {
                    // Pops the editor first, then passes the returned comment to the detail page's
                    // updateComment.
                    onBackPressed();
                    detailFragment.updateComment(feedComment);
                }

                @Override
                public void onClose(FeedDetailCommentEditFragment editFragment) {
                    onBackPressed();
                }
            });

            contentController.pushPage(editFragment, R.anim.slide_from_bottom, R.anim.hold);
        }

        @Override
        public void onHashtagClick(FeedDetailFragment fragment, String hashTag) {
            // Hashtags open a separate FeedHashTagActivity instead of a page in this stack.
            FeedHashTagActivity.start(FeedDetailActivity.this, hashTag);
        }

        @Override
        public void onClose(FeedDetailFragment detailFragment) {
            onBackPressed();
        }
    };

    /**
     * startWithComment and startFeedComment set the same extras; only startWithComment adds the
     * slide and zoom transition.
     */
    public static void startWithComment(Activity activity, int type, String feedId, String commentId) {
        final Intent newIntent = new Intent(activity, FeedDetailActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("tttalk_fragment_title_has", true);
        newIntent.putExtra("tttalk_fragment_position_last", true);
        newIntent.putExtra("tttalk_fragment_feed_id", feedId);
        newIntent.putExtra("tttalk_fragment_feed_type", type);
        newIntent.putExtra("tttalk_fragment_feed_comment_id", commentId);
        activity.startActivity(newIntent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
    }

    public static void startGroupFeed(Activity activity, String groupId, int type, String feedId) {
        final Intent newIntent = new Intent(activity, FeedDetailActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("tttalk_fragment_title_has", true);
        // With position_last false and a non-null group id, onCreate builds the page with
        // newFeedDetailInGroup.
        newIntent.putExtra("tttalk_fragment_position_last", false);
        newIntent.putExtra("tttalk_fragment_group_id", groupId);
        newIntent.putExtra("tttalk_fragment_feed_id", feedId);
        newIntent.putExtra("tttalk_fragment_feed_type", type);
        activity.startActivity(newIntent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
    }

    /**
     * No transition is overridden here, so the default activity animation applies. With no comment
     * id extra, onCreate still takes the newFeedDetailWithComment path, with a null comment id.
     */
    public static void startFeed(Activity activity, int type, String feedId) {
        final Intent newIntent = new Intent(activity, FeedDetailActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("tttalk_fragment_title_has", true);
        newIntent.putExtra("tttalk_fragment_position_last", true);
        newIntent.putExtra("tttalk_fragment_feed_id", feedId);
        newIntent.putExtra("tttalk_fragment_feed_type", type);
        activity.startActivity(newIntent);
    }

    public static void startFeedComment(Activity activity, int type, String feedId, String commentId) {
        final Intent newIntent = new Intent(activity, FeedDetailActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("tttalk_fragment_title_has", true);
        newIntent.putExtra("tttalk_fragment_position_last", true);
        newIntent.putExtra("tttalk_fragment_feed_id", feedId);
        newIntent.putExtra("tttalk_fragment_feed_type", type);
        newIntent.putExtra("tttalk_fragment_feed_comment_id", commentId);
        activity.startActivity(newIntent);
    }

    /**
     * This starter sets no group id. onCreate therefore uses newFeedSearch when searchText is
     * non-empty and falls through to newFeedDetailNoGroup otherwise.
     */
    public static void startSearch(Activity activity, int type, String feedId, String searchText) {
        final Intent newIntent = new Intent(activity, FeedDetailActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("tttalk_fragment_title_has", true);
        newIntent.putExtra("tttalk_fragment_position_last", false);
        newIntent.putExtra("tttalk_fragment_feed_id", feedId);
        newIntent.putExtra("tttalk_fragment_feed_type", type);
        newIntent.putExtra("tttalk_fragment_search", searchText);
        activity.startActivity(newIntent);
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
    }

    @Override
    public void onInit() {
        finish();

        // Titled screens slide out to the right; untitled ones, as opened by
        // FeedDetailCommentActivity, slide down.
        if (hasTitle) {
            overridePendingTransition(R.anim.slide_zoom_in, R.anim.slide_to_right);
        }
        else {
            overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
        }
    }

    @Override
    protected int getLayoutId() {
        super.setTheme(R.style.Theme_Translucent);
        // Created here because onCreate calls findViews on it right after super.onCreate.
        contentController = new OnePaneStack(this);
        return contentController.getLayoutId();
    }

    public boolean isCurrentFeed(String feedId) {
        boolean ret = false;

        // True only when the page from getFirstPage is attached and reports getInvalidId 1, which
        // the cast below relies on; then the feed ids are compared.
        final ChatBaseFragment currentFragment = contentController.getFirstPage();
        if (currentFragment != null &&
                currentFragment.isAdded() &&
                currentFragment.getInvalidId() == 1) {
            ret = feedId.equals(((FeedDetailFragment)currentFragment).getFeedId());
        }

        return ret;
    }

    @Override
    public void onBackPressed() {
        // One page left: close the activity when the page's isLoadMoreEnabled allows it, otherwise
        // do nothing.
        if (contentController.isSingle()) {
            final ChatBaseFragment currentFragment = contentController.getFirstPage();
            if (currentFragment.isLoadMoreEnabled()) {
                currentFragment.isAutoRefreshEnabled();

                onInit();
            }
        }
        else {
            // Several pages: pop one under the same check.
            final ChatBaseFragment currentFragment = contentController.getFirstPage();
            if (currentFragment != null &&
                    currentFragment.isLoadMoreEnabled()) {
                currentFragment.isAutoRefreshEnabled();

                contentController.popWithDefaultAnimation();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1 is SCREEN_ORIENTATION_PORTRAIT. Any exception from the request is swallowed so
        // onCreate carries on.
        try {
            setRequestedOrientation(1);
        }catch (Exception ex){

        }
        contentController.findViews();
        feedStore = NotificationController.getInstance(this);
        final Intent getIntent = getIntent();
        // Type defaults to 0 when the extra is absent.
        int type = getIntent.getIntExtra("tttalk_fragment_feed_type", 0);

        feedId = getIntent.getStringExtra("tttalk_fragment_feed_id");
        // A missing title extra counts as titled.
        hasTitle = getIntent.getBooleanExtra("tttalk_fragment_title_has", true);
        groupId = getIntent.getStringExtra("tttalk_fragment_group_id");

        // Example: startByType passes a null group, no search text and no position_last, so
        // control reaches newFeedDetailNoGroup. startGroupFeed with a group id reaches
        // newFeedDetailInGroup.
        if (hasTitle) {
            if (groupId != null) {
                FeedDetailFragment newFragment = FeedDetailFragment.newFeedDetailInGroup(groupId, type, feedId);
                newFragment.setNavigator(feedListener);
                contentController.pushPage(newFragment, 0, 0);
            }
            else {
                String search = getIntent.getStringExtra("tttalk_fragment_search");
                if (!TextUtils.isEmpty(search)) {
                    FeedDetailFragment newFragment = FeedDetailFragment.newFeedSearch(type, feedId, search);
                    newFragment.setNavigator(feedListener);
                    contentController.pushPage(newFragment, 0, 0);
                }
                else {
                    FeedDetailFragment newFragment;
                    boolean isLast = getIntent.getBooleanExtra("tttalk_fragment_position_last", false);
                    if (isLast) {
                        String commentId = getIntent.getStringExtra("tttalk_fragment_feed_comment_id");
                        newFragment = FeedDetailFragment.newFeedDetailWithComment(type, feedId, commentId);
                    }
                    else {
                        newFragment = FeedDetailFragment.newFeedDetailNoGroup(type, feedId);
                    }
                    newFragment.setNavigator(feedListener);
                    contentController.pushPage(newFragment, 0, 0);
                }
            }
        }
        else {
            // Untitled launches always use the group factory, even when the group id is null.
            FeedDetailFragment newFragment = FeedDetailFragment.newFeedDetailInGroup(groupId, type, feedId);
            newFragment.setNavigator(feedListener);
            contentController.pushPage(newFragment, 0, 0);
        }
    }

	protected void onResume() {
		super.onResume();
        // Clears the notification for the shown feed each time the screen resumes. feedStore is
        // set in onCreate, which runs before onResume.
        feedStore.cancelFeedNotification(feedId);
	}

    // Orientation requests are ignored on API level 26
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    public static void startByType(Activity activity, int type, String feedId) {
        // Same as startGroupFeed with no group; onCreate then picks newFeedDetailNoGroup.
        startGroupFeed(activity, null, type, feedId);
    }

    @Override
    public int getInvalidId() {
        return 40;
    }

    @Override
    public String getScreenName() {
        // Null for launches that carry no group id.
        return groupId;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

		@Override
		protected void onPause() {
			super.onPause();
		}

}

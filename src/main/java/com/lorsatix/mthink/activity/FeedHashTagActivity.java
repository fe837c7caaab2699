/*
 * Browses feed items by hashtag in a single-pane page stack that stays open until the last page is
 * backed out. It starts with the list for the hashtag from its intent. hashtagListener pushes a
 * detail page when a feed is tapped and another hashtag list when a hashtag is tapped.
 * feedListener does the same for hashtags tapped on a detail page, so lists and details can stack
 * to any depth. Comment taps leave for FeedDetailCommentActivity, and back presses either pop a
 * page or close the screen.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.OnePaneStack;
import com.lorsatix.mthink.ui.PageStack;
import debug.Logger;

public class FeedHashTagActivity extends TTTalkActivity {
    private PageStack contentController = null;
    private String hashtag = null;

    /**
     * Only feed, hashtag, back and comment events act; the eight other callbacks are empty.
     */
    private FeedListFragment.FeedActionListener hashtagListener = new FeedListFragment.FeedActionListener() {

        @Override
        public void onUserClick(FeedListFragment listFragment, String userId) {

        }

        @Override
        public void onPhotoClick(FeedListFragment listFragment, String photoId) {

        }

        @Override
        public void onFeedClick(FeedListFragment listFragment, String type, TTTalkContent.FeedItem feedItem) {
            // The detail page is built with the list's hashtag and shares feedListener, so a
            // hashtag tapped there stacks a new list here.
            FeedDetailFragment detailFragment = FeedDetailFragment.newFeedDetail(feedItem.feedType, feedItem.feedId, listFragment.getHashtag());
            detailFragment.setNavigator(feedListener);
            contentController.pushPage(detailFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
        }

        @Override
        public void onHashtagClick(FeedListFragment listFragment, String hashtag) {
            FeedListFragment newFragment = FeedListFragment.newHashtagList(hashtag);
            // Each new list reuses this listener, so taps inside it behave the same way.
            newFragment.setActionListener(hashtagListener);
            contentController.pushPage(newFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
        }

        @Override
        public void onBack(FeedListFragment listFragment) {
            onBackPressed();
        }

        @Override
        public void onLoadMore(FeedListFragment listFragment) {

        }

        @Override
        public void onDelete(FeedListFragment listFragment, String feedId) {

        }

        @Override
        public void onShare(FeedListFragment listFragment, String url) {

        }

        @Override
        public void onReport(FeedListFragment listFragment, String reason) {

        }

        @Override
        public void onLike(FeedListFragment listFragment, String feedId) {

        }

        @Override
        public void onCommentClick(FeedListFragment listFragment, String userId, TTTalkContent.FeedItem feedItem) {
            // The userId the list reports is passed as startComment's group id argument.
            FeedDetailCommentActivity.startComment(FeedHashTagActivity.this, userId, feedItem.feedType, feedItem.feedId);
        }

        @Override
        public void onSender(FeedListFragment listFragment, String userId) {

        }
    };

    private FeedDetailFragment.FeedDetailNavigator feedListener = new FeedDetailFragment.FeedDetailNavigator() {

        // Does nothing here: comment edits open no page in this activity.
        @Override
        public void onEditComment(FeedDetailFragment detailFragment, String commentId) {

        }

        @Override
        public void onHashtagClick(FeedDetailFragment fragment, String hashTag) {
            FeedListFragment newFragment = FeedListFragment.newHashtagList(hashTag);
            newFragment.setActionListener(hashtagListener);
            contentController.pushPage(newFragment, R.anim.slide_to_left, R.anim.slide_zoom_out);
        }

        @Override
        public void onClose(FeedDetailFragment detailFragment) {
            onBackPressed();
        }
    };

    public static void start(Activity activity, String hashtag) {
        final Intent newIntent = new Intent(activity, FeedHashTagActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("tttalk_fragment_hashtag", hashtag);
        activity.startActivity(newIntent);
        // Matched by onInit's slide_zoom_in and slide_to_right when the screen closes.
        activity.overridePendingTransition(R.anim.slide_to_left, R.anim.slide_zoom_out);
    }

    @Override
    public void onInit() {
        finish();

        overridePendingTransition(R.anim.slide_zoom_in, R.anim.slide_to_right);
    }

    @Override
    protected int getLayoutId() {
        super.setTheme(R.style.Theme_Translucent);
        contentController = new OnePaneStack(this);
        contentController.setLocked(true);
        return contentController.getLayoutId();
    }

    @Override
    public void onBackPressed() {
        // One page left: close when its isLoadMoreEnabled allows. Several pages: pop one under the
        // same check, also skipping a null page.
        if (contentController.isSingle()) {
            final ChatBaseFragment currentFragment = contentController.getFirstPage();
            if (currentFragment.isLoadMoreEnabled()) {
                currentFragment.isAutoRefreshEnabled();

                onInit();
            }
        }
        else {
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

        contentController.findViews();
        final Intent getIntent = getIntent();
        hashtag = getIntent.getStringExtra("tttalk_fragment_hashtag");
        // With no hashtag, no page is pushed and the stack stays empty.
        if (TextUtils.isEmpty(hashtag)) {
            Logger.warn("FeedHashTagActivity", "onCreate - [NAVER GET HERE] hashtag is null !!!!");
        }
        else {
            FeedListFragment listFragment = FeedListFragment.newHashtagList(hashtag);
            listFragment.setActionListener(hashtagListener);
            contentController.pushPage(listFragment, 0, 0);
        }
    }

    @Override
    public int getInvalidId() {
        return 150;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}

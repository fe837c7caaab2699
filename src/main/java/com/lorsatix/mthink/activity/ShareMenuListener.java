/*
 * Acts on the choice made in the share menu built by FeedShareClickListener, then dismisses the
 * menu in every case.
 */
package com.lorsatix.mthink.activity;

import app.ui.popup.ActionMenu;

import com.lorsatix.mthink.store.TTTalkContent.FeedItem;

class ShareMenuListener implements ActionMenu.ActionMenuListener {
    final FeedShareClickListener shareListener;

    ShareMenuListener(FeedShareClickListener shareListener) {
        this.shareListener = shareListener;
    }

    @Override // menu.ActionMenu.ActionMenuListener
    public void onItemSelected(ActionMenu menu, ActionMenu.ActionMenuItem item) {
        int i = item.id;
        // Item 0 starts FeedShareActivity, with the author when the feed has one and with the feed
        // type otherwise; item 1 finds the feed again in the content store and opens its detail if
        // present; any other id only dismisses.
        if (i != 0) {
            if (i == 1) {
                FeedItem feed = this.shareListener.adapter.fragment.contentStore.findFeed(this.shareListener.feed.feedType, this.shareListener.feed.feedId);
                if (feed != null) {
                    this.shareListener.adapter.fragment.openFeedDetail(feed);
                }
            }
        } else if (this.shareListener.feed.hasAuthor()) {
            FeedShareActivity.startWithShareObject(this.shareListener.adapter.fragment.activity, this.shareListener.adapter.fragment.groupId, this.shareListener.feed.feedId, this.shareListener.feed.getAuthor());
        } else {
            FeedShareActivity.startWithFeedType(this.shareListener.adapter.fragment.activity, this.shareListener.adapter.fragment.groupId, this.shareListener.feed.feedType, this.shareListener.feed.feedId);
        }
        menu.dismiss();
    }
}

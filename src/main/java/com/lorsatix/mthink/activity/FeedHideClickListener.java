/*
 * Hides a feed on tap in three steps: it tells the chat connection, marks the feed hidden through
 * the feed itself using the activity, then removes it from the fragment's list adapter.
 */
package com.lorsatix.mthink.activity;

import android.view.View;

import com.lorsatix.mthink.store.TTTalkContent.FeedItem;

class FeedHideClickListener implements View.OnClickListener {
    final FeedListAdapter adapter;
    final FeedItem feed;

    FeedHideClickListener(FeedListAdapter adapter, FeedItem feed) {
        this.adapter = adapter;
        this.feed = feed;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        this.adapter.fragment.chatConnection.hideFeed(this.adapter.fragment.groupId, this.feed);
        this.feed.hide(this.adapter.fragment.activity);
        this.adapter.fragment.feedAdapter.removeItem(this.feed);
    }
}

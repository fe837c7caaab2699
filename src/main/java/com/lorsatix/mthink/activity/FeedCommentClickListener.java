/*
 * Forwards a comment tap on a feed row to the fragment's action listener, passing the fragment,
 * its group id and the bound feed.
 */
package com.lorsatix.mthink.activity;

import android.view.View;

import com.lorsatix.mthink.store.TTTalkContent.FeedItem;

class FeedCommentClickListener implements View.OnClickListener {
    final FeedListAdapter adapter;
    final FeedItem feed;

    FeedCommentClickListener(FeedListAdapter adapter, FeedItem feed) {
        this.adapter = adapter;
        this.feed = feed;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        // Only feeds with status 0 open comments; any other status ignores the tap, and nothing
        // happens when no action listener is set.
        if (this.feed.status != 0) {
            return;
        }
        if (this.adapter.fragment.actionListener != null) {
            this.adapter.fragment.actionListener.onCommentRequested(this.adapter.fragment, this.adapter.fragment.groupId, this.feed);
        }
    }
}

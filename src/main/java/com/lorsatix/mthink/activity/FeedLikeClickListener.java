/*
 * Toggles a feed's like on tap. The row is switched to the new look at once, and the server result
 * arrives in LikeCallback or UnlikeCallback, which put the row back on failure and otherwise store
 * and broadcast the new state.
 */
package com.lorsatix.mthink.activity;

import android.view.View;

import app.http.ServerApis;
import app.http.TaskUtils;

import com.lorsatix.mthink.activity.FeedListFragment.FeedViewHolder;
import com.lorsatix.mthink.store.TTTalkContent.FeedItem;

class FeedLikeClickListener implements View.OnClickListener {
    final FeedListAdapter adapter;
    final FeedItem feed;
    final FeedViewHolder holder;

    FeedLikeClickListener(FeedListAdapter adapter, FeedItem feed, FeedViewHolder holder) {
        this.adapter = adapter;
        this.feed = feed;
        this.holder = holder;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        if (this.feed.status != 0) {
            return;
        }
        // The fragment holds one pending task shared by all rows, so any tap is ignored while a
        // like or unlike request from any row is still running.
        if (!TaskUtils.isRunning(this.adapter.fragment.pendingTask)) {
            if (this.feed.liked) {
                this.holder.showUnlikedState(this.adapter.fragment.activity.getResources());
                this.adapter.fragment.pendingTask = ServerApis.deleteFeedSymp(this.adapter.fragment.activity, 0, this.adapter.fragment.currentUserId, this.feed.feedId, new UnlikeCallback(this));
                return;
            }
            this.holder.showLikedState(this.adapter.fragment.activity.getResources());
            this.adapter.fragment.pendingTask = ServerApis.likeFeed(this.adapter.fragment.activity, 0, this.adapter.fragment.currentUserId, this.feed.feedId, new LikeCallback(this));
        }
    }
}

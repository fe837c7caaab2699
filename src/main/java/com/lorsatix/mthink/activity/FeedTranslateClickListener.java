/*
 * Requests a translation of a feed's thread on tap, unless the fragment's translator already holds
 * a cached translation for that thread id.
 */
package com.lorsatix.mthink.activity;

import android.text.TextUtils;
import android.view.View;

import app.http.ServerApis;

import com.lorsatix.mthink.activity.FeedListFragment.FeedViewHolder;
import com.lorsatix.mthink.store.TTTalkContent.FeedItem;

class FeedTranslateClickListener implements View.OnClickListener {
    final FeedListAdapter adapter;
    final FeedItem feed;
    final FeedViewHolder holder;

    FeedTranslateClickListener(FeedListAdapter adapter, FeedItem feed, FeedViewHolder holder) {
        this.adapter = adapter;
        this.feed = feed;
        this.holder = holder;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        if (this.adapter.fragment.translator.getCachedTranslation(this.feed.threadId) == null) {
            // Hide and translate buttons are disabled before the text lookup, so further taps on
            // them have no effect; a request goes out only when the content store returns
            // non-empty text, sent as a FeedPost with the flag true.
            this.holder.hideButton.setEnabled(false);
            this.holder.translateButton.setEnabled(false);
            String text = this.adapter.fragment.contentStore.getTranslatableText(this.feed.threadId);
            if (!TextUtils.isEmpty(text)) {
                this.adapter.fragment.translator.translate(this.adapter.fragment.activity, this.adapter.fragment.groupId, new ServerApis.FeedPost(this.feed, text), true);
            }
        }
    }
}

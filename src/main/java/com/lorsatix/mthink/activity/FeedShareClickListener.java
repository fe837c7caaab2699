/*
 * Handles a share tap on a feed row, picking one of three paths from two user settings: a two-item
 * share menu when sync and tracking are both on, the stored feed's detail screen when only sync is
 * on, or FeedShareActivity otherwise.
 */
package com.lorsatix.mthink.activity;

import android.view.View;

import app.ui.popup.ActionMenu;
import app.settings.AppConfig;

import com.lorsatix.mthink.store.TTTalkContent.FeedItem;

class FeedShareClickListener implements View.OnClickListener {
    final FeedListAdapter adapter;
    final FeedItem feed;

    FeedShareClickListener(FeedListAdapter adapter, FeedItem feed) {
        this.adapter = adapter;
        this.feed = feed;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        // As with commenting, sharing only acts on feeds with status 0.
        if (this.feed.status != 0) {
            return;
        }
        if (AppConfig.UserSettings.isSyncEnabled() && AppConfig.UserSettings.isTrackingEnabled()) {
            ActionMenu menu = new ActionMenu(this.adapter.fragment.activity);
            menu.addItem(new ActionMenu.ActionMenuItem(0, "내부공유"));
            menu.addItem(new ActionMenu.ActionMenuItem(1, "외부공유"));
            menu.setListener(new ShareMenuListener(this));
            // The menu is anchored to the fragment's anchor view rather than the tapped button,
            // and ShareMenuListener handles the choice.
            menu.show(this.adapter.fragment.anchorView);
        } else if (AppConfig.UserSettings.isSyncEnabled() && !AppConfig.UserSettings.isTrackingEnabled()) {
            // The feed is looked up again in the content store by type and id; if it is not found,
            // nothing happens.
            FeedItem feedItem = this.adapter.fragment.contentStore.findFeed(this.feed.feedType, this.feed.feedId);
            if (feedItem != null) {
                this.adapter.fragment.openFeedDetail(feedItem);
            }
        } else if (this.feed.hasAuthor()) {
            FeedShareActivity.startWithShareObject(this.adapter.fragment.activity, this.adapter.fragment.groupId, this.feed.feedId, this.feed.getAuthor());
        } else {
            FeedShareActivity.startWithFeedType(this.adapter.fragment.activity, this.adapter.fragment.groupId, this.feed.feedType, this.feed.feedId);
        }
    }
}

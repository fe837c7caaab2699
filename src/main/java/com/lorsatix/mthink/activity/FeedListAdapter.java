/*
 * Binds each entry of the fragment's feeds list to a FeedViewHolder for a parallax recycler view.
 * Binding fills author, title, recipient, text, link, counters and up to two attachment previews,
 * choosing each value from the feed type, status and user settings. It then attaches fresh click
 * listeners that carry the adapter, the feed and, for like and translate, the holder. Those
 * listeners reach back through the adapter's fragment for shared state such as the activity, group
 * id, content store and pending task.
 */
package com.lorsatix.mthink.activity;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.http.ServerApis;
import debug.Logger;
import app.settings.AppConfig;
import app.settings2.SettingsStore;
import app.util.AppUtils;

import com.lorsatix.mthink.activity.FeedListFragment.FeedViewHolder;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachImage;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachVideo;
import com.lorsatix.mthink.store.TTTalkContent.FeedAuthor;
import com.lorsatix.mthink.store.TTTalkContent.FeedItem;
import com.lorsatix.mthink.store.TTTalkContent.FeedRecipient;
import com.lorsatix.mthink.store.TTTalkContent.UserInfo;

import java.util.List;

import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter;

class FeedListAdapter implements ParallaxRecyclerAdapter.AdapterDelegate {
    /**
     * Owning fragment; every listener created here reads its state through this field.
     */
    final FeedListFragment fragment;

    FeedListAdapter(FeedListFragment fragment) {
        this.fragment = fragment;
    }

    @Override // com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter.AdapterDelegate
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the inflater does not apply the item layout root's
        // layout parameters.
        return new FeedViewHolder(this.fragment.inflater.inflate(R.layout.item_list_feed, null));
    }

    @Override // com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter.AdapterDelegate
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String title;
        String recpName;
        // Position indexes the same fragment.feeds list that getItemCount sizes, so the two must
        // stay in step.
        FeedItem feed = this.fragment.feeds.get(position);
        FeedViewHolder viewHolder = (FeedViewHolder) holder;
        // Holders are reused, so each value below is set on every bind, including the reset
        // branches.
        viewHolder.bindSelection(this.fragment.selectedItem);
        viewHolder.feed = feed;
        Resources res = this.fragment.getResources();
        // Only feed type 2 shows the author header; all other types hide it.
        if (feed.feedType == 2) {
            if (feed.hasAuthor()) {
                FeedAuthor author = feed.getAuthor();
                if (!TextUtils.isEmpty(author.name)) {
                    // With auto save off, or for author type 1, the author's own name is shown;
                    // otherwise the content store's user info, when found, replaces it with a name
                    // formatted from first and last name.
                    if (!AppConfig.UserSettings.isAutoSaveEnabled() || author.type == 1) {
                        viewHolder.nameText.setText(author.name);
                    } else {
                        UserInfo info = this.fragment.contentStore.getUserInfo(author.id);
                        if (info != null) {
                            viewHolder.nameText.setText(AppUtils.formatName(info.firstName, info.lastName));
                        } else {
                            viewHolder.nameText.setText(author.name);
                        }
                    }
                } else {
                    viewHolder.nameText.setText(R.string.user_unknown);
                }
                viewHolder.timeText.setText(AppUtils.formatTime(this.fragment.activity, author.timestamp, true));
                ImageLoader.displayUserThumb(this.fragment.requestManager, ServerApis.resolveUrl(author.thumbPath), viewHolder.authorThumbView);
            } else {
                viewHolder.nameText.setText(R.string.user_unknown);
                // With no author, the time is formatted from timestamp 0 and the thumbnail loader
                // gets a null URL.
                viewHolder.timeText.setText(AppUtils.formatTime(this.fragment.activity, 0, true));
                ImageLoader.displayUserThumb(this.fragment.requestManager, null, viewHolder.authorThumbView);
            }
            viewHolder.setAuthorVisible(true);
        } else {
            viewHolder.setAuthorVisible(false);
        }
        if (TextUtils.isEmpty(feed.getTitle())) {
            title = res.getString(R.string.user_unknown);
        } else {
            title = feed.getTitle();
        }
        viewHolder.titleText.setText(title);
        viewHolder.dateText.setText(AppUtils.formatDate(this.fragment.activity, feed.createdAt, this.fragment.dateStyle));
        ImageLoader.displayUserThumb(this.fragment.requestManager, ServerApis.resolveUrl(feed.thumbPath), viewHolder.thumbView);
        int recpCnt = feed.recipients.size();
        // Footer and comment button are reset to shown and enabled first, so a recycled holder
        // that a type 1 feed disabled does not stay disabled.
        viewHolder.footerLayout.setVisibility(0);
        viewHolder.commentButton.setEnabled(true);
        // Type 1 feeds show the section channel from settings as recipient, and keep the footer
        // and commenting only when the author's user info is in the content store.
        if (feed.feedType == 1) {
            viewHolder.recipientText.setText(SettingsStore.getInstance(this.fragment.activity).getSectionChannel());
            if (!this.fragment.contentStore.hasUserInfo(feed.authorId)) {
                viewHolder.footerLayout.setVisibility(8);
                viewHolder.commentButton.setEnabled(false);
            } else {
                viewHolder.footerLayout.setVisibility(0);
                viewHolder.commentButton.setEnabled(true);
            }
        } else if (recpCnt > 0) {
            FeedRecipient recp = feed.getFirstRecipient();
            if (!TextUtils.isEmpty(recp.name)) {
                recpName = recp.name;
            } else {
                recpName = res.getString(R.string.user_unknown);
            }
            // For recipient type 0 with auto save on, the stored user info name overrides the
            // recipient's own name; this lookup goes through the ContentStore singleton, not the
            // fragment's store.
            if (AppConfig.UserSettings.isAutoSaveEnabled() && recp.type == 0) {
                UserInfo recpInfo = ContentStore.getInstance().getUserInfo(recp.id);
                if (recpInfo != null) {
                    recpName = AppUtils.formatName(recpInfo.firstName, recpInfo.lastName);
                }
            }
            // Extra recipients become a count: with three recipients the string resource gets the
            // first name and 2.
            if (recpCnt == 1) {
                viewHolder.recipientText.setText(recpName);
            } else {
                viewHolder.recipientText.setText(res.getString(R.string.recipient_display_name, recpName, Integer.valueOf(recpCnt - 1)));
            }
        } else {
            // No recipients leaves the text empty and logs a warning.
            viewHolder.recipientText.setText("");
            Logger.warn("FeedListFragment", "onBindViewHolder - recpts is 0");
        }
        // Visibility 0 is View.VISIBLE, 4 is INVISIBLE, which keeps the space, and 8 is GONE. A
        // pinned feed shows the pin and hides the more button.
        if (feed.pinned) {
            viewHolder.pinIcon.setVisibility(0);
            viewHolder.moreButton.setVisibility(4);
        } else {
            viewHolder.pinIcon.setVisibility(4);
            if (feed.feedType == 0) {
                // For type 0 feeds the more button is hidden on the current user's own feeds, and
                // currentUserId must not be null here; otherwise, as for other types, it shows
                // unless the feed is hidden.
                if (this.fragment.currentUserId.equals(feed.authorId)) {
                    viewHolder.moreButton.setVisibility(4);
                } else {
                    viewHolder.moreButton.setVisibility(feed.hidden ? 4 : 0);
                }
            } else {
                viewHolder.moreButton.setVisibility(feed.hidden ? 4 : 0);
            }
        }
        if (!TextUtils.isEmpty(feed.headline)) {
            viewHolder.headlineText.setVisibility(0);
            viewHolder.headlineText.setText(feed.headline);
        } else {
            viewHolder.headlineText.setVisibility(8);
        }
        if (!TextUtils.isEmpty(feed.body)) {
            viewHolder.bodyText.setText(feed.body);
        } else {
            viewHolder.bodyText.setText("");
        }
        // The line limit comes from the fragment's line config, so every row shares it.
        viewHolder.bodyText.setMaxLines(this.fragment.lineConfig.getMaxLines());
        // Deleted feeds drop the link preview area entirely.
        if (!feed.isDeleted()) {
            viewHolder.linkLayout.setVisibility(0);
            viewHolder.bindLinkPreview(feed.getLinkUrl(), feed.readCount, this.fragment.previewOptions);
        } else {
            viewHolder.linkLayout.setVisibility(8);
        }
        if (feed.hasCommentCount()) {
            viewHolder.commentIcon.setVisibility(0);
            viewHolder.commentCountText.setVisibility(0);
            viewHolder.commentCountText.setText(Integer.toString(feed.getCommentCount()));
        } else {
            viewHolder.commentIcon.setVisibility(8);
            viewHolder.commentCountText.setVisibility(8);
        }
        viewHolder.likeIcon.setVisibility(feed.hasLikes() ? 0 : 8);
        viewHolder.bookmarkIcon.setVisibility(feed.hasBookmark() ? 0 : 8);
        if (feed.hasImages()) {
            viewHolder.attachmentLayout.setVisibility(0);
            List<FeedAttachImage> attachImages = feed.getAttachImages();
            int cnt = feed.getAttachCount();
            // A single attachment fills the main image and hides the second slot; media type 30
            // loads its preview URL and shows the video overlay, while any other type loads the
            // full URL.
            if (cnt == 1) {
                viewHolder.secondImageLayout.setVisibility(8);
                FeedAttachImage image = attachImages.get(0);
                if (image.getMediaType() == 30) {
                    ImageLoader.displayImageNoTransform(this.fragment.requestManager, image.getPreviewUrl(), viewHolder.attachmentImage);
                    viewHolder.videoOverlay.setVisibility(0);
                } else {
                    ImageLoader.displayImageNoTransform(this.fragment.requestManager, image.getFullUrl(), viewHolder.attachmentImage);
                    viewHolder.videoOverlay.setVisibility(8);
                }
                viewHolder.attachmentLayout.setTag(attachImages.get(0));
            } else {
                // With more attachments, the main slot shows either the featured video's preview
                // with a thumbnail image in the second slot, or, with no video, the first two
                // images; the badge shows the remaining count, so 3 attachments show "+2".
                viewHolder.secondImageLayout.setVisibility(0);
                FeedAttachImage thumbImage = null;
                FeedAttachVideo featuredVideo = feed.getAttachVideo();
                if (featuredVideo != null) {
                    thumbImage = feed.getThumbImage();
                }
                if (featuredVideo != null) {
                    ImageLoader.displayImageNoTransform(this.fragment.requestManager, featuredVideo.getPreviewUrl(), viewHolder.attachmentImage);
                    if (thumbImage != null) {
                        ImageLoader.displayColorOrImage(this.fragment.requestManager, thumbImage.getPreviewUrl(), viewHolder.secondImageView);
                    }
                    viewHolder.extraCountText.setText(String.format("+%s", Integer.valueOf(cnt - 1)));
                    viewHolder.videoOverlay.setVisibility(0);
                    // The second slot's tag is list entry 0 when the video sits later in the list,
                    // and entry 1 otherwise, so it does not repeat a video at index 0; indexOf
                    // returns -1 when the video is absent, which also takes the second path.
                    if (attachImages.indexOf(featuredVideo) > 0) {
                        viewHolder.attachmentLayout.setTag(featuredVideo);
                        viewHolder.secondImageLayout.setTag(attachImages.get(0));
                    } else {
                        viewHolder.attachmentLayout.setTag(featuredVideo);
                        viewHolder.secondImageLayout.setTag(attachImages.get(1));
                    }
                } else {
                    // This path reads entries 0 and 1, so it relies on the attachment list holding
                    // at least two images whenever the count is not 1.
                    ImageLoader.displayImageNoTransform(this.fragment.requestManager, attachImages.get(0).getFullUrl(), viewHolder.attachmentImage);
                    ImageLoader.displayColorOrImage(this.fragment.requestManager, attachImages.get(1).getPreviewUrl(), viewHolder.secondImageView);
                    viewHolder.extraCountText.setText(String.format("+%s", Integer.valueOf(cnt - 1)));
                    viewHolder.videoOverlay.setVisibility(4);
                    viewHolder.attachmentLayout.setTag(attachImages.get(0));
                    viewHolder.secondImageLayout.setTag(attachImages.get(1));
                }
            }
        } else {
            viewHolder.attachmentLayout.setVisibility(8);
        }
        // Like, share and bookmark button states come from the feed's stored flags and room id.
        viewHolder.bindLikeAndShare(res, feed.liked, feed.roomId);
        viewHolder.bindBookmark(res, feed.bookmarked);
        // Status 0 and 3 disable the row actions, 1 shows the status with the unread count, and 2
        // enables actions; other values leave the holder as it was.
        if (feed.status == 0 || feed.status == 3) {
            viewHolder.setActionEnabled(false);
        } else if (feed.status == 1) {
            viewHolder.setStatus(true, feed.unreadCount);
        } else if (feed.status == 2) {
            viewHolder.setActionEnabled(true);
        }
        // Share controls are hidden and disabled when both tracking and sync are off.
        if (!AppConfig.UserSettings.isTrackingEnabled() && !AppConfig.UserSettings.isSyncEnabled()) {
            viewHolder.shareLayout.setVisibility(8);
            viewHolder.shareButton.setEnabled(false);
        }
        // New listeners are made on each bind, so each one captures the feed at this position and,
        // where needed, this holder.
        viewHolder.likeButton.setOnClickListener(new FeedLikeClickListener(this, feed, viewHolder));
        viewHolder.shareButton.setOnClickListener(new FeedShareClickListener(this, feed));
        viewHolder.commentButton.setOnClickListener(new FeedCommentClickListener(this, feed));
        viewHolder.hideButton.setOnClickListener(new FeedHideClickListener(this, feed));
        viewHolder.translateButton.setOnClickListener(new FeedTranslateClickListener(this, feed, viewHolder));
    }

    @Override // com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter.AdapterDelegate
    public int getItemCount() {
        return this.fragment.feeds.size();
    }
}

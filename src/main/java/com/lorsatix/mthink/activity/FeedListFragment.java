/*
 * Keeps a paged list of feeds on screen and in step with the local store and with chat events. The
 * mode and its key come from the fragment arguments (or from changeMode), and requestFeeds picks
 * the server call for that mode. Every request is stored in loadTask, so refresh, load-more and
 * retry can check it and skip while one is running. FeedPageListener parses each page on the
 * worker thread, saves it to the ContentStore, filters it with isShown, then replaces or extends
 * the shared feeds list on the main thread. Feed posted, changed and deleted events, and
 * translation results from a text-processing app, patch that same list and rebind the rows.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.FeedItem;
import com.lorsatix.mthink.store.TTTalkContent.GroupInfo;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.LoadState;
import com.lorsatix.mthink.ui.view.material.widget.SnackBar;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter;

import app.http.HttpRequests;
import app.http.ResponseListener;
import app.http.ServerApis;
import app.http.TaskUtils;
import app.profile.BackgroundTask;
import app.profile.ChatConnection;
import app.response.ErrorResponse;
import app.response.FeedListParser;
import app.response.ResponseBase;
import app.settings.AppConfig;
import app.settings2.Preferences;
import app.settings2.SettingsStore;
import app.ui.popup.ActionMenu;
import app.ui.popup.ActionMenu.ActionMenuItem;
import app.ui.popup.ActionMenu.ActionMenuListener;
import debug.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A paged feed list in one of its modes: every feed, unread, sent, bookmarked, a group's, a
 * hashtag's or a channel's. Rows are built by FeedListAdapter, which reads the package fields
 * below. Pages hold 20 feeds; request code 0 is the first load, 1 a refresh, 2 the next page.
 */
public class FeedListFragment extends ChatBaseFragment {
    /**
     * Log tag for the warnings written from row clicks and the translator.
     */
    private static final String TAG = "FeedListFragment";

    /**
     * Mode values are stored in the fragment arguments under tttalk_fragment_feed_mode and
     * compared in requestFeeds, isShown, updateWriteButton and onFeedPosted.
     */
    public static final int MODE_ALL = 0;
    public static final int MODE_UNREAD = 1;
    public static final int MODE_SENT = 2;
    public static final int MODE_BOOKMARK = 3;
    /**
     * Only the group, hashtag and channel modes carry a key; applyMode keeps it in groupId,
     * hashtag or channelId.
     */
    public static final int MODE_GROUP = 10;
    public static final int MODE_HASHTAG = 11;
    public static final int MODE_CHANNEL = 12;

    /**
     * Also the threshold for paging: a page whose server count reaches 20 means another page may
     * follow.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Request code of the text-processing activity; onActivityResult sends only this code to the
     * translator.
     */
    private static final int REQ_CODE_TRANSLATE = 31;

    /**
     * The two hosts implement different sets, so every method has an empty default. The list
     * calls both names of the same event where the hosts differ (onClose/onBack,
     * onFeedClicked/onFeedClick, onCommentClicked/onCommentClick).
     */
    public interface FeedActionListener {
        /**
         * Every default is empty, so a host overrides just the events it handles and a missed
         * event does nothing.
         */
        default void onMembersClicked(FeedListFragment invoker, String groupId) {}
        default void onFeedClicked(FeedListFragment invoker, String groupId, FeedItem feed) {}
        default void onChatClicked(FeedListFragment invoker, String groupId) {}
        default void onClose(FeedListFragment invoker) {}
        default void onListUpdated(FeedListFragment invoker) {}
        default void onComposeClicked(FeedListFragment invoker, String groupId) {}
        default void onPollClicked(FeedListFragment invoker, String groupId) {}
        default void onGroupClosed(FeedListFragment invoker, String groupId) {}
        default void onCommentClicked(FeedListFragment invoker, String groupId, FeedItem feed) {}
        default void onSettingsClicked(FeedListFragment invoker, String groupId) {}
        default void onHashTagClicked(FeedListFragment invoker, String groupId) {}
        default void onCalendarClicked(FeedListFragment invoker, String groupId) {}

        default void onUserClick(FeedListFragment listFragment, String userId) {}
        default void onPhotoClick(FeedListFragment listFragment, String photoId) {}
        default void onFeedClick(FeedListFragment listFragment, String type, FeedItem feedItem) {}
        default void onHashtagClick(FeedListFragment listFragment, String hashtag) {}
        default void onBack(FeedListFragment listFragment) {}
        default void onLoadMore(FeedListFragment listFragment) {}
        default void onDelete(FeedListFragment listFragment, String feedId) {}
        default void onShare(FeedListFragment listFragment, String url) {}
        default void onReport(FeedListFragment listFragment, String reason) {}
        default void onLike(FeedListFragment listFragment, String feedId) {}
        default void onCommentClick(FeedListFragment listFragment, String userId, FeedItem feedItem) {}
        default void onSender(FeedListFragment listFragment, String userId) {}

        /**
         * The row comment button; it reaches whichever comment callback the host implements.
         */
        default void onCommentRequested(FeedListFragment invoker, String groupId, FeedItem feed) {
            // Both comment callbacks are called in turn, so a host that implements both receives
            // the event twice.
            onCommentClicked(invoker, groupId, feed);
            onCommentClick(invoker, groupId, feed);
        }
    }

    /**
     * Row views of R.layout.item_list_feed. Bind methods reset every view they touch, since holders
     * are recycled.
     */
    public static class FeedViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set by the adapter at bind time; it is null until bound, and the item click listener
         * ignores rows whose feed or feedId is null.
         */
        public FeedItem feed = null;
        /**
         * The list's opened feed at the last bind, compared by feedId in bindLikeAndShare to mark
         * this row.
         */
        private FeedItem selected = null;

        public TextView nameText, recipientText, titleText, dateText, timeText, headlineText, bodyText,
                commentCountText, extraCountText, linkText, readCountText, statusText;
        public ImageView thumbView, authorThumbView, attachmentImage, secondImageView;
        public View authorLayout, attachmentLayout, secondImageLayout, videoOverlay, footerLayout, linkLayout,
                shareLayout, statusLayout, moreLayout, pinIcon, likeIcon, bookmarkIcon, commentIcon, moreButton,
                commentButton, shareButton, likeButton, hideButton, translateButton;

        /**
         * All child views are looked up once here, so binds never search the row again.
         */
        public FeedViewHolder(View itemView) {
            super(itemView);
            authorLayout = ViewFinder.findChildView(itemView, R.id.layout_feed_author);
            nameText = (TextView) ViewFinder.findChildView(itemView, R.id.feed_author_name_text);
            timeText = (TextView) ViewFinder.findChildView(itemView, R.id.feed_author_time_text);
            authorThumbView = (ImageView) ViewFinder.findChildView(itemView, R.id.feed_author_photo_image);
            thumbView = (ImageView) ViewFinder.findChildView(itemView, R.id.feed_user_photo_image);
            titleText = (TextView) ViewFinder.findChildView(itemView, R.id.feed_title_text);
            dateText = (TextView) ViewFinder.findChildView(itemView, R.id.feed_date_text);
            recipientText = (TextView) ViewFinder.findChildView(itemView, R.id.feed_recipient_text);
            pinIcon = ViewFinder.findChildView(itemView, R.id.feed_pin_icon);
            moreButton = ViewFinder.findChildView(itemView, R.id.btn_feed_more);
            moreLayout = ViewFinder.findChildView(itemView, R.id.layout_feed_more);
            hideButton = ViewFinder.findChildView(itemView, R.id.btn_feed_hide);
            translateButton = ViewFinder.findChildView(itemView, R.id.btn_feed_translate);
            headlineText = (TextView) ViewFinder.findChildView(itemView, R.id.feed_headline_text);
            bodyText = (TextView) ViewFinder.findChildView(itemView, R.id.feed_body_text);
            linkLayout = ViewFinder.findChildView(itemView, R.id.layout_feed_link);
            linkText = (TextView) ViewFinder.findChildView(itemView, R.id.feed_link_text);
            readCountText = (TextView) ViewFinder.findChildView(itemView, R.id.feed_read_count_text);
            attachmentLayout = ViewFinder.findChildView(itemView, R.id.layout_feed_attach_first);
            attachmentImage = (ImageView) ViewFinder.findChildView(itemView, R.id.feed_attach_first_image);
            videoOverlay = ViewFinder.findChildView(itemView, R.id.feed_attach_video_icon);
            secondImageLayout = ViewFinder.findChildView(itemView, R.id.layout_feed_attach_second);
            secondImageView = (ImageView) ViewFinder.findChildView(itemView, R.id.feed_attach_second_image);
            extraCountText = (TextView) ViewFinder.findChildView(itemView, R.id.feed_attach_count_text);
            footerLayout = ViewFinder.findChildView(itemView, R.id.layout_feed_footer);
            commentIcon = ViewFinder.findChildView(itemView, R.id.feed_comment_icon);
            commentCountText = (TextView) ViewFinder.findChildView(itemView, R.id.feed_comment_count_text);
            likeIcon = ViewFinder.findChildView(itemView, R.id.feed_like_icon);
            bookmarkIcon = ViewFinder.findChildView(itemView, R.id.feed_bookmark_icon);
            likeButton = ViewFinder.findChildView(itemView, R.id.btn_feed_like);
            commentButton = ViewFinder.findChildView(itemView, R.id.btn_feed_comment);
            shareLayout = ViewFinder.findChildView(itemView, R.id.layout_feed_share);
            shareButton = ViewFinder.findChildView(itemView, R.id.btn_feed_share);
            statusLayout = ViewFinder.findChildView(itemView, R.id.layout_feed_status);
            statusText = (TextView) ViewFinder.findChildView(itemView, R.id.feed_status_text);

            // The more button only opens and closes the row's hide/translate panel.
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only visibility flips here; bindSelection closes the panel again on the next
                    // bind, so a recycled row never shows a stale open panel.
                    moreLayout.setVisibility(moreLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
        }

        /**
         * Runs first in every bind, before the holder's feed is replaced: it keeps the selected feed
         * for bindLikeAndShare and resets the row's action panel.
         */
        public void bindSelection(FeedItem selectedFeed) {
            // The selection must be stored before bindLikeAndShare runs, because that method reads
            // it to decide the row's selected state.
            this.selected = selectedFeed;
            moreLayout.setVisibility(View.GONE);
            // Hide and translate are re-enabled on every bind, so a rebind after
            // notifyDataSetChanged restores buttons that were disabled on this row.
            hideButton.setEnabled(true);
            translateButton.setEnabled(true);
        }

        /**
         * The bookmark state shows only as the icon's selected state; the resources argument is
         * not read.
         */
        public void bindBookmark(Resources res, boolean bookmarked) {
            bookmarkIcon.setSelected(bookmarked);
        }

        /**
         * Runs after the feed is set: marks the opened feed's row, shows the like state and shows
         * the share action again, which the adapter may hide afterwards.
         */
        public void bindLikeAndShare(Resources res, boolean liked, String roomId) {
            // A feed that has not been sent yet has a null feedId, so it never matches and is
            // never marked. For example, selected feedId "a" and row feedId "a" mark the row; "a"
            // and "b" do not.
            itemView.setSelected(selected != null && feed != null && selected.feedId != null
                    && selected.feedId.equals(feed.feedId));
            if (liked) {
                showLikedState(res);
            } else {
                showUnlikedState(res);
            }
            // Share is shown and enabled on every bind, so a recycled row never keeps the hidden
            // share action from a previous feed.
            shareLayout.setVisibility(View.VISIBLE);
            shareButton.setEnabled(true);
        }

        public void bindLinkPreview(String url, int readCount, boolean showReadCount) {
            // An empty or null URL hides the link text rather than showing an empty line.
            if (TextUtils.isEmpty(url)) {
                linkText.setVisibility(View.GONE);
            } else {
                linkText.setVisibility(View.VISIBLE);
                linkText.setText(url);
            }
            if (showReadCount) {
                readCountText.setVisibility(View.VISIBLE);
                // The count is shown as a plain decimal, for example 7 becomes "7".
                readCountText.setText(Integer.toString(readCount));
            } else {
                readCountText.setVisibility(View.GONE);
            }
        }

        public void setAuthorVisible(boolean visible) {
            authorLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * true shows the send-failed bar of a post whose upload failed (status 2); false hides the
         * status bar.
         */
        public void setActionEnabled(boolean failed) {
            if (failed) {
                statusLayout.setVisibility(View.VISIBLE);
                statusText.setText(R.string.feed_list_status_failed);
            } else {
                statusLayout.setVisibility(View.GONE);
            }
        }

        /**
         * The sending bar of a post still being sent (status 1), with the count passed.
         */
        public void setStatus(boolean sending, int count) {
            statusLayout.setVisibility(sending ? View.VISIBLE : View.GONE);
            if (sending) {
                // The count is formatted into the sending string resource, so the string must take
                // one integer argument.
                statusText.setText(itemView.getResources().getString(R.string.feed_list_status_sending, count));
            }
        }

        public void showLikedState(Resources res) {
            likeButton.setSelected(true);
            // The colour only changes when the like button is a TextView; for other view types
            // only the selected state changes.
            if (likeButton instanceof TextView) {
                ((TextView) likeButton).setTextColor(res.getColor(R.color.title_bar_background_color));
            }
        }

        public void showUnlikedState(Resources res) {
            likeButton.setSelected(false);
            if (likeButton instanceof TextView) {
                ((TextView) likeButton).setTextColor(res.getColor(R.color.item_text_gray_color));
            }
        }
    }

    /**
     * The row body's line limit, read from the preview-line setting at each bind.
     */
    static class LineConfig {
        /**
         * Preferences are read at each call to getMaxLines, never cached here, so a changed
         * setting applies at the next bind.
         */
        private final Preferences preferences;

        LineConfig(Preferences preferences) {
            this.preferences = preferences;
        }

        int getMaxLines() {
            int lines = preferences.getPreviewLine();
            // Zero or a negative setting means no limit. For example, 3 gives 3 lines and 0 gives
            // Integer.MAX_VALUE.
            return lines > 0 ? lines : Integer.MAX_VALUE;
        }
    }

    /**
     * Hands a feed's text to the device's text-processing (translation) app and keeps each result
     * by thread id; a returned translation replaces the row body.
     */
    class FeedTranslator {
        /**
         * Keyed by thread id, so every feed of one thread shares one translation. The cache lives
         * as long as the fragment and is never cleared.
         */
        private final HashMap<String, String> cache = new HashMap<>();
        /**
         * Only one translation can be pending: a second translate call before a result replaces
         * the thread id, and the first result is then stored under the second thread.
         */
        private String pendingThreadId = null;

        String getCachedTranslation(String threadId) {
            return cache.get(threadId);
        }

        void translate(Activity activity, String groupId, ServerApis.FeedPost post, boolean replace) {
            Intent intent = new Intent(Intent.ACTION_PROCESS_TEXT);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_PROCESS_TEXT, post.content);
            // The read-only flag is the inverse of replace, so with replace false the
            // text-processing app is told not to return replacement text.
            intent.putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, !replace);
            pendingThreadId = post.threadId;
            try {
                startActivityForResult(intent, REQ_CODE_TRANSLATE);
            } catch (ActivityNotFoundException e) {
                Logger.warn(TAG, "translate - no text processing app", e);
                // With no app to handle ACTION_PROCESS_TEXT the pending id is cleared and the rows
                // are rebound, which re-enables the translate button through bindSelection.
                pendingThreadId = null;
                feedAdapter.notifyDataSetChanged();
            }
        }

        void onResult(String text) {
            // The pending id is taken and cleared first, so a repeated or late result cannot be
            // applied a second time.
            String threadId = pendingThreadId;
            pendingThreadId = null;
            // A cancelled result or empty text changes no feed, but the rows are still rebound so
            // their buttons are reset.
            if (threadId == null || TextUtils.isEmpty(text)) {
                feedAdapter.notifyDataSetChanged();
                return;
            }
            cache.put(threadId, text);
            for (FeedItem each : feeds) {
                if (threadId.equals(each.threadId)) {
                    // The body is overwritten in the shared list, so the translation stays in the
                    // row through later rebinds until the list is reloaded from the server.
                    each.body = text;
                }
            }
            feedAdapter.notifyDataSetChanged();
        }
    }

    // Package fields read by FeedListAdapter and the row click listeners
    TTTalkActivity activity = null;
    LayoutInflater inflater = null;
    /**
     * The same list object is handed to ParallaxRecyclerAdapter, so every change here must be
     * followed by a notify call or by an adapter add or remove.
     */
    final ArrayList<FeedItem> feeds = new ArrayList<FeedItem>();
    /**
     * The feed opened through openFeedDetail; rows compare it by feedId at bind time to show it as
     * selected.
     */
    FeedItem selectedItem = null;
    final ContentStore contentStore = ContentStore.getInstance();
    RequestManager requestManager = null;
    final boolean dateStyle = true;
    LineConfig lineConfig = null;
    boolean previewOptions = true;
    /**
     * The device account email serves as the user id in the sent, bookmark, channel and all-feed
     * requests.
     */
    final String currentUserId = AppConfig.DeviceInfo.getEmail();
    HttpRequests.HttpTaskAsync pendingTask = null;
    ChatConnection chatConnection = null;
    View anchorView = null;
    String groupId = null;
    FeedActionListener actionListener = null;
    /**
     * Null until onCreateView, so callers that use it earlier, such as openFeedDetail, need the
     * view to exist.
     */
    ParallaxRecyclerAdapter<FeedItem> feedAdapter = null;
    final FeedTranslator translator = new FeedTranslator();

    private int mode = MODE_ALL;
    private String hashtag = null;
    private String channelId = null;
    private boolean hasTitle = false;
    /**
     * The number of pages now in the list; a load-more asks for loadedPages + 1, and a first load
     * or refresh resets it to 1.
     */
    private int loadedPages = 0;
    /**
     * The only request whose state the refresh, load-more and retry handlers check; each new
     * request replaces it.
     */
    private HttpRequests.DataSyncTask loadTask = null;

    private LinearLayoutManager layoutManager = null;
    private SwipeRefreshLayout refreshLayout = null;
    private RecyclerView recyclerView = null;
    private ViewGroup statusContainer = null;
    private View loadingView = null;
    private LoadState loadState = null;
    private SnackBar errorSnackBar = null;
    private Button writeButton = null;
    private TextView titleText = null;

    public static FeedListFragment newInstance() {
        // The all list has no title bar and no key.
        return create(MODE_ALL, null, false);
    }

    public static FeedListFragment newInstance(String groupId) {
        // A group list shows the title bar, filled from the group's name and colour in bindTitle.
        return create(MODE_GROUP, groupId, true);
    }

    public static FeedListFragment newHashtagList(String hashtag) {
        return create(MODE_HASHTAG, hashtag, true);
    }

    /**
     * The key goes under one argument name whatever the mode; applyMode decides whether it is a
     * group id, hashtag or channel id.
     */
    private static FeedListFragment create(int mode, String key, boolean hasTitle) {
        Bundle args = new Bundle();
        args.putInt("tttalk_fragment_feed_mode", mode);
        args.putString("tttalk_fragment_feed_key", key);
        args.putBoolean("tttalk_fragment_title_has", hasTitle);
        FeedListFragment fragment = new FeedListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(FeedActionListener listener) {
        this.actionListener = listener;
    }

    public void setActionListener(FeedActionListener listener) {
        this.actionListener = listener;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getHashtag() {
        return hashtag;
    }

    public String getChannelId() {
        return channelId;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Switches the list to another mode and loads it from the first page. key is the group id,
     * hashtag or channel id for those modes and ignored for the others.
     */
    public void changeMode(int newMode, String key) {
        applyMode(newMode, key);
        // Before onCreateView only the mode fields change, and the first load runs later when the
        // view is built.
        if (recyclerView == null) {
            return;
        }
        // The running request is cancelled and the list cleared, so rows of the old mode never mix
        // with the new mode. FeedPageListener also drops replies whose mode no longer matches.
        TaskUtils.cancelInterrupting(loadTask);
        feeds.clear();
        feedAdapter.notifyDataSetChanged();
        updateWriteButton();
        showLoadingView();
        // Code 0 with page 1 is a first load, so on success the list is replaced and paging
        // restarts.
        loadTask = requestFeeds(0, 1);
    }

    private void applyMode(int newMode, String key) {
        mode = newMode;
        // The keys of the other modes are cleared. For example, switching from a group to
        // MODE_HASHTAG sets groupId to null, so group callbacks and group filtering no longer see
        // the old id.
        groupId = newMode == MODE_GROUP ? key : null;
        hashtag = newMode == MODE_HASHTAG ? key : null;
        channelId = newMode == MODE_CHANNEL ? key : null;
    }

    /**
     * Opens a feed: it becomes the list's selected row and the host is told.
     */
    public void openFeedDetail(FeedItem feed) {
        // The rows are rebound so the new selection is drawn and the previous one cleared.
        selectedItem = feed;
        feedAdapter.notifyDataSetChanged();
        if (actionListener != null) {
            actionListener.onFeedClicked(this, groupId, feed);
            // feedType is passed as a decimal string; for example type 1 is sent as "1".
            actionListener.onFeedClick(this, Integer.toString(feed.feedType), feed);
        }
    }

    @Override
    public int getInvalidId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        hasTitle = args.getBoolean("tttalk_fragment_title_has", false);
        // The fragment arguments must exist; newInstance, newHashtagList and create always set
        // them, and getArguments on a fragment built any other way could return null here.
        applyMode(args.getInt("tttalk_fragment_feed_mode", MODE_ALL), args.getString("tttalk_fragment_feed_key"));

        activity = (TTTalkActivity) getActivity();
        requestManager = ImageLoader.requestManagerFor(this);
        lineConfig = new LineConfig(Preferences.getInstance(activity));
        // Registered here and removed in onDestroy, so feed events reach the list for the whole
        // life of the fragment, even while its view is destroyed.
        chatConnection = ChatConnection.getInstance(activity);
        chatConnection.addListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.onEvent(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view recreated from the back stack starts from an empty list, and the earlier request
        // is cancelled before the first page is asked for again.
        TaskUtils.cancelInterrupting(loadTask);
        feeds.clear();

        View rootView = inflater.inflate(R.layout.feed_list_fragment, container, false);
        this.inflater = inflater;
        this.anchorView = rootView;
        Resources resources = getResources();
        layoutManager = new LinearLayoutManager(activity);

        View titleLayout = ViewFinder.findChildView(rootView, R.id.layout_title);
        if (hasTitle) {
            bindTitle(titleLayout);
        } else {
            titleLayout.setVisibility(View.GONE);
        }

        refreshLayout = (SwipeRefreshLayout) ViewFinder.findChildView(rootView, R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        // Pull-to-refresh stays off until the first reply; FeedPageListener switches it on in both
        // of its callbacks.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeColors(resources.getColor(R.color.title_bar_background_color));

        writeButton = (Button) ViewFinder.findChildView(rootView, R.id.write_feed_button);
        writeButton.setOnClickListener(clickListener);
        updateWriteButton();

        statusContainer = (ViewGroup) ViewFinder.findChildView(rootView, R.id.container_status);
        // Inflated with no parent, so layout params are set by hand before it is added to
        // statusContainer.
        loadingView = inflater.inflate(R.layout.layout_loading, null);
        loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        errorSnackBar = (SnackBar) ViewFinder.findChildView(rootView, R.id.error_snack_bar);

        recyclerView = (RecyclerView) ViewFinder.findChildView(rootView, R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        // The footer row of the adapter; its visibility also serves as the flag for whether more
        // pages can load.
        loadState = (LoadState) inflater.inflate(R.layout.load_state, recyclerView, false);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        feedAdapter = new ParallaxRecyclerAdapter<FeedItem>(recyclerView, feeds);
        // Load-more stays off until onSuccess learns whether a full page came back.
        feedAdapter.setLoadMoreEnabled(false);
        feedAdapter.setLoadMoreView(loadState, loadMoreListener);
        feedAdapter.setAdapterDelegate(new FeedListAdapter(this));
        feedAdapter.setOnItemClickListener(itemClickListener);
        recyclerView.setAdapter(feedAdapter);

        showLoadingView();
        loadTask = requestFeeds(0, 1);
        return rootView;
    }

    private void bindTitle(View titleLayout) {
        titleText = (TextView) ViewFinder.findChildView(titleLayout, R.id.title_title_text);
        Button leftButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_left_button);
        Button rightButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_right_button);
        leftButton.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);

        if (mode == MODE_GROUP) {
            leftButton.setBackgroundResource(R.drawable.btn_title_close_selector);
            rightButton.setBackgroundResource(R.drawable.btn_title_more_selector);
            rightButton.setVisibility(View.VISIBLE);
            // If the group is missing from the store, the title keeps its layout default text and
            // background.
            GroupInfo group = TextUtils.isEmpty(groupId) ? null : contentStore.findGroup(groupId);
            if (group != null) {
                titleText.setText(group.name);
                ViewFinder.findChildView(titleLayout, R.id.title_background)
                        .setBackgroundColor(AppConfig.paletteColor(group.color));
            }
        } else {
            // INVISIBLE rather than GONE keeps the space of the right button, so the title layout
            // keeps its shape.
            rightButton.setVisibility(View.INVISIBLE);
            if (mode == MODE_HASHTAG) {
                // A tag from a feed's text carries its '#' already.
                titleText.setText(hashtag.startsWith("#") ? hashtag : "#" + hashtag);
            }
        }
    }

    private void updateWriteButton() {
        // Null before onCreateView, so changeMode can call this safely before the view exists.
        if (writeButton == null) {
            return;
        }
        // Writing is allowed only in the all, sent and group lists, and only when the write option
        // is enabled in SettingsStore.
        boolean canWrite = mode == MODE_ALL || mode == MODE_SENT || mode == MODE_GROUP;
        writeButton.setVisibility(canWrite && SettingsStore.getInstance(activity).isOptionWriteFeed() ? View.VISIBLE : View.GONE);
    }

    private void showLoadingView() {
        // Checked against its parent so repeated calls add the view only once, since addView
        // throws for a view that already has a parent.
        if (loadingView.getParent() == null) {
            statusContainer.addView(loadingView);
        }
        // The footer's loading or empty state is cleared while the full-screen loading view covers
        // the list.
        loadState.hideAll();
    }

    private void hideLoadingView() {
        if (loadingView.getParent() != null) {
            statusContainer.removeView(loadingView);
        }
    }

    private HttpRequests.DataSyncTask requestFeeds(int requestCode, int page) {
        // Pull-to-refresh stays off while a request runs; both callbacks switch it back on.
        refreshLayout.setEnabled(false);
        // Page numbers start at 1; the next page is always loadedPages + 1 from the current list.
        switch (mode) {
            case MODE_SENT:
                return ServerApis.fetchMyFeeds(requestCode, currentUserId, PAGE_SIZE, page, new FeedPageListener(mode));
            case MODE_BOOKMARK:
                return ServerApis.fetchBookmarks(requestCode, currentUserId, PAGE_SIZE, page, new FeedPageListener(mode));
            case MODE_HASHTAG:
                // The hashtag call takes page before page size, the reverse of the other calls.
                return ServerApis.fetchHashtagFeeds(requestCode, hashtag, page, PAGE_SIZE, new FeedPageListener(mode));
            case MODE_CHANNEL:
                return ServerApis.fetchChannelFeeds(requestCode, currentUserId, channelId, PAGE_SIZE, page, new FeedPageListener(mode));
            default:
                // All, unread and group lists page through every feed and keep their own part.
                return ServerApis.fetchFeeds(requestCode, currentUserId, false, PAGE_SIZE, page, new FeedPageListener(mode));
        }
    }

    /**
     * Whether a feed belongs in this list. Unread keeps unread feeds, a group list its group's
     * feeds, and the all list drops channel feeds unless the setting includes them.
     */
    boolean isShown(FeedItem feed) {
        // Called from parseJson on the worker thread, so it reads the mode as it is when the reply
        // arrives.
        switch (mode) {
            case MODE_UNREAD:
                return !feed.read;
            case MODE_GROUP:
                return feed.belongsToGroup(groupId);
            case MODE_ALL:
                // Feed type 1 is the channel case; a channel feed stays in the all list only when
                // the isFeedAllWithChannel setting is on.
                return feed.feedType != 1 || Preferences.getInstance(activity).isFeedAllWithChannel();
            default:
                // The sent, bookmark, hashtag and channel lists keep every feed the server returns
                // for them.
                return true;
        }
    }

    /**
     * One page request. Fetched feeds are saved to the local store on the worker thread, as the
     * calendar does, so the detail and share screens find them; the page count used for paging is
     * the server's, before the mode's filter.
     */
    private class FeedPageListener implements ResponseListener {
        /**
         * The mode at request time; replies whose mode no longer matches the current one are
         * dropped.
         */
        private final int requestMode;

        FeedPageListener(int requestMode) {
            this.requestMode = requestMode;
        }

        @Override
        public ResponseBase parseJson(int requestCode, JsonReader reader) {
            FeedListParser parser = new FeedListParser().parseFeedList(reader);
            if (!parser.isFailed()) {
                ArrayList<FeedItem> items = parser.getFeeds();
                for (FeedItem item : items) {
                    // Items that arrive with sync state 2 are saved as they are and never shown.
                    if (item.syncState != 2) {
                        TTTalkContent existFeed = contentStore.findContent(item.groupId, item.feedId);
                        if (existFeed != null) {
                            // A feed already in the store keeps its local row id, so saveFeeds
                            // updates that row and state 1 marks it as known. New feeds get state
                            // 0.
                            item.id = existFeed.id;
                            item.syncState = 1;
                        } else {
                            item.syncState = 0;
                        }
                    }
                }
                contentStore.saveFeeds(items);

                ArrayList<FeedItem> shown = new ArrayList<FeedItem>();
                for (FeedItem item : items) {
                    if (item.syncState != 2 && isShown(item)) {
                        shown.add(item);
                    }
                }
                // Only the filtered items replace the parser's list, while its feed count still
                // reflects the full page.
                parser.replaceFeeds(shown);
            }
            return parser;
        }

        @Override
        public void onSuccess(int requestCode, ResponseBase response) {
            // A detached fragment or a changed mode makes the reply stale, and it is ignored
            // without touching any view.
            if (!isAdded() || requestMode != mode) {
                return;
            }
            refreshLayout.setEnabled(true);
            if (response.isFailed()) {
                // A reply that parsed but failed is handled exactly like a network failure, with
                // status 200 and no error body.
                onFailure(requestCode, 200, null);
                return;
            }

            FeedListParser parser = (FeedListParser) response;
            // For example, 20 fetched feeds of which 5 are filtered out leave 15 rows but a count
            // of 20, so more stays true and paging goes on.
            boolean more = parser.getFeedCount() >= PAGE_SIZE;
            if (requestCode == 0 || requestCode == 1) {
                // Codes 0 and 1 replace the whole list and return to the top; code 2 appends the
                // next page below the current rows.
                layoutManager.scrollToPosition(0);
                feeds.clear();
                feeds.addAll(parser.getFeeds());
                loadedPages = 1;
                feedAdapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
                hideLoadingView();
            } else {
                feeds.addAll(parser.getFeeds());
                // After page 2 arrives, loadedPages is 2 and the next load-more asks for page 3.
                loadedPages++;
                feedAdapter.completeLoadMore();
                feedAdapter.notifyDataSetChanged();
            }

            // An empty list with no further pages shows the empty message in the footer. Otherwise
            // the footer shows only while more pages may exist, which loadMoreListener checks.
            if (feeds.isEmpty() && !more) {
                loadState.showEmptyFeed();
                loadState.setVisibility(View.VISIBLE);
            } else {
                loadState.hideAll();
                loadState.setVisibility(more ? View.VISIBLE : View.GONE);
            }
            feedAdapter.setLoadMoreEnabled(more);

            if (actionListener != null) {
                actionListener.onListUpdated(FeedListFragment.this);
            }
        }

        @Override
        public void onFailure(int requestCode, int statusCode, ErrorResponse error) {
            if (!isAdded() || requestMode != mode) {
                return;
            }
            refreshLayout.setEnabled(true);
            // A failed first load or refresh keeps whatever rows are already shown and shows the
            // empty message only if there are none.
            if (requestCode == 0 || requestCode == 1) {
                hideLoadingView();
                refreshLayout.setRefreshing(false);
                if (feeds.isEmpty()) {
                    loadState.showEmptyFeed();
                    loadState.setVisibility(View.VISIBLE);
                }
            } else {
                feedAdapter.completeLoadMore();
            }

            // The request code is stored in the snack bar so its retry action knows whether a page
            // or the whole list failed.
            errorSnackBar.setError(requestCode);
            showSnackBar(errorSnackBar, R.string.error_network_not_available, R.string.action_retry, new SnackBar.SnackBarActionListener() {
                @Override
                public void onAction(SnackBar snackbar, int buttonID) {
                    // A retry is ignored while another request is running, so two loads never run
                    // at once.
                    if (TaskUtils.isRunning(loadTask)) {
                        return;
                    }
                    // A failed first load or refresh is retried as a refresh; a failed page again
                    // as that page.
                    if (snackbar.getError() == 2) {
                        loadState.showLoading();
                        loadTask = requestFeeds(2, loadedPages + 1);
                    } else {
                        refreshLayout.setRefreshing(true);
                        loadTask = requestFeeds(1, 1);
                    }
                }
            });
        }
    }

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A pull while a load runs starts nothing.
            if (TaskUtils.isRunning(loadTask)) {
                return;
            }
            refreshLayout.setRefreshing(true);
            loadTask = requestFeeds(1, 1);
        }
    };

    private final ParallaxRecyclerAdapter.LoadMoreListener loadMoreListener = new ParallaxRecyclerAdapter.LoadMoreListener() {
        @Override
        public boolean onLoadMore(RecyclerView recyclerView) {
            // More pages exist while the load-more row is shown, as in the poll list.
            if (loadState.getVisibility() != View.VISIBLE || TaskUtils.isRunning(loadTask)) {
                return false;
            }
            loadState.showLoading();
            loadTask = requestFeeds(2, loadedPages + 1);
            if (actionListener != null) {
                actionListener.onLoadMore(FeedListFragment.this);
            }
            return true;
        }
    };

    private final ParallaxRecyclerAdapter.ItemClickListener itemClickListener = new ParallaxRecyclerAdapter.ItemClickListener() {
        @Override
        public void onItemClick(RecyclerView.ViewHolder holder) {
            FeedItem feed = ((FeedViewHolder) holder).feed;
            // A null feedId marks a feed that is not yet sent; it cannot be opened because the
            // detail is found by that id.
            if (feed == null || feed.feedId == null) {
                Logger.warn(TAG, "onItemClick - feed is NULL or not sent yet");
                return;
            }
            openFeedDetail(feed);
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no listener, title and write button clicks do nothing.
            if (actionListener == null) {
                return;
            }
            int id = view.getId();
            if (id == R.id.title_left_button) {
                actionListener.onClose(FeedListFragment.this);
                // Both close callbacks are called, so a host gets whichever of the two it
                // implements.
                actionListener.onBack(FeedListFragment.this);
            } else if (id == R.id.title_right_button) {
                showGroupMenu(view);
            } else if (id == R.id.write_feed_button) {
                actionListener.onComposeClicked(FeedListFragment.this, groupId);
            }
        }
    };

    private void showGroupMenu(View anchor) {
        // Menu items are identified by their string resource ids, which the listener below
        // compares against item.id.
        ActionMenu menu = new ActionMenu(activity);
        menu.addItem(new ActionMenuItem(R.string.main_title_member));
        menu.addItem(new ActionMenuItem(R.string.main_title_chat));
        menu.addItem(new ActionMenuItem(R.string.side_menu_poll));
        menu.addItem(new ActionMenuItem(R.string.search_tab_calendar));
        menu.addItem(new ActionMenuItem(R.string.feed_list_menu_hashtag));
        menu.addItem(new ActionMenuItem(R.string.settings_title));
        menu.setListener(new ActionMenuListener() {
            @Override
            public void onItemSelected(ActionMenu sender, ActionMenuItem item) {
                if (actionListener == null) {
                    return;
                }
                int id = item.id;
                if (id == R.string.main_title_member) {
                    actionListener.onMembersClicked(FeedListFragment.this, groupId);
                } else if (id == R.string.main_title_chat) {
                    actionListener.onChatClicked(FeedListFragment.this, groupId);
                } else if (id == R.string.side_menu_poll) {
                    actionListener.onPollClicked(FeedListFragment.this, groupId);
                } else if (id == R.string.search_tab_calendar) {
                    actionListener.onCalendarClicked(FeedListFragment.this, groupId);
                } else if (id == R.string.feed_list_menu_hashtag) {
                    actionListener.onHashTagClicked(FeedListFragment.this, groupId);
                } else if (id == R.string.settings_title) {
                    actionListener.onSettingsClicked(FeedListFragment.this, groupId);
                }
            }
        });
        menu.show(anchor);
    }

    private int indexOfFeed(String feedId) {
        // A null id returns -1 at once, so feeds that are not sent yet are never matched by id.
        if (feedId != null) {
            for (int i = 0; i < feeds.size(); i++) {
                if (feedId.equals(feeds.get(i).feedId)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_TRANSLATE) {
            // A cancelled activity or missing data passes null, which makes the translator only
            // rebind the rows.
            CharSequence text = (resultCode == Activity.RESULT_OK && data != null)
                    ? data.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT) : null;
            translator.onResult(text == null ? null : text.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A group that was left or dropped meanwhile closes its list.
        if (mode == MODE_GROUP && !TextUtils.isEmpty(groupId) && contentStore.findGroup(groupId) == null) {
            if (actionListener != null) {
                actionListener.onGroupClosed(this, groupId);
            }
            return;
        }
        if (feedAdapter != null) {
            // Rebinding on resume applies settings that the rows read at bind time, such as the
            // preview line count.
            feedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A post being sent (or just sent) goes to the top of the lists that show the user's own posts.
     */
    @Override
    public void onFeedPosted(BackgroundTask.TaskExecutor executor, String mcsFeedId, ServerApis.FeedPost feedPost) {
        // Events can arrive while the fragment is detached, since the listener stays registered
        // until onDestroy.
        if (!isAdded() || feedPost == null) {
            return;
        }
        if (mode != MODE_ALL && mode != MODE_SENT && mode != MODE_GROUP) {
            return;
        }
        // A group list accepts only posts that belong to its group.
        if (mode == MODE_GROUP && !feedPost.belongsToGroup(groupId)) {
            return;
        }
        for (int i = 0; i < feeds.size(); i++) {
            // The match is by local id, because a post still being sent has no server feedId yet;
            // a match updates the row in place instead of adding it twice.
            if (feeds.get(i).id == feedPost.id) {
                feeds.set(i, feedPost);
                feedAdapter.notifyDataSetChanged();
                return;
            }
        }
        // A new post goes in at position 0 through the adapter, which keeps the shared list and
        // the adapter's view in step.
        feedAdapter.addItem(feedPost, 0);
    }

    @Override
    public void onFeedDeleted(BackgroundTask.TaskExecutor executor, String mcsFeedId) {
        if (!isAdded()) {
            return;
        }
        // The id from the event is compared with each feed's feedId, so a feed that has no feedId
        // cannot be removed this way.
        int index = indexOfFeed(mcsFeedId);
        if (index >= 0) {
            feedAdapter.removeItem(feeds.get(index));
        }
    }

    @Override
    public void onFeedItemChanged(BackgroundTask.TaskExecutor executor, FeedItem feedItem) {
        if (!isAdded() || feedItem == null) {
            return;
        }
        int index = indexOfFeed(feedItem.feedId);
        if (index >= 0) {
            // Only feeds already in the list are replaced; a changed feed that is not listed is
            // ignored rather than added.
            feeds.set(index, feedItem);
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        // The running request is stopped before the views it would update go away; the next
        // onCreateView starts a new first load.
        TaskUtils.cancelInterrupting(loadTask);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so this fragment gets no chat events once
        // destroyed.
        chatConnection.removeListener(this);
    }
}

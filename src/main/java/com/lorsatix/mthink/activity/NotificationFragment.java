/*
 * Shows the user's notifications in a RecyclerView and keeps the in-memory list `notifications` in
 * step with the rows that ContentStore holds. When the view is created, a background store query
 * fills the list and then asks the server for group data (request 0). onViewCreated separately
 * fetches alarms newer than the last sync time (request 3) through the shared httpListener, which
 * saves new items and reloads the list from the store. Pushed items are inserted straight into the
 * adapter, while reload, refresh and page-change events rerun the query. Pending group requests
 * expand inline to show accept and reject buttons, whose server calls persist the new state; a
 * long press deletes a removable item locally and on the server.
 */
package com.lorsatix.mthink.activity;

import android.content.ContentProviderOperation;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;

import chat.ChatRepository;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.FeedComment;
import com.lorsatix.mthink.store.TTTalkContent.FeedItem;
import com.lorsatix.mthink.store.TTTalkContent.GroupRequest;
import com.lorsatix.mthink.store.TTTalkContent.Notice;
import com.lorsatix.mthink.store.TTTalkContent.Notification2;
import com.lorsatix.mthink.store.TTTalkContent.Poll;
import com.lorsatix.mthink.store.TTTalkContent.ReadCallback;
import com.lorsatix.mthink.store.TTTalkContent.UserInfo;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.expandable.ItemExpandableLayout;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter;

import app.settings.AppConfig;

import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialogFactory;

import app.http.HttpRequests;
import app.http.ServerApis;
import app.http.TaskUtils;
import app.http.UploadCallback;

import debug.Logger;

import app.ui.popup.ActionMenu;

import app.profile.BackgroundTask;
import app.profile.ChatConnection;
import app.profile.ProfileViewer;

import app.response.ErrorResponse;
import app.response.GroupAcceptListResponse;
import app.response.GroupActionAcceptResponse;
import app.response.NotificationResponse;
import app.response.ReadStatusResponse;
import app.response.ResponseBase;
import app.response.StatusResponse;

import app.settings2.SettingsStore;

import app.util.AppUtils;
import app.util.DisplayUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Listeners registered in onCreate (ChatRepository push and reload, ChatConnection) hold this
 * fragment until onDestroy removes them. The list, adapter and views exist only after
 * onCreateView, so callbacks that touch them assume the view has been built.
 */
public class NotificationFragment extends ChatBaseFragment {
    private static final String TAG = "NotificationFragment";

    /**
     * Argument keys read in onCreate. newInstance stores only the has-title flag as false, so the
     * title text falls back to null.
     */
    private static final String TAG_FRAGMENT_HAS_TITLE = "tttalk_fragment_title_has";
    private static final String TAG_FRAGMENT_TITLE_TEXT = "tttalk_fragment_title_text";
    
    /**
     * Optional host callback; every use checks it for null first.
     */
    private NotificationListener listener = null;

    private LinearLayoutManager layoutManager = null;
    private RecyclerView recyclerView = null;
    private ParallaxRecyclerAdapter<Notification2> adapter = null;
    
    private LayoutInflater inflater = null;
    private TTTalkActivity activity = null;
    /**
     * Reference time passed to AppUtils.formatTime for each row. It is set once in onCreate, so
     * every row is formatted against the same instant no matter how often rows are rebound.
     */
    private long createdTime = 0;
    
    /**
     * The same list instance is handed to ParallaxRecyclerAdapter, and the adapter delegate reads
     * positions and counts from it. After a clear or addAll here, the adapter must be notified
     * before the next layout pass.
     */
    private ArrayList<Notification2> notifications = new ArrayList<>();

    private ContentStore contentStore = ContentStore.getInstance();
    /**
     * Badge counter whose stored count limits which reads onMessageRead counts as newly read.
     */
    private AppConfig.BadgeCounter userInfo = AppConfig.BadgeCounter.getInstance();
    
    private ChatRepository pushManager = null;
    private ChatConnection pushReceiver = null;

    private RequestManager imageManager = null;
    /**
     * Per-user thumbnail bitmaps keyed by user id, used when opening a profile. onUsersUpdated
     * removes entries for changed users, and onDestroy clears the cache.
     */
    private ImageLoader.BitmapPool bitmapCache = new ImageLoader.BitmapPool();

    /**
     * Gate for collapsing expanded rows on scroll. It stays false during the automatic scroll
     * after an expand and while no row is expanded. collapseExpandedItems resets it to false, so
     * at most one scroll-triggered collapse happens per expand.
     */
    private boolean scrollAllowed = false;
    private boolean hasTitle = false;
    private String titleText = null;
    
    private View titleLayout = null;
    private View titleBackground = null;
    private TextView titleTextView = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private TextView emptyView = null;

    /**
     * Handle of the last alarm fetch started by loadNotifications. That method and onViewCreated
     * both skip a new fetch while this one is running.
     */
    private HttpRequests.HttpTaskAsync loadTask = null;
    private SwipeRefreshLayout refreshLayout = null;
    /**
     * idKey from onPollRead. If the next fetched type 5 item carries the same key, it is saved
     * already read and the key is cleared, so at most one fetched item uses it.
     */
    private String pendingIdKey = null;
    /**
     * True while items in state 1 sit at the top of the list. It decides where pushed items of
     * other states are inserted. The store's ReadCallback sets it during each load, and a pushed
     * state 1 item sets it to true.
     */
    private boolean pendingTop = false;
    private ReadCallback readCallback = new ReadCallback() {
        @Override
        public void onReadState(boolean pending) {
            // The store reports this flag through the callback while loading, so the value
            // reflects the most recent load.
            pendingTop = pending;
        }
    };
    
    /*
     * Fields of Refresh & Load-more-view handlers.
     */
    
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            isAutoRefreshEnabled();
            
            if (Logger.enabled) Logger.d(TAG, "onRefresh - isRefreshing=" + refreshLayout.isRefreshing());
            // The spinner is turned on explicitly and is turned off only in httpListener for
            // request type 3, on either success or failure.
            refreshLayout.setRefreshing(true);

            // A stored time of 0 means no sync has finished yet. The fetch then starts from the
            // login time, or from now if that is also 0.
            long noti = SettingsStore.getInstance(activity).getNotiLastTime();
            if (noti == 0) noti = getLastReadTime();
            // This fetch is not stored in loadTask, so the duplicate-request check in
            // loadNotifications does not see it.
            ServerApis.fetchAlarm(activity, 3, noti, httpListener);
        }
    };
    
    /**
     * Shared callback for request 0 (fetchLeaderGroups) and request 3 (fetchAlarm). parseResponse
     * builds the typed response for each request type, and onSuccess then casts it by the same
     * type.
     */
    private UploadCallback httpListener = new UploadCallback() {
        
        @Override
        public void onStart(int requestType, String requestId) {
        }
        
        @Override
        public void onSuccess(int requestType, String requestId, ResponseBase response) {
            // By the time this runs, parseResponse has already inserted the missing group items
            // into the provider. All that is left is to reload the list from the store, and only
            // when the response succeeded and contains items.
            if (requestType == 0) {
                GroupAcceptListResponse res = (GroupAcceptListResponse) response;
                if (!res.isFailed() && !res.hasNoItems()) {
                    notifications.clear();
                    notifications.addAll(contentStore.loadNotifications(readCallback));
                    adapter.notifyDataSetChanged();
                }
            } else if (requestType == 3) {
                refreshLayout.setRefreshing(false);
                NotificationResponse res = (NotificationResponse) response;
                
                // Each fetched alarm whose pushId already matches stored content is skipped. If
                // the fetched copy has its pushed flag set, the stored content is deleted, so it
                // drops out of the reload below.
                for (Notification2 noti : res.getNotifications()) {
                    TTTalkContent content = contentStore.findContent(noti.pushId);
                    if (content != null) {
                        Logger.d(TAG, "noti item isExistPush - " + noti.toValues().toString());
                        if (noti.pushed) {
                            content.delete(activity);
                        }
                        continue;
                    }
                    
                    // Only new items that are not pushed and that shouldSave accepts are written.
                    // The pendingIdKey check covers a poll that was read before its notification
                    // arrived from the server.
                    if (!noti.pushed && noti.shouldSave(activity)) {
                        if (!TextUtils.isEmpty(pendingIdKey) && noti.type == 5) {
                            if (pendingIdKey.equals(noti.idKey)) {
                                noti.read = true;
                                pendingIdKey = null;
                            }
                        }

                        noti.save(activity);
                        Logger.d(TAG, "noti.save pushID - " + noti.pushId + ", mIsRead" + noti.read + ", mIdKey" + noti.idKey);
                    }
                }

                // Updates notification timestamp.
                SettingsStore store = SettingsStore.getInstance(activity);
                // The server time becomes the start of the next fetch, so the next request 3 asks
                // only for items newer than this response.
                SharedPreferences.Editor editor = store.edit();
                store.setNotiLastTime(editor, res.getServerTime());
                store.commitEditor(editor);

                // The whole list is reloaded from the store rather than merged, so saved and
                // deleted items appear in the store's order, and readCallback updates pendingTop.
                notifications.clear();
                notifications.addAll(contentStore.loadNotifications(readCallback));
                adapter.notifyDataSetChanged();
            }
            
            // Runs after either request type, including a request 0 response that changed nothing.
            updateEmptyView();            
        }
        
        @Override
        public ResponseBase parseResponse(int requestType, String requestId, String response) {
            if (requestType == 0) {
                // The provider insert happens here, before onSuccess, so the store already holds
                // the new rows when onSuccess reloads the list.
                GroupAcceptListResponse res = ResponseBase.create(GroupAcceptListResponse.class, response);
                if (!res.isFailed() && !res.hasNoItems()) {
                    try {
                        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                        for (Notification2 item : res.getItems()) {
                            // Duplicates are detected by type plus idKey. Only items with no
                            // stored match become insert operations, so repeated fetches do not
                            // create duplicate rows.
                            Notification2 noti = contentStore.findByTypeAndKey(item.type, item.idKey);
                            if (noti == null) {
                                operations.add(ContentProviderOperation.newInsert(Notification2.CONTENT_URI)
                                        .withValues(item.toValues())
                                        .build());
                            }
                        }
                        
                        // An empty batch is skipped. Any exception from the lookup or applyBatch
                        // is logged, and the parsed response is still returned, so onSuccess still
                        // runs its reload.
                        if (!operations.isEmpty()) {
                            activity.getContentResolver().applyBatch("com.lorsatix.mthink.hywu.store.provider", operations);
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "onHttpSendResponse - Exception=" + e.getMessage(), e);
                    }
                }
                
                return res;
            }
            if (requestType == 3) {
                return ResponseBase.create(NotificationResponse.class, response);
            }
            
            // Request types other than 0 and 3 get no parsed response.
            return null;
        }

        @Override
        public void onFailure(int requestType, int errorCode, ErrorResponse response) {
            // Only the alarm fetch stops the spinner. refreshLayout is null until onCreateView
            // runs, hence the check.
            if (requestType == 3) {
                if (refreshLayout != null) refreshLayout.setRefreshing(false);
            }
        }
    };
    
    /*
     * Message listener implementations
     */

    private ChatRepository.ReloadListener reloadListener = new ChatRepository.ReloadListener() {

        @Override
        public void onReload() {
            loadNotifications();
        }
    };

    private ChatRepository.PushListener pushListener = new ChatRepository.PushListener() {

        @Override
        public void onPushMessageArrived(Notification2 noti) {
            // Items without an idKey are ignored and only logged.
            if (noti != null && !TextUtils.isEmpty(noti.idKey)) {
                // The list is pinned to position 0 only when its first row is fully visible, so a
                // user who has scrolled further down is not moved.
                int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                int position = 0;
                if (firstPosition == 0) {
                    layoutManager.scrollToPosition(0);
                }

                // An update of an existing request only refreshes its state.
                if (noti.operation == 1) {
                    // An operation 1 push with state 2 or 3 only copies state and read onto the
                    // item with the same id. Nothing is inserted, and if no item matches, the list
                    // stays as it is.
                    int state = noti.state;
                    if (state == 3 || state == 2) {
                        Notification2 found = findNotificationById(noti.id);
                        if (found != null) {
                            found.state = noti.state;
                            found.read = noti.read;
                            adapter.notifyDataSetChanged();
                        }
                        updateEmptyView();
                        return;
                    }
                }

                // A new pending request goes to the top and marks the top as pending. Later
                // non-pending pushes are then placed after the pending block instead of above it.
                if (noti.state == 1) {
                    adapter.addItem(noti, 0);
                    pendingTop = true;
                } else if (pendingTop) {
                    // Example: for a list in states [1, 1, 0], findInsertPosition returns 2, so
                    // the pushed item lands just below the two pending rows.
                    int inserted = findInsertPosition();
                    if (inserted == -1) {
                        pendingTop = false;
                    } else {
                        position = inserted;
                    }
                    adapter.addItem(noti, position);
                } else {
                    adapter.addItem(noti, 0);
                }
                updateEmptyView();
                return;
            }
            Logger.w(TAG, "OnPushMessageArrived - notification is null  or idkey is empty");
        }
    };
    
    /*
     * ListView & RecyclerView listener implementations
     */

    private Rect visibleRect = new Rect();
    /**
     * A click first collapses any expanded row. It then either toggles the clicked pending group
     * request or opens the target that matches the item type.
     */
    private ParallaxRecyclerAdapter.ItemClickListener itemClickListener = new ParallaxRecyclerAdapter.ItemClickListener() {
        
        @Override
        public void onItemClick(final RecyclerView.ViewHolder holder) {
            // Closes expanded layouts.
            collapseExpandedItems(true);
            
            Notification2 noti = ((NotificationViewHolder) holder).notification;
            if (noti == null) {
                Logger.w(TAG, "onItemClick - Notification item is NULL");
                return;
            }
            
            try {
                View itemView = holder.itemView;
                // The selected state is the row's read look, which onBindViewHolder also sets from
                // the read flag.
                if (!itemView.isSelected()) itemView.setSelected(true);

                // The item is marked read only if the store still holds content with the same
                // pushId and the item is still unread.
                Notification2 content = contentStore.findContent(noti.pushId);
                if (!noti.read && content != null) {
                    noti.markRead(activity);
                }

                // Pending group requests (type 8, state 1) expand to show the accept and reject
                // buttons instead of opening anything.
                if (isPendingGroupRequest(noti)) {
                    ItemExpandableLayout expandable = (ItemExpandableLayout) itemView.findViewWithTag(ItemExpandableLayout.class.getName());
                    if (expandable.isExpanded()) {
                        expandable.collapse();
                    } else {
                        expandable.expand();
                        
                        // Room below the row is the screen height minus the row's visible bottom.
                        // Example: screen 1920, bottom 1700 gives 220; a 300 px row is taller than
                        // that, so after 300 ms the list scrolls by the row's scrollY plus 80 plus
                        // the status bar height.
                        holder.itemView.getGlobalVisibleRect(visibleRect);
                        int screenHeight = DisplayUtils.getScreenHeightPixels(getResources());
                        final int expandedOffset = screenHeight - visibleRect.bottom;
                        final int viewHeight = holder.itemView.getHeight();
                        
                        if (expandedOffset < viewHeight) {
                            // Blocks the scroll listener from collapsing the row during its own
                            // scroll. The inner Runnable turns the gate back on 300 ms after the
                            // scroll starts.
                            scrollAllowed = false;
                            // Scrolling the whole recyclerview a little bit for displaying the full details of this item clearly.
                            recyclerView.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    recyclerView.smoothScrollBy(0, holder.itemView.getScrollY() + (viewHeight - expandedOffset)
                                            + DisplayUtils.statusBarHeight);
                                    recyclerView.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollAllowed = true;
                                        }
                                    }, 300);
                                }
                            }, 300);
                        } else {
                            // The expanded row already fits, so the next user scroll may collapse
                            // it.
                            scrollAllowed = true;
                        }
                    }
                } else {
                    switch (noti.type) {
                    case 1:
                    case 2:
                    case 15: {
                        // Types 1, 2 and 15 carry a FeedItem payload. The detail screen is opened
                        // by the feed's type and id, and nothing happens if the payload is null.
                        FeedItem feed = (FeedItem) noti.payload;
                        if (feed != null) FeedDetailActivity.startByType(activity, feed.type, feed.feedId);
                        break;
                    }
                    case 3: {
                        FeedComment comment = (FeedComment) noti.payload;
                        if (comment != null) {
                            // The comment payload has no feed type, so it is looked up in the
                            // store by the comment's feedId before the feed is opened at that
                            // comment.
                            int type = contentStore.getFeedType(comment.feedId);
                            FeedDetailActivity.startWithComment(activity, type, comment.feedId, comment.commentId);
                        }
                        break;
                    }
                    case 4: {
                        Notice notice = (Notice) noti.payload;
                        // Notices and polls open only when their id is non-empty.
                        if (notice != null && !TextUtils.isEmpty(notice.noticeId)) NoticeDetailActivity.openNotice(activity, notice.noticeId);
                        break;
                    }

                    case 5: {
                        Poll poll = (Poll) noti.payload;
                        if (poll != null && !TextUtils.isEmpty(poll.pollId)) PollDetailActivity.openPollById(activity, poll.pollId);
                        break;
                    }

                    // These types, and type 14 below, do nothing on click beyond the collapse and
                    // read marking above.
                    case 8:
                    case 9:
                    case 11:
                    case 17: {
                        if (Logger.enabled) Logger.d(TAG, "onItemClick - [TYPE_GROUP_CLOSED] show nothing");
                        break;
                    }

                    case 10: {
                        // Type 10 opens the profile of the user in the GroupRequest payload. It
                        // does so only if the bitmap pool returns a thumbnail taken from the row's
                        // photo view, which the profile viewer uses as its starting image.
                        GroupRequest invite = (GroupRequest) noti.payload;
                        if (invite != null) {
                            UserInfo user = contentStore.findUser(invite.userId);
                            
                            NotificationViewHolder view = (NotificationViewHolder) holder;
                            Bitmap thumb = bitmapCache.getOrCreateBitmap(invite.userId, view.userPhoto);
                            if (thumb != null) {
                                ProfileViewer viewer = ProfileViewer.getInstance();
                                viewer.attach(activity);
                                viewer.openProfile(imageManager, view.userPhoto, thumb, user);
                            }
                        }
                        break;
                    }
                    
                    case 14: {
                        if (Logger.enabled) Logger.d(TAG, "onItemClick - [TYPE_GROUP_CLOSED] show nothing");
                        break;
                    }
                    
                    default: {
                        // Other types open the sender's profile, but only when the store has a
                        // user record for noti.userId and a thumbnail is available.
                        UserInfo user = contentStore.findUser(noti.userId);
                        if (user != null) {
                            NotificationViewHolder view = (NotificationViewHolder) holder;
                            Bitmap thumb = bitmapCache.getOrCreateBitmap(noti.userId, view.userPhoto);
                            if (thumb != null) {
                                ProfileViewer viewer = ProfileViewer.getInstance();
                                viewer.attach(activity);
                                viewer.openProfile(imageManager, view.userPhoto, thumb, user);
                            }
                        }
                        break;
                    }
                    }
                }
            } catch (Exception e) {
                // Any failure here, such as a payload of an unexpected class, is logged and the
                // click has no further effect.
                Logger.e(TAG, "onItemClick - Exception=" + e.getMessage(), e);
            }
        }
    };

    private ParallaxRecyclerAdapter.ItemLongClickListener itemLongClickListener = new ParallaxRecyclerAdapter.ItemLongClickListener() {

        @Override
        public void onItemLongClick(RecyclerView.ViewHolder holder) {
            final Notification2 noti = ((NotificationViewHolder) holder).notification;
            if (noti == null) {
                Logger.w(TAG, "onItemLongClick - Notification item is NULL");
                return;
            }

            // The menu always offers one delete action, but only items whose isRemovable returns
            // true are actually deleted.
            ActionMenu menu = new ActionMenu(activity);
            menu.addItem(new ActionMenu.ActionMenuItem(R.string.action_delete));

            menu.setListener(new ActionMenu.ActionMenuListener() {
                
                @Override
                public void onItemSelected(ActionMenu menu, ActionMenu.ActionMenuItem item) {
                    try {
                        if (noti.isRemovable()) {
                            // The store row, the adapter row and then the server copy are removed,
                            // in that order. The server call is skipped for pushIds that are not a
                            // number of 1 or more.
                            noti.delete(activity);
                            adapter.removeItem(noti);
                            
                            // Requests to remove notification center.
                            requestRemoveNotification(noti.pushId);
                        }
                    } catch (Exception e) {
                        Logger.e(TAG, "PopupMenu.onSelected - Exception=" + e.getMessage(), e);
                    }
                }
            });
            menu.show(holder.itemView, 5);
        }
    };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);
            
            // Collapses only while a scroll is under way and the gate is open. Because
            // collapseExpandedItems closes the gate again, only the first such scroll event
            // collapses anything.
            if (view.getScrollState() != RecyclerView.SCROLL_STATE_IDLE &&
                    scrollAllowed) {
                collapseExpandedItems(false);
            }
        }
        
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };

    private ParallaxRecyclerAdapter.AdapterDelegate adapterListener = new ParallaxRecyclerAdapter.AdapterDelegate() {
        
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Resources resources = getResources();
            // The position indexes the shared list directly, with the header disabled in
            // onCreateView.
            Notification2 notification = notifications.get(position);
            NotificationViewHolder item = (NotificationViewHolder) holder;
            item.notification = notification;
            
            // Pending group requests are forced to read here, so they never show the unread look.
            if (isPendingGroupRequest(notification)) notification.read = true;
            if (notification.type == 4) {
                Notice notice = (Notice) notification.payload;
                // The spanned text is built once and cached on the notification, so rebinding the
                // row does not rebuild it.
                Spanned spanned = notification.spannedText;
                if (spanned == null) {
                    spanned = notification.buildSpanned(resources);
                    notification.spannedText = spanned;
                }
                
                item.notificationText.setText(spanned);

                if (notice != null) {
                    item.contentText.setVisibility(View.VISIBLE);
                    item.contentText.setText(notice.summary);
                }
                
                // Type 4 rows always use the bundled default thumbnail instead of a user photo.
                ImageLoader.displayResource(imageManager, R.drawable.default_notice_thumb, item.userPhoto);
                item.datetimeText.setText(AppUtils.formatTime(activity, notification.time, createdTime));
                item.itemView.setSelected(notification.read);
            } else {
                // Name precedence: the stored user's formatted name, if auto-save is on and the
                // type is neither 2 nor 14 and a user record exists; otherwise the notification's
                // userName; otherwise the unknown-user string.
                String name = null;
                if (!TextUtils.isEmpty(notification.userName)) {
                    name = notification.userName;
                } else {
                    name = resources.getString(R.string.user_unknown);
                }

                if (AppConfig.UserSettings.isAutoSaveEnabled()) {
                    if (notification.type != 2 && notification.type != 14) {
                        UserInfo user = contentStore.findUser(notification.userId);
                        if (user != null) name = AppUtils.formatName(user.userName, user.realName);
                    }
                }

                // Text precedence: getNotificationText (cached or built spanned text, or built
                // text with the name in bold), then plain buildText, then just the name.
                Spanned text = item.getNotificationText(getResources(), name);
                if (text != null) {
                    item.notificationText.setText(text);
                } else {
                    String text2 = notification.buildText(getResources());
                    if (text2 != null) {
                        item.notificationText.setText(text2);
                    } else {
                        item.notificationText.setText(name);
                    }
                }

                ImageLoader.displayUserThumb(imageManager, ServerApis.resolveUrl(notification.thumbUrl), item.userPhoto);
                item.datetimeText.setText(AppUtils.formatTime(activity, notification.time, createdTime));
                item.itemView.setSelected(notification.read);
                
                // Sets the content text.
                switch (notification.type) {
                case 1:
                case 2: {
                    FeedItem feed = (FeedItem) notification.payload;
                    item.contentText.setVisibility(View.VISIBLE);
                    if (feed != null) {
                        // For type 1 feeds the title is preferred, and the body text is used when
                        // the title is empty; other feed types always show the body text.
                        if (feed.type == 1) {
                            if (!TextUtils.isEmpty(feed.title)) {
                                item.contentText.setText(feed.title);
                            } else {
                                item.contentText.setText(feed.text);
                            }
                        } else {
                            item.contentText.setText(feed.text);
                        }
                    } else {
                        item.contentText.setText("");
                    }
                    
                    break;
                }
                
                case 3: {
                    FeedComment comment = (FeedComment) notification.payload;
                    item.contentText.setVisibility(View.VISIBLE);
                    if (comment != null) {
                        // Comments with empty text, or that are photo-only, show the photo summary
                        // string instead.
                        String text2 = comment.getContent().toString();
                        if (!TextUtils.isEmpty(text2) && !comment.isPhotoOnly()) item.contentText.setText(text2);
                        else item.contentText.setText(R.string.feed_deatil_summary_photo);
                    } else {
                        item.contentText.setText("");
                    }

                    break;
                }
                case 5: {
                    Poll poll = (Poll) notification.payload;
                    item.contentText.setVisibility(View.VISIBLE);
                    if (poll != null) {
                        item.contentText.setText(poll.question);
                    } else {
                    	item.contentText.setText("");
                    }
                    break;
                }
                
                default:
                    // Types without a content rule hide the content line entirely.
                    item.contentText.setVisibility(View.GONE);
                }
            }
            
            // Expandable layout
            ItemExpandableLayout expandable = (ItemExpandableLayout) item.itemView.findViewWithTag(ItemExpandableLayout.class.getName());
            // Holders are recycled, so an expansion left over from another item is closed without
            // animation before the row is reused.
            if (expandable.isExpanded()) expandable.collapseImmediately();
            // Only pending group requests can expand, so other rows cannot reveal the buttons.
            expandable.setEnableExpandable(isPendingGroupRequest(notification));
            // The BU build shows the sender name of pending requests.
            String address = null;
            item.senderNameText.setVisibility(View.GONE);
            // The sender line is shown only in the com.lorsatix.mthink.bu package, and only for pending
            // items. It uses the same name rule as the main text.
            if (activity.getPackageName().equals("com.lorsatix.mthink.bu") && (notification.state == 1)) {
                address = !TextUtils.isEmpty(notification.userName) ? notification.userName: resources.getString(R.string.user_unknown);
                if (AppConfig.UserSettings.isAutoSaveEnabled()) {
                    if (notification.type != 2 && notification.type != 14) {
                        UserInfo user = contentStore.findUser(notification.userId);
                        if (user != null) address = AppUtils.formatName(user.userName, user.realName);
                    }
                }
                item.senderNameText.setVisibility(View.VISIBLE);
                item.senderNameText.setText(address);
            }
            // In state 1 the buttons carry the notification as their tag, which
            // buttonClickListener reads back. Other states remove the click listeners, so a
            // recycled row cannot act on an item it no longer shows.
            if (notification.state == 1) {
                item.stateText.setVisibility(View.VISIBLE);
                item.stateText.setText(R.string.state_request);
                item.acceptButton.setTag(notification);
                item.rejectButton.setTag(notification);
                item.acceptButton.setOnClickListener(buttonClickListener);
                item.rejectButton.setOnClickListener(buttonClickListener);
            } else if (notification.state == 2) {
                item.stateText.setVisibility(View.VISIBLE);
                item.stateText.setText(R.string.action_accept);
                item.acceptButton.setOnClickListener(null);
                item.rejectButton.setOnClickListener(null);
            } else if (notification.state == 3) {
                item.stateText.setVisibility(View.VISIBLE);
                item.stateText.setText(R.string.action_reject);
                item.acceptButton.setOnClickListener(null);
                item.rejectButton.setOnClickListener(null);
            } else {
                item.stateText.setVisibility(View.INVISIBLE);
                item.acceptButton.setOnClickListener(null);
                item.rejectButton.setOnClickListener(null);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row uses the same expandable layout; viewType is not used.
            View v = inflater.inflate(R.layout.item_list_notification_expandable, null);
            return new NotificationViewHolder(v);
        }
        
        @Override
        public int getItemCount() {
            return notifications.size();
        }
    };
    
    /**
     * Accepts/Rejects group functions.
     */
    
    private HttpRequests.HttpTaskAsync acceptTask = null;

    /**
     * View.OnClickListener implementations.
     */

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Dispatches by view id: the title back button and the accept and reject buttons of
            // the rows all share this listener.
            switch (view.getId()) {
            case R.id.title_left_button: {
                if (listener != null) {
                    listener.onBackClicked(NotificationFragment.this);
                }
                break;
            }

            case R.id.btn_accept: {
                if (TaskUtils.isRunning(acceptTask)) {
                    if (Logger.enabled) Logger.w(TAG, "onClick - [R.id.btn_accept] running Http request");
                    break;
                }

                // The tag is set in onBindViewHolder only while the item is in state 1.
                final Notification2 noti = (Notification2) view.getTag();
                if (noti != null) {
                    final GroupRequest invite = (GroupRequest) noti.payload;
                    String username = AppConfig.DeviceInfo.getEmail();
                    // The loading dialog stays up until onSuccess or onFailure dismisses it.
                    final BaseDialog dialog = LoadingDialogFactory.create(activity);
                    dialog.show();
                    
                    acceptTask = ServerApis.approveMemberPush(activity, 1, username, invite.groupId, noti.pushId, new UploadCallback() {

                        @Override
                        public void onStart(int requestType, String requestId) {
                        }

                        @Override
                        public void onSuccess(int requestType, String requestId, ResponseBase response) {
                            // On success, state 2 is persisted, and only the holder currently on
                            // screen gets its label changed; the list is not rebound. If the row
                            // is off screen, its next bind shows state 2.
                            if (!response.isFailed()) {
                                // Updates & displays accept state.
                                noti.setState(activity, 2);
                                NotificationViewHolder item = findViewHolderById(noti.id);
                                if (item != null) item.stateText.setText(R.string.action_accept);
                                collapseExpandedItems(true);
                            }

                            dialog.dismiss();
                        }

                        @Override
                        public ResponseBase parseResponse(int requestType, String requestId, String response) {
                            GroupActionAcceptResponse res = ResponseBase.create(GroupActionAcceptResponse.class, response);
                            // A successful response is applied to local storage and to the chat
                            // connection. The group is broadcast only when the batch reports a
                            // change, and a failed response disconnects the connection instead.
                            if (!res.isFailed()) {
                                res.applyBatch(activity);
                                pushReceiver.updateBatch(res.getBatch());
                                if (res.getBatch().changed) {
                                    pushReceiver.notifyGroup(res.getGroup());
                                }
                            } else {
                                pushReceiver.disconnect();
                            }

                            return res;
                        }

                        @Override
                        public void onFailure(int requestType, int errorCode, ErrorResponse response) {
                            dialog.dismiss();
                            try {
                                DialogHelper.create(activity, 4278190080L, response.message, null).show();
                                // For these two error codes the request is saved as state 0 and
                                // the list is rebound. State 0 hides the status label, removes the
                                // button listeners and makes the row non-expandable.
                                if (response.code == 40038 ||
                                        response.code == 40048) {
                                    // Displays & saves the empty state.
                                    collapseExpandedItems(false);
                                    noti.setState(activity, 0);
                                    adapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                Logger.e(TAG, "onHttpSendSuccess - [requestGroupAcceptPost] Exception=" + e.getMessage(), e);
                            }
                        }
                    });
                }
                
                break;
            }
                
            case R.id.btn_reject: {
                if (TaskUtils.isRunning(acceptTask)) {
                    if (Logger.enabled) Logger.w(TAG, "onClick - [R.id.btn_accept] running Http request");
                    break;
                }

                final Notification2 noti = (Notification2) view.getTag();
                if (noti != null) {
                    final GroupRequest invite = (GroupRequest) noti.payload;
                    String username = AppConfig.DeviceInfo.getEmail();
                    final BaseDialog dialog = LoadingDialogFactory.create(activity);
                    dialog.show();
                    
                    acceptTask = ServerApis.withdrawMember(activity, 2, username, invite.groupId, noti.pushId, new UploadCallback() {

                        @Override
                        public void onStart(int requestType, String requestId) {
                        }

                        @Override
                        public void onSuccess(int requestType, String requestId, ResponseBase response) {
                            // A failed response and a non-success status show different messages,
                            // and both leave the item in state 1.
                            if (response.isFailed()) {
                                DialogHelper.create(activity, 4278190080L, R.string.error_network_invalid_reponse, null).show();
                            } else {
                                ReadStatusResponse res = (ReadStatusResponse) response;
                                if (res.isSuccess()) {
                                    // Updates & displays reject state.
                                    if (noti.isRemovable()) noti.setState(activity, 3);
                                    NotificationViewHolder item = findViewHolderById(noti.id);
                                    if (item != null) item.stateText.setText(R.string.action_reject);
                                    collapseExpandedItems(true);
                                } else {
                                    DialogHelper.create(activity, 4278190080L, R.string.error_network_result_state_error, null).show();
                                }
                            }

                            dialog.dismiss();
                        }

                        @Override
                        public ResponseBase parseResponse(int requestType, String requestId, String response) {
                            ReadStatusResponse res = ResponseBase.create(ReadStatusResponse.class, response);
                            return res;
                        }

                        @Override
                        public void onFailure(int requestType, int errorCode, ErrorResponse response) {
                            dialog.dismiss();
                            try {
                                DialogHelper.create(activity, 4278190080L, response.message, null).show();
                                // Same handling as for accept: these two codes reset the request
                                // to state 0 and rebind the list.
                                if (response.code == 40038 ||
                                        response.code == 40048) {
                                    // Displays & saves the empty state.
                                    collapseExpandedItems(false);
                                    noti.setState(activity, 0);
                                    adapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                Logger.e(TAG, "onHttpSendSuccess - [requestGroupRejectPost] Exception=" + e.getMessage(), e);
                            }
                        }
                    });
                }
                
                break;
            }
                
            default:
                break;
            }
        }
    };
    
    /**
     * Executor shared by every ReloadNotificationsTask started from onPageIndexChanged and
     * onRefresh.
     */
    private BackgroundTask.TaskExecutor taskCallback = new BackgroundTask.TaskExecutor();
    
    /*
     * Private classes implementation.
     */
    
    private class LoadNotificationsTask extends AsyncTask<Void, Void, ArrayList<Notification2>> {
        
        @Override
        protected ArrayList<Notification2> doInBackground(Void... params) {
            return contentStore.loadNotifications(readCallback);
        }
        
        @Override
        protected void onPostExecute(ArrayList<Notification2> notiList) {
            // An empty result leaves the current list untouched, unlike ReloadNotificationsTask,
            // which clears it.
            if (!notiList.isEmpty()) {
                notifications.clear();
                notifications.addAll(notiList);
            }
            
            adapter.notifyDataSetChanged();
            updateEmptyView();
            
            // Fetch group request information.
            ServerApis.fetchLeaderGroups(activity, 0, httpListener);
        }
        
        public void start() {
            AppUtils.execute(this, new Void[0]);
        }
    }

    /*
     * public static interface definitions.
     */
    
    public static interface NotificationListener {
        void onBackClicked(NotificationFragment fragment);
        /**
         * unreadCount is the number of items that changed to read in one event: 1 from the notice
         * and poll handlers, and possibly 0 from onMessageRead.
         */
        void onUnreadChanged(NotificationFragment fragment, int unreadCount);
    }

    /*
     * private class definitions
     */
    
    private class ReloadNotificationsTask extends BackgroundTask<Void, Void, ArrayList<Notification2>> {
        
        public ReloadNotificationsTask(BackgroundTask.TaskExecutor executor) {
            super(executor);
        }

        @Override
        protected ArrayList<Notification2> doInBackground(Void... params) {
            return contentStore.loadNotifications(readCallback);
        }
        
        @Override
        protected void onPostExecute(ArrayList<Notification2> notiList) {
            notifications.clear();
            
            if (!notiList.isEmpty()) {
                notifications.addAll(notiList);
            }
            
            updateEmptyView();
            adapter.notifyDataSetChanged();
        }
    }
    
    private static class NotificationViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set on every bind. Click, long-click and findViewHolderById read it to find the row's
         * item.
         */
        public Notification2 notification = null;
        public CircleImageView userPhoto = null;
        public TextView notificationText = null;
        public TextView contentText = null;
        public TextView datetimeText = null;
        public TextView stateText = null;
        public TextView senderNameText = null;
        public Button acceptButton = null;
        public Button rejectButton = null;

        public NotificationViewHolder(View v) {
            super(v);
            
            userPhoto = (CircleImageView) ViewFinder.findChildView(v, R.id.user_photo_image); 
            notificationText = (TextView) ViewFinder.findChildView(v, R.id.notification_text);
            contentText = (TextView) ViewFinder.findChildView(v, R.id.content_text);
            datetimeText = (TextView) ViewFinder.findChildView(v, R.id.datetime_text);
            stateText = (TextView) ViewFinder.findChildView(v, R.id.state_text);
            acceptButton = (Button) ViewFinder.findChildView(v, R.id.btn_accept);
            rejectButton = (Button) ViewFinder.findChildView(v, R.id.btn_reject);
            senderNameText = (TextView) ViewFinder.findChildView(v, R.id.content_sender_name);
        }
        
        /**
         * Returns the cached spanned text if present, otherwise builds and caches it. If none can
         * be built, it bolds the first name.length() characters of buildText, so for name "Ann"
         * characters 0 to 3 become bold. It returns null when nothing is built or an exception is
         * logged, and the caller then falls back.
         */
        public Spanned getNotificationText(Resources resources, String name) {
            Spanned text = (notification != null) ? notification.spannedText : null;
            try {
                if (text == null) {
                    text = notification.buildSpanned(resources);
                    if (text != null && notification != null) {
                        notification.spannedText = text;
                    }
                }
                
                if (text != null) {
                    return text;
                } else {
                    String text2 = notification.buildText(resources);
                    if (!TextUtils.isEmpty(text2)) {
                        SpannableStringBuilder builder = new SpannableStringBuilder(text2);
                        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return builder;
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "getNotificationText - Exception=" + e.getMessage(), e);
            }
            
            return null;
        }
    }
    
    /*
     * Private methods implementation.
     */

    private void updateEmptyView() {
        // Visibility is changed only when it differs, so repeated calls do not re-set the same
        // state.
        if (notifications != null && notifications.size() > 0) {
            if (emptyView.getVisibility() != View.GONE) {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if (emptyView.getVisibility() != View.VISIBLE) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    private void collapseExpandedItems(final boolean animate) {
        // Only rows attached to the RecyclerView are visited; detached holders are collapsed when
        // they are next bound.
        for (int i = 0, count = recyclerView.getChildCount(); i < count; ++i) {
            View v = recyclerView.getChildAt(i);
            NotificationViewHolder holder = (NotificationViewHolder) recyclerView.getChildViewHolder(v);
            if (holder != null) {
                ItemExpandableLayout expandable = (ItemExpandableLayout) v.findViewWithTag(ItemExpandableLayout.class.getName());
                if (expandable != null && expandable.isExpanded()) {
                    if (animate) {
                        expandable.collapse();
                    } else {
                        expandable.collapseImmediately();
                    }
                }
            }
        }
        
        // The gate is closed even when nothing was expanded.
        scrollAllowed = false;
    }
    
    /**
     * Traces: an empty list gives 0; [1] gives 1; [0] gives 0; states [1, 1, 0, 0] return 2 at
     * index 2; [0, 1, 0] returns 2; an all-pending list [1, 1, 1] runs out and returns 3.
     */
    private int findInsertPosition() {
        int lastPending = -1;
        final int length = notifications.size();
        if (length == 1) {
            Notification2 item = notifications.get(0);
            if (item.state == 1) {
                return length;
            }
        } else {
            for (int i = 0; i < length; ++i) {
                Notification2 item = notifications.get(i);
                boolean pending;
                if (item.state == 1) {
                    lastPending = i;
                    pending = true;
                } else {
                    pending = false;
                }
                
                if (lastPending != -1 && !pending) {
                    if (lastPending + 1 < length) {
                        return lastPending + 1;
                    }
                    return lastPending;
                }
            }
        }
        
        return lastPending + 1;
    }
    
    /**
     * Linear search by id that returns the first match, or null.
     */
    private Notification2 findNotificationById(long notificationId) {
        Notification2 find = null;
        for (Notification2 item : notifications) {
            if (item.id == notificationId) {
                find = item;
                break;
            }
        }
        
        return find;
    }
    
    /**
     * Searches only rows on screen. It returns null when the item is scrolled away, and callers
     * then skip the label update.
     */
    private NotificationViewHolder findViewHolderById(long notificationId) {
        int length = recyclerView.getChildCount();
        for (int i = 0; i < length; ++i) {
            View view = recyclerView.getChildAt(i);
            NotificationViewHolder holder = (NotificationViewHolder) recyclerView.getChildViewHolder(view);
            if (holder != null) {
                TTTalkContent item = holder.notification;
                if (item != null && notificationId == item.id) {
                    return holder; 
                }
            }
        }
        
        return null;
    }

    /*
     * Public libraries implementations
     */
    
    public static NotificationFragment newInstance() {
        NotificationFragment fragment = new NotificationFragment();
        Bundle args = new Bundle();
        args.putBoolean(TAG_FRAGMENT_HAS_TITLE, false);
        fragment.setArguments(args);
        return fragment;
    }
    
    private long getLastReadTime() {
        // A stored login time of 0 falls back to now, so a first fetch asks only for items from
        // this moment on.
        long loginTime = SettingsStore.getInstance(activity).getLoginTime();
        return (loginTime == 0) ? System.currentTimeMillis() : loginTime;
    }
    
    private void requestRemoveNotification(String notiId) {
        // The id must parse as a decimal int, and only values of 1 or more reach the server.
        if (!TextUtils.isEmpty(notiId) && Integer.parseInt(notiId) >= 1) {
            ServerApis.deleteAlarm(activity, 0, notiId, new UploadCallback() {

                @Override
                public void onStart(int requestType, String requestId) {

                }

                @Override
                public void onSuccess(int requestType, String requestId, ResponseBase response) {
                    // Server success only refreshes the empty view, because the row was already
                    // removed locally; failures are ignored.
                    updateEmptyView();
                }

                @Override
                public ResponseBase parseResponse(int requestType, String requestId, String response) {
                    ResponseBase res = ResponseBase.create(StatusResponse.class, response);
                    return res;
                }

                @Override
                public void onFailure(int requestType, int errorCode, ErrorResponse response) {
                }
            });
        } else {
            Logger.d(TAG, "requestRemoveNotiCenter - Empty & (PushId < 1)");
        }
    }

    @Override
    public void onNoticeRead(BackgroundTask.TaskExecutor executor, String idKey) {
        // Skipped while the fragment is not attached. Only the first unread type 4 item with a
        // matching idKey is marked read, and the host is told one item changed.
        if (!isAdded()) return;
        
        for (Notification2 noti : notifications) {
            if (!noti.read && noti.type == 4) {
                if (idKey.equals(noti.idKey)) {
                    noti.read = true;
                    adapter.notifyDataSetChanged();
                    
                    if (listener != null) listener.onUnreadChanged(NotificationFragment.this, 1);
                    break;
                }
            }
        }
    }

    @Override
    public void onUsersUpdated(BackgroundTask.TaskExecutor executor, UserInfo[] users) {
        // Copies the new thumbnail URL and name onto items of every type except 4 and 14. It then
        // drops the cached bitmaps of the updated users, so the next profile open builds them
        // again from the refreshed photo.
        if (!isAdded()) return;
        
        for (Notification2 noti : notifications) {
            for (UserInfo user : users) {
            	if (noti.type != 4 && noti.type != 14) {
            		if (user.userId != null && user.userId.equals(noti.userId)) {
            			noti.thumbUrl = user.thumbUrl;
            			noti.userName = user.userName;
            		}
            	}
            }
        }
        
        for (UserInfo user : users) {
            bitmapCache.remove(user.userId);
        }
        
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onMessageRead(BackgroundTask.TaskExecutor executor, String idKey) {
        if (!isAdded()) return;
        
        // Only the first storedCount positions count toward unreadCount. Example: with storedCount
        // 3 and matches at positions 2 and 5, both are marked read but unreadCount is 1.
        int storedCount = userInfo.readStoredCount();
        boolean changed = false;
        int i = 0;
        int unreadCount = 0;
        for (Notification2 noti : notifications) {
            ++i;
            if (!noti.read && idKey.equals(noti.idKey)) {
                // Only types 1, 2 and 3 react to a message read; other matching items stay unread.
                if (noti.type != 1 && noti.type != 2 && noti.type != 3) {
                    continue;
                }
                noti.read = true;
                if (storedCount >= i) {
                    unreadCount++;
                }
                changed = true;
            }
        }
        
        if (changed) adapter.notifyDataSetChanged();
        // The host is told even when nothing changed, in which case the count is 0.
        if (listener != null) listener.onUnreadChanged(NotificationFragment.this, unreadCount);
    }
    
    /**
     * Server fetch of alarms since the last sync. It is skipped while a previous fetch is running,
     * or before onCreate has set the activity.
     */
    public void loadNotifications() {
        Logger.d(TAG, "loadNotificaion!!!");
        if (TaskUtils.isRunning(loadTask)) {
            Logger.d(TAG, "loadNotificaion - load Notification Task is running !!!");
            return;
        }
        if (activity == null) {
            Logger.d(TAG, "loadNotificaion - mContext is null !!!");
            return;
        }

        long noti = SettingsStore.getInstance(activity).getNotiLastTime();
        if (noti == 0) noti = getLastReadTime();
        loadTask = ServerApis.fetchAlarm(activity, 3, noti, httpListener);
    }
    /*
     * @Override definitions
     */
    
    @Override
    public boolean isLoadMoreEnabled() {
        // If the profile viewer is open, it is closed and false is returned; otherwise true.
        ProfileViewer pv = ProfileViewer.getInstance();
        if (pv.isOpened()) {
        	pv.close();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.onEvent(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects arguments as set by newInstance. The host activity must be a TTTalkActivity,
        // since it is cast here.
        Bundle args = getArguments();
        hasTitle = args.getBoolean(TAG_FRAGMENT_HAS_TITLE, false);
        titleText = args.getString(TAG_FRAGMENT_TITLE_TEXT, null);
        // Fixed once per fragment instance and used as the reference time when formatting rows.
        createdTime = System.currentTimeMillis();
        activity = (TTTalkActivity) getActivity();
        
        // Registers observer listener.
        pushManager = ChatRepository.getInstance(activity);
        // Registered for the fragment's whole lifetime rather than its view's; onDestroy removes
        // all three.
        pushManager.addPushListener(pushListener); 
        pushManager.addReloadListener(reloadListener);

        pushReceiver = ChatConnection.getInstance(activity);
        pushReceiver.addListener(this);
        
        // Image requests are tied to this fragment through ImageLoader.
        imageManager = ImageLoader.requestManagerFor(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_fragment, container, false);
        // Kept for onCreateViewHolder, which inflates rows later.
        this.inflater = inflater;
        
        layoutManager = new LinearLayoutManager(activity);
        
        if (hasTitle) {
            titleLayout = ViewFinder.findChildView(view, R.id.layout_title);
            titleLayout.setVisibility(View.VISIBLE);

            titleBackground = ViewFinder.findChildView(titleLayout, R.id.title_background);
            titleTextView = (TextView) ViewFinder.findChildView(titleLayout, R.id.title_title_text);
            leftButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_left_button);
            rightButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_right_button);
            // The right title button stays in the layout, invisible, so the title keeps its
            // spacing.
            rightButton.setVisibility(View.INVISIBLE);
            
            // Customizes LEFT navigator button.
            leftButton.setOnClickListener(buttonClickListener);
            leftButton.setBackgroundResource(R.drawable.btn_title_back_selector);

            if (!TextUtils.isEmpty(titleText)) {
                titleTextView.setText(titleText);
            }
        } else {
            titleLayout = ViewFinder.findChildView(view, R.id.layout_title);
            titleLayout.setVisibility(View.GONE);
        }

        refreshLayout = (SwipeRefreshLayout) ViewFinder.findChildView(view, R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(refreshListener);
        // Sets SwipeRefreshLayout attributes.
        final int max = (int) getResources().getDimension(R.dimen.title_bar_height);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.title_bar_background_color));
        refreshLayout.setProgressViewOffset(false, -max, max);
        
        recyclerView = (RecyclerView) ViewFinder.findChildView(view, R.id.list_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Row change animations last 300 ms, matching the delays used after an expand.
        recyclerView.getItemAnimator().setChangeDuration(300);
        
        emptyView = (TextView) ViewFinder.findChildView(view, R.id.empty_view);

        if (Logger.enabled) Logger.d(TAG, "onCreateView - create view of NotificationFragment");
        
        // The adapter is built over the shared notifications list, so every list update here must
        // be followed by an adapter notification.
        adapter = new ParallaxRecyclerAdapter<Notification2>(recyclerView, notifications);
        adapter.setHeaderEnabled(false);
        adapter.setAdapterDelegate(adapterListener);
        adapter.setOnItemClickListener(itemClickListener);
        adapter.setLongClickListener(itemLongClickListener);
        adapter.setScrollListener(scrollListener);

        recyclerView.setAdapter(adapter);

        // The local load starts here, and onViewCreated then starts the server fetch, so the two
        // run at the same time. Whichever finishes last decides the list contents.
        new LoadNotificationsTask().start();
        
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Releases the shared profile viewer and the cached bitmaps, then removes every listener
        // registered in onCreate.
        ProfileViewer.getInstance().release();

        bitmapCache.clear();
        
        pushReceiver.removeListener(this);
        pushManager.removePushListener(pushListener); 
        pushManager.removeReloadListener(reloadListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Starts the server fetch as soon as the view exists, unless a fetch from an earlier view
        // is still running.
        if (TaskUtils.isRunning(loadTask)) {
            Logger.d(TAG, "onViewCreated - load Notification Task is running !!!");
            return;
        }

        loadNotifications();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onPollRead(BackgroundTask.TaskExecutor executor, String idKey) {
        if (!isAdded()) return;
        
        // The key is kept before the search, so a matching type 5 item that only arrives in a
        // later fetch is still saved as read.
        pendingIdKey = idKey;
        for (Notification2 noti : notifications) {
            if (!noti.read && noti.type == 5) {
                if (idKey.equals(noti.idKey)) {
                    noti.read = true;
                    adapter.notifyDataSetChanged();
                    
                    if (listener != null) listener.onUnreadChanged(NotificationFragment.this, 1);
                    break;
                }
            }
        }
    }

    /**
     * Type 8 in state 1 is the only case that expands, forces read and keeps the action buttons.
     */
    private boolean isPendingGroupRequest(Notification2 noti) {
        return (noti.type == 8 && noti.state == 1);
    }

    @Override
    public void onPageIndexChanged(int index) {
        // Page changes rerun only the local store query, not a server fetch.
        new ReloadNotificationsTask(taskCallback).execute(new Void[0]);
    }

    @Override
    public int getInvalidId() {
        return 5;
    }
    
    public void setListener(NotificationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onRefresh(BackgroundTask.TaskExecutor executor) {
        // Refresh events from the host also rerun only the local store query.
        new ReloadNotificationsTask(taskCallback).execute(new Void[0]);
    }
}

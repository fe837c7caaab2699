/*
 * Shows one feed post with its comment thread and handles every action on it: writing, sending,
 * retrying and deleting comments; liking, bookmarking, sharing, reporting or deleting the post;
 * and opening its images, videos, files and places. onCreate reads the factory arguments and looks
 * the feed up in the local ContentStore. onViewCreated then either binds the stored feed or
 * fetches it from the server, and finally runs LoadFeedCommentsTask. That task marks the feed
 * read, shows the stored comments and draft, and starts fetchFeedComments. The fetch's
 * parseResponse diffs and saves comments on the network thread, and onSuccess re-reads the store
 * and notifies the adapter of changed ranges. The shared comments list backs the adapter and is
 * what the chat, send and lookup code all read and edit. Listeners registered in onCreate are
 * removed in onDestroy, which also keeps unsent text as a draft.
 */
package com.lorsatix.mthink.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.common.ImageViewer;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachFile;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachImage;
import com.lorsatix.mthink.store.TTTalkContent.FeedAttachPlace;
import com.lorsatix.mthink.store.TTTalkContent.FeedComment;
import com.lorsatix.mthink.store.TTTalkContent.FeedDraft;
import com.lorsatix.mthink.store.TTTalkContent.FeedItem;
import com.lorsatix.mthink.store.TTTalkContent.UserInfo;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.hashtag.EditTextTagCompose;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.HeaderFeedDetail;
import com.lorsatix.mthink.ui.view.SoftKeyboardHandle;
import com.lorsatix.mthink.ui.view.dragger.DraggerView;
import com.lorsatix.mthink.ui.view.material.widget.SnackBar;
import com.lorsatix.mthink.ui.view.progress.DonutProgress;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter.AdapterDelegate;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter.ItemBoundListener;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter.ItemLongClickListener;
import com.lorsatix.mthink.ui.view.webview.RecyclerTouchView;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import androidx.recyclerview.widget.DefaultItemAnimator;
import chat.ChatRepository;
import app.settings.AppConfig;
import app.dialog.BaseDialog;
import app.dialog.DialogHelper;
import app.dialog.DialogHelper.DialogClickListener;
import app.dialog.LoadingDialogFactory;
import app.dialog.PopupDialogs;
import com.lorsatix.mthink.ui.view.dragger.DraggerCallback;
import com.lorsatix.mthink.ui.view.dragger.DraggerPosition;
import app.http.HttpRequests;
import app.http.ServerApis;
import app.http.TaskUtils;
import app.http.UploadCallback;
import debug.Logger;
import app.ui.popup.ActionMenu;
import app.ui.popup.ActionMenu.ActionMenuItem;
import app.ui.popup.ActionMenu.ActionMenuListener;
import app.response.ErrorResponse;
import app.response.FeedListParser;
import app.response.FeedResponse;
import app.response.ResponseBase;
import app.response.StatusResponse;
import app.profile.BackgroundTask;
import app.profile.FeedCommentSender;
import app.profile.ChatConnection;
import app.profile.NetworkMonitor;
import app.profile.ProfileViewer;
import app.settings2.SettingsStore;
import app.tags.TagParser;
import app.util.AppUtils;
import app.util.BlockListStore;
import app.util.InputUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Serves both the full detail layout, with a header view above the comments, and the comment-only
 * sliding panel, chosen by hasTitle. It is the header's click listener, wired up through
 * headerView.setOnDetailListener in bindFeedHeader.
 */
public class FeedDetailFragment extends ChatBaseFragment implements HeaderFeedDetail.FeedDetailListener {

    /**
     * Host callbacks for leaving the screen, following a hashtag and editing a comment. Every call
     * shown in this class first checks navigator for null, so a fragment with no navigator set
     * simply stays open.
     */
    public interface FeedDetailNavigator {

        void onHashtagClick(FeedDetailFragment fragment, String hashtag);

        void onEditComment(FeedDetailFragment fragment, String commentId);

        void onClose(FeedDetailFragment fragment);
    }

    /**
     * Marks pending comments as failed, marks the feed as read and loads its stored comments.
     */
    private class LoadFeedCommentsTask extends AsyncTask<Void, Void, ArrayList<FeedComment>> {

        /**
         * Starts the task through AppUtils.executeAsync instead of AsyncTask.execute; the empty
         * Void array is just the unused parameter list.
         */
        public void execute() {
            AppUtils.executeAsync(this, new Void[0]);
        }

        @Override
        protected ArrayList<FeedComment> doInBackground(final Void... params) {
            final ContentResolver resolver = activity.getContentResolver();
            // Local ids of this feed's comments that the store still lists as pending. Any of them
            // the sender no longer holds is stuck, so its row state is set to 2, the value the
            // adapter draws as a failed send with retry and delete buttons.
            final ArrayList<Long> failedIds = feedStore.getPendingCommentIds(feedId);

            if (!failedIds.isEmpty()) {
                for (final Long localId : failedIds) {
                    // A null result means the sender holds no draft for this local id, the same
                    // test the retry button uses before it resends.
                    final ServerApis.CommentDraft client = chatClient.getComment(localId);

                    if (client == null) {
                        final ContentValues values = new ContentValues();

                        values.put("state", 2);

                        resolver.update(ContentUris.withAppendedId(FeedComment.CONTENT_URI, localId.longValue()), values, null, null);
                    }
                }
            }

            // The draft is read here, off the UI thread, and used in onPostExecute to refill the
            // input and the attach panel.
            draft = feedStore.findDraft(feedId);

            // Only an unread feed writes its read flag and lowers the notice badge by one, so
            // later opens of the same feed skip both steps.
            if (!feed.read) {
                final ContentValues values = new ContentValues();

                values.put("read", Integer.valueOf(1));

                resolver.update(FeedItem.getUri(feedId), values, null, null);

                badgeCounter.addNoticeCount(-1);
            }

            {
                final ContentValues values = new ContentValues();

                values.put("read", Integer.valueOf(1));

                // Builds "id_key=? AND type IN(1, 2, 3)", so one update marks read every
                // notification of those three types that is keyed by this feed id.
                final String where = String.format("%s=? AND %s IN(%d, %d, %d)",
                        "id_key",
                        "type",
                        Integer.valueOf(1),
                        Integer.valueOf(2),
                        Integer.valueOf(3));

                final int updated = resolver.update(TTTalkContent.Notification.CONTENT_URI, values, where, new String[]{feedId});

                // The connection is told about the read when any notification row changed or the
                // feed was unread. feed.read is not set in memory here, so this check still sees
                // the value loaded in onCreate.
                if (updated > 0 || feed.read == false) {
                    chatConnection.notifyFeedRead(feedId);
                }
            }

            // This is the stored thread as it stands before the server fetch, which only starts in
            // onPostExecute.
            return feedStore.getCommentsByFeed(feedId);
        }

        @Override
        protected void onPostExecute(final ArrayList<FeedComment> result) {
            // The fragment may have been detached, or the task cancelled, while the query ran;
            // views and resources are left alone in that case.
            if (isAdded() == false || isCancelled()) {
                return;
            }

            // statusContainer is only set when the title layout opened without a stored feed; this
            // removes the spinner added in onCreateView.
            if (statusContainer != null) {
                statusContainer.removeView(loadingView);
            }

            if (!result.isEmpty()) {
                {
                    // With reporting enabled, comments by users this account has blocked are
                    // dropped before counting and display, so the title count matches the visible
                    // rows.
                    if (AppConfig.UserSettings.isReportEnabled()) {
                        final ArrayList<String> blockedUsers = BlockListStore.getBlockedUsers(activity, currentUserId);
                        final ArrayList<FeedComment> temps = new ArrayList<>();

                        for (FeedComment comment : result) {
                            if (blockedUsers.contains(comment.userId)) {
                                temps.add(comment);
                            }
                        }

                        if (!temps.isEmpty()) {
                            result.removeAll(temps);
                        }
                    }
                }

                updateCommentCount(result.size());
                comments.addAll(result);
                commentAdapter.notifyDataSetChanged();

                // True in the comment-only panel or when the screen was opened for a specific
                // comment.
                if (shouldScrollToBottom()) {
                    if (Logger.enabled) {
                        Logger.info(TAG, "LoadFeedCommentTask.onPostExecute - scrollToBottom");
                    }

                    scrollToBottomOffset();
                }
            }

            // The server sync starts only after the stored comments are shown, so
            // feedListener.onSuccess compares the server result with rows already on screen. The
            // handle is kept so isHttpTaskRunning can ignore a second retry tap.
            loadTask = ServerApis.fetchFeedComments(activity, 0, feedId, feedListener);

            try {
                // Restores an unsent comment. The text is turned back into badge spans for user
                // tags and the cursor moves to its end; a saved image reopens the attach panel,
                // and that image object is kept as the panel's tag so a later send or onDestroy
                // picks it up.
                if (draft != null) {
                    final FeedComment temp = (FeedComment) draft.content;

                    if (temp != null) {
                        final TagParser tagParser = new TagParser();

                        commentInput.setText(tagParser.toBadgeSpanned(temp.content));

                        final int length = commentInput.getText().length();

                        if (length > 0) {
                            commentInput.setSelection(length);
                        }

                        if (temp.hasImage()) {
                            final FeedAttachImage image = temp.getImageAttachment();

                            ImageLoader.displayImage(glideManager, image.getThumbUrl(), attachImage);

                            attachLayout.setTag(image);

                            showAttachPanel(true);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while restoring the draft is only logged, so the loaded thread still
                // shows.
                Logger.error(TAG, "LoadFeedCommentTask.onPostExecute - Draft Exception=" + e.getMessage(), e);
            }
        }
    }

    private static final String TAG = "FeedDetailFragment";
    /**
     * Argument keys read back in onCreate. Each factory sets a different subset; keys it leaves
     * out fall back to the getBoolean and getInt defaults or to null strings.
     */
    private static final String KEY_ARG_TITLE_HAS = "tttalk_fragment_title_has";
    private static final String KEY_ARG_POSITION_LAST = "tttalk_fragment_position_last";
    private static final String KEY_ARG_GROUP_ID = "tttalk_fragment_group_id";
    private static final String KEY_ARG_FEED_ID = "tttalk_fragment_feed_id";
    private static final String KEY_ARG_FEED_TYPE = "tttalk_fragment_feed_type";
    private static final String KEY_ARG_COMMENT_ID = "tttalk_fragment_feed_comment_id";
    private static final String KEY_ARG_SEARCH = "tttalk_fragment_search";
    private static final String KEY_ARG_HASHTAG = "tttalk_fragment_hashtag";
    /**
     * Request code for the photo picker, matched again in onActivityResult.
     */
    private static final int ATTACH_FILE_REQUEST = 1;

    /**
     * Wall-clock time in milliseconds taken at the end of onCreate.
     */
    private long createTime = 0;
    private String feedId;
    /**
     * Feed type from the arguments. It is used to look the feed up, as the header's mode, and in
     * the title menu, where type 2 has no edit action but still shows the more button.
     */
    private int feedType;
    /**
     * Feed's target group id.
     */
    String groupId;
    /**
     * Built in onCreateView for whichever layout hasTitle selects; only the title layout gets a
     * header view.
     */
    ParallaxRecyclerAdapter<FeedComment> commentAdapter = null;
    /**
     * True selects the detail layout with a header row, false the comment panel. adjustPosition
     * adds one to every adapter position when this is true.
     */
    private boolean hasTitle = false;
    /**
     * Set by the comment-jump factories so the thread opens at its end.
     */
    private boolean positionLast = false;
    /**
     * Server id of the comment the screen was opened for. If a server refresh no longer contains
     * it, a deleted-comment dialog is shown.
     */
    private String commentId = null;
    /**
     * Search keyword highlighted in the sender name, the subject and, through JavaScript, the HTML
     * body.
     */
    private String searchWord = null;
    /**
     * Null until found in the store or filled in by fetchFeedDetail's parseResponse. Most header
     * handlers dereference it without a check, since they only run once the header has been bound
     * from it.
     */
    FeedItem feed = null;
    private LayoutInflater inflater = null;
    Activity activity = null;
    private RequestManager glideManager = null;
    private LinearLayoutManager layoutManager = null;
    /**
     * A container of status-related views
     */
    private ViewGroup statusContainer = null;
    /**
     * A progress view shows loading status.
     */
    private View loadingView = null;
    private View titleLayout = null;
    private View titleBackground = null;
    private TextView titleText = null;
    /**
     * Back button
     */
    private Button titleLeftButton = null;
    /**
     * Menu button
     */
    private Button titleRightButton = null;
    private SoftKeyboardHandle keyboardHandle = null;
    /**
     * Header View (Detail feed view)
     */
    private HeaderFeedDetail headerView = null;
    /**
     * Footer View
     */
    private View footerView = null;
    private TextView footerStatusText = null;
    private DraggerView draggerView = null;
    /**
     * The comment photo area
     */
    private View attachLayout = null;
    private ImageView attachImage = null;
    private Button attachButton = null;
    private EditTextTagCompose commentInput = null;
    /**
     * A popup notification view that a new comment arrived.
     */
    private Button newCommentArrivedButton = null;
    /**
     * Send button
     */
    private Button sendButton = null;
    private SnackBar errorSnackBar = null;
    private BaseDialog progressDialog = null;
    /**
     * Comment RecyclerView
     */
    private RecyclerTouchView recyclerView = null;
    /**
     * All comments in detail.
     */
    final ArrayList<FeedComment> comments = new ArrayList<>();
    /**
     * Singletons shared with the rest of the app; the listeners added to them in onCreate must be
     * removed in onDestroy, or they keep this fragment reachable.
     */
    private final ContentStore feedStore = ContentStore.getInstance();
    private final ImageLoader.BitmapPool bitmapPool = new ImageLoader.BitmapPool();
    private final NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
    private final FeedCommentSender chatClient = FeedCommentSender.getInstance();
    private final TagParser tagParser = new TagParser();
    ChatConnection chatConnection = null;
    private ChatRepository chatRepository = null;
    private HttpRequests.HttpTaskAsync loadTask = null;
    private HttpRequests.HttpTaskAsync bookmarkTask = null;
    private HttpRequests.HttpTaskAsync likeTask = null;
    /**
     * Email of this device's account, used as the user id for author checks, like lists and every
     * request.
     */
    final String currentUserId = AppConfig.DeviceInfo.getEmail();
    /**
     * To show readers of this feed
     */
    private final ArrayList<String> readerIds = new ArrayList<>();
    /**
     * Filled from each fetch and changed by markLiked and unmarkLiked; feed.likeCount is always
     * set from this list's size.
     */
    private final ArrayList<String> likerIds = new ArrayList<>();
    private final AppConfig.BadgeCounter badgeCounter = AppConfig.BadgeCounter.getInstance();
    /**
     * Comment Draft
     */
    private FeedDraft draft = null;
    /**
     * A tab hash tag if exists.
     */
    private String hashtag = null;
    FeedDetailNavigator navigator = null;
    /**
     * Lets ImageViewer find the header image view for a photo by its attach id, so it can use that
     * view's drawing cache as the opening frame; null when no header view matches.
     */
    private final ImageViewer.ImageProvider headerImageSource = new ImageViewer.ImageProvider() {
        @Override
        public Bitmap getCachedBitmap(final ImageViewer.PhotoItem item) {
            final FeedAttachImage image = (FeedAttachImage) item;

            // a position of an attachment image view in HEADER view
            final ImageView imageView = headerView.findAttachImageView(image.attachId);

            return imageView != null ? imageView.getDrawingCache() : null;
        }

        @Override
        public ImageView getImageView(final ImageViewer.PhotoItem item) {
            final FeedAttachImage image = (FeedAttachImage) item;

            // a position of an attachment image view in HEADER view
            return headerView.findAttachImageView(image.attachId);
        }
    };
    /**
     * Same role for comment photos. The photo's ownerId is looked up as a comment's server id
     * among the visible holders, so a comment scrolled off screen has no holder and yields null.
     */
    private final ImageViewer.ImageProvider commentImageSource = new ImageViewer.ImageProvider() {
        @Override
        public Bitmap getCachedBitmap(final ImageViewer.PhotoItem item) {
            final FeedAttachImage image = (FeedAttachImage) item;
            final FeedCommentHolder holder = findHolderByCommentId(image.ownerId);

            // a position of an attachment image view in the comment view
            if (holder != null) {
                final ImageView imageView = holder.commentPhoto;

                if (image.attachId.equals(image.attachId)) {
                    return imageView.getDrawingCache();
                }
            }

            return null;
        }

        @Override
        public ImageView getImageView(final ImageViewer.PhotoItem item) {
            final FeedAttachImage image = (FeedAttachImage) item;
            final FeedCommentHolder holder = findHolderByCommentId(image.ownerId);

            // a position of an attachment image view in the comment view
            if (holder != null && image.attachId.equals(image.attachId)) {
                return holder.commentPhoto;
            }

            return null;
        }
    };
    /**
     * Hides the new-comment button once the list reaches its end. In the comment panel it also
     * lets the dragger slide only while the first item is fully visible, so a downward drag first
     * scrolls the list back to its top.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (commentAdapter.isAtBottom() == true) {
                newCommentArrivedButton.setVisibility(View.GONE);
            }

            if (draggerView != null) {
                // Returns -1 when no item is fully visible, which also turns sliding off.
                final int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

                draggerView.setSlideEnabled(firstVisibleItem == 0);
            }
        }

        @Override
        public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }
    };
    /**
     * Inserts the bound comment's author as a user tag into the comment input, so the reply is
     * addressed to that person.
     */
    private final ItemBoundListener itemBoundListener = new ItemBoundListener() {
        @Override
        public void onItemBound(final RecyclerView.ViewHolder holder) {
            if (holder != null) {
                final FeedComment comment = ((FeedCommentHolder) holder).comment;

                if (comment != null) {
                    commentInput.insertUserTag(comment.userId, comment.userName);
                }
            }
        }
    };
    /**
     * Handler for long presses on comment rows; it gets this fragment so it can reach the list and
     * the navigator.
     */
    private final ItemLongClickListener commentLongClickListener = new CommentLongClickListener(this);
    /**
     * Click listener of the title buttons, the attach views, the new comment button and the send button
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final int id = view.getId();

            if (id == R.id.title_left_button) {
                if (navigator != null) {
                    navigator.onClose(FeedDetailFragment.this);
                }
            } else if (id == R.id.title_right_button) {
                // The feed's author gets edit (except for type 2) and delete. Anyone else gets
                // report, but only while reporting is enabled; otherwise the tap does nothing.
                if (currentUserId.equals(feed.authorId)) {
                    // my own feed
                    final ActionMenu actionMenu = new ActionMenu(activity);

                    if (feedType != 2) {
                        actionMenu.addItem(new ActionMenuItem(R.string.action_edit));
                    }

                    actionMenu.addItem(new ActionMenuItem(R.string.action_delete));

                    actionMenu.setListener(new ActionMenuListener() {
                        @Override
                        public void onItemSelected(final ActionMenu menu, final ActionMenuItem item) {
                            final int id = item.id;

                            if (id == R.string.action_edit) {
                                FeedComposeActivity.startForEdit(activity, groupId, feedId);
                            } else if (id == R.string.action_delete) {
                                if (feed == null) {
                                    Logger.warn(TAG, "onClick - [R.string.action_delete] - mFeed is NULL");
                                    return;
                                }

                                // Delete runs only after the confirmation dialog returns the
                                // positive button; a non-cancelable loading dialog covers the
                                // request.
                                final DialogClickListener listener = new DialogClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int button) {
                                        dialog.dismiss();

                                        if (button == DialogInterface.BUTTON_POSITIVE) {
                                            final BaseDialog loading = LoadingDialogFactory.create(activity);

                                            loading.setCancelable(false);
                                            loading.show();

                                            // parseResponse runs first and removes the local feed
                                            // row once the status is not failed. onSuccess then
                                            // tells the connection the feed is gone and closes, or
                                            // shows the server runtime error for a failed status.
                                            final UploadCallback callback = new UploadCallback() {
                                                @Override
                                                public void onFailure(final int action, final int what, final ErrorResponse result) {
                                                    loading.dismiss();

                                                    try {
                                                        DialogHelper.create(activity, 4278190080L, result.message, null).show();
                                                    } catch (Exception e) {
                                                        Logger.error(TAG, "onHttpSendFailure - Exception=" + e.getMessage(), e);
                                                    }
                                                }

                                                @Override
                                                public void onStart(final int action, final String message) {
                                                }

                                                @Override
                                                public void onSuccess(final int action, final String message, final ResponseBase result) {
                                                    loading.dismiss();

                                                    if (result.isFailed() == false) {
                                                        chatConnection.notifyFeedDeleted(feed);

                                                        if (navigator != null) {
                                                            navigator.onClose(FeedDetailFragment.this);
                                                        }
                                                    } else {
                                                        DialogHelper.create(activity, 4278190080L, R.string.error_network_server_runtime, null).show();
                                                    }
                                                }

                                                @Override
                                                public ResponseBase parseResponse(int action, String message, String body) {
                                                    final ResponseBase result = ResponseBase.create(StatusResponse.class, body);

                                                    if (result.isFailed() == false) {
                                                        feed.delete(activity);
                                                    }

                                                    return result;
                                                }
                                            };

                                            ServerApis.deleteFeed(activity, 0, currentUserId, feedId, callback);
                                        }
                                    }
                                };

                                final Dialog dialog = DialogHelper.create(activity, 4278190335L, R.string.message_delete_question, listener);

                                dialog.show();
                            }
                        }
                    });

                    actionMenu.show(titleLayout, Gravity.RIGHT);
                } else if (AppConfig.UserSettings.isReportEnabled()) {
                    // a feed of another user
                    final ActionMenu actionMenu = new ActionMenu(activity);

                    actionMenu.addItem(new ActionMenuItem(R.string.action_report));

                    actionMenu.setListener(new ActionMenuListener() {
                        @Override
                        public void onItemSelected(final ActionMenu menu, final ActionMenuItem item) {
                            if (item.id == R.string.action_report) {
                                // After confirmation a request is sent with the author's id. On
                                // success the author is added to this account's block list and the
                                // activity goes back; the blocked-user filters then hide that
                                // author's comments on later loads.
                                final DialogClickListener listener = new DialogClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int button) {
                                        if (button == DialogInterface.BUTTON_POSITIVE) {
                                            final UploadCallback callback = new UploadCallback() {
                                                @Override
                                                public void onFailure(final int action, final int what, final ErrorResponse result) {
                                                    Toast.makeText(activity, R.string.error_network_invalid_reponse, Toast.LENGTH_SHORT).show();
                                                }

                                                @Override
                                                public void onStart(final int action, final String message) {
                                                }

                                                @Override
                                                public void onSuccess(final int action, final String message, final ResponseBase response) {
                                                    Toast.makeText(activity, R.string.app_report_info_success, Toast.LENGTH_SHORT).show();

                                                    BlockListStore.addBlockedUser(activity, currentUserId, feed.authorId);

                                                    activity.onBackPressed();
                                                }

                                                @Override
                                                public ResponseBase parseResponse(int action, String message, String body) {
                                                    return null;
                                                }
                                            };

                                            ServerApis.fetchBadgeCount(activity, 0, feed.authorId, callback);
                                        }

                                        // The dialog is dismissed for either button; only the
                                        // positive one sends the request.
                                        dialog.dismiss();
                                    }
                                };

                                final Dialog dialog = DialogHelper.create(activity, 4278190335L, R.string.app_report_info, listener);

                                dialog.show();
                            }
                        }
                    });

                    actionMenu.show(titleLayout, Gravity.RIGHT);
                }
            } else if (id == R.id.btn_attch_image) {
                // On API 23 to 32 the legacy storage permission is requested first. The granted
                // callback is empty, so after granting the user taps attach again to open the
                // picker.
                if (Build.VERSION.SDK_INT < 33 && Build.VERSION.SDK_INT >= 23 && !Permissions.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                    Permissions.Options opts = new Permissions.Options();
                    String msg = String.format(getResources().getString(R.string.permission_content),
                            getResources().getString(R.string.permission_external_stroage));

                    opts.setRationaleDialogTitle(getResources().getString(R.string.permission_title));
                    opts.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
                    opts.setSettingsDialogMessage(msg);

                    Permissions.check(activity, perms, null, opts, new PermissionHandler() {
                        @Override
                        public void onGranted() {
                        }
                    });
                    return;
                }

                try {
                    // The picked photo comes back through onActivityResult with this request code.
                    pickSinglePhoto(ATTACH_FILE_REQUEST);
                } catch (ActivityNotFoundException anf) {
                    Logger.warn(TAG, "pickPhotoFromCallery - ActivityNotFoundException");
                }
            } else if (id == R.id.attached_image) {
                // Tapping the attached thumbnail removes it: the panel slides out, the pending
                // image is cleared and the tag dropped, so sending no longer includes it.
                showAttachPanel(false);

                final FeedAttachImage image = (FeedAttachImage) attachLayout.getTag();

                if (image != null) {
                    image.clear();
                }

                attachLayout.setTag(null);
            } else if (id == R.id.btn_new_comment_arrived) {
                newCommentArrivedButton.setVisibility(View.GONE);

                // More than 5 items below the last visible one jump; closer ones animate. Example:
                // 30 items with item 20 last visible gives 30 - 1 - 20 = 9, so it jumps.
                if (commentAdapter.getItemCount() - 1 - layoutManager.findLastVisibleItemPosition() > 5) {
                    scrollToBottom();
                } else {
                    scrollToBottomSmooth();
                }
            } else if (id == R.id.btn_comment_send) {
                // Text may be empty when an image is attached; empty text and no visible image
                // show an error dialog and nothing is sent.
                final String text = commentInput.getTagText();

                if (TextUtils.isEmpty(text) && attachLayout.getVisibility() != View.VISIBLE) {
                    final Dialog dialog = DialogHelper.create(activity, 4278190080L, R.string.feed_compose_message_empty, null);

                    dialog.show();
                    return;
                }

                // The draft is saved with draft.save before it is added to the list and given to
                // the sender; the send listener later finds its row by that draft's localId.
                final ServerApis.CommentDraft draft = new ServerApis.CommentDraft();

                draft.feedId = feedId;
                draft.content = text.trim();

                // Send comment with image
                if (attachLayout.getVisibility() == View.VISIBLE) {
                    // Only a visible panel contributes its image; the panel slides out, but the
                    // tag itself is not cleared here.
                    showAttachPanel(false);

                    final FeedAttachImage image = (FeedAttachImage) attachLayout.getTag();

                    if (image != null) {
                        draft.setImageAttachment(image);
                    }
                }

                draft.setText(text.trim());

                draft.save(activity);

                // The input is cleared before sending, so a failed send leaves its text only in
                // the failed row, where retry resends it.
                commentInput.setText("");

                if (footerView.getVisibility() == View.VISIBLE) {
                    footerView.setVisibility(View.GONE);
                }

                // The new row goes at the end of the list; the scroll is skipped when fewer than
                // two items exist.
                commentAdapter.addItem(draft);

                final int itemCount = commentAdapter.getItemCount();
                final int position = itemCount - 1;

                if (position > 0) {
                    recyclerView.scrollToPosition(position);
                }

                chatClient.sendComment(activity, draft);
            }
        }
    };
    /**
     * Handles pushed notifications of type 3 that carry a FeedComment for this feed. A comment
     * already listed under the same server id is ignored, so one that arrived through a fetch is
     * not shown twice.
     */
    private final ChatRepository.ChangeListener chatListener = new ChatRepository.ChangeListener() {
        @Override
        public void onChanged(final TTTalkContent.Notification notice) {
            if (notice.type == 3) {
                // Read before adding, since the insert moves the end of the list. At the bottom
                // the list follows the new comment; otherwise the floating button shows its
                // preview text.
                boolean isAtBottom = commentAdapter.isAtBottom();
                final FeedComment comment = (FeedComment) notice.payload;

                if (comment != null && feedId.equals(comment.feedId)) {
                    if (findCommentByCommentId(comment.commentId) != null) {
                        return;
                    }

                    commentAdapter.addItem(comment);

                    if (isAtBottom) {
                        int itemCount = commentAdapter.getItemCount();
                        int position = itemCount - 1;

                        layoutManager.scrollToPosition(position);
                    } else {
                        if (newCommentArrivedButton.getVisibility() != View.VISIBLE) {
                            newCommentArrivedButton.setVisibility(View.VISIBLE);
                        }

                        newCommentArrivedButton.setText(comment.getPreviewText());
                    }

                    // The count is the full list size, so it includes this user's pending and
                    // failed rows.
                    feed.commentCount = comments.size();

                    updateCommentCount(feed.commentCount);
                }
            }
        }
    };
    /**
     * Callback for fetchFeedComments. parseResponse runs first, on the network thread, saves the
     * diff to the store and sets hasMore when anything changed. onSuccess then uses hasMore as a
     * store-changed flag to decide whether the visible list is rebuilt.
     */
    private final UploadCallback feedListener = new UploadCallback() {
        @Override
        public void onFailure(int action, int what, final ErrorResponse result) {
            // Callbacks can arrive after the fragment is detached; views and dialogs are skipped
            // then.
            if (isAdded() == false) {
                return;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (action == 0) {
                // For code 40025 the dialog's click tells the connection the feed was deleted for
                // either button and closes only on the positive one.
                if (result.code == 40025) {
                    final DialogClickListener okListener = new DialogClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int button) {
                            dialog.dismiss();

                            chatConnection.notifyFeedDeleted(feed);

                            if (button == DialogInterface.BUTTON_POSITIVE && navigator != null) {
                                navigator.onClose(FeedDetailFragment.this);
                            }
                        }
                    };

                    final Dialog dialog = DialogHelper.create(activity, 4278190080L, result.message, okListener);

                    dialog.show();

                    return;
                }

                if (footerView.getVisibility() == View.VISIBLE) {
                    footerView.setVisibility(View.GONE);
                }

                // Any other failure shows a retry snack bar. Retry is ignored while a load is
                // running; otherwise it shows a progress dialog, whose dismiss listener nulls the
                // field, and starts the fetch after 200 ms.
                showSnackBar(errorSnackBar, R.string.error_network_not_available, R.string.action_retry, new SnackBar.SnackBarActionListener() {
                    @Override
                    public void onAction(final SnackBar bar, int id) {
                        if (isHttpTaskRunning() == true) {
                            return;
                        }

                        progressDialog = LoadingDialogFactory.create(activity);

                        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                progressDialog = null;
                            }
                        });

                        progressDialog.show();

                        errorSnackBar.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadTask = ServerApis.fetchFeedComments(activity, 0, feedId, feedListener);
                            }
                        }, 200);
                    }
                });

                errorSnackBar.setError(action);
            }
        }

        @Override
        public void onSuccess(int action, String message, ResponseBase response) {
            if (isAdded() == false) {
                return;
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (action == 0) {
                // Re-reads the store, which now holds any diff saved in parseResponse. This local
                // list shadows the field, so the displayed list is reached through
                // FeedDetailFragment.this.
                final ArrayList<FeedComment> comments = feedStore.getCommentsByFeed(feedId);
                final int curCount = FeedDetailFragment.this.comments.size();

                // If the newest stored comment is newer than the last one shown, the floating
                // button gets its preview text; its visibility is not changed here.
                if (curCount > 0) {
                    final FeedComment worst = FeedDetailFragment.this.comments.get(curCount - 1);
                    final int recptCount = comments.size();

                    if (recptCount > 0) {
                        final FeedComment update = comments.get(recptCount - 1);

                        if (worst.createdAt < update.createdAt) {
                            newCommentArrivedButton.setText(update.getPreviewText());
                        }
                    }

                    // A comment the screen was opened for that is missing from the refreshed list
                    // gets a deleted-comment dialog.
                    if (TextUtils.isEmpty(commentId) == false) {
                        boolean isExistCommentId = false;

                        for (FeedComment next : comments) {
                            if (commentId.equals(next.commentId)) {
                                isExistCommentId = true;
                            }
                        }

                        if (Logger.enabled) {
                            Logger.info(TAG, "mOnHttpRequestListener.onHttpSendSuccess - isExistCommentId=" + isExistCommentId + ", mCommentId=" + commentId);
                        }

                        if (isExistCommentId == false) {
                            Dialog dialog = DialogHelper.create(activity, 4278190080L, R.string.error_network_feed_comment_deleted, null);
                            dialog.show();
                        }
                    }
                }

                final FeedResponse result = (FeedResponse) response;

                // The count here is taken from the stored list before the blocked-user filter
                // below runs.
                updateCommentCount(comments.size());

                if (headerView != null && feed != null) {
                    likerIds.addAll(result.getSympathyUserIds());

                    readerIds.addAll(result.getReadUserIds());

                    // For scope 0 the author is removed from the readers, so only other readers
                    // are counted.
                    if (feed.scope == 0 && readerIds.isEmpty() == false && feed.authorId != null) {
                        readerIds.remove(feed.authorId);
                    }

                    feed.likeCount = likerIds.size();

                    headerView.setFeedLikerState(likerIds.size());
                    headerView.setFeedReaderState(readerIds.size());
                }

                // hasMore is true only when parseResponse saved a difference, so an unchanged
                // server result leaves the visible rows alone.
                if (result.hasMore == true) {
                    if (AppConfig.UserSettings.isReportEnabled()) {
                        final ArrayList<String> blockedUsers = BlockListStore.getBlockedUsers(activity, currentUserId);
                        final ArrayList<FeedComment> temps = new ArrayList<>();

                        for (FeedComment comment : comments) {
                            if (blockedUsers.contains(comment.userId)) {
                                temps.add(comment);
                            }
                        }

                        if (!temps.isEmpty()) {
                            comments.removeAll(temps);
                        }
                    }

                    // With nothing shown yet the whole list is announced as one insert starting
                    // after the header. Otherwise updateComments works out the changed, removed
                    // and inserted runs.
                    if (FeedDetailFragment.this.comments.isEmpty()) {
                        commentAdapter.notifyItemRangeInserted(adjustPosition(0), comments.size());

                        FeedDetailFragment.this.comments.clear();
                        FeedDetailFragment.this.comments.addAll(comments);
                    } else {
                        updateComments(comments, false);
                    }
                }

                if (footerView.getVisibility() == View.VISIBLE) {
                    footerView.setVisibility(View.GONE);
                }

                if (shouldScrollToBottom()) {
                    if (Logger.enabled) {
                        Logger.info(TAG, "onHttpSendSuccess - scrollToBottomOffset");
                    }

                    scrollToBottomOffset();
                }
            }
        }

        // runs on the network thread
        @Override
        public ResponseBase parseResponse(int action, String message, String body) {
            // Runs off the UI thread, so the store write happens before onSuccess reads the store
            // back.
            final FeedResponse result = ResponseBase.create(FeedResponse.class, body);

            final ArrayList<FeedComment> diffs = diffComments(result);

            if (diffs.isEmpty() == false) {
                feedStore.saveComments(diffs);
                result.hasMore = true;
            }

            return result;
        }

        @Override
        public void onStart(int action, String message) {
        }
    };
    /**
     * Progress and results from FeedCommentSender, matched to rows by the draft's localId. A
     * visible holder is updated in place; for a row off screen the list item is changed and the
     * adapter refreshed, so the next bind shows the new state.
     */
    private final FeedCommentSender.CommentSendListener sendListener = new FeedCommentSender.CommentSendListener() {
        @Override
        public void onUploadProgress(final ServerApis.CommentDraft update, final int amount) {
            // Stored on the draft as well, so a row bound later in state 1 shows the current
            // percentage.
            update.progress = amount;

            final FeedCommentHolder holder = findHolderById(update.localId);

            if (holder != null) {
                holder.showSending(true, amount);

                if (Logger.enabled) {
                    Logger.info(TAG, "[FeedDetail] onSendProgress - progress=" + amount);
                }
            }
        }

        @Override
        public void onCommentQueued(final ServerApis.CommentDraft data) {
            data.progress = 0;

            final FeedCommentHolder holder = findHolderById(data.localId);

            if (holder != null) {
                holder.showSending(true, 0);

                if (Logger.enabled) {
                    Logger.info(TAG, "[FeedDetail] onSending - Comment Sending");
                }
            }
        }

        @Override
        public void onCommentSendFailed(final ServerApis.CommentDraft data, final ErrorResponse response) {
            // Error handling is the same with or without a holder: code 1005 shows the
            // missing-attachment message; 40025 notifies deletion and closes on the positive
            // button; other codes show the server message, or a toast when the fragment is
            // detached.
            final FeedCommentHolder holder = findHolderById(data.localId);

            if (holder != null) {
                holder.setFeedState(data.state);
                holder.showSendFailed(true);

                // Scrolls to the end so the failed row, last in the list, is in view.
                scrollToBottom();

                if (response.code == 1005) {
                    final Dialog dialog = DialogHelper.create(activity, 4278190080L, R.string.error_attached_file_not_exist, null);

                    dialog.show();
                } else if (response.code == 40025) {
                    final DialogClickListener listener = new DialogClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int button) {
                            dialog.dismiss();

                            chatConnection.notifyFeedDeleted(feed);

                            if (button == DialogInterface.BUTTON_POSITIVE && navigator != null) {
                                navigator.onClose(FeedDetailFragment.this);
                            }
                        }
                    };

                    final Dialog dialog = DialogHelper.create(activity, 4278190080L, response.message, listener);

                    dialog.show();
                } else if (isAdded()) {
                    final Dialog dialog = DialogHelper.create(activity, 4278190080L, response.message, null);

                    dialog.show();
                } else {
                    InputUtils.showToast(activity, R.string.error_send_action_fail);
                }
            } else {
                // holder is not available
                final FeedComment existing = findCommentById(data.localId);

                if (existing != null) {
                    existing.state = data.state;

                    commentAdapter.notifyDataSetChanged();

                    scrollToBottom();

                    if (response.code == 1005) {
                        final Dialog dialog = DialogHelper.create(activity, 4278190080L, R.string.error_attached_file_not_exist, null);

                        dialog.show();
                    } else if (response.code == 40025) {
                        final DialogClickListener listener = new DialogClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int button) {
                                dialog.dismiss();

                                chatConnection.notifyFeedDeleted(feed);

                                if (button == DialogInterface.BUTTON_POSITIVE && navigator != null) {
                                    navigator.onClose(FeedDetailFragment.this);
                                }
                            }
                        };

                        final Dialog dialog = DialogHelper.create(activity, 4278190080L, response.message, listener);

                        dialog.show();
                    } else if (isAdded()) {
                        final Dialog dialog = DialogHelper.create(activity, 4278190080L, response.message, null);

                        dialog.show();
                    } else {
                        InputUtils.showToast(activity, R.string.error_send_action_fail);
                    }
                }
            }
        }

        @Override
        public void onCommentSent(final ServerApis.CommentDraft data) {
            final FeedCommentHolder holder = findHolderById(data.localId);

            if (holder != null) {
                // The server id is copied onto the row so later pushes and refreshes recognise it
                // as already listed.
                holder.setCommentId(data.commentId);
                holder.setFeedState(data.state);
                holder.showSendFailed(false);

                if (Logger.enabled) {
                    Logger.info(TAG, "[FeedDetail] onSendSuccess - found holder, feedState=" + data.state);
                }
            } else {
                final FeedComment existing = findCommentById(data.localId);

                if (existing != null) {
                    existing.commentId = data.commentId;
                    existing.state = data.state;
                }

                commentAdapter.notifyDataSetChanged();

                if (Logger.enabled) {
                    Logger.info(TAG, "[FeedDetail] onSendSuccess - not found holder, feedState=" + data.state);
                }
            }

            {
                // The counter is raised from the feed's own count, stored, broadcast with type 2
                // and this group, then shown. Example: commentCount 4 becomes 5 in all three
                // places.
                final int updatedCount = feed.commentCount + 1;

                feed.updateCommentCount(activity, updatedCount);

                chatConnection.notifyCommentCount(2, groupId, feed.localId, updatedCount);

                updateCommentCount(updatedCount);
            }
        }
    };
    /**
     * When an attachment download finishes, the header's file view is refreshed with that
     * attachment; progress updates are ignored.
     */
    private final NetworkMonitor.DownloadListener fileListener = new NetworkMonitor.DownloadListener() {
        @Override
        public void onDownloadComplete(FeedAttachFile attach) {
            if (headerView != null) {
                headerView.setFileAttach(attach);
            }
        }

        @Override
        public void onDownloadStatus(FeedAttachFile attach, int progress) {
        }
    };
    /**
     * Binds comment rows. position indexes comments directly, and getItemCount reports
     * comments.size().
     */
    private final AdapterDelegate adapterDelegate = new AdapterDelegate() {
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final FeedComment comment = comments.get(position);
            final FeedCommentHolder commentHolder = (FeedCommentHolder) holder;

            // findHolderById and findHolderByCommentId match on this field, so it is set first.
            commentHolder.comment = comment;

            // region  Name Format //
            if (!TextUtils.isEmpty(comment.userName)) {
                commentHolder.userName.setText(comment.userName);

                // With auto-save enabled, a stored profile for the user replaces the name with the
                // formatted name and department.
                if (AppConfig.UserSettings.isAutoSaveEnabled()) {
                    final UserInfo user = feedStore.findUser(comment.userId);

                    if (user != null) {
                        commentHolder.userName.setText(AppUtils.formatUserName(user.name, user.dept));
                    }
                }
            } else {
                commentHolder.userName.setText(R.string.user_unknown);
            }
            // endregion //

            commentHolder.dateText.setText(DateUtils.formatDateRange(activity, comment.createdAt, comment.createdAt,
                    DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));

            if (!TextUtils.isEmpty(comment.getPreviewText())) {
                commentHolder.commentText.setVisibility(View.VISIBLE);
                commentHolder.commentText.setText(comment.getPreviewText());
            } else {
                commentHolder.commentText.setVisibility(View.GONE);
            }

            ImageLoader.displayUserThumb(glideManager, ServerApis.resolveUrl(comment.userThumbUrl), commentHolder.userPhoto);

            // Listeners are rebuilt on every bind, so each one captures the comment now bound to
            // this recycled holder.
            commentHolder.userPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final UserInfo user = feedStore.findUser(comment.userId);

                    if (user == null) {
                        Logger.warn(TAG, "onClickProfilePhoto - user is NULL!!!");

                        return;
                    }

                    final Bitmap bitmap = bitmapPool.getOrCreateBitmap(comment.userId, (ImageView) view);

                    if (bitmap != null) {
                        final ProfileViewer profile = ProfileViewer.getInstance();

                        profile.attach(activity);
                        profile.openProfile(glideManager, (ImageView) view, bitmap, user);
                    }
                }
            });

            // Photo taps are ignored unless the comment's state is 0. The viewer is given all
            // comments so it can page between their photos.
            if (comment.hasImage()) {
                commentHolder.imageLayout.setVisibility(View.VISIBLE);

                final FeedAttachImage image = comment.getImageAttachment();

                ImageLoader.displayImageNoTransform(glideManager, ServerApis.resolveUrl(image.getThumbUrl()), commentHolder.commentPhoto);

                commentHolder.commentPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        try {
                            if (comment.state != 0) {
                                return;
                            }

                            final Bitmap bitmap = bitmapPool.getOrCreateBitmap(image.getUrl(), (ImageView) v);

                            if (bitmap != null) {
                                final ImageViewer viewer = ImageViewer.getInstance();

                                viewer.attach(activity);
                                viewer.openFromFeed((ImageView) v, bitmap, comments, image, commentImageSource);
                                return;
                            }

                            if (Logger.enabled) {
                                Logger.warn(TAG, "onPhoto - thumbnail is NULL");
                            }
                        } catch (Exception e) {
                            Logger.error(TAG, "onBindViewHolder - Exception=" + e.getMessage(), e);
                        }
                    }
                });
            } else {
                commentHolder.imageLayout.setVisibility(View.GONE);
                commentHolder.commentPhoto.setOnClickListener(null);
            }

            // States 0 and 3 draw a normal row, 1 shows the donut with the stored percent, and 2
            // shows the failed icon and retry controls.
            switch (comment.state) {
                case 0:
                case 3: {
                    commentHolder.showSendFailed(false);

                    break;
                }
                case 1: {
                    commentHolder.showSending(true, comment.progress);

                    break;
                }
                case 2: {
                    commentHolder.showSendFailed(true);

                    break;
                }
            }

            commentHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Deletes the comment's stored row and then removes it from the list.
                    comment.delete(activity);

                    commentAdapter.removeItem(comment);
                }
            });

            commentHolder.retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Retry sends only when the sender holds no draft for this local id, so a
                    // draft still queued is not sent twice. Both buttons stay disabled until the
                    // send listener updates the row.
                    final ServerApis.CommentDraft sending = chatClient.getComment(comment.localId);

                    if (sending == null) {
                        commentHolder.deleteButton.setEnabled(false);
                        commentHolder.retryButton.setEnabled(false);

                        chatClient.sendComment(activity, new ServerApis.CommentDraft(comment));
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // Inflated without a parent; the row layout's own layout params are not applied.
            return new FeedCommentHolder(inflater.inflate(R.layout.item_list_feed_comment, null));
        }

        @Override
        public int getItemCount() {
            return comments.size();
        }
    };

    /**
     * Mark like
     *
     * @return like count
     */
    private int markLiked() {
        // Applied before the server answers; onLikeClick calls unmarkLiked on any failure to roll
        // it back. The count is the list size, so 3 likers plus this user gives 4.
        if (feed != null) {
            likerIds.add(currentUserId);

            feed.likeCount = likerIds.size();
            feed.liked = true;

            updateLikeState(true, feed.likeCount);

            return feed.likeCount;
        }

        return 0;
    }

    /**
     * Compares the stored comments with the server response and returns the comments to insert, update and delete.
     */
    private ArrayList<FeedComment> diffComments(final FeedResponse responses) {
        // Example: the store has ids a, b and c at version 1; the server returns b at 1, c at 2
        // and d. Then d is added with syncType 0, c is updated with syncType 1 under its local id,
        // a is deleted with syncType 2, and b is left out.
        final ArrayList<FeedComment> diffs = new ArrayList<>();
        final HashMap<String, FeedComment> existing = new HashMap<>();

        {
            // Stored comments with no server id, such as unsent drafts, are not keyed, so they are
            // never marked deleted.
            final ArrayList<FeedComment> comments = feedStore.getCommentsByFeed(feedId);

            for (FeedComment comment : comments) {
                if (!TextUtils.isEmpty(comment.commentId)) {
                    existing.put(comment.commentId, comment);
                }
            }
        }

        // Starts with every stored server id and removes those in the response; whatever remains
        // was deleted on the server.
        final HashSet<String> deleted = new HashSet<>(existing.keySet());

        deleted.removeAll(responses.getCommentIds());

        for (FeedComment response : responses.getComments()) {
            final FeedComment local = existing.get(response.commentId);

            if (local == null) {
                if (Logger.enabled) {
                    Logger.debug(TAG, "doSyncComments [INSERT] - mCommentId=" + response.commentId);
                }

                response.syncType = 0;
                diffs.add(response);
            } else {
                if (local.version != response.version) {
                    if (Logger.enabled) {
                        Logger.debug(TAG, "doSyncFeeds [UPDATE] - mFeedId=" + response.feedId);
                    }

                    // Reusing the local row id lets the store update the existing row instead of
                    // adding a second one.
                    response.localId = local.localId;
                    response.syncType = 1;

                    {
                        // keep the local path of an unchanged image
                        final TTTalkContent.FeedAttachment newer = response.getImageAttachment();

                        // When the image attach id is unchanged, the downloaded local path is
                        // carried over so the file does not have to be fetched again.
                        if (newer != null && local.hasImage()) {
                            final TTTalkContent.FeedAttachment older = local.getImageAttachment();

                            if (newer.attachId.equals(older.attachId)) {
                                if (older.localPath != null) {
                                    newer.localPath = older.localPath;
                                }
                            }
                        }
                    }

                    diffs.add(response);
                }
            }
        }

        if (!deleted.isEmpty()) {
            for (String id : deleted.toArray(new String[0])) {
                final FeedComment comment = existing.get(id);

                if (comment != null) {
                    if (Logger.enabled) {
                        Logger.debug(TAG, "doSyncComments [DELETE] - mCommentId=" + id);
                    }

                    comment.syncType = 2;

                    diffs.add(comment);
                }
            }
        }

        return diffs;
    }

    /**
     * Linear search of the shown list by local row id; null when the comment is not listed.
     */
    private FeedComment findCommentById(final long id) {
        for (FeedComment comment : comments) {
            if (comment.localId == id) {
                return comment;
            }
        }

        return null;
    }

    /**
     * Same search by server id; rows without one never match.
     */
    private FeedComment findCommentByCommentId(final String id) {
        for (FeedComment comment : comments) {
            if (comment.commentId != null && comment.commentId.equals(id)) {
                return comment;
            }
        }

        return null;
    }

    /**
     * Only the views currently attached to the list are searched, so a row scrolled off screen
     * gives null and callers fall back to changing the list item.
     */
    private FeedCommentHolder findHolderById(final long localId) {
        for (int index = 0; index < recyclerView.getChildCount(); index++) {
            final View child = recyclerView.getChildAt(index);
            final RecyclerView.ViewHolder raw = recyclerView.getChildViewHolder(child);

            if (raw instanceof FeedCommentHolder) {
                final FeedCommentHolder holder = (FeedCommentHolder) raw;

                if (holder != null) {
                    if (holder.comment != null && holder.comment.localId == localId) {
                        return holder;
                    }
                }
            }
        }

        return null;
    }

    private FeedCommentHolder findHolderByCommentId(final String commentId) {
        if (commentId == null) {
            return null;
        }

        for (int index = 0; index < recyclerView.getChildCount(); index++) {
            final View child = recyclerView.getChildAt(index);
            final RecyclerView.ViewHolder raw = recyclerView.getChildViewHolder(child);

            if (raw instanceof FeedCommentHolder) {
                final FeedCommentHolder holder = (FeedCommentHolder) raw;

                if (holder != null) {
                    if (holder.comment != null && commentId.equals(holder.comment.commentId)) {
                        return holder;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Searches forward from offset only, comparing local ids; -1 when not found.
     */
    private int indexOfComment(final ArrayList<FeedComment> recipients, final int offset, final FeedComment comment) {
        for (int i = offset, count = recipients.size(); i < count; i++) {
            if (recipients.get(i).localId == comment.localId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Only the comment load task is checked; bookmark and like requests keep their own guards.
     */
    private boolean isHttpTaskRunning() {
        final boolean running = TaskUtils.isRunning(loadTask);

        if (running) {
            Logger.warn(TAG, "isHttpTaskRunning - HttpTask is running !!!!");
        }

        return running;
    }

    /**
     * Format 0 is tag text converted to HTML and wrapped for the web view; if wrapping throws, the
     * unwrapped HTML is loaded. Every other format is loaded as it is.
     */
    private void loadFeedContent(final FeedItem feed) {
        if (feed.contentFormat == 0) {
            final String text = tagParser.toHtml(feed.content);

            try {
                headerView.loadHtmlContent(AppUtils.wrapHtml(text));
            } catch (Exception ex) {
                Logger.error(TAG, "loadDataWithFeed - Exception=" + ex.getMessage(), ex);

                headerView.loadHtmlContent(text);
            }
        } else {
            headerView.loadHtmlContent(feed.content);
        }
    }

    /**
     * Always builds the title layout; the public wrappers vary only the group id, the target
     * comment and positionLast.
     */
    private static FeedDetailFragment newFeedDetailForComment(final String groupId, int type, final String feedId, final String commentId, boolean positionLast) {
        final Bundle arguments = new Bundle();

        arguments.putBoolean(KEY_ARG_TITLE_HAS, true);
        arguments.putBoolean(KEY_ARG_POSITION_LAST, positionLast);
        arguments.putString(KEY_ARG_GROUP_ID, groupId);
        arguments.putString(KEY_ARG_FEED_ID, feedId);
        arguments.putInt(KEY_ARG_FEED_TYPE, type);
        arguments.putString(KEY_ARG_COMMENT_ID, commentId);

        final FeedDetailFragment fragment = new FeedDetailFragment();

        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Turns a run of first old rows replaced by second new rows at a list position into adapter
     * notifications: the overlap as changed, then the surplus as removed or inserted. It returns
     * the position after the new run. Example: position 2, first 3, second 5 changes 2 to 4,
     * inserts 2 at 5 and returns 7. With first 4 and second 1 it changes 1, removes 3 at 3 and
     * returns 3.
     */
    private int notifyRangeChanges(final int position, final int first, final int second) {
        int offset = position;
        final int used = Math.min(second, first);
        final int removed = first - used;
        final int inserted = second - used;

        if (used > 0) {
            commentAdapter.notifyItemRangeChanged(adjustPosition(offset), used);

            offset += used;
        }

        if (removed > 0) {
            commentAdapter.notifyItemRangeRemoved(adjustPosition(offset), removed);
        }

        if (inserted > 0) {
            commentAdapter.notifyItemRangeInserted(adjustPosition(offset), inserted);

            offset += inserted;
        }

        return offset;
    }

    /**
     * Unmark like
     *
     * @return like count
     */
    private int unmarkLiked() {
        // Mirror of markLiked, used both for unlike and to roll back a failed like.
        if (feed != null) {
            likerIds.remove(currentUserId);

            feed.likeCount = likerIds.size();
            feed.liked = false;

            updateLikeState(false, feed.likeCount);

            return feed.likeCount;
        }

        return 0;
    }

    // region  Scroll Method //
    private void scrollToBottom() {
        // No scroll when the adapter reports fewer than two items.
        final int itemCount = commentAdapter.getItemCount();
        final int position = itemCount - 1;

        if (position > 0) {
            layoutManager.scrollToPosition(position);
        }
    }

    private void scrollToBottomOffset() {
        if (Logger.enabled) {
            Logger.info(TAG, "scrollToBottomOffset");
        }

        final int itemCount = commentAdapter.getItemCount();
        final int position = itemCount - 1;

        if (position > 0) {
            // A large negative offset puts the last item's top far above the view, so the list
            // ends up at its very end even when the last row is taller than the screen.
            layoutManager.scrollToPositionWithOffset(position, -10000);
        }
    }

    private void scrollToBottomSmooth() {
        if (Logger.enabled) {
            Logger.info(TAG, "scrollToBottomSmooth");
        }

        final int itemCount = commentAdapter.getItemCount();
        final int position = itemCount - 1;

        if (position > 0) {
            // Animated version, used when the target is near enough that the animation stays
            // short.
            layoutManager.smoothScrollToPosition(recyclerView, null, position);
        }
    }
    // endregion //

    final void updateCommentCount(int commentCount) {
        // In the title layout the count goes on the header's comment button, skipped while
        // headerView is null; otherwise it goes on the panel's title. Zero shows the "none" string
        // instead of the number.
        if (hasTitle) {
            if (commentCount == 0) {
                if (headerView != null) {
                    headerView.commentButton.setText(getResources().getString(R.string.comment_display_none));
                }
            } else {
                if (headerView != null) {
                    headerView.commentButton.setText(getResources().getString(R.string.comment_display_format, commentCount));
                }
            }
        } else {
            if (commentCount == 0) {
                titleText.setText(getResources().getString(R.string.comment_display_none));
            } else {
                titleText.setText(getResources().getString(R.string.comment_display_format, commentCount));
            }
        }
    }

    /**
     * Fills every header field from the feed and loads its HTML body. It can run again from
     * onFeedLoaded, which clears the attachments first so they are not added twice.
     */
    private void bindFeedHeader(final FeedItem feed) {
        final Resources resources = getResources();

        // region  USER_NAME //
        if (!TextUtils.isEmpty(feed.senderName)) {
            if (!TextUtils.isEmpty(searchWord)) {
                headerView.userNameText.setText(AppUtils.highlightKeyword(searchWord, feed.getUserName()));
            } else {
                headerView.userNameText.setText(feed.getUserName());
            }
        } else {
            headerView.userNameText.setText(R.string.user_unknown);
        }
        // endregion //

        ImageLoader.displayUserThumb(glideManager, ServerApis.resolveUrl(feed.userThumbUrl), headerView.userPhotoImage);

        // region  Date Format //
        {
            // The edited marker is only ever made visible here, never hidden.
            if (feed.createdAt != feed.updatedAt) {
                headerView.feedStateText.setVisibility(View.VISIBLE);
            }

            headerView.feedDateText.setText(AppUtils.formatDate(activity, feed.createdAt, true));
        }
        // endregion //

        // region  Original Sender //
        headerView.setOriginalSenderVisible(feed.hasSharedSender());

        if (feed.hasSharedSender()) {
            final TTTalkContent.FeedAuthor originalSender = feed.getSharedSender();

            if (!TextUtils.isEmpty(originalSender.name)) {
                headerView.originalSenderNameText.setText(originalSender.name);

                if (AppConfig.UserSettings.isAutoSaveEnabled() && originalSender.type != 1) {
                    final UserInfo user = feedStore.findUser(originalSender.userId);

                    if (user != null) {
                        headerView.originalSenderNameText.setText(AppUtils.formatUserName(user.name, user.dept));
                    }
                }
            } else {
                headerView.originalSenderNameText.setText(R.string.user_unknown);
            }

            ImageLoader.displayUserThumb(glideManager, ServerApis.resolveUrl(originalSender.thumbUrl), headerView.originalSenderPhotoImage);

            headerView.originalDatetimeText.setText(AppUtils.formatDate(activity, originalSender.date, true));
        }
        // endregion //

        // region  Recipients //
        {
            final int recpientCount = feed.recipients.size();

            // Scope 1 shows the section channel name from settings. Other scopes show the first
            // recipient, plus a count of the rest: with 4 recipients the format gets the name and
            // 3.
            if (feed.scope == 1) {
                headerView.recipientText.setText(SettingsStore.getInstance(activity).getSectionChannel());
            } else {
                if (recpientCount > 0) {
                    final TTTalkContent.FeedRecipient first = feed.getFirstRecipient();
                    String name;

                    if (!TextUtils.isEmpty(first.name)) {
                        name = first.name;
                    } else {
                        name = resources.getString(R.string.user_unknown);
                    }

                    if (AppConfig.UserSettings.isAutoSaveEnabled() && first.type == 0) {
                        final UserInfo user = ContentStore.getInstance().findUser(first.userId);

                        if (user != null) {
                            name = AppUtils.formatUserName(user.name, user.dept);
                        }
                    }

                    if (recpientCount == 1) {
                        headerView.recipientText.setText(name);
                    } else {
                        final String format = getResources().getString(R.string.recipient_display_name, name, recpientCount - 1);

                        headerView.recipientText.setText(format);
                    }
                } else {
                    Logger.warn(TAG, "setDetailHeader - [NAVER GET HERE] recpts is 0");

                    headerView.recipientText.setText("");
                }
            }
        }
        // endregion //

        headerView.setFeedLikerState(0);
        headerView.setFeedReaderState(0);
        headerView.setFeedLike(feed.liked);
        headerView.bookmarkIcon.setSelected(feed.bookmarked);

        if (!TextUtils.isEmpty(feed.subject)) {
            headerView.titleText.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(searchWord)) {
                headerView.titleText.setText(AppUtils.highlightKeyword(searchWord, feed.subject));
            } else {
                headerView.titleText.setText(feed.subject);
            }
        } else {
            headerView.titleText.setVisibility(View.GONE);
        }

        // The header's HTML view is handed to the touch-aware list before any content is loaded
        // into it.
        recyclerView.addChild(headerView.contentHtml);

        loadFeedContent(feed);

        if (feed.hasAttachImages()) {
            headerView.setAttachImages(feed.getAttachImages(), glideManager);
        }

        if (feed.hasFileAttach()) {
            headerView.setFileAttach(feed.getFileAttach());
        }

        if (feed.hasCalendar()) {
            headerView.setCalendar(feed.calendarStart, feed.calendarEnd, feed.allDay);
        }

        if (feed.hasPlace()) {
            headerView.setAttachPlace(feed.getPlace(), glideManager);
        }

        headerView.setOnDetailListener(this);
    }

    private void updateLikeState(boolean f, int likeCount) {
        if (headerView != null) {
            headerView.setFeedLike(f);
            headerView.setFeedLikerState(likeCount);
        }
    }

    /**
     * Replaces the shown comments with the given list and notifies the adapter of the changed ranges.
     */
    private void updateComments(final ArrayList<FeedComment> recipients, boolean imageSend) {
        // Walks the old list in order. Each old comment found in the new list, searching only
        // forward from the last match, closes a run: the old rows skipped since then and the new
        // rows before the match go to notifyRangeChanges, and the match itself is marked changed
        // when imageSend is set or the versions differ. Example: old A, B, C and new A, C, D give
        // B removed at 1 and D inserted at 2.
        int remains = 0;
        int position = 0;
        int unused = 0;

        for (int i = 0, count1 = comments.size(); i < count1; i++) {
            final FeedComment comment = comments.get(i);
            final int index = indexOfComment(recipients, unused, comment);

            if (index >= 0) {
                position = notifyRangeChanges(position, remains, index - unused);
                remains = 0;
                unused = index + 1;

                final FeedComment newComment = recipients.get(index);

                if (imageSend || comment.version != newComment.version) {
                    commentAdapter.notifyItemRangeChanged(adjustPosition(position), 1);
                }

                position++;
            } else {
                remains++;
            }
        }

        notifyRangeChanges(position, remains, recipients.size() - unused);

        // The list is swapped only after all notifications are issued, so every position above
        // refers to the old layout.
        comments.clear();
        comments.addAll(recipients);
    }

    private void showAttachPanel(boolean f) {
        // Showing slides the panel in at once. Hiding plays the slide-out first and sets GONE only
        // when it ends, so the panel still reads VISIBLE during the animation.
        if (f) {
            if (attachLayout.getVisibility() == View.VISIBLE) {
                return;
            }

            attachLayout.setVisibility(View.VISIBLE);

            final Animation slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_from_bottom);

            attachLayout.startAnimation(slideAnimation);
        } else {
            if (attachLayout.getVisibility() != View.VISIBLE) {
                return;
            }

            final Animation slideAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_to_bottom);

            slideAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(final Animation animation) {
                    attachLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }

                @Override
                public void onAnimationStart(final Animation animation) {
                }
            });

            attachLayout.startAnimation(slideAnimation);
        }
    }

    @Override
    public void onReaderClick(final View view) {
        if (feed != null) {
            final int scope = feed.scope;
        }

        // Opens the reader list together with the feed's recipients when the fetch has found any
        // readers.
        if (readerIds.isEmpty() == false) {
            MemberPopActivity.startWithRecipients(activity, readerIds, feed.recipients);
        }
    }

    @Override
    public void onShareClick(final View view) {
        // With sync and tracking on, a two-item menu chooses item 0, the share activity, or item
        // 1, shareMessage. With sync only it goes straight to shareMessage; otherwise straight to
        // the share activity. A post that has a shared sender passes that sender instead of its
        // scope.
        if (feed != null) {
            if (AppConfig.UserSettings.isSyncEnabled() && AppConfig.UserSettings.isTrackingEnabled()) {
                final ActionMenu menu = new ActionMenu(activity);

                menu.addItem(new ActionMenuItem(0, "내부공유"));
                menu.addItem(new ActionMenuItem(1, "외부공유"));
                menu.setListener(new ActionMenuListener() {
                    @Override
                    public void onItemSelected(final ActionMenu menu, final ActionMenuItem item) {
                        final int id = item.id;

                        if (id == 0) {
                            if (feed.sharedSender != null) {
                                FeedShareActivity.startWithShareObject(activity, groupId, feedId, feed.sharedSender);
                            } else {
                                FeedShareActivity.startWithFeedType(activity, groupId, feed.scope, feed.feedId);
                            }
                        } else if (id == 1) {
                            shareMessage(feed);
                        }

                        menu.dismiss();
                    }
                });
                menu.show(titleBackground);
            } else if (AppConfig.UserSettings.isSyncEnabled() && !AppConfig.UserSettings.isTrackingEnabled()) {
                shareMessage(feed);
            } else {
                final TTTalkContent.FeedAuthor sender = feed.sharedSender;

                if (sender != null) {
                    FeedShareActivity.startWithShareObject(activity, groupId, feedId, sender);
                } else {
                    FeedShareActivity.startWithFeedType(activity, groupId, feed.scope, feed.feedId);
                }
            }
        }
    }

    @Override
    public void onAttachImageClick(final ImageView view, final FeedAttachImage image) {
        final ArrayList<String> strList = AppConfig.DeviceInfo.getTabList();

        // When the first tab entry is ALL, attachments are not opened and a toast is shown.
        if (strList != null && !strList.isEmpty() && strList.get(0).equalsIgnoreCase("ALL")) {
            Toast.makeText(activity, R.string.error_attachment_not_service, Toast.LENGTH_SHORT).show();
            return;
        }

        final int sdk = Build.VERSION.SDK_INT;

        if (sdk < 33 && sdk >= 23 && !Permissions.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            Permissions.Options opts = new Permissions.Options();
            String msg = String.format(getResources().getString(R.string.permission_content),
                    getResources().getString(R.string.permission_external_stroage));

            opts.setRationaleDialogTitle(getResources().getString(R.string.permission_title));
            opts.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
            opts.setSettingsDialogMessage(msg);

            Permissions.check(activity, perms, null, opts, new PermissionHandler() {
                @Override
                public void onGranted() {
                }
            });
            return;
        }

        try {
            // Type 20 opens the in-app image viewer. Every other type is treated as a video: it
            // needs downloads enabled and, off Wi-Fi, a confirmation, then opens with ACTION_VIEW
            // as "video/" plus the extension. If getFileExtension returns ".mp4", the type becomes
            // video/mp4.
            if (image.getType() == 20) {
                final Bitmap bitmap = bitmapPool.getOrCreateBitmap(image.getUrl(), view);

                if (bitmap != null) {
                    final ImageViewer viewer = ImageViewer.getInstance();

                    viewer.attach(activity);
                    viewer.openFromPost(view, bitmap, feed, image, headerImageSource);
                    return;
                }

                if (Logger.enabled) {
                    Logger.warn(TAG, "onPhoto - thumbnail is NULL");
                }
            } else {
                if (AppConfig.UserSettings.isDownloadEnabled() == false) {
                    final Dialog dialog = DialogHelper.create(activity, 4278190080L, R.string.download_disable_message, null);
                    dialog.show();
                    return;
                }

                if (AppUtils.isOnWifi(activity) == false) {
                    final DialogClickListener listener = new DialogClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int button) {
                            try {
                                dialog.dismiss();

                                if (button == DialogInterface.BUTTON_POSITIVE) {
                                    final String url = image.getUrl();
                                    final String extension = FileLoader.getFileExtension(image.fileName).replace(".", "");
                                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(url), "video/" + extension);

                                    activity.startActivity(intent);
                                }
                            } catch (Exception e) {
                                Logger.error(TAG, "onDialogClick - Exception=" + e.getMessage(), e);
                            }
                        }
                    };
                    final Dialog dialog = DialogHelper.create(activity, 4278190335L, R.string.message_play_vide_question, listener);

                    dialog.show();
                } else {
                    final String url = image.getUrl();
                    final String extension = FileLoader.getFileExtension(image.fileName).replace(".", "");
                    final Intent intent = new Intent(Intent.ACTION_VIEW);

                    intent.setDataAndType(Uri.parse(url), "video/" + extension);

                    activity.startActivity(intent);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "onClickImageAttached - Exception=" + e.getMessage(), e);
        }
    }

    @Override
    public void onFeedLoaded(final BackgroundTask.TaskExecutor task, final FeedItem feed) {
        // Replaces the feed and rebinds the header; clearing the attachments first keeps images
        // from being added twice.
        if (isAdded() == false) {
            return;
        }

        this.feed = feed;

        if (headerView != null) {
            headerView.clearAttachments();

            bindFeedHeader(this.feed);
        }
    }

    @Override
    public void onUserNameClick(final View view) {
        // Only scope 0 posts with a known author id and name tag the author in the comment input.
        if (feed.scope == 0 && !TextUtils.isEmpty(feed.authorId) && !TextUtils.isEmpty(feed.senderName)) {
            commentInput.insertUserTag(feed.authorId, feed.senderName);
        }
    }

    @Override
    public void onRecipientClick(final View view) {
        if (feed.recipients.isEmpty() == false) {
            MemberPopActivity.startWithRecipientList(activity, feed.recipients);
        }
    }

    @Override
    public void onPageLoaded(final WebView view) {
        if (Logger.enabled) {
            Logger.info(TAG, "onClientPageFinished - webview content is loaded");
        }

        // After 300 ms the page's highlight function is called with the search word, quoted as a
        // JSON string so quotes in the word stay inside the script argument.
        if (!TextUtils.isEmpty(searchWord)) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl("javascript:highlight(" + JSONObject.quote(searchWord) + ")");
                }
            }, 300);
        }
    }

    @Override
    public void onBookmarkChanged(final View view, final boolean f) {
        // Ignored while a bookmark request runs. The view is assumed already switched to f; a
        // failure flips it back to !f and shows the server message, and success stores the
        // bookmark and broadcasts it.
        if (TaskUtils.isRunning(bookmarkTask)) {
            if (Logger.enabled) {
                Logger.warn(TAG, "onClickBookmark - Bookmark HttpTask is running....");
            }

            return;
        }

        // The view stays unclickable until either callback runs, which blocks a second toggle in
        // between.
        view.setClickable(false);

        final UploadCallback callback = new UploadCallback() {
            @Override
            public void onFailure(final int action, final int what, final ErrorResponse result) {
                view.setSelected(!f);
                view.setClickable(true);

                try {
                    final Dialog dialog = DialogHelper.create(activity, 4278190080L, result.message, null);

                    dialog.show();
                } catch (Exception e) {
                    Logger.error(TAG, "onHttpSendFailure - [BOOKMARK] Exception=" + e.getMessage(), e);
                }
            }

            @Override
            public void onStart(final int action, final String message) {
            }

            @Override
            public void onSuccess(final int action, final String message, final ResponseBase response) {
                view.setClickable(true);

                feed.updateBookmark(activity, f);
                chatConnection.notifyBookmarkChanged(feedType, feedId, f);
            }

            @Override
            public ResponseBase parseResponse(int action, String message, String body) {
                return ResponseBase.create(StatusResponse.class, body);
            }
        };

        bookmarkTask = ServerApis.setFeedBookmark(activity, 0, currentUserId, feedId, f, callback);
    }

    @Override
    public void onUsersLoaded(final BackgroundTask.TaskExecutor task, final UserInfo[] users) {
        if (isAdded() == false || feed == null) {
            return;
        }

        boolean itemChanged = false;

        // Copies the fresh name and thumbnail onto every comment by each loaded user, refreshing
        // the list only if something matched.
        for (FeedComment comment : comments) {
            for (UserInfo user : users) {
                if (user.userId != null && user.userId.equals(comment.userId)) {
                    comment.userThumbUrl = user.thumbUrl;
                    comment.userName = user.name;
                    itemChanged = true;
                }
            }
        }

        if (itemChanged == true) {
            commentAdapter.notifyDataSetChanged();
        }

        // For scope 0 the header takes the author's fresh name and photo; the loop stops at the
        // first match.
        if (headerView != null && feed.scope == 0) {
            for (int i = 0, count = users.length; i < count; ++i) {
                final UserInfo user = users[i];

                if (user.userId != null && user.userId.equals(feed.authorId)) {
                    feed.userThumbUrl = user.thumbUrl;
                    feed.senderName = user.name;

                    headerView.userNameText.setText(feed.senderName);
                    ImageLoader.displayUserThumb(glideManager, ServerApis.resolveUrl(user.thumbUrl), headerView.userPhotoImage);

                    return;
                }
            }
        }
    }

    @Override
    public void onLikeClick(final View view) {
        // Already sending
        if (TaskUtils.isRunning(likeTask) == true) {
            return;
        }

        // The local state flips first and the request follows. A transport failure, or a status
        // that is failed or not success, flips it back and shows an error; only real success
        // stores the like and notifies others. While a like request runs, taps do nothing, so two
        // requests never overlap.
        if (feed.liked == true) {
            unmarkLiked();

            final UploadCallback callback = new UploadCallback() {
                @Override
                public void onFailure(final int action, final int what, final ErrorResponse result) {
                    try {
                        markLiked();

                        final Dialog dialog = DialogHelper.create(activity, 4278190080L, result.message, null);

                        dialog.show();
                    } catch (Exception e) {
                        Logger.error(TAG, "onHttpSendSuccess - [requestFeedUnlike] Exception=" + e.getMessage(), e);
                    }
                }

                @Override
                public void onStart(final int action, final String message) {
                }

                @Override
                public void onSuccess(final int action, final String message, final ResponseBase response) {
                    try {
                        final StatusResponse result = (StatusResponse) response;

                        if (result.isFailed() == false && result.isSuccess() == true) {
                            feed.updateLike(activity, false, feed.likeCount);
                            chatConnection.notifyLikeChanged(feed.feedId, false, feed.likeCount);
                        } else {
                            markLiked();

                            DialogHelper.create(activity, 4278190080L, R.string.error_network_invalid_reponse, null).show();
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onHttpSendSuccess - [requestFeedUnlike] Exception=" + e.getMessage(), e);
                    }
                }

                @Override
                public ResponseBase parseResponse(int action, String message, String body) {
                    return ResponseBase.create(StatusResponse.class, body);
                }
            };

            likeTask = ServerApis.deleteFeedSymp(activity, 0, currentUserId, feed.feedId, callback);
        } else {
            markLiked();

            final UploadCallback callback = new UploadCallback() {
                @Override
                public void onFailure(final int action, final int what, final ErrorResponse result) {
                    try {
                        unmarkLiked();

                        final Dialog dialog = DialogHelper.create(activity, 4278190080L, result.message, null);

                        dialog.show();
                    } catch (Exception e) {
                        Logger.error(TAG, "onHttpSendSuccess - [requestFeedUnlike] Exception=" + e.getMessage(), e);
                    }
                }

                @Override
                public void onStart(final int action, final String message) {
                }

                @Override
                public void onSuccess(final int action, final String message, final ResponseBase response) {
                    try {
                        final StatusResponse result = (StatusResponse) response;

                        if (result.isFailed() == false && result.isSuccess() == true) {
                            feed.updateLike(activity, true, feed.likeCount);
                            chatConnection.notifyLikeChanged(feed.feedId, true, feed.likeCount);
                        } else {
                            unmarkLiked();

                            DialogHelper.create(activity, 4278190080L, R.string.error_network_invalid_reponse, null).show();
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "onHttpSendSuccess - [requestFeedUnlike] Exception=" + e.getMessage(), e);
                    }
                }

                @Override
                public ResponseBase parseResponse(int action, String message, String body) {
                    return ResponseBase.create(StatusResponse.class, body);
                }
            };

            likeTask = ServerApis.likeFeed(activity, 0, currentUserId, feed.feedId, callback);
        }
    }

    @Override
    public void onAttachFileClick(final View view, final FeedAttachFile attach) {
        // Downloads must be enabled and, on API 23 to 32, storage permission granted. A cached
        // file opens with ACTION_VIEW; otherwise the user is asked to download it.
        if (AppConfig.UserSettings.isDownloadEnabled() == false) {
            final Dialog dialog = DialogHelper.create(activity, 4278190080L, R.string.download_disable_message, null);
            dialog.show();
            return;
        }

        final int sdk = Build.VERSION.SDK_INT;

        if (sdk < 33 && sdk >= 23 && !Permissions.isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            Permissions.Options opts = new Permissions.Options();
            String msg = String.format(getResources().getString(R.string.permission_content),
                    getResources().getString(R.string.permission_external_stroage));

            opts.setRationaleDialogTitle(getResources().getString(R.string.permission_title));
            opts.setSettingsDialogTitle(getResources().getString(R.string.settings_title));
            opts.setSettingsDialogMessage(msg);

            Permissions.check(activity, perms, null, opts, new PermissionHandler() {
                @Override
                public void onGranted() {
                }
            });
            return;
        }

        try {
            final File cacheFile = attach.getLocalFile();

            // open the cached file if it has already been downloaded
            if (cacheFile != null && cacheFile.exists()) {
                try {
                    final String mimeType = FileLoader.getMimeType(attach.fileName);
                    final Uri uri;

                    if (Logger.enabled) {
                        Logger.debug(TAG, "onClickFileAttached - LocalPath=" + attach.localPath + "cacheFile=" + cacheFile.length());
                        Logger.debug(TAG, "onClickFileAttached - mFilaName=" + attach.fileName + ", mimeType=" + mimeType);
                    }

                    final Intent intent = new Intent(Intent.ACTION_VIEW);

                    // Android 11 or later gets a content URI from the FileProvider whose authority
                    // is the package name plus ".provider"; older versions use a plain file URI.
                    // The read-grant flag lets the viewing app open the content URI.
                    if (AppConfig.isAndroid11OrLater()) {
                        uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", cacheFile);
                    } else {
                        uri = Uri.fromFile(cacheFile);
                    }

                    intent.setDataAndType(uri, mimeType);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    activity.startActivity(intent);
                } catch (final ActivityNotFoundException anfe) {
                    final Dialog dialog = DialogHelper.create(activity, 4278190080L, R.string.error_attached_file_not_open, null);

                    dialog.show();
                }
            } else {
                final DialogClickListener listener = new DialogClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int button) {
                        try {
                            // A second confirmation for an attachment already downloading does not
                            // start another download.
                            if (button == DialogInterface.BUTTON_POSITIVE && networkMonitor.isDownloading(attach) == false) {
                                networkMonitor.download(attach);
                            }

                            dialog.dismiss();
                        } catch (Exception e) {
                            Logger.error(TAG, "onFile - open Exception=" + e.getMessage(), e);
                        }
                    }
                };
                final Dialog dialog = DialogHelper.create(activity, 4278190335L, R.string.feed_deatil_download_file_question, listener);

                dialog.show();
            }
        } catch (Exception e) {
            Logger.error(TAG, "onClickFileAttached - Exception=" + e.getMessage(), e);
        }
    }

    /**
     * Applies an edited comment to the row with the same local id. version and createdAt both take
     * update.version, so the date shown on the next bind is built from that value.
     */
    public void updateComment(final FeedComment update) {
        if (isAdded() == false) {
            return;
        }

        final FeedComment comment = findCommentById(update.localId);

        if (comment != null) {
            comment.content = update.content;
            comment.version = comment.createdAt = update.version;

            comment.setText(update.content);
            comment.setImageAttachment(update.getImageAttachment());

            commentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLikerClick(final View view) {
        if (feed != null) {
            final int scope = feed.scope;
        }

        if (likerIds.isEmpty() == false) {
            MemberPopActivity.startWithUserIds(activity, likerIds);
        }
    }

    @Override
    public boolean isAutoRefreshEnabled() {
        // Hides the keyboard when it is shown and returns hasTitle in that case; otherwise returns
        // false. onHashLinkClick calls it only to hide the keyboard.
        if (isAdded()) {
            if (keyboardHandle != null && keyboardHandle.isKeyboardShown()) {
                InputUtils.hideKeyboard(activity, commentInput);

                return hasTitle;
            }
        }

        return false;
    }

    @Override
    public boolean isLoadMoreEnabled() {
        // Closes an open profile viewer and returns true only when reporting is on and that
        // profile was reported. Otherwise it closes an open image viewer and returns false, and it
        // returns true when neither viewer is open.
        final ProfileViewer profile = ProfileViewer.getInstance();

        if (profile.isOpened()) {
            profile.close();

            return (AppConfig.UserSettings.isReportEnabled() && profile.isReported()) ? true : false;
        }

        final ImageViewer viewer = ImageViewer.getInstance();

        if (viewer.isOpen()) {
            viewer.closePhoto(true);

            return false;
        }

        return true;
    }

    @Override
    public void onCommentClick(final View view) {
        // Same jump-or-animate rule as the new-comment button, with the same threshold of 5 items.
        if (commentAdapter.getItemCount() - 1 - layoutManager.findLastVisibleItemPosition() > 5) {
            scrollToBottom();
        } else {
            scrollToBottomSmooth();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // -1 is Activity.RESULT_OK; canceled picks are ignored.
        if (resultCode != -1) {
            return;
        }

        if (requestCode == ATTACH_FILE_REQUEST) {
            final Uri uri = data.getData();

            if (uri != null) {
                // The picked image is copied by FileLoader.saveFeedPhoto off the UI thread. Its
                // metadata fills a new FeedAttachImage, which is shown in the thumbnail and kept
                // as the panel tag for the send button and onDestroy.
                new AsyncTask<Void, Void, FileLoader.FileImage>() {
                    @Override
                    protected void onPostExecute(final FileLoader.FileImage result) {
                        if (result != null) {
                            final FeedAttachImage image = new FeedAttachImage();

                            image.fileName = result.name;
                            image.fileSize = result.size;
                            image.width = result.width;
                            image.height = result.height;
                            image.localPath = result.path;

                            ImageLoader.displayImage(glideManager, image.getUrl(), attachImage);

                            attachLayout.setTag(image);

                            showAttachPanel(true);
                        }
                    }

                    @Override
                    protected FileLoader.FileImage doInBackground(final Void... params) {
                        return FileLoader.saveFeedPhoto(uri);
                    }
                }.execute(new Void[0]);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every factory shown sets arguments, so getArguments() is not null here; keys a factory
        // omits take their defaults.
        final Bundle arguments = getArguments();

        hasTitle = arguments.getBoolean(KEY_ARG_TITLE_HAS, true);
        positionLast = arguments.getBoolean(KEY_ARG_POSITION_LAST, false);
        groupId = arguments.getString(KEY_ARG_GROUP_ID);
        feedId = arguments.getString(KEY_ARG_FEED_ID);
        feedType = arguments.getInt(KEY_ARG_FEED_TYPE);
        commentId = arguments.getString(KEY_ARG_COMMENT_ID);
        searchWord = arguments.getString(KEY_ARG_SEARCH);
        hashtag = arguments.getString(KEY_ARG_HASHTAG);
        feed = feedStore.findFeed(feedType, feedId);

        if (Logger.enabled) {
            Logger.info(TAG, "onCreate - FeedDetailFragment create, mFeedId=" + feedId);

            if (feed != null) {
                Logger.info(TAG, "onCreate - FeedDetailFragment create, mFeed.mId=" + this.feed.localId);
            }
        }

        activity = getActivity();
        // Resize mode keeps the comment input above the soft keyboard; the keyboard starts hidden.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        glideManager = ImageLoader.requestManagerFor(this);

        // These registrations are undone in the same order's counterpart in onDestroy.
        networkMonitor.addListener(fileListener);

        chatClient.addListener(sendListener);

        chatConnection = ChatConnection.getInstance(activity);
        chatConnection.addListener(this);

        chatRepository = ChatRepository.getInstance(activity);
        chatRepository.addListener(chatListener);

        createTime = new Date().getTime();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayoutResId(), container, false);

        this.inflater = inflater;
        layoutManager = new LinearLayoutManager(activity);

        {
            keyboardHandle = (SoftKeyboardHandle) ViewFinder.findChildView(view, R.id.kayboar_handler);
            keyboardHandle.setOnKeyboardChangeListener(new SoftKeyboardHandle.KeyboardChangeListener() {
                // When the keyboard opens while the list is at its end, the list follows it so the
                // last comment stays visible.
                @Override
                public void onKeyboardShown() {
                    if (commentAdapter.isAtBottom()) {
                        scrollToBottomSmooth();
                    }
                }

                @Override
                public void onKeyboardHidden() {
                }
            });
        }

        if (Logger.enabled) {
            Logger.info(TAG, "onCreateView - create view of ChattListFragment");
        }

        attachButton = (Button) ViewFinder.findChildView(view, R.id.btn_attch_image);
        attachButton.setOnClickListener(clickListener);
        commentInput = (EditTextTagCompose) ViewFinder.findChildView(view, R.id.edit_comment_input);
        attachLayout = ViewFinder.findChildView(view, R.id.layout_image_attached);
        attachImage = (ImageView) ViewFinder.findChildView(view, R.id.attached_image);
        attachImage.setOnClickListener(clickListener);

        errorSnackBar = (SnackBar) ViewFinder.findChildView(view, R.id.error_snack_bar);

        newCommentArrivedButton = (Button) ViewFinder.findChildView(view, R.id.btn_new_comment_arrived);
        newCommentArrivedButton.setOnClickListener(clickListener);
        newCommentArrivedButton.setVisibility(View.GONE);

        sendButton = (Button) ViewFinder.findChildView(view, R.id.btn_comment_send);
        sendButton.setOnClickListener(clickListener);

        {
            footerView = inflater.inflate(R.layout.feed_detail_footer, recyclerView, false);
            footerStatusText = (TextView) ViewFinder.findChildView(footerView, R.id.status_text);
        }

        {
            recyclerView = (RecyclerTouchView) ViewFinder.findChildView(view, R.id.recycler_view);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.getItemAnimator().setChangeDuration(300L);

            // The title layout gets the header view, the title buttons and an optional spinner;
            // the comment panel gets a dragger whose close callback closes the screen.
            if (hasTitle == true) {
                titleLayout = ViewFinder.findChildView(view, R.id.layout_title);

                titleBackground = ViewFinder.findChildView(titleLayout, R.id.title_background);
                titleText = (TextView) ViewFinder.findChildView(titleLayout, R.id.title_title_text);
                titleLeftButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_left_button);
                titleRightButton = (Button) ViewFinder.findChildView(titleLayout, R.id.title_right_button);

                titleLeftButton.setOnClickListener(clickListener);
                titleRightButton.setOnClickListener(clickListener);

                // The more button stays invisible until onViewCreated decides the feed allows a
                // menu.
                titleRightButton.setVisibility(View.INVISIBLE);
                titleLeftButton.setBackgroundResource(R.drawable.btn_title_back_selector);

                headerView = (HeaderFeedDetail) inflater.inflate(R.layout.feed_detail_header, recyclerView, false);
                headerView.mode = feedType;
                commentAdapter = new ParallaxRecyclerAdapter<>(recyclerView, comments);
                commentAdapter.setLoadMoreEnabled(false);
                commentAdapter.setHeaderView(headerView);
                commentAdapter.setFooterView(footerView);
                commentAdapter.setAdapterDelegate(adapterDelegate);
                commentAdapter.setItemBoundListener(itemBoundListener);
                commentAdapter.setLongClickListener(commentLongClickListener);
                commentAdapter.setScrollListener(scrollListener);

                recyclerView.setAdapter(commentAdapter);

                // The spinner is shown only when no stored feed exists; LoadFeedCommentsTask
                // removes it after the server fetch has filled the feed.
                if (feed == null) {
                    statusContainer = (ViewGroup) ViewFinder.findChildView(view, R.id.container_status);

                    loadingView = this.inflater.inflate(R.layout.layout_loading, null);
                    loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    statusContainer.addView(loadingView);
                }
            } else {
                titleLayout = ViewFinder.findChildView(view, R.id.layout_title_comment);
                titleText = (TextView) ViewFinder.findChildView(titleLayout, R.id.title_comment_text);

                draggerView = (DraggerView) ViewFinder.findChildView(view, R.id.dragger_view);
                draggerView.setDraggerCallback(new DraggerCallback() {
                    @Override
                    public void onOpen() {
                        if (Logger.enabled) {
                            Logger.info(TAG, "notifyOpen - open");
                        }
                    }

                    @Override
                    public void onClose() {
                        if (Logger.enabled) {
                            Logger.info(TAG, "notifyClose - close");
                        }

                        if (navigator != null) {
                            navigator.onClose(FeedDetailFragment.this);
                        }
                    }

                    @Override
                    public void onDrag(double rate) {
                    }
                });

                commentAdapter = new ParallaxRecyclerAdapter<>(recyclerView, comments);
                commentAdapter.setLoadMoreEnabled(false);
                commentAdapter.setFooterView(footerView);
                commentAdapter.setAdapterDelegate(adapterDelegate);
                commentAdapter.setItemBoundListener(itemBoundListener);
                commentAdapter.setLongClickListener(commentLongClickListener);
                commentAdapter.setScrollListener(scrollListener);
                recyclerView.setAdapter(commentAdapter);

                draggerView.setDraggerPosition(DraggerPosition.TOP);
                // The dragger starts invisible and is shown by a zero-delay post, so it becomes
                // visible only after the current message finishes.
                draggerView.setVisibility(View.INVISIBLE);
                draggerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        draggerView.setVisibility(View.VISIBLE);
                    }
                }, 0);
            }
        }

        // For scope 1 posts whose author is not a member, the comment input and the header's
        // comment area are hidden; onViewCreated repeats this after a server fetch.
        if (feed != null && feed.scope == 1 && !feedStore.isMember(feed.authorId)) {
            final View commentLayout = ViewFinder.findChildView(view, R.id.layout_send_comment);
            commentLayout.setVisibility(View.GONE);

            if (headerView != null) {
                headerView.commentLayout.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        {
            if (Logger.enabled) {
                Logger.info(TAG, "onDestroy - FeedDetailFragment destroy, mFeedId=" + feedId);
            }

            ProfileViewer.getInstance().release();

            ImageViewer.getInstance().release();

            // Removing every listener here stops the singletons from calling back into a destroyed
            // fragment.
            chatRepository.removeListener(chatListener);

            chatConnection.removeListener(this);
            networkMonitor.removeListener(fileListener);
            chatClient.removeListener(sendListener);
        }

        {
            // The header's web view is destroyed after its views are released.
            if (headerView != null) {
                releaseViewResources(headerView);

                headerView.destroyWebView();
            }

            releaseViewResources(getView());
        }

        bitmapPool.clear();

        // keep the unsent comment as a draft
        try {
            // Non-empty text updates the existing draft or saves a new one, together with any
            // attached image. Empty text deletes an existing draft and clears its attached image.
            final String text = commentInput.getTagText();

            if (TextUtils.isEmpty(text) == false) {
                final FeedAttachImage image = (FeedAttachImage) attachLayout.getTag();

                if (draft != null) {
                    draft.set(feedId, text, image);

                    draft.update(activity, draft.getId());
                } else {
                    final FeedDraft draft = new FeedDraft();

                    draft.set(feedId, text, image);
                    draft.save(activity);
                }
            } else {
                if (draft != null) {
                    draft.delete(activity);

                    final FeedAttachImage image = (FeedAttachImage) attachLayout.getTag();

                    if (image != null) {
                        image.clear();
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "onDestroy - Exception=" + e.getMessage(), e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (Logger.enabled) {
            Logger.debug(TAG, "onResume- Fragment FeedDetail");
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Three paths: a stored feed binds at once and loads comments; the comment panel without a
        // feed closes; the title layout without a feed fetches it from the server first.
        if (this.feed != null) {
            if (hasTitle) {
                if (groupId != null) {
                    final TTTalkContent.GroupInfo group = feedStore.findGroup(groupId);

                    if (group != null) {
                        final int color = AppConfig.paletteColor(group.color);

                        titleBackground.setBackgroundColor(color);
                    }
                }

                titleText.setText(feed.senderName);

                // The more button appears for scope 0 or type 2 feeds outside a hashtag view when
                // this user is the author or reporting is on; the next check also shows it
                // whenever reporting is enabled.
                if ((feed.scope == 0 || feedType == 2) && hashtag == null && (currentUserId.equals(feed.authorId) || AppConfig.UserSettings.isReportEnabled())) {
                    titleRightButton.setVisibility(View.VISIBLE);
                    titleRightButton.setBackgroundResource(R.drawable.btn_title_more_selector);
                }

                if (AppConfig.UserSettings.isReportEnabled()) {
                    titleRightButton.setVisibility(View.VISIBLE);
                    titleRightButton.setBackgroundResource(R.drawable.btn_title_more_selector);
                }

                bindFeedHeader(this.feed);
            }

            // The count comes from the stored feed until the comment load replaces it.
            updateCommentCount(this.feed.commentCount);

            new LoadFeedCommentsTask().execute();
        } else if (this.hasTitle == false) {
            Logger.warn(TAG, "onViewCreated - [NAVER GET HERE] mFeed is NULL, mFeedId=" + feedId);

            if (navigator != null) {
                navigator.onClose(this);
            }
        } else {
            ServerApis.fetchFeedDetail(activity, 0, currentUserId, feedId, new UploadCallback() {
                @Override
                public void onFailure(int action, int what, final ErrorResponse result) {
                    if (isAdded() == false) {
                        return;
                    }

                    // Codes 40106, 40122 and 40123 show a link dialog whose click moves the app to
                    // the back, finishes its task and kills the process. Any other code shows the
                    // server message and closes the screen when that dialog is dismissed.
                    if (result.code == 40106) {
                        PopupDialogs.showLinkDialog(activity, result, new DialogClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.moveTaskToBack(true);

                                // finishAndRemoveTask exists from API 21 on.
                                if (Build.VERSION.SDK_INT > 20) {
                                    activity.finishAndRemoveTask();
                                }

                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });

                        return;
                    }

                    if (result.code != 40123 && result.code != 40122) {
                        try {
                            final Dialog dialog = DialogHelper.create(activity, 4278190080L, result.message, new DialogClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (navigator != null) {
                                        navigator.onClose(FeedDetailFragment.this);
                                    }
                                }
                            });

                            dialog.show();
                        } catch (Exception e) {
                            Logger.error(TAG, "onHttpSendFailure - Exception=" + e.getMessage(), e);
                        }

                        return;
                    }

                    PopupDialogs.showLinkDialog(activity, result, new DialogClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.moveTaskToBack(true);

                            if (Build.VERSION.SDK_INT > 20) {
                                activity.finishAndRemoveTask();
                            }

                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                }

                @Override
                public void onStart(int action, String message) {
                }

                @Override
                public void onSuccess(int action, String message, final ResponseBase response) {
                    if (isAdded() == false) {
                        return;
                    }

                    // The feed field was set in parseResponse; a null feed or a failed status
                    // shows the runtime error and closes on click.
                    if (!response.isFailed() && feed != null) {
                        feed.save(activity);

                        if (feed.scope == 1 && !feedStore.isMember(feed.authorId)) {
                            final View commentLayout = ViewFinder.findActivityView(getActivity(), R.id.layout_send_comment);
                            commentLayout.setVisibility(View.GONE);
                            headerView.commentLayout.setVisibility(View.INVISIBLE);
                        }

                        if (groupId != null) {
                            final TTTalkContent.GroupInfo group = feedStore.findGroup(groupId);

                            if (group != null) {
                                final int color = AppConfig.paletteColor(group.color);

                                titleBackground.setBackgroundColor(color);
                            }
                        }

                        titleText.setText(feed.senderName);

                        updateCommentCount(feed.commentCount);

                        bindFeedHeader(feed);

                        new LoadFeedCommentsTask().execute();
                        return;
                    }

                    final DialogClickListener listener = new DialogClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int button) {
                            dialog.dismiss();

                            if (navigator != null) {
                                navigator.onClose(FeedDetailFragment.this);
                            }
                        }
                    };

                    DialogHelper.create(activity, 4278190080L, R.string.error_network_server_runtime, listener).show();
                }

                @Override
                public ResponseBase parseResponse(int action, String message, String body) {
                    final FeedListParser parser = new FeedListParser();

                    try {
                        // Assigns the feed field on the network thread before onSuccess runs; a
                        // parse error leaves it null.
                        feed = parser.parseFeedObject(new JSONObject(body));
                    } catch (Exception e) {
                        Logger.error(TAG, "onViewCreated.onHttpSendResponse - Exception=" + e.getMessage(), e);
                    }

                    return parser;
                }
            });
        }
    }

    @Override
    public void onSenderPhotoClick(final ImageView view) {
        final int scope = feed.scope;

        // Scopes 0 and 2 open the author's profile; any other scope opens the channel with the
        // author id.
        if (scope != 0 && scope != 2) {
            ChannelActivity.startWithChannelId(activity, feed.authorId);
        } else {
            final UserInfo user = feedStore.findUser(feed.authorId);

            if (user == null) {
                Logger.warn(TAG, "onClickProfilePhoto - user is NULL!!!");
                return;
            }

            final Bitmap bitmap = bitmapPool.getOrCreateBitmap(feed.authorId, view);

            if (bitmap != null) {
                final ProfileViewer profile = ProfileViewer.getInstance();

                profile.attach(activity);
                profile.openProfile(glideManager, view, bitmap, user);
            }
        }
    }

    @Override
    public void onHashLinkClick(final WebView webView, final String url) {
        isAutoRefreshEnabled();

        // A tag equal to the hashtag this screen was opened from is skipped, so tapping it does
        // not open the same list again.
        if (!TextUtils.isEmpty(url) && !url.equals(hashtag)) {
            if (Logger.enabled) {
                Logger.info(TAG, "onClickHashTag - hashTag=" + url);
            }

            if (navigator != null && !TextUtils.isEmpty(url)) {
                navigator.onHashtagClick(this, url);
            }
            return;
        }

        Logger.warn(TAG, "mOnTagHashClickListener.onClick - same tag so skip!!, hashTag=" + url);
    }

    private int adjustPosition(final int position) {
        // Shifts list indexes past the header row. Example: index 0 is adapter position 1 with a
        // title and 0 without.
        return hasTitle ? (position + 1) : position;
    }

    private int getLayoutResId() {
        return hasTitle ? R.layout.feed_detail_detail_fragment : R.layout.feed_detail_comment_fragment;
    }

    private boolean shouldScrollToBottom() {
        // The comment panel always opens at its end; the title layout does so only when opened for
        // a comment.
        return !hasTitle || positionLast;
    }

    public static FeedDetailFragment newFeedDetail(int type, final String feedId, final String hashtag) {
        final Bundle arguments = new Bundle();

        arguments.putBoolean(KEY_ARG_TITLE_HAS, true);
        arguments.putString(KEY_ARG_FEED_ID, feedId);
        arguments.putInt(KEY_ARG_FEED_TYPE, type);
        arguments.putString(KEY_ARG_HASHTAG, hashtag);

        final FeedDetailFragment fragment = new FeedDetailFragment();

        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * positionLast is true, so the thread opens scrolled to its end.
     */
    public static FeedDetailFragment newFeedDetailWithComment(final int type, final String feedId, final String commentId) {
        return newFeedDetailForComment(null, type, feedId, commentId, true);
    }

    public static FeedDetailFragment newFeedDetailNoGroup(final int type, final String feedId) {
        return newFeedDetailForComment(null, type, feedId, null, false);
    }

    public static FeedDetailFragment newFeedDetailInGroup(final String groupId, int type, final String feedId) {
        return newFeedDetailForComment(groupId, type, feedId, null, false);
    }

    /**
     * Builds the comment-only panel with no title; only the feed id and type are stored as
     * arguments.
     */
    public static FeedDetailFragment newFeedDetailLast(final String groupId, final int type, final String feedId) {
        final Bundle arguments = new Bundle();

        arguments.putBoolean(KEY_ARG_TITLE_HAS, false);
        arguments.putString(KEY_ARG_FEED_ID, feedId);
        arguments.putInt(KEY_ARG_FEED_TYPE, type);

        final FeedDetailFragment fragment = new FeedDetailFragment();

        fragment.setArguments(arguments);

        return fragment;
    }

    public static FeedDetailFragment newFeedSearch(int type, final String feedId, final String searchKeyword) {
        final Bundle arguments = new Bundle();

        arguments.putBoolean(KEY_ARG_TITLE_HAS, true);
        arguments.putString(KEY_ARG_FEED_ID, feedId);
        arguments.putInt(KEY_ARG_FEED_TYPE, type);
        arguments.putString(KEY_ARG_SEARCH, searchKeyword);

        final FeedDetailFragment fragment = new FeedDetailFragment();

        fragment.setArguments(arguments);

        return fragment;
    }

    public String getFeedId() {
        // Null until a feed is known; the id then comes from the loaded feed, not from the
        // arguments.
        return (feed != null) ? feed.feedId : null;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setNavigator(final FeedDetailNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void onAttachPlaceClick(final View view, final FeedAttachPlace place) {
        MapActivity.launchWithCoordinates(activity, place.latitude, place.longitude, place.address);
    }

    @Override
    public int getInvalidId() {
        return 1;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * View holder of a comment item
     */
    static class FeedCommentHolder extends RecyclerView.ViewHolder {

        public CircleImageView userPhoto;
        public TextView userName;
        public TextView dateText;
        public TextView commentText;
        public View imageLayout;
        public ImageView commentPhoto;
        public DonutProgress progress;
        public View failIcon;
        public View retryLayout;
        public Button deleteButton;
        public Button retryButton;
        /**
         * The comment bound to this holder
         */
        public FeedComment comment;

        public FeedCommentHolder(final View itemView) {
            super(itemView);

            userPhoto = (CircleImageView) ViewFinder.findChildView(itemView, R.id.user_photo_image);
            userName = (TextView) ViewFinder.findChildView(itemView, R.id.user_name_text);
            dateText = (TextView) ViewFinder.findChildView(itemView, R.id.date_text);
            commentText = (TextView) ViewFinder.findChildView(itemView, R.id.comment_text);
            imageLayout = ViewFinder.findChildView(itemView, R.id.image_layout);
            commentPhoto = (ImageView) ViewFinder.findChildView(itemView, R.id.comment_photo_image);
            commentPhoto.setDrawingCacheEnabled(true);
            progress = (DonutProgress) ViewFinder.findChildView(itemView, R.id.progress_donut);
            progress.setMax(100);
            progress.setProgress(0);
            progress.setText("");
            progress.setVisibility(View.GONE);
            failIcon = ViewFinder.findChildView(itemView, R.id.fail_icon);
            failIcon.setVisibility(View.GONE);
            retryLayout = ViewFinder.findChildView(itemView, R.id.retry_layout);
            deleteButton = (Button) ViewFinder.findChildView(itemView, R.id.btn_delete);
            retryButton = (Button) ViewFinder.findChildView(itemView, R.id.btn_retry);
            retryLayout.setVisibility(View.GONE);
        }

        public void setCommentId(final String commentId) {
            // A null id is ignored, so a server id already set is never erased.
            if (comment != null && commentId != null) {
                comment.commentId = commentId;
            }
        }

        public void setFeedState(int feedState) {
            if (comment != null) {
                comment.state = feedState;
            }
        }

        public void showSending(boolean f, final int progress) {
            // Sending disables both buttons and the row and shows the donut. The progress value is
            // set in both branches, and the donut's maximum of 100 makes it a percentage.
            if (f) {
                deleteButton.setEnabled(false);
                retryButton.setEnabled(false);

                if (this.progress.getVisibility() != View.VISIBLE) {
                    this.progress.setVisibility(View.VISIBLE);
                }

                itemView.setEnabled(false);
            } else {
                itemView.setBackgroundResource(R.color.item_background_color);

                if (this.progress.getVisibility() == View.VISIBLE) {
                    this.progress.setVisibility(View.GONE);
                }

                itemView.setEnabled(true);
            }

            this.progress.setProgress(progress);
        }

        public void showSendFailed(boolean f) {
            // The donut is hidden in both branches. Failure shows the icon and enabled retry
            // controls but disables the row itself; success restores the normal row.
            if (this.progress.getVisibility() == View.VISIBLE) {
                this.progress.setVisibility(View.GONE);
            }

            if (f) {
                failIcon.setVisibility(View.VISIBLE);

                deleteButton.setEnabled(true);
                retryButton.setEnabled(true);

                if (retryLayout.getVisibility() != View.VISIBLE) {
                    retryLayout.setVisibility(View.VISIBLE);
                }

                itemView.setEnabled(false);
            } else {
                itemView.setBackgroundResource(R.color.item_background_color);
                failIcon.setVisibility(View.GONE);

                if (retryLayout.getVisibility() == View.VISIBLE) {
                    retryLayout.setVisibility(View.GONE);
                }

                itemView.setEnabled(true);
            }
        }
    }
}

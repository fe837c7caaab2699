/*
 * Sends saved feed posts and feed shares to the server and tells registered listeners when a send
 * starts, progresses, succeeds or fails. A post without attachments goes straight to
 * ServerApis.postFeed. A post with attachments first uploads each one, records the server's
 * fileSeq on it and removes it, and only when none remain sends the post itself. pendingPosts
 * holds each post from the start of its send until a final callback, which keeps the same id from
 * being sent twice at once. Outcomes are written back to the stored feed: state 0 plus the
 * server's feed id and dates on success, 3 when the server answers with a failure, and 2 when the
 * request itself fails.
 */
package app.profile;

import android.content.ContentValues;
import android.content.Context;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.http.ProgressUploadCallback;
import app.http.ServerApis;
import app.http.UploadCallback;
import app.response.ErrorResponse;
import app.response.FeedAttachmentResponse;
import app.response.FeedSharePostResponse;
import app.response.FeedUpdateResponse;
import app.response.ResponseBase;
import app.settings.AppConfig;
import debug.Logger;

public class FeedSender {
    /**
     * Callbacks are delivered while the listeners lock is held and the list is being iterated.
     */
    public static interface FeedPostListener {
        public void onSendStarted(ServerApis.FeedPost post);
        public void onSendSucceeded(ServerApis.FeedPost post);
        public void onProgress(ServerApis.FeedPost post, int progress);
        public void onSendFailed(ServerApis.FeedPost post, ErrorResponse error);
    }

    private static FeedSender instance;

    /**
     * Keyed by the feed's id narrowed to int; posts and shares share this key space.
     */
    ConcurrentHashMap<Integer, ServerApis.FeedPost> pendingPosts;
    ArrayList<FeedPostListener> listeners;

    /**
     * Public, so an instance created here has its own pending map and listeners, separate from the
     * one getInstance returns.
     */
    public FeedSender() {
        pendingPosts = new ConcurrentHashMap<Integer, ServerApis.FeedPost>();
        listeners = new ArrayList<FeedPostListener>();
    }

    public static FeedSender getInstance() {
        if (instance == null) {
            instance = new FeedSender();
        }
        return instance;
    }

    public void addListener(FeedPostListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(FeedPostListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void sendFeedPostDefault(final Context context,
            final String tag,
            final ServerApis.FeedPost feed) {
        boolean forceSend = false;
        sendFeedPost(context, tag, feed, forceSend);
    }

    public void sendFeedPost(final Context context, final String tag, final ServerApis.FeedPost feed, final boolean forceSend) {
        // Only saved feeds can be sent, because results are written back with saveValues and
        // updateState. An unsaved feed raises UnsupportedOperationException.
        if (feed.isSaved() == false) {
            throw new UnsupportedOperationException("This Feed isn't saved !!!");
        }

        final int postId = (int) feed.id;
        // If a send is already in progress for this id, the call does nothing: no listener is told
        // and the request is not repeated.
        if (pendingPosts.containsKey(postId)) {
            Logger.warn("FeedPostSender", "sendFeedPost - "
                    + "Already trying to send this post !!!, postId="
                    + postId);
            return;
        }

        // Marked pending before any network call so an overlapping call sees it; each final
        // callback below removes it again.
        pendingPosts.put(postId, feed);

        final ChatConnection connection = ChatConnection.getInstance(context);
        // The feed is attached to the chat connection under tag before the send, and again once
        // the server answers.
        connection.attachFeed(tag, feed);

        synchronized (listeners) {
            for (FeedPostListener listener : listeners) {
                listener.onSendStarted(feed);
            }
        }

        final String email = AppConfig.DeviceInfo.getEmail();
        if (feed.hasAttachments() == false) {
            if(Logger.fileLogging)
                Logger.debug("FeedPostSender", "sendFeedPost - hasAttachments=FALSE");
            ServerApis.postFeed(context, postId, email, feed, forceSend, new UploadCallback() {
                @Override
                public void onStart(int requestCode, String url) {
                }
                @Override
                public ResponseBase parseResponse(int requestCode, String url, String s) {
                    return new FeedUpdateResponse(feed).parse(s);
                }
                @Override
                public void onSuccess(int requestCode, String url, ResponseBase response) {
                    // Removed before the response is checked, so a post the server rejected can be
                    // sent again.
                    pendingPosts.remove(postId);
                    FeedUpdateResponse feedPostResponse = (FeedUpdateResponse) response;
                    // Success stores state 0 together with the feed id and dates the server
                    // assigned.
                    if(feedPostResponse.isFailed() == false){
                        ContentValues values = new ContentValues();
                        values.put("state", 0);
                        values.put("feed_id", feedPostResponse.getFeedId());
                        values.put("create_date", feedPostResponse.getRegDatetime());
                        values.put("update_date", feedPostResponse.getUpdDatetime());
                        feed.saveValues(context, values);

                        synchronized (listeners) {
                            for (FeedPostListener listener : listeners) {
                                listener.onSendSucceeded(feed);
                            }
                        }
                    } else {
                        // The server answered but reported a failure. State 3 and
                        // ErrorResponse(11) set this case apart from a failed request.
                        feed.updateState(context, 3);
                        synchronized (listeners) {
                            for (FeedPostListener listener : listeners) {
                                listener.onSendFailed(feed, new ErrorResponse(11));
                            }
                        }
                    }
                    connection.attachFeed(tag, feed);
                }

                @Override
                public void onFailure(int requestCode, int errorCode, ErrorResponse error) {
                    pendingPosts.remove(postId);
                    // A failed request marks the feed with state 2 and passes the request error
                    // through. attachFeed is not called on this path.
                    feed.updateState(context, 2);
                    synchronized (listeners) {
                        for (FeedPostListener listener : listeners) {
                            listener.onSendFailed(feed, error);
                        }
                    }
                }
            });
            return;
        }

        if(Logger.fileLogging) {
            Logger.debug("FeedPostSender", "sendFeedPost - hasAttachments=TRUE, files="
                    + feed.describeAttachments());
        }

        int attachmentsCount = feed.countAttachments();
        // One progress slot per attachment, each from 0 to 100, so the sum is out of
        // attachmentsCount times 100.
        final float[] progress = new float[attachmentsCount];
        final int totalProgress = attachmentsCount * 100;
        feed.uploadAttachments(context, email, new ProgressUploadCallback() {
            @Override
            public void onStart(int requestCode, String url) {
            }
            @Override
            public void onProgress(int reqCode, String url, float progr) {
                // progress is only reported while the post is still being sent
                if (feed.state != 1) {
                    return;
                }

                // Posted to the UI thread, so listeners receive onProgress there and the array is
                // updated from that one thread.
                TTTalkApplication.UiThreadPoster.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listeners) {
                            // reqCode is used as the attachment's index, so it must fall within 0
                            // to attachmentsCount-1.
                            progress[reqCode] = progr;
                            float total = 0;
                            for (float t : progress) {
                                total += t;
                            }
                            // Example: two attachments at 50 and 100 give a total of 150 out of
                            // 200, so percent is (150/200)*100 = 75. The cast truncates any
                            // fraction.
                            int percent = (int) ((total / totalProgress) * 100.0f);
                            for (FeedPostListener listener : listeners) {
                                listener.onProgress(feed, percent);
                            }
                        }
                    }
                });
            }
            @Override
            public ResponseBase parseResponse(int requestCode, String url, String s) {
                return ResponseBase.create(FeedAttachmentResponse.class, s);
            }
            @Override
            public void onSuccess(int reqCode, String url, ResponseBase response) {
                // The uploaded attachment receives the fileSeq the server returned. When
                // getAttachment returns null, the fileSeq is skipped but removeAttachment is still
                // called.
                TTTalkContent.FeedAttachment attachment = feed.getAttachment(reqCode);
                if(attachment!=null){
                    FeedAttachmentResponse resp = (FeedAttachmentResponse)response;
                    attachment.fileSeq = resp.fileSeq;
                }
                feed.removeAttachment(reqCode);
                // The post itself is sent only once the attachment list is empty, that is, after
                // the last upload has succeeded.
                if(feed.isAttachmentsEmpty()){
                    if(Logger.fileLogging)
                        Logger.debug("FeedPostSender", "sendFeedPost.onHttpSendSuccess - send FeedMessage!!!, reqCode="+reqCode);
                    // Handled the same way as the attachment-free path: state 0 and the server's
                    // ids on success, 3 on a server-reported failure, and 2 on a failed request.
                    ServerApis.postFeed(context, postId, email, feed, forceSend, new UploadCallback() {
                        @Override
                        public void onStart(int requestCode, String url) {
                        }

                        @Override
                        public ResponseBase parseResponse(int requestCode, String url, String s) {
                            return new FeedUpdateResponse(feed).parse(s);
                        }
                        @Override
                        public void onSuccess(int requestCode, String url, ResponseBase response) {
                            pendingPosts.remove(postId);
                            FeedUpdateResponse feedPostResponse = (FeedUpdateResponse) response;
                            if(feedPostResponse.isFailed() == false) {
                                ContentValues values = new ContentValues();
                                values.put("state", 0);
                                values.put("feed_id", feedPostResponse.getFeedId());
                                values.put("create_date", feedPostResponse.getRegDatetime());
                                values.put("update_date", feedPostResponse.getUpdDatetime());
                                feed.saveValues(context, values);

                                synchronized (listeners) {
                                    for (FeedPostListener listener : listeners) {
                                        listener.onSendSucceeded(feed);
                                    }
                                }
                            } else {
                                feed.updateState(context, 3);
                                synchronized (listeners) {
                                    for (FeedPostListener listener : listeners) {
                                        listener.onSendFailed(feed, new ErrorResponse(11));
                                    }
                                }
                            }

                            connection.attachFeed(tag, feed);
                        }
                        @Override
                        public void onFailure(int reqCode, int errorCode, ErrorResponse error) {
                            pendingPosts.remove(postId);
                            feed.updateState(context, 2);
                            synchronized (listeners) {
                                for (FeedPostListener listener : listeners) {
                                    listener.onSendFailed(feed, error);
                                }
                            }
                        }
                    });
                }
            }
            @Override
            public void onFailure(int requestCode, int errorCode, ErrorResponse error) {
                // An attachment failure removes the post from pendingPosts, so it can be sent
                // again.
                pendingPosts.remove(postId);
                // The state check keeps a feed that already reads 2 from being updated and
                // reported again, for example when several uploads fail.
                if (feed.state != 2) {
                    feed.updateState(context, 2);
                    synchronized (listeners) {
                        for (FeedPostListener listener : listeners) {
                            listener.onSendFailed(feed, error);
                        }
                    }
                }
            }});
    }
    public void sendFeedShare(final Context context,
                      final String tag,
                      final ServerApis.FeedShareRequest feed) {
        // A share follows the same entry rules as a post: it must be saved, and an id that is
        // already pending makes the call do nothing.
        if(feed.isSaved() == false)
            throw new UnsupportedOperationException("This Feed isn't saved !!!");

        final int postId = (int) feed.id;
        if (pendingPosts.containsKey(postId)) {
            Logger.warn("FeedPostSender", "sendFeedShate - "
                    + "Already trying to send this post !!!, postId="
                    + postId);
            return;
        }

        pendingPosts.put(postId, feed);

        final ChatConnection connection = ChatConnection.getInstance(context);
        connection.attachFeed(tag, feed);

        synchronized (listeners) {
            for (FeedPostListener listener : listeners) {
                listener.onSendStarted(feed);
            }
        }

        // Shares have no attachment stage. The response is parsed as a FeedSharePostResponse and
        // written back the same way, with states 0, 3 and 2.
        ServerApis.shareFeed(context, postId, feed, new UploadCallback(){
            @Override
            public void onStart(int requestCode, String url) {
            }
            @Override
            public ResponseBase parseResponse(int requestCode, String url, String s) {
                return new FeedSharePostResponse(feed).parse(s);
            }
            @Override
            public void onSuccess(int requestCode, String url, ResponseBase response) {
                pendingPosts.remove(postId);
                FeedSharePostResponse shareFeedPostResponse = (FeedSharePostResponse) response;

                if(shareFeedPostResponse.isFailed() == false){
                    ContentValues values = new ContentValues();
                    values.put("state", 0);
                    values.put("feed_id", shareFeedPostResponse.getFeedId());
                    values.put("create_date", shareFeedPostResponse.getRegDatetime());
                    values.put("update_date", shareFeedPostResponse.getUpdDatetime());
                    feed.saveValues(context, values);

                    synchronized (listeners) {
                        for (FeedPostListener listener : listeners) {
                            listener.onSendSucceeded(feed);
                        }
                    }
                } else {
                    feed.updateState(context, 3);
                    synchronized (listeners) {
                        for (FeedPostListener listener : listeners) {
                            listener.onSendFailed(feed, new ErrorResponse(11));
                        }
                    }
                }

                connection.attachFeed(tag, feed);
            }
            @Override
            public void onFailure(int requestCode, int errorCode, ErrorResponse error) {
                pendingPosts.remove(postId);
                feed.updateState(context, 2);
                synchronized (listeners) {
                    for (FeedPostListener listener : listeners) {
                        listener.onSendFailed(feed, error);
                    }
                }
            }});
    }

    /**
     * Returns the post or share currently being sent under this id. Returns null once its send has
     * finished, or if none was started. The id is narrowed to int to match the keys.
     */
    public ServerApis.FeedPost getPost(long id) {
        return pendingPosts.get((int) id);
    }
}

/*
 * Keeps one process-wide instance that fans events out to registered ChatListeners and runs the
 * cache syncs. Each notify method wraps its listener calls in an Event, and post() queues that
 * Event on the main looper, where every listener gets the task owner that was current when it was
 * posted. A directory sync is a chain: startSync loads the users, then syncCaches fetches group,
 * channel and extendmenu in turn, each step started from the previous step's onSuccess. The last
 * step stamps the sync time and reports the user count. Member loads share syncGroupMembers and
 * differ only in which listeners hear the Outcome.
 */
package app.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.lorsatix.mthink.store.TTTalkContent;

import app.http.ResponseListener;
import app.http.ServerApis;
import app.response.ErrorResponse;
import app.response.GroupMembersResponse;
import app.response.ResponseBase;
import app.settings.AppConfig;
import app.settings2.SettingsStore;

import debug.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The app's data hub. Screens register a ChatListener; every change one screen makes to shared
 * data (feeds, groups, rooms, users, channels, polls, notices, menus, badges) is announced here so
 * the others refresh, and the cache syncs with the server (the user directory after login, the
 * member list of a group) run here and report to the listener kind of the caller. Listener calls
 * are made on the main thread with the connection's task owner.
 */
public class ChatConnection {
    private static final String TAG = "ChatConnection";
    /** Since-stamp that asks the member cache for the whole list. */
    private static final String FULL_SYNC = "19700101000000";

    /**
     * Created once by getInstance and never cleared, so every caller shares the same listeners and
     * task owner.
     */
    private static ChatConnection instance;

    /**
     * Receives the connection's events. Every method has an empty default; a screen overrides what
     * it shows.
     */
    public interface ChatListener {
        /**
         * Defaults let a screen override only the events it shows. Many changes fire two or three
         * of these in a row, for example onFeedDeleted, onFeedRemoved and onItemRemoved, so a
         * screen that overrides several of them handles one change more than once.
         */
        default void onCancel(BackgroundTask.TaskExecutor executor) {}
        default void onChannels(BackgroundTask.TaskExecutor executor, TTTalkContent.Channel[] channels) {}
        default void onChannelsLoaded(BackgroundTask.TaskExecutor executor, TTTalkContent.Channel[] channels) {}
        default void onChannelsUpdated(BackgroundTask.TaskExecutor executor, TTTalkContent.Channel[] channels) {}
        default void onChatRoomClosed(BackgroundTask.TaskExecutor executor, TTTalkContent.ChatRoom room) {}
        default void onChatRoomLoaded(BackgroundTask.TaskExecutor executor, TTTalkContent.ChatRoom room) {}
        default void onChatRoomUpdated(BackgroundTask.TaskExecutor executor, TTTalkContent.ChatRoom room) {}
        default void onComplete(BackgroundTask.TaskExecutor executor) {}
        default void onConnectionRestored(BackgroundTask.TaskExecutor executor) {}
        default void onErrorMessage(BackgroundTask.TaskExecutor executor, String message) {}
        default void onExtendMenusLoaded(BackgroundTask.TaskExecutor executor, TTTalkContent.ExtendMenu[] menus) {}
        default void onExtendMenusUpdated(BackgroundTask.TaskExecutor executor, TTTalkContent.ExtendMenu[] menus) {}
        default void onFeedActionResult(BackgroundTask.TaskExecutor executor, String feedId, boolean done, int count) {}
        default void onFeedChanged(BackgroundTask.TaskExecutor executor, String feedId) {}
        default void onFeedDeleted(BackgroundTask.TaskExecutor executor, TTTalkContent.FeedItem feed) {}
        default void onFeedDeleted(BackgroundTask.TaskExecutor executor, String feedId) {}
        default void onFeedInfoLoaded(BackgroundTask.TaskExecutor executor, TTTalkContent.FeedItem feed) {}
        default void onFeedInserted(BackgroundTask.TaskExecutor executor, TTTalkContent.FeedItem feed) {}
        default void onFeedItem(BackgroundTask.TaskExecutor executor, String tag, TTTalkContent.FeedItem feed) {}
        default void onFeedItemChanged(BackgroundTask.TaskExecutor executor, TTTalkContent.FeedItem feed) {}
        default void onFeedItemUpdated(BackgroundTask.TaskExecutor executor, TTTalkContent.FeedItem feed) {}
        default void onFeedItems(BackgroundTask.TaskExecutor executor, String tag, TTTalkContent.FeedItem[] feeds) {}
        default void onFeedItemsLoaded(BackgroundTask.TaskExecutor executor, String tag, TTTalkContent.FeedItem[] feeds) {}
        default void onFeedListLoaded(BackgroundTask.TaskExecutor executor, String tag, TTTalkContent.FeedItem[] feeds) {}
        default void onFeedListUpdated(BackgroundTask.TaskExecutor executor, String tag, TTTalkContent.FeedItem[] feeds) {}
        default void onFeedLoaded(BackgroundTask.TaskExecutor executor, TTTalkContent.FeedItem feed) {}
        default void onFeedNotified(BackgroundTask.TaskExecutor executor, String notifyId, TTTalkContent.FeedItem feed) {}
        default void onFeedPost(BackgroundTask.TaskExecutor executor, String tag, ServerApis.FeedPost post) {}
        default void onFeedPosted(BackgroundTask.TaskExecutor executor, String tag, ServerApis.FeedPost post) {}
        default void onFeedRead(BackgroundTask.TaskExecutor executor, String feedId) {}
        default void onFeedReloaded(BackgroundTask.TaskExecutor executor, String tag, TTTalkContent.FeedItem[] feeds) {}
        default void onFeedRemoved(BackgroundTask.TaskExecutor executor, TTTalkContent.FeedItem feed) {}
        default void onFeedSent(BackgroundTask.TaskExecutor executor, String tag, ServerApis.FeedPost post) {}
        default void onFeedUpdated(BackgroundTask.TaskExecutor executor, TTTalkContent.FeedItem feed) {}
        default void onFeedUpdated(BackgroundTask.TaskExecutor executor, String feedId) {}
        default void onFilesLoaded(BackgroundTask.TaskExecutor executor, TTTalkContent.FileInfo[] files) {}
        default void onFollowChanged(BackgroundTask.TaskExecutor executor) {}
        default void onGroupUpdated(BackgroundTask.TaskExecutor executor, TTTalkContent.GroupInfo[] groups) {}
        default void onGroups(BackgroundTask.TaskExecutor executor, TTTalkContent.GroupInfo[] groups) {}
        default void onGroupsLoaded(BackgroundTask.TaskExecutor executor, TTTalkContent.GroupInfo[] groups) {}
        default void onGroupsUpdated(BackgroundTask.TaskExecutor executor, TTTalkContent.GroupInfo[] groups) {}
        default void onItemRemoved(BackgroundTask.TaskExecutor executor, TTTalkContent.FeedItem feed) {}
        default void onItemUpdated(BackgroundTask.TaskExecutor executor, TTTalkContent.FeedItem feed) {}
        default void onListLoaded(BackgroundTask.TaskExecutor executor, TTTalkContent.ListItem[] items) {}
        default void onMemberProfilesUpdated(BackgroundTask.TaskExecutor executor, TTTalkContent.UserInfo[] users) {}
        default void onMembersUpdated(BackgroundTask.TaskExecutor executor, TTTalkContent.UserInfo[] users) {}
        default void onMenus(BackgroundTask.TaskExecutor executor, TTTalkContent.ExtendMenu[] menus) {}
        default void onMessageCountChanged(BackgroundTask.TaskExecutor executor) {}
        default void onMessageRead(BackgroundTask.TaskExecutor executor, String id) {}
        default void onMessageStatus(BackgroundTask.TaskExecutor executor, int state, String id, long time, int count) {}
        default void onNoticeChanged(BackgroundTask.TaskExecutor executor, String noticeId) {}
        default void onNoticeDeleted(BackgroundTask.TaskExecutor executor, String noticeId) {}
        default void onNoticeRead(BackgroundTask.TaskExecutor executor, String noticeId) {}
        default void onPollAdded(BackgroundTask.TaskExecutor executor, TTTalkContent.Poll poll) {}
        default void onPollCountChanged(BackgroundTask.TaskExecutor executor) {}
        default void onPageIndexChanged(int index) {}
        default boolean isMenuEnabled() { return false; }
        default void onChannelOnlineChanged(String id, boolean online) {}
        default void onPollCreated(BackgroundTask.TaskExecutor executor, TTTalkContent.Poll poll) {}
        default void onPollLoaded(BackgroundTask.TaskExecutor executor, TTTalkContent.Poll poll) {}
        default void onPollRead(BackgroundTask.TaskExecutor executor, String pollId) {}
        default void onPollRemoved(BackgroundTask.TaskExecutor executor, TTTalkContent.Poll poll) {}
        default void onPollResult(BackgroundTask.TaskExecutor executor, TTTalkContent.Poll poll) {}
        default void onPollUpdated(BackgroundTask.TaskExecutor executor, TTTalkContent.Poll poll) {}
        default void onPollVoteResult(BackgroundTask.TaskExecutor executor, int status, String pollId, boolean add) {}
        default void onPollVoted(BackgroundTask.TaskExecutor executor, TTTalkContent.Poll poll) {}
        default void onProgress(BackgroundTask.TaskExecutor executor, int progress) {}
        default void onReady(BackgroundTask.TaskExecutor executor) {}
        default void onRefresh(BackgroundTask.TaskExecutor executor) {}
        default void onRefreshCompleted(BackgroundTask.TaskExecutor executor) {}
        default void onReplyResult(BackgroundTask.TaskExecutor executor, int code, String error, long feedId, int replyCount) {}
        default void onReset(BackgroundTask.TaskExecutor executor) {}
        default void onRoomAdded(BackgroundTask.TaskExecutor executor, TTTalkContent.ChatRoom room) {}
        default void onRoomCreated(BackgroundTask.TaskExecutor executor, TTTalkContent.ChatRoom room) {}
        default void onRoomInfo(BackgroundTask.TaskExecutor executor, String info) {}
        default void onRoomJoined(BackgroundTask.TaskExecutor executor, TTTalkContent.ChatRoom room) {}
        default void onRoomLeft(BackgroundTask.TaskExecutor executor, TTTalkContent.ChatRoom room) {}
        default void onRoomRemoved(BackgroundTask.TaskExecutor executor, TTTalkContent.ChatRoom room) {}
        default void onRoomUpdated(BackgroundTask.TaskExecutor executor, TTTalkContent.ChatRoom room) {}
        default void onRoomUpdated(BackgroundTask.TaskExecutor executor, String roomId, boolean updated, int users) {}
        default void onSetting(BackgroundTask.TaskExecutor executor, int id, String value, boolean on) {}
        default void onStringResult(BackgroundTask.TaskExecutor executor, String result) {}
        default void onSyncComplete(BackgroundTask.TaskExecutor executor) {}
        default void onSyncCompleted(BackgroundTask.TaskExecutor executor) {}
        default void onTaskCancelled(BackgroundTask.TaskExecutor executor) {}
        default void onTaskCompleted(BackgroundTask.TaskExecutor executor) {}
        default void onTaskError(BackgroundTask.TaskExecutor executor, String message) {}
        default void onTaskFailed(BackgroundTask.TaskExecutor executor) {}
        default void onTaskProgress(BackgroundTask.TaskExecutor executor, int taskId) {}
        default void onTaskStarted(BackgroundTask.TaskExecutor executor) {}
        default void onText(BackgroundTask.TaskExecutor executor, String text) {}
        default void onUnreadCountChanged(BackgroundTask.TaskExecutor executor, int count) {}
        default void onUsers(BackgroundTask.TaskExecutor executor, TTTalkContent.UserInfo[] users) {}
        default void onUsersLoaded(BackgroundTask.TaskExecutor executor, TTTalkContent.UserInfo[] users) {}
        default void onUsersUpdated(BackgroundTask.TaskExecutor executor, TTTalkContent.UserInfo[] users) {}
        default void onTagLoaded(String tag, boolean done) {}
        default void onErrorResponse(ErrorResponse error) {}
        default void onNotificationReceived(int type) {}
        default void onTaskResult(int result) {}
        default void onRequestResult(int result) {}
        default void onCountChanged(int count) {}
        default void onTotalChanged(int count) {}
        default void onStatusChanged(String status, boolean on) {}
        /**
         * Fired by startSync and syncCaches with the directory's user count, and onError below
         * with the failure of any step; no executor is passed.
         */
        default void onLoaded(int count) {}
        /**
         * onResult and onError also carry requestGroupMembers outcomes to the same ChatListeners.
         */
        default void onResult(int result) {}
        default void onError(ErrorResponse error) {}
    }

    /** Result of a group member load started with loadGroupMembers. */
    public interface ResultListener {
        void onResult(int result);

        void onError(ErrorResponse error);
    }

    /** Result of a group join started with joinGroup: the number of members loaded. */
    public interface StatusListener {
        void onLoaded(int count);

        void onError(ErrorResponse error);
    }

    /** Reads a user of the server's directory. */
    public static class UserParser {
        public static TTTalkContent.UserInfo parse(JSONObject json) {
            TTTalkContent.UserInfo user = new TTTalkContent.UserInfo();
            // Missing fields read as "" from optString and 0 from optInt, so each Yn flag is true
            // only for exactly 1. userId and email stay null when missing, and startSync drops
            // users without a userId.
            user.userId = json.optString("userId", null);
            user.userName = json.optString("userName");
            user.name = user.userName;
            user.deptName = json.optString("deptName");
            user.tel = json.optString("tel");
            user.thumbUrl = json.optString("thumbUrl");
            user.imageUrl = json.optString("imageUrl");
            user.telOpen = json.optInt("telOpenYn") == 1;
            user.chattingAllowed = json.optInt("chattingAllowYn") == 1;
            user.appInstalled = json.optInt("appInstallYn") == 1;
            user.sortSeq = json.optString("userSortSeq", "999999");
            user.email = json.optString("email", null);
            user.normalize();
            return user;
        }
    }

    private final Context context;
    /**
     * All listener calls go through this handler, so ChatListeners run on the main thread whatever
     * thread posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lists: post() iterates a snapshot, so a listener may unregister itself during
     * a call without breaking the loop. addIfAbsent makes repeated registration harmless.
     */
    private final CopyOnWriteArrayList<ChatListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ResultListener> resultListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<StatusListener> statusListeners = new CopyOnWriteArrayList<>();
    /**
     * Replaced by disconnect; volatile because requests started on any thread read it.
     */
    private volatile BackgroundTask.TaskExecutor owner = new BackgroundTask.TaskExecutor();
    /**
     * User count of the last complete sync in this session, or -1 when there is none;
     * startSync(false) reuses it.
     */
    private volatile int syncedUsers = -1;

    private ChatConnection(Context context) {
        this.context = context;
    }

    public static synchronized ChatConnection init(Context context) {
        return getInstance(context);
    }

    public static synchronized ChatConnection getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton, which lives for the whole process,
            // holds no Activity.
            instance = new ChatConnection(context.getApplicationContext());
        }
        return instance;
    }

    // ------------------------------------------------------------------ listeners

    public void addListener(ChatListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(ChatListener listener) {
        listeners.remove(listener);
    }

    /**
     * register, registerEvent and registerListener, with their unregister counterparts, forward to
     * addListener and removeListener and share the one listener list.
     */
    public void register(ChatListener listener) {
        addListener(listener);
    }

    public void unregister(ChatListener listener) {
        removeListener(listener);
    }

    public void registerEvent(ChatListener listener) {
        addListener(listener);
    }

    public void unregisterEvent(ChatListener listener) {
        removeListener(listener);
    }

    public void registerListener(ChatListener listener) {
        addListener(listener);
    }

    public void unregisterListener(ChatListener listener) {
        removeListener(listener);
    }

    /**
     * Adds to statusListeners while earlier ones stay registered, so every registered listener
     * hears each joinGroup outcome.
     */
    public void setListener(StatusListener listener) {
        statusListeners.addIfAbsent(listener);
    }

    public void removeListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    /**
     * Adds to resultListeners, which hear loadGroupMembers outcomes.
     */
    public void addSendCallback(ResultListener listener) {
        resultListeners.addIfAbsent(listener);
    }

    /**
     * One step of listener calls: a notify method writes its calls once, and post() repeats them
     * for every listener.
     */
    private interface Event {
        void fire(ChatListener l, BackgroundTask.TaskExecutor te);
    }

    private void post(final Event event) {
        // The owner is read now, on the caller's thread, so an event posted before disconnect
        // still reports the old owner.
        final BackgroundTask.TaskExecutor te = owner;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Listeners are visited in registration order, and each one gets the Event's calls
                // in the order they are written.
                for (ChatListener l : listeners) event.fire(l, te);
            }
        });
    }

    // ------------------------------------------------------------------ session and sync

    /** Starts a session: counts are reloaded from the store and finished tasks are forgotten. */
    public void init() {
        AppConfig.BadgeCounter.getInstance().reload();
        // Resetting the count makes the next startSync(false) request the directory again instead
        // of replaying the last count.
        syncedUsers = -1;
    }

    /** Stops every running sync task; later requests run on a new owner. */
    public void disconnect() {
        BackgroundTask.TaskExecutor old = owner;
        // The new owner is installed before the old one shuts down, so requests started from now
        // on attach to a live owner. Tasks registered with the old owner are cancelled with
        // interruption.
        owner = new BackgroundTask.TaskExecutor();
        old.shutdown();
    }

    /**
     * Loads the user directory of the customer from the server's app cache
     * (GET /rest/cache/app/{custId}/user, a JSON object whose "users" array holds user objects),
     * saves every user, then the caches after it (syncCaches), and reports the number of users
     * through onLoaded, or onError. Without force, a
     * directory already loaded in this session is reported again without a request.
     */
    public void startSync(boolean force) {
        // Replay path: with a cached count and no force, listeners get only onLoaded on the main
        // thread. No request is made, no caches are reloaded and onSyncCompleted is not fired.
        if (!force && syncedUsers >= 0) {
            final int count = syncedUsers;
            post(new Event() {
                public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                    l.onLoaded(count);
                }
            });
            return;
        }
        String custId = SettingsStore.getInstance(context).getCustomerId();
        // The request runs under the current owner, so disconnect cancels it; its parseJson runs
        // on the worker thread.
        ServerApis.fetchAppCache(owner, custId, "user", 0, new ResponseListener() {
            @Override
            public ResponseBase parseJson(int id, JsonReader reader) {
                SyncResult result = new SyncResult();
                try {
                    // Expects the body to be one JSON object; any other top-level value throws and
                    // marks the result failed.
                    reader.beginObject();
                    while (reader.hasNext()) {
                        // Only a "users" key holding an array is read. Any other key, or a "users"
                        // value that is not an array, is skipped whole.
                        if ("users".equals(reader.nextName()) && reader.peek() == JsonToken.BEGIN_ARRAY) {
                            reader.beginArray();
                            while (reader.hasNext()) {
                                TTTalkContent.UserInfo user = UserParser.parse(readObject(reader));
                                if (TextUtils.isEmpty(user.userId)) continue;
                                // Each user is saved as soon as it is parsed, on the worker
                                // thread, and only saved users are counted.
                                user.save(context);
                                result.count++;
                            }
                            reader.endArray();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } catch (Exception e) {
                    Logger.error(TAG, "startSync - Exception=" + e.getMessage(), e);
                    // Marks the result failed instead of throwing; users saved before the error
                    // stay saved.
                    result.fail(e);
                }
                return result;
            }

            @Override
            public void onSuccess(int id, ResponseBase response) {
                // Starts the other caches, carrying the user count. syncedUsers is set only after
                // the last cache is stored, so a failure on the way keeps the replay path off.
                syncCaches(0, ((SyncResult) response).count);
            }

            @Override
            public void onFailure(int id, int httpCode, final ErrorResponse error) {
                // A failed directory request ends the sync: no cache step runs and listeners get
                // onError.
                post(new Event() {
                    public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                        l.onError(error);
                    }
                });
            }
        }).execute();
    }

    /** The caches stored after the user directory: the user's groups, the channels, the extend menus. */
    private static final String[] CACHES = {"group", "channel", "extendmenu"};

    /**
     * Loads CACHES[index] and the ones after it (GET /rest/cache/app/{custId}/{path}, an object with
     * one array), replacing what the store held; then reports the directory's user count through
     * onLoaded, or the first failure through onError.
     */
    private void syncCaches(final int index, final int users) {
        // End of the chain: all three caches are stored. Example: with users 120, the chain runs
        // index 0, 1 and 2, then comes here, sets syncedUsers to 120 and fires onLoaded(120) and
        // onSyncCompleted.
        if (index == CACHES.length) {
            // Set before the event is posted, so a listener that calls startSync(false) from
            // onLoaded takes the replay path.
            syncedUsers = users;
            // The time of the last sync: the splash goes on with this cache when a later sync fails.
            SettingsStore settings = SettingsStore.getInstance(context);
            SharedPreferences.Editor editor = settings.edit();
            // Fourteen-digit local time stamp; Locale.US keeps the digits ASCII whatever the
            // device locale.
            settings.setLastCacheTime(editor, new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
            settings.commitEditor(editor);
            post(new Event() {
                public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                    l.onLoaded(users);
                    l.onSyncCompleted(te);
                }
            });
            return;
        }
        String custId = SettingsStore.getInstance(context).getCustomerId();
        // Each step reads owner when it starts, so steps started after a disconnect run under the
        // new owner.
        ServerApis.fetchAppCache(owner, custId, CACHES[index], 0, new ResponseListener() {
            @Override
            public ResponseBase parseJson(int id, JsonReader reader) {
                SyncResult result = new SyncResult();
                try {
                    ArrayList<JSONObject> items = new ArrayList<>();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        // The key name is ignored: every array value of the response object is
                        // collected, so several arrays merge into one list.
                        reader.nextName();
                        if (reader.peek() != JsonToken.BEGIN_ARRAY) {
                            reader.skipValue();
                            continue;
                        }
                        reader.beginArray();
                        while (reader.hasNext()) items.add((JSONObject) readValue(reader));
                        reader.endArray();
                    }
                    reader.endObject();
                    // Stored only after the whole response is parsed, so a malformed response
                    // leaves the previous cache as it was. An array element that is not an object
                    // throws ClassCastException at the cast above and fails the step the same way.
                    storeCache(CACHES[index], items);
                } catch (Exception e) {
                    Logger.error(TAG, "syncCaches - Exception=" + e.getMessage(), e);
                    result.fail(e);
                }
                return result;
            }

            @Override
            public void onSuccess(int id, ResponseBase response) {
                // The next cache starts only from this callback, so the steps never overlap and
                // run in CACHES order.
                syncCaches(index + 1, users);
            }

            @Override
            public void onFailure(int id, int httpCode, final ErrorResponse error) {
                // A failed step stops the chain: later caches are not fetched, syncedUsers keeps
                // its value and onSyncCompleted is not fired.
                post(new Event() {
                    public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                        l.onError(error);
                    }
                });
            }
        }).execute();
    }

    /** Replaces the stored groups (with their members), channels or extend menus by the server's. */
    private void storeCache(String path, ArrayList<JSONObject> items) throws Exception {
        android.content.ContentResolver resolver = context.getContentResolver();
        if (path.equals("group")) {
            ArrayList<String> ids = new ArrayList<>();
            for (JSONObject json : items) {
                TTTalkContent.GroupBatch batch = new TTTalkContent.GroupBatch();
                batch.load(json.toString());
                // Each batch is applied as it is read, so groups earlier in the list are written
                // even if a later one throws.
                batch.apply(context);
                ids.add(batch.groupId);
            }
            for (TTTalkContent.GroupInfo group : TTTalkContent.ContentStore.getInstance().getGroups()) {
                // Stored groups missing from the response are deleted, so an empty group list
                // deletes every stored group.
                if (!ids.contains(group.groupId)) group.delete(context);
            }
            return;
        }
        boolean channels = path.equals("channel");
        // Channels and extend menus go straight to the content provider as rows, not through model
        // objects.
        android.net.Uri uri = android.net.Uri.parse("content://" + TTTalkContent.AUTHORITY + (channels ? "/channel" : "/extendMenu"));
        android.content.ContentValues[] rows = new android.content.ContentValues[items.size()];
        for (int i = 0; i < rows.length; i++) {
            JSONObject json = items.get(i);
            android.content.ContentValues values = rows[i] = new android.content.ContentValues();
            if (channels) {
                values.put("channel_id", json.optString("chnlId"));
                values.put("channel_name", json.optString("chnlName"));
                values.put("thumb_url", json.optString("thumbUrl"));
                values.put("image_url", json.optString("imageUrl"));
                // The optInt defaults apply when the server omits a field: chnlType, chnlState and
                // cmntYn fall back to the given constants, the others to 0.
                values.put("type", json.optInt("chnlType", 10));
                values.put("state", json.optInt("chnlState", 1));
                values.put("channel_order", json.optInt("sortSeq"));
                values.put("subscribed", json.optInt("subscribeYn"));
                values.put("enable_cmnt", json.optInt("cmntYn", 1));
            } else {
                // menuCode falls back to menuId, and to "" when both are missing.
                values.put("menu_code", json.optString("menuCode", json.optString("menuId")));
                values.put("menu_name", json.optString("menuName"));
                // These stay null when missing, so the column gets a null rather than an empty
                // string.
                values.put("link_text", json.optString("linkUrl", null));
                values.put("link_type", json.optString("linkType", null));
                values.put("download_url", json.optString("downloadUrl", null));
                values.put("menu_type", json.optInt("menuType"));
                values.put("extend_menu_order", json.optInt("sortSeq"));
            }
        }
        // Delete followed by bulk insert replaces the whole table instead of merging into it; an
        // empty array leaves the table empty.
        resolver.delete(uri, null, null);
        resolver.bulkInsert(uri, rows);
    }

    /** Loads a group's members for a member list (onResult / onError of the ChatListeners). */
    public void requestGroupMembers(String groupId, String since) {
        // since is passed through unchanged, so a caller can ask for only the members changed
        // after a stamp. The outcome reaches every ChatListener through post().
        syncGroupMembers(groupId, since, new Outcome() {
            public void done(final int count, final ErrorResponse error) {
                post(new Event() {
                    public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                        if (error == null) l.onResult(count);
                        else l.onError(error);
                    }
                });
            }
        });
    }

    /** Loads a group's members for its chat room (ResultListeners). */
    public void loadGroupMembers(String groupId) {
        // Always a full list. ResultListeners are called straight from the Outcome, on the thread
        // that runs ResponseListener.onSuccess, which is the main thread.
        syncGroupMembers(groupId, FULL_SYNC, new Outcome() {
            public void done(int count, ErrorResponse error) {
                for (ResultListener l : resultListeners) {
                    if (error == null) l.onResult(count);
                    else l.onError(error);
                }
            }
        });
    }

    /** Loads a group's members before the user acts in the group (StatusListeners). */
    public void joinGroup(String groupId) {
        // The same load as loadGroupMembers, heard by StatusListeners instead.
        syncGroupMembers(groupId, FULL_SYNC, new Outcome() {
            public void done(int count, ErrorResponse error) {
                for (StatusListener l : statusListeners) {
                    if (error == null) l.onLoaded(count);
                    else l.onError(error);
                }
            }
        });
    }

    /** Outcome of a group member load: the number of members, or the error. */
    interface Outcome {
        /**
         * count is 0 whenever error is set, so listeners should test error for null rather than
         * the count.
         */
        void done(int count, ErrorResponse error);
    }

    void syncGroupMembers(String groupId, String since, final Outcome outcome) {
        String userId = AppConfig.DeviceInfo.getEmail();
        ServerApis.fetchCachedGroupMembers(owner, userId, groupId, since, new ResponseListener() {
            @Override
            public ResponseBase parseJson(int id, JsonReader reader) {
                // Members are read and saved on the worker thread; onSuccess then reports the size
                // of the same parsed list as the count.
                GroupMembersResponse response = new GroupMembersResponse().readMembers(reader);
                for (TTTalkContent.GroupMember member : response.getMembers()) {
                    member.save(context);
                }
                return response;
            }

            @Override
            public void onSuccess(int id, ResponseBase response) {
                outcome.done(((GroupMembersResponse) response).getMembers().size(), null);
            }

            @Override
            public void onFailure(int id, int httpCode, ErrorResponse error) {
                outcome.done(0, error);
            }
        }).execute();
    }

    // ------------------------------------------------------------------ feeds

    public void attachFeed(final String tag, final ServerApis.FeedPost post) {
        // FeedSender attaches a post when sending starts and again with the server's answer; only
        // the latter, which has its feed id, is a sent post.
        final boolean sent = !TextUtils.isEmpty(post.feedId);
        // Every attach fires onFeedPosted and then onFeedPost; onFeedSent is added only when sent
        // is true.
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onFeedPosted(te, tag, post);
                l.onFeedPost(te, tag, post);
                if (sent) l.onFeedSent(te, tag, post);
            }
        });
    }

    public void notifyFeedDeleted(final TTTalkContent.FeedItem feed) {
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                // feed is read only when the event runs on the main thread, so a null feed throws
                // there rather than in the caller.
                l.onFeedDeleted(te, feed.feedId);
                l.onFeedDeleted(te, feed);
                l.onFeedRemoved(te, feed);
                l.onItemRemoved(te, feed);
            }
        });
    }

    /** The user hid a feed of a group list: the lists drop it. */
    public void hideFeed(String groupId, final TTTalkContent.FeedItem feed) {
        // Unlike notifyFeedDeleted, only the removal callbacks fire and onFeedDeleted is not
        // called, so screens can tell hiding from deleting.
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onFeedRemoved(te, feed);
                l.onItemRemoved(te, feed);
            }
        });
    }

    /** A feed read again from the server (after its edit): open screens show that version. */
    public void notifyFeedLoaded(final TTTalkContent.FeedItem feed) {
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onFeedLoaded(te, feed);
                l.onFeedItemChanged(te, feed);
            }
        });
    }

    public void notifyFeedRead(final String feedId) {
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                // Both calls carry only the feed id; no store change is made here.
                l.onFeedRead(te, feedId);
                l.onFeedChanged(te, feedId);
            }
        });
    }

    public void notifyLikeChanged(final String feedId, final boolean liked, final int likeCount) {
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                // Carries the new state and count so a list can update without a reload;
                // onFeedChanged follows for screens that simply refresh.
                l.onFeedActionResult(te, feedId, liked, likeCount);
                l.onFeedChanged(te, feedId);
            }
        });
    }

    public void notifyFeedLike(final String feedId, boolean liked, String roomId) {
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onFeedChanged(te, feedId);
            }
        });
    }

    public void notifyBookmarkChanged(int feedType, final String feedId, boolean bookmarked) {
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onFeedUpdated(te, feedId);
                l.onFeedChanged(te, feedId);
            }
        });
    }

    public void notifyCommentCount(final int code, final String groupId, final long localId, final int count) {
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onReplyResult(te, code, groupId, localId, count);
            }
        });
    }

    // ------------------------------------------------------------------ groups

    public void saveBatch(TTTalkContent.GroupInfo group) {
        // saveBatch, updateBatch, setStore and notifyGroupChanged all forward to notifyGroups;
        // none of them writes to the store.
        notifyGroups(group);
    }

    public void updateBatch(TTTalkContent.GroupInfo group) {
        notifyGroups(group);
    }

    public void setStore(TTTalkContent.GroupInfo group) {
        notifyGroups(group);
    }

    public void notifyGroupChanged(TTTalkContent.GroupInfo group) {
        notifyGroups(group);
    }

    private void notifyGroups(TTTalkContent.GroupInfo group) {
        // A null group posts nothing.
        if (group == null) return;
        // Wrapped in a one-element array to fit the listener methods that take arrays.
        final TTTalkContent.GroupInfo[] groups = {group};
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onGroupsUpdated(te, groups);
                l.onGroupUpdated(te, groups);
            }
        });
    }

    /** The stored group order changed: every group list reloads it. */
    public void updateGroupList() {
        Collection<TTTalkContent.GroupInfo> stored = TTTalkContent.ContentStore.getInstance().getGroups();
        // The snapshot is taken on the caller's thread, so listeners see the groups as they were
        // stored when this was called.
        final TTTalkContent.GroupInfo[] groups = stored.toArray(new TTTalkContent.GroupInfo[0]);
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onGroupsUpdated(te, groups);
            }
        });
    }

    // ------------------------------------------------------------------ rooms and users

    public void saveGroup(TTTalkContent.ChatRoom room) {
        // saveGroup, notifyGroup and setContentValues only forward to updateRoom; the room is not
        // saved here.
        updateRoom(room);
    }

    public void notifyGroup(TTTalkContent.ChatRoom room) {
        updateRoom(room);
    }

    public void setContentValues(TTTalkContent.ChatRoom room) {
        updateRoom(room);
    }

    /**
     * Unlike updateRoom, a null room is not filtered out and reaches the listeners.
     */
    public void attachRoom(final TTTalkContent.ChatRoom room) {
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onRoomAdded(te, room);
                l.onRoomCreated(te, room);
                l.onChatRoomLoaded(te, room);
            }
        });
    }

    public void updateRoom(final TTTalkContent.ChatRoom room) {
        if (room == null) return;
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onRoomUpdated(te, room);
                l.onChatRoomUpdated(te, room);
            }
        });
    }

    public void removeRoom(final TTTalkContent.ChatRoom room) {
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onRoomRemoved(te, room);
                l.onRoomLeft(te, room);
                l.onChatRoomClosed(te, room);
            }
        });
    }

    /** Saves the user's changed profile and lets the lists show it. */
    public void updateUser(TTTalkContent.UserInfo user) {
        // Saved before the post, on the caller's thread, so listeners that reload from the store
        // already see the change.
        user.save(context);
        final TTTalkContent.UserInfo[] users = {user};
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onUsersUpdated(te, users);
                l.onMemberProfilesUpdated(te, users);
            }
        });
    }

    /** A user newly met in a room (already saved by the caller). */
    public void registerMember(TTTalkContent.UserInfo user) {
        final TTTalkContent.UserInfo[] users = {user};
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onMembersUpdated(te, users);
            }
        });
    }

    // ------------------------------------------------------------------ channels and menus

    public void updateChannel(final TTTalkContent.Channel channel) {
        final TTTalkContent.Channel[] channels = {channel};
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onChannelsUpdated(te, channels);
            }
        });
    }

    public void setSubscribed(String channelId, boolean subscribed) {
        // An unknown channel id does nothing. Otherwise the flag is set on the Channel that
        // ContentStore returned and then announced; nothing is written to storage here.
        TTTalkContent.Channel channel = TTTalkContent.ContentStore.getInstance().getChannel(channelId);
        if (channel == null) return;
        channel.subscribed = subscribed;
        updateChannel(channel);
    }

    /** The stored channel order changed. */
    public void saveChannelOrder() {
        Collection<TTTalkContent.Channel> stored = TTTalkContent.ContentStore.getInstance().getChannels();
        // Like updateGroupList, the whole stored list is sent in stored order as one
        // onChannelsUpdated call.
        final TTTalkContent.Channel[] channels = stored.toArray(new TTTalkContent.Channel[0]);
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onChannelsUpdated(te, channels);
            }
        });
    }

    /** The stored menus of a type changed. */
    public void notifyMenuChanged(int menuType) {
        // Only the menus of menuType are sent, so a listener showing several types gets one update
        // per changed type.
        Collection<TTTalkContent.ExtendMenu> stored = TTTalkContent.ContentStore.getInstance().getExtendMenus(menuType);
        final TTTalkContent.ExtendMenu[] menus = stored.toArray(new TTTalkContent.ExtendMenu[0]);
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onExtendMenusUpdated(te, menus);
            }
        });
    }

    // ------------------------------------------------------------------ notices, polls, badges

    public void markNoticeRead(final String noticeId) {
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                // Reading and deleting a notice both also fire onNoticeChanged, so a screen
                // listening only to that hears either.
                l.onNoticeRead(te, noticeId);
                l.onNoticeChanged(te, noticeId);
            }
        });
    }

    public void deleteNotice(final String noticeId) {
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onNoticeDeleted(te, noticeId);
                l.onNoticeChanged(te, noticeId);
            }
        });
    }

    /** A poll was created. */
    public void setPoll(final TTTalkContent.Poll poll) {
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onPollAdded(te, poll);
                l.onPollCreated(te, poll);
            }
        });
    }

    public void updatePoll(final TTTalkContent.Poll poll) {
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onPollUpdated(te, poll);
                l.onPollVoted(te, poll);
            }
        });
    }

    public void deletePoll(final TTTalkContent.Poll poll) {
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onPollRemoved(te, poll);
            }
        });
    }

    public void markPollRead(final String pollId) {
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onPollRead(te, pollId);
            }
        });
    }

    public void notifyPollCount() {
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onPollCountChanged(te);
            }
        });
    }

    /** The unread counts changed: badges show the new total. */
    public void updateBadge() {
        // The total is read at call time; listeners get that value even if the count changes
        // before the main thread runs the event.
        final int total = AppConfig.BadgeCounter.getInstance().getTotalCount();
        post(new Event() {
            public void fire(ChatListener l, BackgroundTask.TaskExecutor te) {
                l.onUnreadCountChanged(te, total);
                l.onMessageCountChanged(te);
            }
        });
    }

    // ------------------------------------------------------------------ helpers

    /** Number of users loaded by a directory sync. */
    static class SyncResult extends ResponseBase {
        /**
         * Set by the parseJson that built this result; onSuccess reads it back through a cast.
         */
        int count;

        void fail(Exception e) {
            markFailed(e);
        }

        @Override
        @SuppressWarnings("unchecked")
        public SyncResult parse(String jsonResult) {
            // Returns itself unchanged: this result is filled while the reply streams in and is
            // never parsed from a string.
            return this;
        }
    }

    /** Reads the JSON value at the reader, nested objects and arrays included. */
    static Object readValue(JsonReader reader) throws Exception {
        // Reads one value of any kind recursively and keeps its nested structure; syncCaches
        // relies on this to hand whole objects to storeCache.
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                JSONObject object = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) object.put(reader.nextName(), readValue(reader));
                reader.endObject();
                return object;
            case BEGIN_ARRAY:
                org.json.JSONArray array = new org.json.JSONArray();
                reader.beginArray();
                while (reader.hasNext()) array.put(readValue(reader));
                reader.endArray();
                return array;
            case NUMBER:
                String number = reader.nextString();
                try {
                    // Numbers try Long first: "12" gives 12L, while "1.5" or "1e3" fail that parse
                    // and give 1.5 or 1000.0 as a Double.
                    return Long.parseLong(number);
                } catch (NumberFormatException e) {
                    return Double.parseDouble(number);
                }
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                // JSON null is stored as JSONObject.NULL, so the key is still present in the
                // object.
                return JSONObject.NULL;
            default:
                return reader.nextString();
        }
    }

    /** Reads the JSON object at the reader into a JSONObject; nested arrays of objects are kept, other nested values skipped. */
    static JSONObject readObject(JsonReader reader) throws Exception {
        // Used for directory users. A null value is skipped just like a nested object, so
        // UserParser sees the key as missing and uses its default; for example, userId stays null.
        JSONObject json = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (reader.peek()) {
                case STRING:
                    json.put(name, reader.nextString());
                    break;
                case NUMBER:
                    String number = reader.nextString();
                    try {
                        json.put(name, Long.parseLong(number));
                    } catch (NumberFormatException e) {
                        json.put(name, Double.parseDouble(number));
                    }
                    break;
                case BOOLEAN:
                    json.put(name, reader.nextBoolean());
                    break;
                case BEGIN_ARRAY:
                    org.json.JSONArray list = new org.json.JSONArray();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // Objects inside an array are read recursively, and other values there are
                        // skipped, so ["a", {...}] keeps one element.
                        if (reader.peek() == JsonToken.BEGIN_OBJECT) list.put(readObject(reader));
                        else reader.skipValue();
                    }
                    reader.endArray();
                    json.put(name, list);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return json;
    }
}

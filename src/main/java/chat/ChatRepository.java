/*
 * Keeps one MQTT session for the app and routes it through two shared structures: the set of
 * followed topics, which connectComplete subscribes again on every connect, and the per-topic read
 * tracking of own messages. A caller runs connect, which creates the client through open and fills
 * the topic set through prepare when the set is empty. Arriving bytes go from messageArrived
 * through the demux decoder to handle, which picks a method by payload class; those methods store
 * rows through the content resolver and post listener events to the main thread via dispatch.
 * Every outgoing payload passes through publish, whose user context lets deliveryComplete report
 * which message reached the broker.
 */
package chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.activity.TelefaceActivity;
import com.lorsatix.mthink.common.NotificationController;
import com.lorsatix.mthink.store.TTTalkContent;

import app.profile.BackgroundTask;
import app.response.ChatRoomPostResponse;
import app.settings.AppConfig;

import debug.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

import payload.AdmissionMessage;
import payload.InviteMessage;
import payload.LeaveMessage;
import payload.LogoutMessage;
import payload.Payload;
import payload.PayloadMessageDemuxDecoder;
import payload.PayloadMessageDemuxEncoder;
import payload.PushMessage;
import payload.ReadHereMessage;
import payload.ReadMessage;
import payload.StatusMessage;

/**
 * The app's MQTT chat session. It connects to the broker named by the app settings with the
 * stored MQTT credentials, subscribes to the topic of every stored chat room and to the user's own
 * topic "/user/&lt;userId&gt;", publishes chat, presence, invite, exit, room-info and video-call
 * payloads (package payload) and turns arriving payloads into listener events on the main thread.
 * Pushes from FCM come in through handlePush. Payload sender ids are 32-bit: a numeric user id is
 * sent as its number, any other id as its String hash, which receivers map back through the
 * members of the room.
 */
public class ChatRepository implements MqttCallbackExtended {
    private static final String TAG = "ChatRepository";
    /**
     * Every publish and subscribe uses QoS 1, which is at-least-once delivery, so a payload may
     * arrive more than once.
     */
    private static final int QOS = 1;
    /**
     * Cap on the own messages tracked per topic in readers; beyond it track drops the oldest, so
     * the 201st message evicts the first one sent.
     */
    private static final int TRACKED_PER_TOPIC = 200;
    private static final Uri NOTIFICATION_URI = Uri.parse("content://com.lorsatix.mthink.hywu.store.provider/notification");
    private static final Uri READER_URI = Uri.parse("content://com.lorsatix.mthink.hywu.store.provider/reader");

    /**
     * Set once by getInstance and kept for the life of the process; it holds the application
     * context, not an Activity.
     */
    private static ChatRepository instance;

    public enum ActionType {
        CONNECT
    }

    /**
     * Reports the outcome of connect; the ActionType says which action it was, and CONNECT is the
     * only one.
     */
    public interface ActionListener {
        void onSuccess(ActionType actionType, IMqttToken token);

        void onFailure(ActionType actionType, IMqttToken token, Throwable exception);
    }

    /**
     * Chat session events. Every method has an empty default, so a listener overrides only what
     * it shows.
     */
    public interface ChatRepositoryListener {
        default void onConnected() {}

        default void onDeliveryComplete(String topic, int state, String messageId) {}

        default void onEventIgnored(String topic, int messageType, long messageTime) {}

        default void onChatMessagesArrived(TTTalkContent.ChatMessage[] messages) {}

        default void onMessagesArrived(TTTalkContent.ChatMessage[] messages) {}

        default void onReadLeaveMessageArrived(String topic, String senderId, String readerId) {}

        default void onReadEnterMessageArrived(String topic, String senderId, String readerId, long lastReadTime, HashMap<String, Integer> readers) {}

        default void onReadHereMessageArrived(String topic, String senderId, long lastReadTime, String memberId) {}

        default void onReadMessageComplete(String topic, int count, long readTime) {}

        default void onNoticeInviteRoomNoMessage(String topic, String messageType, long messageId, TTTalkContent.ChatRoom room) {}

        default void onNoticeInviteRoomArrived(String topic, TTTalkContent.ChatRoom room, TTTalkContent.ChatMessage message) {}

        default void onNoticeExitRoomArrived(String topic, String userId, TTTalkContent.ChatRoom room, TTTalkContent.ChatMessage message) {}

        default void onNoticeMemberLeaveArrived(String topic, String userId, TTTalkContent.ChatRoom room, String roomName) {}

        default void onNoticeCloseRoomArrived(String topic, TTTalkContent.ChatRoom room) {}

        default void onChatClientConnectionLost(String senderId, String clientId) {}

        /**
         * Own message came back from the broker: content type, message id, contents and timestamp.
         */
        default void onChatMessageEchoed(String topic, int contentType, String messageId, String contents, long timestamp) {}

        default void onUserJoined(String topic, String userId) {}

        default void onUserLeft(String topic, String userId, String messageId) {}

        default void onRoomDeleted(String topic, TTTalkContent.ChatRoom room) {}

        default void onRoomInvited(String topic, String senderId, long timestamp, TTTalkContent.ChatRoom room) {}

        default void onRoomRenamed(String topic, String senderId, TTTalkContent.ChatRoom room, String contents) {}

        default void onMessageDeleted(String topic, String senderId, long timestamp, String messageId) {}

        default void onUnreadCountsChanged(String topic, String senderId, String readerId, long readTime, HashMap<String, Integer> readers) {}

        default void onTypingStatus(String topic, int typing, String userId) {}
    }

    /**
     * handlePush calls both methods on the main thread, each with the same Notification2.
     */
    public interface PushListener {
        default void onPushMessageArrived(TTTalkContent.Notification2 notification) {}

        default void onPushArrived(TTTalkContent.Notification2 notification) {}
    }

    /**
     * handlePush asks it to reload after every push, without passing any data.
     */
    public interface ReloadListener {
        void onReload();
    }

    /**
     * handlePush passes its Notification2 here as the Notification supertype.
     */
    public interface ChangeListener {
        void onChanged(TTTalkContent.Notification notification);
    }

    public interface Listener {
        void onNotification(TTTalkContent.Notification2 notification);
    }

    /**
     * Always the application context (see getInstance), used for the content resolver,
     * notifications and starting screens.
     */
    private final Context context;
    /**
     * Posts listener events and the push fan-out to the main thread, so listeners may touch views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds listeners of all five kinds as Object, and dispatch and handlePush pick them out with
     * instanceof. Copy-on-write lets the main thread iterate while other threads add or remove.
     */
    private final CopyOnWriteArrayList<Object> listeners = new CopyOnWriteArrayList<>();
    /**
     * Topics the session follows, in insertion order, guarded by the set's own monitor. subscribe
     * adds, unsubscribe removes, disconnect clears, and connectComplete subscribes the whole set.
     */
    private final Set<String> topics = new LinkedHashSet<>();
    /** topic -> own message id -> ids of the users who have read it. */
    private final Map<String, LinkedHashMap<String, Set<String>>> readers = new HashMap<>();
    private final PayloadMessageDemuxEncoder encoder = new PayloadMessageDemuxEncoder();
    private final PayloadMessageDemuxDecoder decoder = new PayloadMessageDemuxDecoder();

    /**
     * Null until open and again after disconnect; volatile so callback threads see the swap.
     * Methods copy it to a local before use, so a concurrent disconnect cannot null it between the
     * check and the call.
     */
    private volatile MqttAsyncClient client;
    /**
     * True from the call to the client's connect until one of its callbacks runs or connect
     * throws.
     */
    private volatile boolean connecting = false;

    private ChatRepository(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two threads never create two sessions; later calls ignore their context
     * argument.
     */
    public static synchronized ChatRepository getInstance(Context context) {
        if (instance == null) {
            instance = new ChatRepository(context.getApplicationContext());
        }
        return instance;
    }

    // ------------------------------------------------------------------ session

    /**
     * Creates the MQTT client for the stored MQTT client id and the broker of the app settings.
     * Does nothing without credentials or when the client exists.
     */
    public synchronized void open() {
        // open and disconnect are both synchronized, so this check and the assignment below cannot
        // interleave with teardown.
        if (client != null) return;
        // The MQTT client id is the account user name, while the user name sent at connect time is
        // the account e-mail.
        String clientId = AppConfig.AccountInfo.getUsername();
        if (TextUtils.isEmpty(clientId)) {
            Logger.warn(TAG, "open - no MQTT client id, please login");
            return;
        }
        // The broker URI is the description of the app settings.
        String broker = TTTalkApplication.AppSettingsProvider.getAppSettings().getDescription();
        try {
            // MemoryPersistence keeps in-flight QoS 1 messages in memory only, so they are lost
            // when the process dies.
            MqttAsyncClient c = new MqttAsyncClient(broker, clientId, new MemoryPersistence());
            // The callback is set before any connect, so the first connectComplete and
            // messageArrived already reach this object.
            c.setCallback(this);
            // The client is published only after setCallback succeeds; on an exception it stays
            // null and connect throws.
            client = c;
        } catch (MqttException e) {
            Logger.error(TAG, "open - broker=" + broker + ", Exception=" + e.getMessage(), e);
        }
    }

    /**
     * Loads the topics to subscribe: the user's own topic and the topic of every stored room.
     * Subscribes at once to the new ones when connected.
     */
    public void prepare() {
        // Duplicates do no harm, because subscribe ignores a topic that is already in the set.
        ArrayList<String> wanted = new ArrayList<>();
        // The user's own topic is keyed by the device e-mail.
        String userId = AppConfig.DeviceInfo.getEmail();
        if (!TextUtils.isEmpty(userId)) wanted.add(userTopic(userId));
        // getAllRooms may return null, and rooms with an empty topic are skipped.
        ArrayList<TTTalkContent.ChatRoom> rooms = TTTalkContent.ContentStore.getInstance().getAllRooms();
        if (rooms != null) {
            for (TTTalkContent.ChatRoom room : rooms) {
                if (!TextUtils.isEmpty(room.topic)) wanted.add(room.topic);
            }
        }
        // Before the connection is up, subscribe only records the topic; connectComplete
        // subscribes it later.
        for (String topic : wanted) subscribe(topic);
    }

    public boolean isConnected() {
        // Read once into a local, so a disconnect between the null check and isConnected cannot
        // cause a NullPointerException.
        MqttAsyncClient c = client;
        return c != null && c.isConnected();
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Connects with the stored credentials (user name = account e-mail, password = access key)
     * and subscribes to the prepared topics. The outcome goes to the listener.
     */
    public void connect(final ActionListener listener) throws MqttException {
        // Creates the client on first use. Without credentials it stays null, and the exception
        // below tells the caller.
        open();
        final MqttAsyncClient c = client;
        if (c == null) throw new MqttException(MqttException.REASON_CODE_CLIENT_EXCEPTION);
        // prepare runs only when the set is empty; disconnect is what empties it, so a second
        // connect keeps the topics already followed.
        if (topics.isEmpty()) prepare();

        MqttConnectOptions options = new MqttConnectOptions();
        // With clean session off, the broker keeps the subscriptions and queued QoS 1 messages for
        // this client id while it is offline.
        options.setCleanSession(false);
        // Keep-alive of 60 seconds: the client pings when idle, and the broker drops the link
        // after about one and a half intervals without traffic.
        options.setKeepAliveInterval(60);
        options.setUserName(AppConfig.AccountInfo.getAccountEmail());
        // A null password is simply not set, so the broker sees a connect with a user name only.
        char[] password = AppConfig.AccountInfo.getPassword();
        if (password != null) options.setPassword(password);

        // Set before the asynchronous call and cleared in both callbacks and in the catch below,
        // so isConnecting does not stay true after the attempt ends.
        connecting = true;
        try {
            // Returns at once. Topic subscription happens in connectComplete, which the client
            // calls after this connect succeeds.
            c.connect(options, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    connecting = false;
                    if (listener != null) listener.onSuccess(ActionType.CONNECT, token);
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    connecting = false;
                    Logger.warn(TAG, "connect - failed, " + exception);
                    if (listener != null) listener.onFailure(ActionType.CONNECT, token, exception);
                }
            });
        } catch (MqttException e) {
            connecting = false;
            throw e;
        }
    }

    /**
     * Ends the session: the client is closed and the followed topics are forgotten, so the next
     * connect (after a log-in, maybe of another user) starts from the stored rooms again.
     */
    public synchronized void disconnect() {
        MqttAsyncClient c = client;
        if (c == null) return;
        // Cleared first, so publish and subscribe on other threads find no client while it shuts
        // down.
        client = null;
        synchronized (topics) {
            // With the topics forgotten, the next connect calls prepare again for whoever is
            // logged in then.
            topics.clear();
        }
        try {
            // Waits at most one second for the broker to acknowledge the disconnect; close runs
            // whether or not the client was connected.
            if (c.isConnected()) c.disconnect().waitForCompletion(1000);
            c.close();
        } catch (MqttException e) {
            Logger.error(TAG, "disconnect - Exception=" + e.getMessage(), e);
        }
    }

    /**
     * Runs a task of the chat screen on the background executor.
     */
    public void submit(BackgroundTask<?, ?, ?> task) {
        // Only runs the task through its own execute; no state of this session is involved.
        task.execute();
    }

    // ------------------------------------------------------------------ listeners

    public void addListener(ChatRepositoryListener listener) {
        // addIfAbsent keeps each object once, even when it is added through several overloads for
        // the interfaces it implements.
        listeners.addIfAbsent(listener);
    }

    public void addListener(PushListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void addListener(ChangeListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    /**
     * Removes the object, whatever kinds it was added as.
     */
    public void removeListener(Object listener) {
        listeners.remove(listener);
    }

    public void addPushListener(PushListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removePushListener(PushListener listener) {
        listeners.remove(listener);
    }

    public void addReloadListener(ReloadListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeReloadListener(ReloadListener listener) {
        listeners.remove(listener);
    }

    private interface Event {
        void fire(ChatRepositoryListener l);
    }

    /**
     * The listener list is read inside the posted Runnable. A listener added after the post but
     * before it runs still gets the event, and one removed in between does not.
     */
    private void dispatch(final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Object l : listeners) {
                    // Listeners of the other kinds share the list but are skipped here; they hear
                    // only from handlePush.
                    if (l instanceof ChatRepositoryListener) event.fire((ChatRepositoryListener) l);
                }
            }
        });
    }

    // ------------------------------------------------------------------ publishing

    public void publishMessage(Context ctx, String userId, final TTTalkContent.ChatMessage message, final IMqttActionListener callback) throws MqttException {
        // Reader ids go on the wire as the decimal text of their 32-bit ids, so {"42", "abc"}
        // becomes {"42", "96354"}; a null array gives no targets.
        String[] readerIds = message.getReaderIds();
        String[] targets = new String[readerIds != null ? readerIds.length : 0];
        for (int i = 0; i < targets.length; i++) targets[i] = Integer.toString(wireId(readerIds[i]));
        String contents = message.getContent();
        // The content type code is the message's messageType narrowed to a byte, and a null
        // content is sent as an empty string.
        payload.ChatMessage p = new payload.ChatMessage(payload.ChatMessage.ContentsType.fromCode((byte) message.messageType),
                message.timestamp, wireId(userId), message.messageId, targets, contents != null ? contents : "");
        // Tracking starts before the publish, so a read-enter that arrives right after it already
        // counts toward this message.
        track(message.topic, message.messageId, readerIds);
        // the own message is kept in the room's store, as sending until the broker has it
        message.save(context);
        // On success send state 1 is saved, on failure 2; each is saved before the caller's
        // callback runs, so the stored row reflects the outcome first.
        publish(message.topic, p, new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                message.setSendState(1);
                message.save(context);
                if (callback != null) callback.onSuccess(token);
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                message.setSendState(2);
                message.save(context);
                if (callback != null) callback.onFailure(token, exception);
            }
        }, message.messageId);
    }

    /**
     * Publishes the invite on the room topic and on the own topic of each user in the content's
     * "inviteUserIds", so users not yet subscribed to the room learn about it.
     */
    public void publishInvite(Context ctx, String topic, String userId, String content) throws Exception {
        // The same payload and message id go to every topic, so receivers see one invite id
        // whichever topic brought it.
        InviteMessage p = new InviteMessage(wireId(userId), newMessageId(), content);
        // The sender follows the room topic before publishing to it.
        subscribe(topic);
        publish(topic, p, null, p.getMessageId());
        // The content is parsed only after the room publish, so content that is not a JSON object
        // still reaches the room and then throws JSONException to the caller.
        JSONArray invited = new JSONObject(content).optJSONArray("inviteUserIds");
        if (invited != null) {
            for (int i = 0; i < invited.length(); i++) {
                String invitee = invited.optString(i);
                // Empty entries are skipped; every other invitee gets the payload on the own topic
                // built by userTopic.
                if (!TextUtils.isEmpty(invitee)) publish(userTopic(invitee), p, null, p.getMessageId());
            }
        }
    }

    public void publishExit(Context ctx, String topic, String userId, String content, IMqttActionListener callback) throws MqttException {
        // Unlike the invite, the leave goes to the room topic only, and the caller's callback
        // hears the outcome.
        LeaveMessage p = new LeaveMessage(wireId(userId), newMessageId(), content);
        publish(topic, p, callback, p.getMessageId());
    }

    /**
     * Publishes the room info on the room topic and on the own topic of each member of the
     * content's "chatRoomInfo", so members not yet subscribed to a new room learn about it.
     */
    public void publishRoomInfo(Context ctx, String topic, String userId, String content) throws Exception {
        AdmissionMessage p = new AdmissionMessage(wireId(userId), newMessageId(), content);
        subscribe(topic);
        publish(topic, p, null, p.getMessageId());
        // Without chatRoomInfo or its members array, only the room topic gets the payload.
        JSONObject info = new JSONObject(content).optJSONObject("chatRoomInfo");
        JSONArray members = info != null ? info.optJSONArray("members") : null;
        for (int i = 0; members != null && i < members.length(); i++) {
            // getJSONObject throws if a members entry is not an object. The sender itself gets no
            // copy on its own topic.
            String member = members.getJSONObject(i).optString("joinUserId");
            if (!TextUtils.isEmpty(member) && !member.equals(userId)) publish(userTopic(member), p, null, p.getMessageId());
        }
    }

    public void publishVideoCall(Context ctx, String topic, String userId, String content, IMqttActionListener callback) throws MqttException {
        // A video call travels in an AdmissionMessage; on the receiving side onAdmission tells it
        // apart from room info by its teleFaceSchema key.
        AdmissionMessage p = new AdmissionMessage(wireId(userId), newMessageId(), content);
        publish(topic, p, callback, p.getMessageId());
    }

    /** Read-enter: the user reads the room from now on; lastReadTime is what was read before. */
    public void sendChatReadEnter(String topic, long lastReadTime) {
        // The read-enter carries both the MQTT client id and the wire id of the device e-mail;
        // receivers resolve the sender from the wire id through userOf.
        ReadMessage p = new ReadMessage(AppConfig.AccountInfo.getUsername(), wireId(AppConfig.DeviceInfo.getEmail()), newMessageId(), lastReadTime);
        // Dropped without error when not connected.
        publishQuietly(topic, p);
    }

    /**
     * Same as sendChatReadEnter.
     */
    public void sendReadEnter(String topic, long lastReadTime) {
        sendChatReadEnter(topic, lastReadTime);
    }

    /** Read-enter for the room of the given id, after its messages were loaded and read. */
    public void markRead(String roomId, long lastReadTime) {
        // ChatRoom.topicFromId derives the topic from the room id.
        sendChatReadEnter(TTTalkContent.ChatRoom.topicFromId(roomId), lastReadTime);
    }

    /** "I am here" answer to another reader's read-enter. */
    public void sendReadAck(String topic, String userId) {
        // The contents is the MQTT client id, which arrives on the other side as the memberId of
        // onReadHereMessageArrived.
        publishQuietly(topic, new ReadHereMessage(wireId(userId), newMessageId(), AppConfig.AccountInfo.getUsername()));
    }

    public void sendChatReadLeave(String topic, String userId) {
        // A read-leave travels as a StatusMessage; its contents, the client id, arrives as the
        // readerId of onReadLeaveMessageArrived.
        publishQuietly(topic, new StatusMessage(wireId(userId), newMessageId(), AppConfig.AccountInfo.getUsername()));
    }

    private void publishQuietly(String topic, Payload p) {
        // Has no error path: an empty topic or a missing connection drops the payload, and a
        // failed publish is only logged.
        if (TextUtils.isEmpty(topic) || !isConnected()) return;
        try {
            // With a null message id, deliveryComplete raises no event for these presence
            // payloads.
            publish(topic, p, null, null);
        } catch (MqttException e) {
            Logger.warn(TAG, "publish - topic=" + topic + ", Exception=" + e.getMessage());
        }
    }

    private void publish(String topic, Payload p, IMqttActionListener callback, String messageId) throws MqttException {
        MqttAsyncClient c = client;
        // This reports not-connected only when there is no client at all; a client that exists but
        // is offline is left to the client's own publish.
        if (c == null) throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
        MqttMessage message = new MqttMessage(encoder.encode(p));
        message.setQos(QOS);
        // The user context {topic, messageId} comes back on the delivery token, where
        // deliveryComplete reads it.
        c.publish(topic, message, new String[]{topic, messageId}, callback);
    }

    // ------------------------------------------------------------------ rooms

    /** The chat screen of the topic closed: forget the read tracking of its messages. */
    public void closeRoom(String topic) {
        // After this, markReadBy finds no tracked messages for the topic and returns null until
        // track runs again.
        synchronized (readers) {
            readers.remove(topic);
        }
    }

    /** The user left the room: no more messages of it. */
    public void leaveChat(String topic) {
        // Unsubscribes first and then drops the read tracking; the stored messages stay.
        unsubscribe(topic);
        closeRoom(topic);
    }

    /** The room no longer exists on the server: stop listening and delete its messages. */
    public void clearTopic(String topic) {
        leaveChat(topic);
        // Deletes every stored message of the topic through its topic URI.
        context.getContentResolver().delete(TTTalkContent.ChatMessage.topicUri(topic), null, null);
    }

    /** Removes a room the user no longer belongs to, with its stored data. */
    public void removeRoom(final TTTalkContent.ChatRoom room) {
        leaveChat(room.topic);
        // Only a room with a local id has a row to delete; its content store data is deleted in
        // every case.
        if (room.hasLocalId()) {
            context.getContentResolver().delete(TTTalkContent.ChatRoom.uriForTopic(room.topic), null, null);
        }
        TTTalkContent.ContentStore.getInstance().deleteChatRoomData(room.topic, AppConfig.DeviceInfo.getEmail());
        // Listeners hear of the removal only after the stored data is gone.
        dispatch(new Event() {
            public void fire(ChatRepositoryListener l) {
                l.onRoomDeleted(room.topic, room);
            }
        });
    }

    private void subscribe(String topic) {
        if (TextUtils.isEmpty(topic)) return;
        // The check and the add are one step under the lock, so two threads never both subscribe
        // the same new topic.
        synchronized (topics) {
            // a followed topic is subscribed again on every connect
            if (!topics.add(topic)) return;
        }
        MqttAsyncClient c = client;
        // While offline, the topic stays in the set and connectComplete subscribes it on the next
        // connect.
        if (c == null || !c.isConnected()) return;
        try {
            // The network call runs outside the lock, so a slow client does not hold up other
            // topic changes.
            c.subscribe(topic, QOS);
        } catch (MqttException e) {
            Logger.error(TAG, "subscribe - topic=" + topic + ", Exception=" + e.getMessage(), e);
        }
    }

    private void unsubscribe(String topic) {
        if (TextUtils.isEmpty(topic)) return;
        synchronized (topics) {
            // The topic leaves the set even while offline, so the next connect does not subscribe
            // it again.
            topics.remove(topic);
        }
        MqttAsyncClient c = client;
        if (c == null || !c.isConnected()) return;
        try {
            c.unsubscribe(topic);
        } catch (MqttException e) {
            Logger.error(TAG, "unsubscribe - topic=" + topic + ", Exception=" + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------ MQTT callbacks

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        String[] all;
        synchronized (topics) {
            // Copied under the lock and subscribed outside it; the set itself is left as it is.
            all = topics.toArray(new String[0]);
        }
        // All topics go in one subscribe request, each at QoS 1, on the first connect and on every
        // reconnect, so the subscriptions hold whether or not the broker kept the session.
        if (all.length > 0) {
            int[] qos = new int[all.length];
            for (int i = 0; i < qos.length; i++) qos[i] = QOS;
            try {
                client.subscribe(all, qos);
            } catch (MqttException e) {
                Logger.error(TAG, "connectComplete - subscribe, Exception=" + e.getMessage(), e);
            }
        }
        // Listeners get onConnected even when the subscribe request threw.
        dispatch(new Event() {
            public void fire(ChatRepositoryListener l) {
                l.onConnected();
            }
        });
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Only logged: listeners get no event, and the client object is kept.
        Logger.warn(TAG, "connectionLost - " + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Only messages sent through publish carry a String[] user context; other tokens are
        // ignored.
        if (!(token.getUserContext() instanceof String[])) return;
        final String[] sent = (String[]) token.getUserContext();
        // Presence payloads are published with a null message id, so they report no delivery.
        if (sent[1] == null) return;
        dispatch(new Event() {
            public void fire(ChatRepositoryListener l) {
                // State 1 with the topic and message id from the user context, so {"room", id}
                // becomes onDeliveryComplete("room", 1, id).
                l.onDeliveryComplete(sent[0], 1, sent[1]);
            }
        });
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        byte[] bytes = message.getPayload();
        Payload p;
        try {
            // Any RuntimeException from the decoder lands in the catch below, for unknown and
            // malformed payloads alike.
            p = decoder.decode(ByteBuffer.wrap(bytes));
        } catch (RuntimeException e) {
            // The ninth byte is reported as the type and the first eight bytes, read big-endian,
            // as the time; a payload of eight bytes or fewer gives type -1 and time 0.
            final int type = bytes.length > 8 ? bytes[8] : -1;
            final long time = bytes.length > 8 ? ByteBuffer.wrap(bytes).getLong() : 0L;
            final String t = topic;
            Logger.warn(TAG, "messageArrived - ignored, topic=" + topic + ", " + e.getMessage());
            dispatch(new Event() {
                public void fire(ChatRepositoryListener l) {
                    l.onEventIgnored(t, type, time);
                }
            });
            return;
        }
        try {
            // Handler exceptions are logged and swallowed, so a bad payload does not throw out of
            // the client's callback.
            handle(topic, p);
        } catch (Exception e) {
            Logger.error(TAG, "messageArrived - topic=" + topic + ", Exception=" + e.getMessage(), e);
        }
    }

    private void handle(final String topic, Payload p) throws Exception {
        // The device e-mail is the user id that separates own payloads from those of others.
        final String myId = AppConfig.DeviceInfo.getEmail();
        // The fixed-header timestamp becomes the event time of invites, admissions, leaves and
        // read-here payloads.
        final long time = p.getFixedHeader().getTimestamp();
        // Payloads are checked by class in this order, and one of any other class falls through
        // with no effect.
        if (p instanceof payload.ChatMessage) {
            onChat(topic, (payload.ChatMessage) p, myId);
        } else if (p instanceof InviteMessage) {
            InviteMessage m = (InviteMessage) p;
            onInvite(topic, userOf(m.getSenderId(), topic), m.getMessageId(), m.getContent(), time, myId);
        } else if (p instanceof AdmissionMessage) {
            AdmissionMessage m = (AdmissionMessage) p;
            onAdmission(topic, userOf(m.getSenderId(), topic), m.getContents(), time, myId);
        } else if (p instanceof LeaveMessage) {
            LeaveMessage m = (LeaveMessage) p;
            onLeave(topic, userOf(m.getSenderId(), topic), m.getMessageId(), m.getContent(), time, myId);
        } else if (p instanceof ReadMessage) {
            final ReadMessage m = (ReadMessage) p;
            final String sender = userOf(m.getSenderId(), topic);
            // Own read-enters change no counts; another user's entry marks every tracked own
            // message of the topic as read by that user.
            final HashMap<String, Integer> counts = sender.equals(myId) ? null : markReadBy(topic, sender);
            dispatch(new Event() {
                public void fire(ChatRepositoryListener l) {
                    l.onUserJoined(topic, sender);
                    l.onReadEnterMessageArrived(topic, sender, m.getClientId(), m.getReadTime(), counts);
                    // Fires only when some count changed, and the count passed is the number of
                    // messages changed, not a reader total.
                    if (counts != null) l.onReadMessageComplete(topic, counts.size(), m.getReadTime());
                }
            });
        } else if (p instanceof ReadHereMessage) {
            final ReadHereMessage m = (ReadHereMessage) p;
            final String sender = userOf(m.getSenderId(), topic);
            dispatch(new Event() {
                public void fire(ChatRepositoryListener l) {
                    l.onReadHereMessageArrived(topic, sender, time, m.getContents());
                }
            });
        } else if (p instanceof StatusMessage) {
            final StatusMessage m = (StatusMessage) p;
            final String sender = userOf(m.getSenderId(), topic);
            dispatch(new Event() {
                public void fire(ChatRepositoryListener l) {
                    l.onReadLeaveMessageArrived(topic, sender, m.getContents());
                }
            });
        } else if (p instanceof PushMessage) {
            // The push body is UTF-8 JSON with id, type and contents, which handlePush treats like
            // a push from outside.
            JSONObject push = new JSONObject(new String(((PushMessage) p).getContent(), "UTF-8"));
            handlePush(push.optString("id", null), push.optInt("type"), push.optString("contents", null));
        } else if (p instanceof LogoutMessage) {
            onLogout(((LogoutMessage) p).getAccessKey());
        }
    }

    private void onChat(final String topic, final payload.ChatMessage p, String myId) {
        // The sender is resolved through userOf, so an unknown member arrives as the decimal text
        // of its wire id.
        final String sender = userOf(p.getSenderId(), topic);
        final int contentType = p.getContentsType().getCode();
        // The own message came back on the room topic. publishMessage already stored it, so only
        // the echo is reported.
        if (sender.equals(myId)) {
            dispatch(new Event() {
                public void fire(ChatRepositoryListener l) {
                    l.onChatMessageEchoed(topic, contentType, p.getMessageId(), p.getContents(), p.getTimestamp());
                }
            });
            return;
        }
        // msgType 1 marks a chat message, and fromType gives the object to fill for the content
        // type.
        final TTTalkContent.ChatMessage message = newMessage(TTTalkContent.ChatMessage.fromType(contentType), topic, 1, contentType,
                p.getMessageId(), sender, p.getTimestamp(), p.getContents());
        // Stored before listeners hear of it, so a screen that reloads from the store already sees
        // it.
        store(message, p.getContents());
        arrived(message);
    }

    private void onInvite(final String topic, final String sender, String messageId, String content, final long time, String myId) throws Exception {
        JSONObject json = new JSONObject(content);
        JSONObject info = json.optJSONObject("chatRoomInfo");
        // The room is parsed for the device user from the invite's chatRoomInfo when there is one.
        final TTTalkContent.ChatRoom room = info != null ? new ChatRoomPostResponse(myId).parseObject(info).room : null;
        if (room != null && TextUtils.isEmpty(room.topic)) room.topic = topic;
        boolean invited = false;
        JSONArray ids = json.optJSONArray("inviteUserIds");
        // The device user counts as invited if its id appears anywhere in inviteUserIds.
        for (int i = 0; ids != null && i < ids.length(); i++) invited |= myId.equals(ids.optString(i));
        // an invite to a room not yet followed, received on the user's own topic
        final String roomTopic = room != null ? room.topic : topic;
        // Only an invitee subscribes, to the room topic named in the invite or else the topic it
        // arrived on.
        if (invited) subscribe(roomTopic);
        // the room may not be stored yet: resolve the sender through the members of the invite
        String resolved = sender;
        TTTalkContent.UserInfo inviter = null;
        if (room != null && room.getMembers() != null) {
            for (TTTalkContent.UserInfo u : room.getMembers()) {
                // Matched by wire id, so a numeric sender id maps back to the member's full id;
                // the last matching member wins.
                if (u.userId != null && wireId(u.userId) == wireId(sender)) {
                    resolved = u.userId;
                    inviter = u;
                }
            }
        }
        final String from = resolved;

        // An own invite is reported without a stored message, with "3" as the type and the
        // fixed-header time in the message id argument.
        if (sender.equals(myId)) {
            dispatch(new Event() {
                public void fire(ChatRepositoryListener l) {
                    l.onNoticeInviteRoomNoMessage(roomTopic, "3", time, room);
                }
            });
            return;
        }
        // Stored as msgType 3 with content type 1, keyed by the invite's message id, with the raw
        // invite JSON as contents.
        final TTTalkContent.ChatMessage notice = newMessage(new TTTalkContent.OutgoingMessage(), roomTopic, 3, 1, messageId, from, time, content);
        // Name and thumbnail come from the invite's member list only when the user store did not
        // know the sender.
        if (inviter != null && notice.senderName == null) {
            notice.senderName = inviter.name;
            notice.senderThumbUrl = inviter.thumbUrl;
        }
        store(notice, content);
        dispatch(new Event() {
            public void fire(ChatRepositoryListener l) {
                l.onRoomInvited(roomTopic, from, time, room);
                l.onNoticeInviteRoomArrived(roomTopic, room, notice);
            }
        });
    }

    private void onAdmission(final String topic, final String sender, final String content, final long time, String myId) throws Exception {
        // Own admissions and own video calls are ignored.
        if (sender.equals(myId)) return;
        JSONObject json = new JSONObject(content);
        if (json.has("teleFaceSchema")) {
            // an incoming video call: open the call screen
            TTTalkContent.UserInfo caller = TTTalkContent.ContentStore.getInstance().getUserInfo(sender);
            // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK,
            // which is set next.
            Intent intent = new Intent(context, TelefaceActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("SCHEMA_VIDEO_CALLING_SCHEMA", json.optString("teleFaceSchema"));
            intent.putExtra("SCHEMA_VIDEO_CALLING_SENDERNAME", json.optString("senderName"));
            // The caller's thumbnail comes from the user store, and an unknown caller gives null.
            intent.putExtra("SCHEMA_VIDEO_CALLING_IMGURL", caller != null ? (String) caller.thumbUrl : null);
            context.startActivity(intent);
            return;
        }
        JSONObject info = json.optJSONObject("chatRoomInfo");
        // An admission with neither a call schema nor room info is dropped.
        if (info == null) return;
        final TTTalkContent.ChatRoom room = new ChatRoomPostResponse(myId).parseObject(info).room;
        // Falls back to the topic it arrived on when the room info names none, and then follows
        // that topic.
        if (TextUtils.isEmpty(room.topic)) room.topic = topic;
        subscribe(room.topic);
        dispatch(new Event() {
            public void fire(ChatRepositoryListener l) {
                l.onRoomRenamed(room.topic, sender, room, content);
                // Reported both as a rename and as a no-message notice of type "4".
                l.onNoticeInviteRoomNoMessage(room.topic, "4", time, room);
            }
        });
    }

    private void onLeave(final String topic, final String sender, final String messageId, String content, long time, String myId) {
        if (sender.equals(myId)) {
            // left on another device of the same user
            leaveChat(topic);
            return;
        }
        // The leaver is removed, matched by full user id, from the member list of the room the
        // content store returns.
        final TTTalkContent.ChatRoom room = TTTalkContent.ContentStore.getInstance().getChatRoom(topic);
        if (room != null && room.getMembers() != null) {
            ArrayList<TTTalkContent.UserInfo> members = new ArrayList<>();
            for (TTTalkContent.UserInfo u : room.getMembers()) {
                if (!sender.equals(u.userId)) members.add(u);
            }
            room.setMembers(members);
        }
        // Stored as msgType 5 with content type 1 and the leave's message id.
        final TTTalkContent.ChatMessage notice = newMessage(new TTTalkContent.OutgoingMessage(), topic, 5, 1, messageId, sender, time, content);
        store(notice, content);
        // A room whose member list became empty is also reported as closed; without a stored room
        // nothing is closed.
        final boolean closed = room != null && room.getMembers() != null && room.getMembers().isEmpty();
        dispatch(new Event() {
            public void fire(ChatRepositoryListener l) {
                l.onUserLeft(topic, sender, messageId);
                l.onNoticeExitRoomArrived(topic, sender, room, notice);
                if (closed) l.onNoticeCloseRoomArrived(topic, room);
            }
        });
    }

    /**
     * The server ends this session when the account logged in elsewhere: the key it names is the
     * one this device holds.
     */
    private void onLogout(String accessKey) {
        // A missing key, or one that differs from the stored key, is ignored and leaves this
        // session running.
        if (TextUtils.isEmpty(accessKey) || !accessKey.equals(AppConfig.DeviceInfo.getStoredPassword())) return;
        Logger.warn(TAG, "onLogout - session ended by the server");
        // the client may not be disconnected from its own callback thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        }).start();
        // App state is reset and the login screen opened at once, while the disconnect runs on its
        // own thread.
        AppConfig.DeviceInfo.resetAppState();
        Intent login = TTTalkApplication.AppSettingsProvider.getAppSettings().createLoginIntent(context);
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(login);
    }

    /**
     * Fills the given object in place and returns it. contentType and messageType get the same
     * value, as do timestamp and time, and unreadCount starts at 1.
     */
    private TTTalkContent.ChatMessage newMessage(TTTalkContent.ChatMessage m, String topic, int msgType, int contentType,
                                                 String messageId, String senderId, long timestamp, String contents) {
        m.topic = topic;
        m.msgType = msgType;
        m.contentType = contentType;
        m.messageType = contentType;
        m.messageId = messageId;
        m.senderId = senderId;
        m.timestamp = timestamp;
        m.time = timestamp;
        m.unreadCount = 1;
        m.visible = true;
        // Sender name and thumbnail are taken from the user store when it knows the sender.
        TTTalkContent.UserInfo user = TTTalkContent.ContentStore.getInstance().getUserInfo(senderId);
        if (user != null) {
            m.senderName = user.name;
            m.senderThumbUrl = user.thumbUrl;
        }
        m.setContent(contents);
        return m;
    }

    /**
     * Writes one row per message with read count 0, msg_state 1 and msg_read 0; the contents is
     * passed separately from the message object.
     */
    private void store(TTTalkContent.ChatMessage m, String contents) {
        ContentValues values = new ContentValues();
        values.put("topic", m.topic);
        values.put("msg_type", m.msgType);
        values.put("content_type", m.contentType);
        values.put("msg_id", m.messageId);
        values.put("sender_id", m.senderId);
        values.put("content", contents);
        values.put("msg_time", m.timestamp);
        values.put("count", 0);
        values.put("msg_state", 1);
        values.put("msg_read", 0);
        try {
            context.getContentResolver().insert(TTTalkContent.ChatMessage.CONTENT_URI, values);
        } catch (RuntimeException e) {
            Logger.error(TAG, "store - topic=" + m.topic + ", Exception=" + e.getMessage(), e);
        }
    }

    /** A message of another user arrived: count it unread and notify unless its room is open. */
    private void arrived(final TTTalkContent.ChatMessage message) {
        NotificationController notifications = NotificationController.getInstance(context);
        // With the room on screen no badge or notification is added; listeners are told either
        // way.
        if (!notifications.isChatRoomForeground(message.topic)) {
            AppConfig.BadgeCounter badge = AppConfig.BadgeCounter.getInstance();
            // Adds one unread to the topic's badge and one to the total message badge.
            badge.addCount(message.topic, 1);
            badge.addMessageCount(1);
            notifications.putChatNotification(message);
        }
        // A one-element batch, passed to both arrival callbacks.
        final TTTalkContent.ChatMessage[] batch = {message};
        dispatch(new Event() {
            public void fire(ChatRepositoryListener l) {
                l.onChatMessagesArrived(batch);
                l.onMessagesArrived(batch);
            }
        });
    }

    // ------------------------------------------------------------------ push

    /**
     * A push (from FCM or the broker): remembers its id so it is handled once, shows it and tells
     * the screens.
     */
    public void handlePush(String pushId, int type, String content) {
        // Created without content and then filled from the alarm message below.
        final TTTalkContent.Notification2 n = TTTalkContent.Notification2.create(pushId, type, null);
        // The time is when this device handled the push.
        n.time = System.currentTimeMillis();
        // The contents is the alarm message, as the alarm list has it: its own type is the
        // notification's (1 feed, 3 comment, 4 notice, 5 poll, 8 group request, ...); without one
        // the push type stands.
        if (!TextUtils.isEmpty(content)) n.fromMessage(TTTalkContent.ContentStore.getInstance(), null, content, n.time);
        if (!TextUtils.isEmpty(pushId)) {
            // Only a push with an id is stored; one without an id is still shown and dispatched.
            context.getContentResolver().insert(NOTIFICATION_URI, n.toValues());
        }
        NotificationController notifications = NotificationController.getInstance(context);
        // Types 1, 2, 3 and 15 become general notifications, 4 notices, 5 polls and any other type
        // an alert, so a push of type 8 goes to putAlertNotification.
        switch (n.type) {
            case 1:
            case 2:
            case 3:
            case 15:
                notifications.putNotification(n);
                break;
            case 4:
                notifications.putNoticeNotification(n);
                break;
            case 5:
                notifications.putPollNotification(n);
                break;
            default:
                notifications.putAlertNotification(n);
                break;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An object that implements several of these interfaces gets every matching call,
                // in the order written.
                for (Object l : listeners) {
                    if (l instanceof PushListener) {
                        ((PushListener) l).onPushMessageArrived(n);
                        ((PushListener) l).onPushArrived(n);
                    }
                    if (l instanceof Listener) ((Listener) l).onNotification(n);
                    if (l instanceof ChangeListener) ((ChangeListener) l).onChanged(n);
                    if (l instanceof ReloadListener) ((ReloadListener) l).onReload();
                }
            }
        });
    }

    // ------------------------------------------------------------------ helpers

    static String userTopic(String userId) {
        // User id "42", for example, gives "/user/42".
        return "/user/" + userId;
    }

    /** 32-bit id of a user in payloads: the number itself for numeric ids, else the String hash. */
    static int wireId(String userId) {
        // userId must not be null: parseInt rejects it and hashCode then throws
        // NullPointerException. Text outside the int range, such as "3000000000", fails the parse
        // and takes the hash path.
        try {
            return Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            return userId.hashCode();
        }
    }

    /** The user behind a payload sender id: the device user or a member of the topic's room. */
    private String userOf(int id, String topic) {
        // Checked first against the device user, then against the members of the topic's stored
        // room.
        String myId = AppConfig.DeviceInfo.getEmail();
        if (myId != null && wireId(myId) == id) return myId;
        TTTalkContent.ChatRoom room = TTTalkContent.ContentStore.getInstance().getChatRoom(topic);
        if (room != null && room.getMembers() != null) {
            for (TTTalkContent.UserInfo u : room.getMembers()) {
                // The first matching member wins.
                if (u.userId != null && wireId(u.userId) == id) return u.userId;
            }
        }
        // With no stored room or no match, the id comes back as decimal text, such as "96354".
        return Integer.toString(id);
    }

    /** Records a reader of an own message (the members the read-count popup lists). */
    private void storeReader(String topic, String messageId, String userId) {
        ContentValues values = new ContentValues();
        values.put("topic", topic);
        values.put("msg_id", messageId);
        values.put("reader_id", userId);
        // msg_time is when this device learned of the read, not when the message was sent.
        values.put("msg_time", System.currentTimeMillis());
        try {
            context.getContentResolver().insert(READER_URI, values);
        } catch (RuntimeException e) {
            Logger.error(TAG, "storeReader - topic=" + topic + ", Exception=" + e.getMessage(), e);
        }
    }

    private static String newMessageId() {
        // Random version-4 UUIDs, practically unique across devices.
        return UUID.randomUUID().toString();
    }

    /** Starts read tracking of an own message; its first readers are the users present. */
    private void track(String topic, String messageId, String[] readerIds) {
        // Messages without a topic or an id are not tracked.
        if (TextUtils.isEmpty(topic) || TextUtils.isEmpty(messageId)) return;
        synchronized (readers) {
            LinkedHashMap<String, Set<String>> sent = readers.get(topic);
            if (sent == null) {
                sent = new LinkedHashMap<>();
                readers.put(topic, sent);
            }
            HashSet<String> read = new HashSet<>();
            // The reader ids given with the message are its first readers and are stored right
            // away.
            if (readerIds != null) for (String id : readerIds) read.add(id);
            // Putting an id that is already tracked replaces its readers but keeps its place in
            // the insertion order.
            sent.put(messageId, read);
            for (String id : read) storeReader(topic, messageId, id);
            Iterator<String> oldest = sent.keySet().iterator();
            // Evicts from the front of the insertion order until 200 remain, so the 201st tracked
            // message removes the first.
            while (sent.size() > TRACKED_PER_TOPIC) {
                oldest.next();
                oldest.remove();
            }
        }
    }

    /**
     * A user entered the room and so read every tracked own message of it. Returns the new read
     * count of each message this changed, or null if none, and stores the counts.
     */
    private HashMap<String, Integer> markReadBy(String topic, String userId) {
        HashMap<String, Integer> changed = new HashMap<>();
        synchronized (readers) {
            LinkedHashMap<String, Set<String>> sent = readers.get(topic);
            if (sent == null) return null;
            for (Map.Entry<String, Set<String>> e : sent.entrySet()) {
                // Set.add is true only for a new reader: readers {a} plus b gives {a, b} and an
                // entry of 2 for that message, while a second entry of b adds nothing.
                if (e.getValue().add(userId)) changed.put(e.getKey(), e.getValue().size());
            }
        }
        // Reader rows and counts are written outside the lock.
        for (String messageId : changed.keySet()) storeReader(topic, messageId, userId);
        try {
            for (Map.Entry<String, Integer> e : changed.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("count", e.getValue());
                // Updates the count column of each changed message, matched by msg_id within the
                // topic.
                context.getContentResolver().update(TTTalkContent.ChatMessage.topicUri(topic), values, "msg_id=?", new String[]{e.getKey()});
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "markReadBy - topic=" + topic + ", Exception=" + e.getMessage(), e);
        }
        // Null also when nothing changed, which tells handle to skip onReadMessageComplete.
        return changed.isEmpty() ? null : changed;
    }
}

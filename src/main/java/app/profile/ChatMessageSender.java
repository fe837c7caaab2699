/*
 * Uploads the file of each photo, video or file chat message, then publishes the message with the
 * uploaded file described in its contents. send prepares each message and calls upload. upload
 * builds the upload request, calls the server, writes the JSON contents from the response, and
 * hands the message to ChatRepository to publish. Each step changes the message's send state
 * through report. report copies the message into two event objects and calls every registered
 * listener on the main thread, so listeners never see the upload or MQTT threads.
 */
package app.profile;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorsatix.mthink.store.TTTalkContent;

import app.http.ProgressUploadCallback;
import app.http.ServerApis;
import app.response.ChatUploadResponse;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.settings.AppConfig;

import chat.ChatRepository;

import debug.Logger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.json.JSONObject;

/**
 * Sends chat messages that carry a file (photo 2, video 3, file 4): uploads the file
 * (POST /rest/file), puts the uploaded file into the message's contents as JSON
 * ({"url","fileName","fileSize","width","height","text"}, the fields ChatUploadMessage reads) and
 * publishes the message on the room's topic. Upload listeners hear start, progress, success and
 * failure of each message. A failed upload is state 5: resending it uploads the file again.
 */
public class ChatMessageSender {
    private static final String TAG = "ChatMessageSender";
    /** messageState / state of an upload: uploading, sent, failed to publish, failed to upload. */
    private static final int STATE_UPLOADING = 3;
    private static final int STATE_SENT = 1;
    private static final int STATE_FAILED = 2;
    private static final int STATE_UPLOAD_FAILED = 5;

    /**
     * Created lazily by the synchronized getInstance, so every caller shares one listener list.
     */
    private static ChatMessageSender instance;

    /**
     * Upload events. The chat room screen listens with the UploadEvent methods, the chatbot screen
     * with the ChattUpload ones; all have empty defaults.
     */
    public interface UploadListener {
        default void onUploadStarted(TTTalkContent.UploadEvent upload) {}

        default void onUploadProgress(TTTalkContent.UploadEvent upload, float progress) {}

        default void onUploadSucceeded(TTTalkContent.UploadEvent upload) {}

        default void onUploadFailed(TTTalkContent.UploadEvent upload) {}

        default void onStartUpload(TTTalkContent.ChattUpload upload) {}

        default void onProgressUpload(TTTalkContent.ChattUpload upload, float progress) {}

        default void onSuccessUpload(TTTalkContent.ChattUpload upload) {}

        default void onFailureUpload(TTTalkContent.ChattUpload upload) {}
    }

    /**
     * Every listener call is posted here, so a listener may touch views whichever thread the
     * upload or publish callback ran on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A copy-on-write list lets a listener add or remove itself inside a callback, because the
     * loop in report walks a snapshot.
     */
    private final CopyOnWriteArrayList<UploadListener> listeners = new CopyOnWriteArrayList<>();

    private ChatMessageSender() {
    }

    public static synchronized ChatMessageSender getInstance() {
        if (instance == null) instance = new ChatMessageSender();
        return instance;
    }

    public void addListener(UploadListener listener) {
        // addIfAbsent keeps a listener that registers twice from hearing every event twice.
        listeners.addIfAbsent(listener);
    }

    public void removeListener(UploadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Same as addListener; both names feed one list.
     */
    public void addUploadListener(UploadListener listener) {
        addListener(listener);
    }

    public void removeUploadListener(UploadListener listener) {
        removeListener(listener);
    }

    /**
     * Same as send.
     */
    public void sendMessages(Context context, int roomType, String senderName, TTTalkContent.ChatMessage[] messages, Set<String> readers) {
        send(context, roomType, senderName, messages, readers);
    }

    /**
     * Uploads and publishes each message; readers are the users present in the room, who count as
     * having read it.
     */
    public void send(Context context, int roomType, String senderName, TTTalkContent.ChatMessage[] messages, Set<String> readers) {
        for (TTTalkContent.ChatMessage message : messages) {
            // Readers are set before the upload starts, so the message published after a
            // successful upload carries them.
            message.setReaders(readers);
            // The publish needs a topic, and report copies it into ChattUpload. A message with no
            // topic gets the one derived from its roomId.
            if (TextUtils.isEmpty(message.topic)) message.topic = TTTalkContent.ChatRoom.topicFromId(message.roomId);
            // The application context outlives any screen, and the upload and publish callbacks
            // keep it.
            upload(context.getApplicationContext(), message);
        }
    }

    private void upload(final Context context, final TTTalkContent.ChatMessage message) {
        final TTTalkContent.ChatUpload upload = new TTTalkContent.ChatUpload();
        final String caption;
        // The class of the message must match messageType: type 2 must be a ChatImageMessage and 3
        // a ChatVideoMessage. Every other type is cast to ChatFileMessage, and a mismatch throws
        // ClassCastException before anything is reported.
        switch (message.messageType) {
            case 2: {
                TTTalkContent.ChatImageMessage m = (TTTalkContent.ChatImageMessage) message;
                upload.contentType = "20";
                upload.fileName = m.fileName;
                upload.filePath = m.filePath;
                upload.width = m.width;
                upload.height = m.height;
                caption = null;
                break;
            }
            case 3: {
                TTTalkContent.ChatVideoMessage m = (TTTalkContent.ChatVideoMessage) message;
                upload.contentType = "30";
                upload.fileName = m.fileName;
                upload.filePath = m.filePath;
                upload.width = m.width;
                upload.height = m.height;
                caption = null;
                break;
            }
            default: {
                TTTalkContent.ChatFileMessage m = (TTTalkContent.ChatFileMessage) message;
                upload.contentType = "40";
                upload.fileName = m.fileName;
                upload.filePath = m.filePath;
                // Only file messages carry a caption; it ends up as the "text" field of the
                // contents.
                caption = m.caption;
                break;
            }
        }
        // One user id is read here and used for both the upload and the publish.
        final String userId = AppConfig.DeviceInfo.getEmail();
        // A state of uploading with progress -1 is the "started" event in report.
        report(message, STATE_UPLOADING, -1f);
        ServerApis.uploadChatFile(context, 0, userId, upload, new ProgressUploadCallback() {
            @Override
            public void onStart(int reqCode, String tag) {
            }

            @Override
            public void onProgress(int reqCode, String tag, float progress) {
                // Progress steps go out with the uploading state; report treats any progress of 0
                // or more as a progress event.
                report(message, STATE_UPLOADING, progress);
            }

            @Override
            public ResponseBase parseResponse(int reqCode, String tag, String response) {
                // The response is parsed as a ChatUploadResponse, which is why onSuccess can cast
                // it.
                return ResponseBase.create(ChatUploadResponse.class, response);
            }

            @Override
            public void onSuccess(int reqCode, String tag, ResponseBase response) {
                ChatUploadResponse uploaded = (ChatUploadResponse) response;
                try {
                    // The contents combine the server's answer (url, original name, size) with the
                    // width and height taken from the local message.
                    JSONObject contents = new JSONObject();
                    contents.put("url", uploaded.webUrl);
                    contents.put("fileName", uploaded.orgFileName);
                    contents.put("fileSize", uploaded.fileSize);
                    contents.put("width", upload.width);
                    contents.put("height", upload.height);
                    // The "text" key is left out entirely when there is no caption, rather than
                    // sent empty.
                    if (!TextUtils.isEmpty(caption)) contents.put("text", caption);
                    // The contents are set before publishing, so the published message carries the
                    // uploaded file's url.
                    message.setContent(contents.toString());
                    ChatRepository.getInstance(context).publishMessage(context, userId, message, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken token) {
                            report(message, STATE_SENT, -1f);
                        }

                        @Override
                        public void onFailure(IMqttToken token, Throwable exception) {
                            // A publish failure is state 2. The message's contents already hold
                            // the uploaded file's data at this point.
                            report(message, STATE_FAILED, -1f);
                        }
                    });
                } catch (Exception e) {
                    Logger.error(TAG, "upload - publish, Exception=" + e.getMessage(), e);
                    report(message, STATE_FAILED, -1f);
                }
            }

            @Override
            public void onFailure(int reqCode, int httpStatus, ErrorResponse error) {
                // report sets state 5 on the message synchronously, before save, so the saved copy
                // records the failed upload.
                report(message, STATE_UPLOAD_FAILED, -1f);
                message.save(context);
            }
        });
    }

    /** Tells the listeners about a message: progress >= 0 is a progress step of a sending one. */
    private void report(TTTalkContent.ChatMessage message, final int state, final float progress) {
        // The state is written to the message now. The listener calls run later on the main thread
        // with the event objects built here.
        message.setSendState(state);
        final TTTalkContent.UploadEvent event = new TTTalkContent.UploadEvent();
        event.messageId = message.messageId;
        event.roomId = message.roomId;
        event.localId = message.localId;
        event.messageState = state;
        final TTTalkContent.ChattUpload upload = new TTTalkContent.ChattUpload();
        upload.topic = message.topic;
        upload.localId = message.localId;
        upload.state = state;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (UploadListener l : listeners) {
                    // The state is checked before progress, so a sent or failed message is never
                    // reported as progress whatever progress holds. Example: report(m, 3, 0.4f)
                    // gives progress events, while report(m, 3, -1f) gives started events.
                    if (state == STATE_SENT) {
                        l.onUploadSucceeded(event);
                        l.onSuccessUpload(upload);
                    } else if (state == STATE_FAILED || state == STATE_UPLOAD_FAILED) {
                        l.onUploadFailed(event);
                        l.onFailureUpload(upload);
                    } else if (progress >= 0f) {
                        l.onUploadProgress(event, progress);
                        l.onProgressUpload(upload, progress);
                    } else {
                        l.onUploadStarted(event);
                        l.onStartUpload(upload);
                    }
                }
            }
        });
    }
}

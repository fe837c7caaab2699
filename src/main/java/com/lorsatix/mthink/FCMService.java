/*
 * Receives Firebase Cloud Messaging callbacks. Data messages are screened for duplicates, passed
 * to the chat repository by numeric type, and then acknowledged to the server. Refreshed tokens
 * are registered with the server and stored. A push id is dropped when the content store already
 * marks it arrived, or when it equals the static lastPushId that pushLock guards across service
 * instances. Token handling clears the stored id first and writes the new token only after the
 * server reports success.
 */
package com.lorsatix.mthink;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.http.ServerApis;
import app.http.UploadCallback;
import app.response.ErrorResponse;
import app.response.ResponseBase;
import app.response.StatusResponse;
import app.settings.AppConfig;
import app.settings2.SettingsStore;

import com.lorsatix.mthink.mqtt.service.MQTTNServiceWatcher;
import com.lorsatix.mthink.store.TTTalkContent;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import debug.LogConfig;
import debug.Logger;

import chat.ChatRepository;

public class FCMService extends FirebaseMessagingService {
    /**
     * Lock for lastPushId. It is static, so every service instance in the process shares the same
     * duplicate check.
     */
    private static Object pushLock = new Object();
    /**
     * Only the single most recent push id is remembered. For ids A, A the second is dropped. For
     * A, B, A the third A passes this check and is stopped only if the content store already lists
     * it as arrived.
     */
    private static String lastPushId = null;

    /**
     * onNewToken calls this with null before the new token is confirmed, and the registration
     * callback calls it with the token after the server accepts it.
     */
    private static void saveRegistrationId(Context context, String pushId) {
        SettingsStore settings = SettingsStore.getInstance(context);
        SharedPreferences.Editor editor = settings.edit();
        settings.setGcmPushId(editor, pushId);
        settings.commitEditor(editor);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String content = null;

        Logger.d("MyFirebaseMsgService", "From: " + message.getFrom());
        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            Logger.d("MyFirebaseMsgService", "Message data payload: " + message.getData());

            String pushId = message.getData().get("id");
            content = message.getData().get("contents");
            // Integer.valueOf throws NumberFormatException when "type" is missing or not numeric.
            // Such a message is logged and ends the method before message.getNotification() runs.
            int type;
            try {
                type = Integer.valueOf(message.getData().get("type"));
            }
            catch (NumberFormatException e) {
                Logger.w("MyFirebaseMsgService", "onMessage - invalid type, pushId=" + pushId + ", content=" + content);
                return;
            }

            if (LogConfig.enabled) {
                LogConfig.log("[FCM] onMessage - pushId=" + pushId + ", type=" + type + ", pushId" + pushId);
            }
            // An empty or null pushId skips this store lookup, and further down it also skips the
            // server acknowledgement.
            if (!TextUtils.isEmpty(pushId) && TTTalkContent.ContentStore.get().hasArrived(pushId)) {
                Logger.w("MyFirebaseMsgService", "onMessage - already arrived pushId=" + pushId + ", type=" + type + ", content=" + content);
                return;
            }

            try {
                // The compare and the update happen under one lock, so two concurrent deliveries
                // of the same id cannot both pass. A null pushId never matches and resets
                // lastPushId to null.
                synchronized(pushLock) {
                    if (lastPushId != null) {
                        if (lastPushId.equals(pushId)) {
                            if (Logger.enabled) Logger.w("MyFirebaseMsgService", "onMessage - already arrived pushId=" + pushId + ", type=" + type + ", content=" + content);
                            return;
                        }
                    }
                    lastPushId = pushId;
                }

                if (Logger.enabled) Logger.d("MyFirebaseMsgService", "onMessage - pushId=" + pushId + ", type=" + type + ", content=" + content);

                // Runs for every push that gets past both duplicate checks, before the type is
                // examined.
                MQTTNServiceWatcher.startReconnectWatcher(this);

                ChatRepository repos = null;
                // Both type groups make the same handlePush call. Any type outside them, such as
                // 10 to 13, is not passed to the repository.
                if (type == 20 || type == 21 || type == 30 || type == 31 || type == 40
                        || type == 50 || type == 80 || type == 90 || type == 70 || type == 71) {
                    repos = ChatRepository.getInstance(this);
                    repos.handlePush(pushId, type, content);
                }
                else if (type == 60 || type == 61 || type == 62 || type == 63 || type == 64) {
                    repos = ChatRepository.getInstance(this);
                    repos.handlePush(pushId, type, content);
                }

                // Every type except 10 to 13 that carries a non-empty pushId is reported through
                // fetchPushDetail, with pushStateListener receiving the result. For example, type
                // 20 is handled and then reported, while type 11 is neither handled nor reported.
                if (!TextUtils.isEmpty(pushId)) {
                    if (type != 10 &&
                            type != 11 &&
                            type != 12 &&
                            type != 13) {
                        if (Logger.enabled) Logger.w("MyFirebaseMsgService", "ServerAPIs.requestPushState - pushId=" + pushId);
                        ServerApis.fetchPushDetail(this, 0, AppConfig.AccountInfo.getUsername(), pushId, 8, pushStateListener);
                    }
                }
            }
            catch (Exception e) {
                // Any exception from the routing or the server call is logged with the push fields
                // and not rethrown, and lastPushId stays set to this id.
                Logger.e("MyFirebaseMsgService", "onMessage - Exception=" + e.getMessage() + ", pushId=" + pushId + ", type=" + type + ", content=" + content, e);
            }
        }
        message.getNotification();
    }

    /**
     * Shared callback for the push acknowledgement. It only logs, so neither outcome changes local
     * state.
     */
    private UploadCallback pushStateListener = new UploadCallback() {

        @Override
        public void onStart(int mode, String url) {
        }

        @Override
        public void onSuccess(int mode, String url, ResponseBase response) {
            // The cast holds because parseResponse below builds the response as a StatusResponse.
            StatusResponse msg = (StatusResponse)response;
            if (!msg.isFailed() && msg.isSuccess()) {
                if (Logger.enabled) Logger.d("MyFirebaseMsgService", "requestPushState - [SUCCESS] state is changed to be arrived");
            }
        }

        @Override
        public void onFailure(int mode, int result, ErrorResponse response) {
            if (Logger.enabled) Logger.w("MyFirebaseMsgService", "requestPushState - [FAILURE] state changed is faliure");
        }

        @Override
        public ResponseBase parseResponse(int mode, String url, String responseString) {
            ResponseBase msg = ResponseBase.create(StatusResponse.class, responseString);
            return msg;
        }
    };

    @Override
    public void onNewToken(String token) {
        Logger.d("MyFirebaseMsgService", "Refreshed token: " + token);

        // The stored id is cleared first. It is written again only by the registration callback
        // after a successful status, and never when no credentials exist.
        saveRegistrationId(this, null);
        if (AppConfig.DeviceInfo.hasCredentials()) {
            sendRegistrationToServer(token);
        }
    }

    /**
     * Sends the new token to the server and stores it once the server accepted it.
     *
     * @param pushId The new token.
     */
    private void sendRegistrationToServer(final String pushId) {
        // Captures the service, because inside the anonymous callback this refers to the callback
        // rather than a Context.
        final FCMService context = this;

        ServerApis.registerDeviceToken(this, 0,
                AppConfig.DeviceInfo.getEmail(),
                pushId,
                new UploadCallback() {
                    @Override
                    public void onStart(int mode, String url) {
                    }

                    @Override
                    public void onSuccess(int mode, String url, ResponseBase response) {
                        StatusResponse msg = (StatusResponse)response;
                        // Only a successful status stores the token. Otherwise the stored id stays
                        // null, as onNewToken left it.
                        if (msg.isSuccess()) {
                            saveRegistrationId(context, pushId);
                        }
                    }

                    @Override
                    public void onFailure(int mode, int result, ErrorResponse response) {
                        // A failed registration is only logged and is not retried here.
                        Logger.d("MyFirebaseMsgService", "sendRegistrationToServer - onHttpSendFailure - Exception=" + response.message);
                    }

                    @Override
                    public ResponseBase parseResponse(int mode, String url, String responseString) {
                        ResponseBase msg = ResponseBase.create(StatusResponse.class, responseString);
                        return msg;
                    }
                });
    }
}

/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService
 * (firebase-messaging is not served on Maven Central, and the push host that drives it can't be
 * had here). Written from FCMService, which overrides onMessageReceived and onNewToken. The host
 * delivers by starting the service (declared with an intent filter for ACTION_MESSAGE):
 * - ACTION_MESSAGE with the push as the Intent's extras (see RemoteMessage for the layout) calls
 *   onMessageReceived with that message;
 * - ACTION_NEW_TOKEN replaces the token of FirebaseInstanceId and calls onNewToken with the new one.
 * Each is handled on the service's thread, then the service stops itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_MESSAGE.equals(action)) {
            Bundle extras = intent.getExtras();
            // This runs on the main thread, as onStartCommand does, while Firebase calls
            // onMessageReceived on a background thread.
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        } else if (ACTION_NEW_TOKEN.equals(action)) {
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            instanceId.deleteInstanceId();
            onNewToken(instanceId.getInstanceId().getResult().getToken());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each push the host delivers. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** Called when the host has replaced the push token. */
    public void onNewToken(String token) {
    }
}

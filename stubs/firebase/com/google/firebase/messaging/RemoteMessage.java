/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage (the
 * firebase-messaging versions looked up were not served on Maven Central). Written from
 * fcm.message.RemoteMessageCreator, which serves as its CREATOR: a message holds the Bundle read
 * from SafeParcel field 2 and writes itself back in that layout. Written from FCMService: the
 * getters read that Bundle as the host delivers a push: "from" is the sender,
 * "gcm.notification.title" / "gcm.notification.body" the notification part, other keys starting
 * "google." or "gcm." and "collapse_key" / "message_type" are the host's own, and every other
 * String entry is the data payload.
 */
package com.google.firebase.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.HashMap;
import java.util.Map;

import fcm.message.RemoteMessageCreator;

public final class RemoteMessage implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<RemoteMessage> CREATOR = new RemoteMessageCreator();

    final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The data payload: the Bundle's String entries that are not the host's own. */
    public Map<String, String> getData() {
        if (data == null) {
            Map<String, String> map = new HashMap<>();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                            && !key.equals("from") && !key.equals("collapse_key") && !key.equals("message_type")) {
                        map.put(key, (String) value);
                    }
                }
            }
            data = map;
        }
        return data;
    }

    /** The sender of the message. */
    public String getFrom() {
        return bundle != null ? bundle.getString("from") : null;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        if (bundle == null || (bundle.getString("gcm.notification.title") == null
                && bundle.getString("gcm.notification.body") == null)) {
            return null;
        }
        return new Notification(bundle.getString("gcm.notification.title"), bundle.getString("gcm.notification.body"));
    }

    /**
     * This Notification carries only a title and a body, while Firebase's also has an icon, a tag,
     * a click action, a colour, a sound and other fields.
     */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeBundle(out, 2, bundle, false);
        SafeParcelWriter.finishObjectHeader(out, start);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

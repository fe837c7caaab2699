/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage (the
 * firebase-messaging versions looked up were not served on Maven Central). Written from
 * fcm.message.RemoteMessageCreator: a message holds the Bundle read from SafeParcel field 2 and
 * writes itself back in that layout.
 */
package com.google.firebase.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class RemoteMessage implements Parcelable {
    final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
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

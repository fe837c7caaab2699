/*
 * Stand-in for Google Play services measurement's internal event parcel zzex
 * (play-services-measurement is not served on Maven Central, and its internal names are obfuscated).
 * Written from its callers: proto.EventParcelCreator builds it from SafeParcel fields 2 to 5 (name,
 * parameters, origin, timestamp) and serves as its CREATOR; it writes itself back in that layout.
 */
package com.google.android.gms.internal.measurement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import proto.EventParcelCreator;

public final class zzex implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Creator<zzex> CREATOR = new EventParcelCreator();

    public final String name;
    public final zzeu params;
    public final String origin;
    public final long timestamp;

    public zzex(String name, zzeu params, String origin, long timestamp) {
        this.name = name;
        this.params = params;
        this.origin = origin;
        this.timestamp = timestamp;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeString(out, 2, name, false);
        SafeParcelWriter.writeParcelable(out, 3, params, flags, false);
        SafeParcelWriter.writeString(out, 4, origin, false);
        SafeParcelWriter.writeLong(out, 5, timestamp);
        SafeParcelWriter.finishObjectHeader(out, start);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

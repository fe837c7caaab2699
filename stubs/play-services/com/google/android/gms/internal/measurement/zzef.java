/*
 * Stand-in for Google Play services measurement's internal conditional user property parcel zzef
 * (play-services-measurement is not served on Maven Central, and its internal names are obfuscated).
 * The project only passes it through MeasurementService's binder and reads none of its fields, so it
 * carries none: it writes an empty SafeParcel object and, when read, skips one whole object.
 */
package com.google.android.gms.internal.measurement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class zzef implements Parcelable {
    public static final Creator<zzef> CREATOR = new Creator<zzef>() {
        @Override
        public zzef createFromParcel(Parcel in) {
            // Every field of the incoming object is skipped, so an instance sent back out through
            // writeToParcel is empty, whatever it was read from.
            in.setDataPosition(SafeParcelReader.validateObjectHeader(in));
            return new zzef();
        }

        @Override
        public zzef[] newArray(int size) {
            return new zzef[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        SafeParcelWriter.finishObjectHeader(out, SafeParcelWriter.beginObjectHeader(out));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

/*
 * Stand-in for Google Play services measurement's internal user property parcel zzka
 * (play-services-measurement is not served on Maven Central, and its internal names are obfuscated).
 * The project only passes it through MeasurementService's binder and reads none of its fields, so it
 * carries none: it writes an empty SafeParcel object and, when read, skips one whole object.
 */
package com.google.android.gms.internal.measurement;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class zzka implements Parcelable {
    public static final Creator<zzka> CREATOR = new Creator<zzka>() {
        @Override
        public zzka createFromParcel(Parcel in) {
            // Every field of the incoming object is skipped, so an instance sent back out through
            // writeToParcel is empty, whatever it was read from.
            in.setDataPosition(SafeParcelReader.validateObjectHeader(in));
            return new zzka();
        }

        @Override
        public zzka[] newArray(int size) {
            return new zzka[size];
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

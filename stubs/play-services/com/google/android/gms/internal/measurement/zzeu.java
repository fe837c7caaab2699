/*
 * Stand-in for Google Play services measurement's internal event parameters parcel zzeu
 * (play-services-measurement is not served on Maven Central, and its internal names are obfuscated).
 * Written from proto.EventParcelCreator, which reads it with CREATOR: a SafeParcel object whose field 2
 * is the parameters Bundle; other fields are skipped.
 */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class zzeu implements Parcelable {
    public static final Creator<zzeu> CREATOR = new Creator<zzeu>() {
        @Override
        public zzeu createFromParcel(Parcel in) {
            Bundle bundle = null;
            int end = SafeParcelReader.validateObjectHeader(in);
            while (in.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(in);
                if (SafeParcelReader.getFieldId(header) == 2) {
                    bundle = SafeParcelReader.createBundle(in, header);
                } else {
                    // Dropped fields are not kept, so writeToParcel writes back field 2 alone.
                    SafeParcelReader.skipUnknownField(in, header);
                }
            }
            SafeParcelReader.ensureAtEnd(in, end);
            return new zzeu(bundle);
        }

        @Override
        public zzeu[] newArray(int size) {
            return new zzeu[size];
        }
    };

    private final Bundle bundle;

    public zzeu(Bundle bundle) {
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

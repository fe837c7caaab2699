/*
 * Rebuilds a zzex from a safe-parcelable Parcel by walking its field headers up to the object's
 * end position. It collects fields 2 to 5 and passes them to the zzex constructor, while newArray
 * supplies typed arrays for Parcel's array reading.
 */
package proto;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.measurement.zzeu;
import com.google.android.gms.internal.measurement.zzex;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class EventParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String name = null;
        zzeu params = null;
        String origin = null;
        long timestamp = 0;
        // Reads the object header and returns the absolute position where this object's data ends,
        // so the loop stops there even if more data follows in the parcel.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    name = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    params = (zzeu) SafeParcelReader.createParcelable(parcel, header, zzeu.CREATOR);
                    break;
                case 4:
                    origin = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    timestamp = SafeParcelReader.readLong(parcel, header);
                    break;
                default:
                    // Unknown field ids are skipped by their encoded length, so extra fields from
                    // a newer writer do not break this reader; fields missing from the parcel keep
                    // their null or zero defaults.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Fails if reading did not stop exactly at the object's end, which signals a malformed
        // parcel.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzex(name, params, origin, timestamp);
    }

    @Override
    public final Object[] newArray(int i) {
        return new zzex[i];
    }
}

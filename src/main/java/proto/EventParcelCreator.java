package proto;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.measurement.zzeu;
import com.google.android.gms.internal.measurement.zzex;

import parcel.ParcelReader;

public final class EventParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        String name = null;
        zzeu params = null;
        String origin = null;
        long timestamp = 0;
        // Fields are read by id until the end given by the header. Ids other than 2 to 5 are
        // skipped, and a missing field stays null or 0.
        int end = ParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 2:
                    name = ParcelReader.createString(parcel, header);
                    break;
                case 3:
                    params = (zzeu) ParcelReader.createParcelable(parcel, header, zzeu.CREATOR);
                    break;
                case 4:
                    origin = ParcelReader.createString(parcel, header);
                    break;
                case 5:
                    timestamp = ParcelReader.readLong(parcel, header);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzex(name, params, origin, timestamp);
    }

    @Override
    public final Object[] newArray(int i) {
        // Returns a zzex array of the requested length, with all entries null.
        return new zzex[i];
    }
}

/*
 * Stand-in for the binder parcel helper of Play services' generated AIDL code (an obfuscated internal
 * class that no registry serves). Written from this package's callers: a Parcelable goes as a 0/1
 * presence int followed by its own fields, and a boolean as an int.
 */
package proto;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelHelper {
    private ParcelHelper() {
    }

    static void writeParcelable(Parcel parcel, Parcelable value) {
        parcel.writeTypedObject(value, 0);
    }

    static <T> T readTyped(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readTypedObject(creator);
    }

    static boolean readBoolean(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}

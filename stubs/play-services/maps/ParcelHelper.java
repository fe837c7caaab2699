/*
 * Stand-in for the binder parcel helper of Play services maps' generated AIDL code (an obfuscated
 * internal class that no registry serves). Written from MarkerDelegateProxy: an interface goes as its
 * binder (null for none), and a boolean as an int.
 */
package maps;

import android.os.IInterface;
import android.os.Parcel;

final class ParcelHelper {
    private ParcelHelper() {
    }

    static void writeStrongInterface(Parcel parcel, IInterface value) {
        parcel.writeStrongInterface(value);
    }

    static boolean readBoolean(Parcel parcel) {
        return parcel.readInt() != 0;
    }
}

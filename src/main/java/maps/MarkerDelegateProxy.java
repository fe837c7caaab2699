/*
 * Client proxy for MarkerDelegate: each method sends a fixed transaction code, which must match
 * the numbering the remote side uses.
 */
package maps;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class MarkerDelegateProxy extends BaseProxy implements MarkerDelegate {
	public final int hashCodeRemote() throws RemoteException {
		// The reply holds one int after the exception header; it is read before the reply parcel
		// is recycled.
		Parcel parcel = transactAndReadException(17, obtainAndWriteInterfaceToken());
		int readInt = parcel.readInt();
		parcel.recycle();
		return readInt;
	}

	public final boolean equalsRemote(MarkerDelegate markerDelegate) throws RemoteException {
		Parcel obtainAndWriteInterfaceToken = obtainAndWriteInterfaceToken();
		// The other marker is written after the interface token, and the reply's boolean is read
		// through ParcelHelper.
		ParcelHelper.writeStrongInterface(obtainAndWriteInterfaceToken, markerDelegate);
		Parcel transactAndReadException = transactAndReadException(16, obtainAndWriteInterfaceToken);
		boolean f = ParcelHelper.readBoolean(transactAndReadException);
		transactAndReadException.recycle();
		return f;
	}

	public final void remove() throws RemoteException {
		transactVoid(11, obtainAndWriteInterfaceToken());
	}

	MarkerDelegateProxy(IBinder iBinder) {
		super(iBinder, "com.google.android.gms.maps.model.internal.IMarkerDelegate");
	}
}

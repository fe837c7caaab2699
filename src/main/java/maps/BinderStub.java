/*
 * Server-side base that registers itself under a descriptor, so that same-process lookups find
 * this object. It checks each incoming call before dispatching it.
 */
package maps;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface {
	protected BinderStub(String descriptor) {
		attachInterface(this, descriptor);
	}

	/**
	 * Codes above 16777215 go to Binder's own handling first. Lower codes must carry the matching
	 * interface token, or enforceInterface throws before dispatch.
	 */
	public final boolean onTransact(int method, Parcel parcel, Parcel parcel2, int flags) throws RemoteException {
		if (method > 16777215) {
			if (super.onTransact(method, parcel, parcel2, flags))
				return true;
		}
		else
			parcel.enforceInterface(getInterfaceDescriptor());

		return dispatchTransact(method, parcel, parcel2, flags);

	}

	protected boolean dispatchTransact(int method, Parcel parcel, Parcel parcel2, int flags) {
		throw null;
	}

	public final IBinder asBinder() {
		return this;
	}

}

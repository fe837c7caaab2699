/*
 * Base for client-side binder proxies. It keeps the remote binder and the interface descriptor. A
 * call builds a parcel with obtainAndWriteInterfaceToken, adds its arguments, then sends it with
 * transactAndReadException or transactVoid. Either one rethrows any exception the remote side
 * wrote into the reply.
 */
package maps;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BaseProxy implements IInterface {
	private final IBinder binder;
	private final String descriptor;

	/**
	 * Synchronous call; the request parcel is always recycled. The reply is returned just past its
	 * exception header and the caller must recycle it; on a runtime exception the reply is
	 * recycled here before rethrowing.
	 */
	protected final Parcel transactAndReadException(int method, Parcel parcel)
			throws RemoteException {
		Parcel res = Parcel.obtain();
		try {
			binder.transact(method, parcel, res, 0);
			res.readException();
		} catch (RuntimeException e) {
			res.recycle();
			throw e;
		} finally {
			parcel.recycle();
		}
		return res;
	}

	protected final Parcel obtainAndWriteInterfaceToken() {
		Parcel parcel = Parcel.obtain();
		parcel.writeInterfaceToken(descriptor);
		return parcel;
	}

	/**
	 * For calls with no result: both the request and the reply are recycled here.
	 */
	protected final void transactVoid(int i, Parcel parcel)
			throws RemoteException {
		Parcel res = Parcel.obtain();
		try {
			binder.transact(i, parcel, res, 0);
			res.readException();
		} finally {
			parcel.recycle();
			res.recycle();
		}
	}

	protected BaseProxy(IBinder iBinder, String interfaceDescriptor) {
		this.binder = iBinder;
		this.descriptor = interfaceDescriptor;
	}

	public final IBinder asBinder() {
		return binder;
	}
}

/*
 * Server-side binder base that registers itself under its descriptor and routes incoming
 * transactions. Codes above 0xffffff, the last user transaction code, go to Binder's built-in
 * handling. Lower codes must carry the matching interface token, which enforceInterface checks,
 * and are then passed to dispatchTransaction, as are built-in codes that Binder does not handle.
 */
package proto;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String interfaceDescriptor) {
        attachInterface(this, interfaceDescriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled;
        if (code > 0xffffff) {
            handled = super.onTransact(code, data, reply, flags);
        } else {
            data.enforceInterface(getInterfaceDescriptor());
            handled = false;
        }
        if (handled) {
            return true;
        }
        return dispatchTransaction(code, data, reply, flags);
    }

    // Subclasses handle their own transaction codes here.
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        throw null;
    }
}

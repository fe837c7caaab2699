/*
 * Client side of a binder interface: it holds the remote IBinder and interface descriptor, builds
 * request parcels that start with the descriptor token, and sends transactions. Callers obtain a
 * parcel, write their arguments, then call transactForResult or transactOneway, and both of those
 * recycle the request parcel.
 */
package proto;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder remote, String descriptor) {
        this.binder = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    protected final Parcel obtainRequestParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    protected final Parcel transactForResult(int code, Parcel data) {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            // Rethrows any exception the remote side recorded in the reply.
            reply.readException();
        } catch (RuntimeException e) {
            // On failure the reply is recycled before rethrowing; on success the caller owns it
            // and must recycle it.
            reply.recycle();
            throw e;
        } catch (RemoteException e) {
            // RemoteException is checked, so it is rethrown unchecked; sneakyThrow never returns,
            // and the throw keyword only satisfies the compiler.
            throw sneakyThrow(e);
        } finally {
            data.recycle();
        }
        return reply;
    }

    protected final void transactOneway(int code, Parcel data) {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            reply.readException();
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

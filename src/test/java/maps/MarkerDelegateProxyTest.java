/*
 * Checks MarkerDelegateStub and its proxy against a hand-written Binder. Each call on the proxy
 * must become a transaction with the matching code and interface token. Each reply must be read
 * back as the return value, and an exception written into a reply must reach the caller.
 * asInterface must give null, the local object, or a proxy.
 */
package maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkerDelegateProxyTest {
    /**
     * enforceInterface in the fake binder throws unless the proxy writes this same descriptor as
     * its interface token.
     */
    private static final String DESCRIPTOR = "com.google.android.gms.maps.model.internal.IMarkerDelegate";

    /** The remote marker: answers its hash, compares the binder it is sent, and refuses removal. */
    private final Binder remote = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 17:
                    reply.writeNoException();
                    reply.writeInt(4711);
                    return true;
                case 16:
                    // The proxy must send the other marker's binder; only the fake's own binder
                    // compares equal here.
                    boolean same = data.readStrongBinder() == this;
                    reply.writeNoException();
                    reply.writeInt(same ? 1 : 0);
                    return true;
                case 11:
                    // writeException puts the exception into the reply, and the caller's
                    // readException throws it again as an IllegalStateException.
                    reply.writeException(new IllegalStateException("marker gone"));
                    return true;
                default:
                    return false;
            }
        }
    };

    @Test
    public void proxyCarriesMarkerCallsThroughTheBinder() throws RemoteException {
        MarkerDelegate marker = MarkerDelegateStub.asInterface(remote);

        assertSame(remote, marker.asBinder());
        assertEquals(4711, marker.hashCodeRemote());
        assertTrue(marker.equalsRemote(marker));
        // A proxy over a fresh Binder sends that binder instead, so the fake answers 0 and
        // equalsRemote gives false.
        assertFalse(marker.equalsRemote(MarkerDelegateStub.asInterface(new Binder())));
        assertThrows(IllegalStateException.class, marker::remove);
    }

    @Test
    public void asInterfaceGivesNullTheLocalObjectOrAProxy() {
        Binder local = new Binder();
        MarkerDelegate own = new MarkerDelegate() {
            public int hashCodeRemote() { return 0; }
            public boolean equalsRemote(MarkerDelegate other) { return false; }
            public void remove() { }
            public IBinder asBinder() { return local; }
        };
        // With the interface attached, queryLocalInterface on local gives own, so asInterface
        // hands it back without wrapping it.
        local.attachInterface(own, DESCRIPTOR);

        assertNull(MarkerDelegateStub.asInterface(null));
        assertSame(own, MarkerDelegateStub.asInterface(local));
        assertTrue(MarkerDelegateStub.asInterface(remote) instanceof MarkerDelegateProxy);
    }
}

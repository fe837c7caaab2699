/*
 * Turns an IBinder into an InstallReferrerInterface. A null binder gives null, and an object in
 * the same process registered under the service descriptor is returned directly; any other binder
 * is wrapped in an InstallReferrerClient proxy.
 */
package proto;

import android.os.IBinder;
import android.os.IInterface;

public abstract class InstallReferrerStub extends RemoteStub implements InstallReferrerInterface {
    protected InstallReferrerStub() {
        super(null);
    }

    public static InstallReferrerInterface asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
        if (local instanceof InstallReferrerInterface) {
            return (InstallReferrerInterface) local;
        }
        return new InstallReferrerClient(binder);
    }
}

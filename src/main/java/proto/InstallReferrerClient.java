/*
 * Client-side proxy that sends getInstallReferrer across a binder as transaction 1, writing the
 * request Bundle after the interface token and reading a Bundle back.
 */
package proto;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

public final class InstallReferrerClient extends RemoteProxy implements InstallReferrerInterface {
    InstallReferrerClient(IBinder binder) {
        super(binder, "com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
    }

    @Override
    public final Bundle getInstallReferrer(Bundle params) {
        Parcel data = obtainRequestParcel();
        ParcelHelper.writeParcelable(data, params);
        Parcel reply = transactForResult(1, data);
        Bundle result = ParcelHelper.readTyped(reply, Bundle.CREATOR);
        // The reply parcel belongs to this method and is recycled after reading; the request
        // parcel is recycled inside transactForResult.
        reply.recycle();
        return result;
    }
}

/*
 * Exercises two binder interfaces with no real service behind them.
 * InstallReferrerStub.asInterface wraps a fake Binder whose replies reveal what the client sent. A
 * MeasurementServiceStub subclass records which method each transaction reached. Both sides rely
 * on the interface token, the transaction code, the order of arguments in the parcel, and the
 * no-exception marker that starts each reply.
 */
package proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.measurement.zzeb;
import com.google.android.gms.internal.measurement.zzef;
import com.google.android.gms.internal.measurement.zzex;
import com.google.android.gms.internal.measurement.zzka;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteBindersTest {
    /**
     * The fake referrer service checks REFERRER with enforceInterface. MEASUREMENT is the token
     * request() writes at the start of every measurement transaction.
     */
    private static final String REFERRER = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";
    private static final String MEASUREMENT = "com.google.android.gms.measurement.internal.IMeasurementService";

    @Test
    public void installReferrerClientSendsParamsAndReadsTheReply() {
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(REFERRER);
                // readTypedObject expects the presence marker that writeTypedObject puts before
                // the bundle, so the client must send its Bundle that way.
                String packageName = data.readTypedObject(Bundle.CREATOR).getString("package_name");
                if (packageName == null) {
                    // The exception goes into the reply, and the client throws it again; the
                    // assertThrows below relies on that.
                    reply.writeException(new IllegalStateException("no package"));
                    return true;
                }
                Bundle result = new Bundle();
                // Putting the code into the answer lets the test see which transaction code the
                // client used.
                result.putString("install_referrer", code + ":" + packageName);
                reply.writeNoException();
                reply.writeTypedObject(result, 0);
                return true;
            }
        };
        InstallReferrerInterface client = InstallReferrerStub.asInterface(service);
        Bundle params = new Bundle();
        params.putString("package_name", "com.example");

        // "1:com.example" shows that the client sends code 1 and the package name from its Bundle.
        assertEquals("1:com.example", client.getInstallReferrer(params).getString("install_referrer"));
        assertThrows(IllegalStateException.class, () -> client.getInstallReferrer(new Bundle()));
    }

    @Test
    public void measurementStubReadsArgumentsInOrderAndRepliesAfterTheNoExceptionMarker() throws RemoteException {
        RecordingService service = new RecordingService();

        Parcel data = request();
        // zzex takes name, params, origin and timestamp in that order, which matches "logEvent
        // open app 7" below.
        data.writeTypedObject(new zzex("open", null, "app", 7L), 0);
        data.writeTypedObject(new zzeb(), 0);
        Parcel reply = Parcel.obtain();
        assertTrue(service.transact(1, data, reply, 0));
        // readException consumes the no-exception marker, and it would throw if the stub had
        // written an exception instead.
        reply.readException();
        assertEquals("logEvent open app 7", service.last);

        data = request();
        // Code 10 must read a long and then three strings in exactly this order to produce the
        // recorded text.
        data.writeLong(99L);
        data.writeString("timed");
        data.writeString("labels");
        data.writeString("place");
        service.transact(10, data, Parcel.obtain(), 0);
        assertEquals("recordTimedEvent 99 timed labels place", service.last);

        data = request();
        data.writeTypedObject(new zzeb(), 0);
        reply = Parcel.obtain();
        service.transact(11, data, reply, 0);
        reply.readException();
        // Code 11 writes the marker before the returned string, so the string can be read only
        // after readException.
        assertEquals("instance-1", reply.readString());

        // The stub does not take code 3, so transact answers false.
        assertFalse(service.transact(3, request(), Parcel.obtain(), 0));
    }

    private static Parcel request() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(MEASUREMENT);
        return data;
    }

    /**
     * Only three methods record or return anything; the others are empty or return null. last
     * holds the text of the most recent recorded call.
     */
    private static final class RecordingService extends MeasurementServiceStub {
        String last;

        public void logEvent(zzex event, zzeb appInfo) { last = "logEvent " + event.name + " " + event.origin + " " + event.timestamp; }
        public void recordTimedEvent(long timestamp, String eventName, String labels, String placeId) { last = "recordTimedEvent " + timestamp + " " + eventName + " " + labels + " " + placeId; }
        public String getAppInstanceId(zzeb appInfo) { return "instance-1"; }
        public void clearConditionalProperty(zzef conditionalProperty) { }
        public List<zzka> getUserProperties(zzeb appInfo, boolean includeExtraFields) { return null; }
        public void initializeApp(zzeb appInfo) { }
        public void logEventDirect(zzex event, String eventName, String appPackage) { }
        public byte[] logEventBytes(zzex event, String appPackage) { return null; }
        public void registerApp(zzeb appInfo) { }
        public List<zzef> queryConditionalProperties(String origin, String eventName, zzeb appInfo) { return null; }
        public List<zzef> queryConditionalPropertiesForOrigin(String origin, String eventName, String propertyName) { return null; }
        public List<zzka> queryUserProperties(String origin, String key, boolean includeInternal, zzeb appInfo) { return null; }
        public List<zzka> queryUserPropertiesForOrigin(String origin, String eventName, String propertyName, boolean includeInternal) { return null; }
        public void resetData(zzeb appInfo) { }
        public void setConditionalProperty(zzef conditionalProperty, zzeb appInfo) { }
        public void setUserProperty(zzka userProperty, zzeb appInfo) { }
    }
}

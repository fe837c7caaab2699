/*
 * Server-side binder for the measurement interface. After the base class checks the interface
 * token, dispatchTransaction reads the arguments for the given code from the request parcel in a
 * fixed order, calls the matching abstract method and writes a no-exception marker into the reply.
 * Methods with results then write them as a typed list, byte array or string. Codes 3 and 8, and
 * any code outside 1 to 18, return false so the call is reported as unhandled.
 */
package proto;

import android.os.Parcel;

import com.google.android.gms.internal.measurement.zzeb;
import com.google.android.gms.internal.measurement.zzef;
import com.google.android.gms.internal.measurement.zzex;
import com.google.android.gms.internal.measurement.zzka;

import java.util.List;

public abstract class MeasurementServiceStub extends RemoteStub implements MeasurementService {
    public MeasurementServiceStub() {
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
        // Shared by cases 14 and 15, which both return lists of zzka.
        List<zzka> result;
        switch (code) {
            case 1:
                // Parcel values are read positionally, so they must come off in the order the
                // client wrote them; Java evaluates the arguments left to right, which keeps that
                // order.
                logEvent(ParcelHelper.readTyped(data, zzex.CREATOR), ParcelHelper.readTyped(data, zzeb.CREATOR));
                break;
            case 2:
                setUserProperty(ParcelHelper.readTyped(data, zzka.CREATOR), ParcelHelper.readTyped(data, zzeb.CREATOR));
                break;
            case 4:
                registerApp(ParcelHelper.readTyped(data, zzeb.CREATOR));
                break;
            case 5:
                logEventDirect(ParcelHelper.readTyped(data, zzex.CREATOR), data.readString(), data.readString());
                break;
            case 6:
                resetData(ParcelHelper.readTyped(data, zzeb.CREATOR));
                break;
            case 7:
                List<zzka> result2 = getUserProperties(ParcelHelper.readTyped(data, zzeb.CREATOR), ParcelHelper.readBoolean(data));
                // The marker must precede the result, because the client's readException consumes
                // it before reading the list.
                reply.writeNoException();
                reply.writeTypedList(result2);
                // Returns early so the shared marker after the switch is not written a second
                // time.
                return true;
            case 9:
                byte[] result3 = logEventBytes(ParcelHelper.readTyped(data, zzex.CREATOR), data.readString());
                reply.writeNoException();
                reply.writeByteArray(result3);
                return true;
            case 10:
                recordTimedEvent(data.readLong(), data.readString(), data.readString(), data.readString());
                break;
            case 11:
                String result4 = getAppInstanceId(ParcelHelper.readTyped(data, zzeb.CREATOR));
                reply.writeNoException();
                reply.writeString(result4);
                return true;
            case 12:
                setConditionalProperty(ParcelHelper.readTyped(data, zzef.CREATOR), ParcelHelper.readTyped(data, zzeb.CREATOR));
                break;
            case 13:
                clearConditionalProperty(ParcelHelper.readTyped(data, zzef.CREATOR));
                break;
            case 14:
                result = queryUserProperties(data.readString(), data.readString(), ParcelHelper.readBoolean(data), ParcelHelper.readTyped(data, zzeb.CREATOR));
                reply.writeNoException();
                reply.writeTypedList(result);
                return true;
            case 15:
                result = queryUserPropertiesForOrigin(data.readString(), data.readString(), data.readString(), ParcelHelper.readBoolean(data));
                reply.writeNoException();
                reply.writeTypedList(result);
                return true;
            case 16:
                List<zzef> result5 = queryConditionalProperties(data.readString(), data.readString(), ParcelHelper.readTyped(data, zzeb.CREATOR));
                reply.writeNoException();
                reply.writeTypedList(result5);
                return true;
            case 17:
                List<zzef> result6 = queryConditionalPropertiesForOrigin(data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                reply.writeTypedList(result6);
                return true;
            case 18:
                initializeApp(ParcelHelper.readTyped(data, zzeb.CREATOR));
                break;
            default:
                // For an unknown code nothing is written, and false lets the caller treat the
                // transaction as unrecognized.
                return false;
        }
        // Calls without a result reply with only this marker, which still tells the client the
        // call finished without an exception.
        reply.writeNoException();
        return true;
    }
}

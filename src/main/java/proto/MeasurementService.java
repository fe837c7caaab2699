/*
 * Binder interface whose calls MeasurementServiceStub maps to transaction codes. The stub passes
 * each method's arguments in the order it reads them from the parcel, so changing a signature
 * means changing the stub's reads to match.
 */
package proto;

import android.os.IInterface;

import com.google.android.gms.internal.measurement.zzeb;
import com.google.android.gms.internal.measurement.zzef;
import com.google.android.gms.internal.measurement.zzex;
import com.google.android.gms.internal.measurement.zzka;

import java.util.List;

public interface MeasurementService extends IInterface {
    void clearConditionalProperty(zzef conditionalProperty);

    String getAppInstanceId(zzeb appInfo);

    List<zzka> getUserProperties(zzeb appInfo, boolean includeExtraFields);

    void initializeApp(zzeb appInfo);

    /**
     * Reached through transaction 1; logEventDirect uses 5 and logEventBytes uses 9, and
     * logEventBytes is the only one of the three that returns data.
     */
    void logEvent(zzex event, zzeb appInfo);

    void logEventDirect(zzex event, String eventName, String appPackage);

    byte[] logEventBytes(zzex event, String appPackage);

    /**
     * Transaction 10 reads the long first, then the three strings in this order.
     */
    void recordTimedEvent(long timestamp, String eventName, String labels, String placeId);

    void registerApp(zzeb appInfo);

    List<zzef> queryConditionalProperties(String origin, String eventName, zzeb appInfo);

    List<zzef> queryConditionalPropertiesForOrigin(String origin, String eventName, String propertyName);

    List<zzka> queryUserProperties(String origin, String key, boolean includeInternal, zzeb appInfo);

    List<zzka> queryUserPropertiesForOrigin(String origin, String eventName, String propertyName, boolean includeInternal);

    void resetData(zzeb appInfo);

    void setConditionalProperty(zzef conditionalProperty, zzeb appInfo);

    void setUserProperty(zzka userProperty, zzeb appInfo);
}

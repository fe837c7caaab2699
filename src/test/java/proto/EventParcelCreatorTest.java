/*
 * Checks that EventParcelCreator reads a safe-parcel object by field id, not by order. Ids 2 to 5
 * land in name, params, origin and timestamp, id 9 is skipped, and reading stops at the object's
 * recorded end.
 */
package proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.measurement.zzeu;
import com.google.android.gms.internal.measurement.zzex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventParcelCreatorTest {

    @Test
    public void readsEventFieldsByIdAndSkipsUnknownOnes() {
        Bundle params = new Bundle();
        params.putString("item", "a");
        Parcel parcel = Parcel.obtain();
        // Fields are written out of id order, so a reader relying on order would fill the wrong
        // fields.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 4, "app", false);
        SafeParcelWriter.writeInt(parcel, 9, 77); // unknown to the creator
        SafeParcelWriter.writeString(parcel, 2, "open", false);
        SafeParcelWriter.writeParcelable(parcel, 3, new zzeu(params), 0, false);
        SafeParcelWriter.writeLong(parcel, 5, 1234L);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.writeInt(42); // what follows the object stays for the next reader
        parcel.setDataPosition(0);

        zzex event = (zzex) new EventParcelCreator().createFromParcel(parcel);

        assertEquals("open", event.name);
        assertNotNull(event.params);
        assertEquals("app", event.origin);
        assertEquals(1234L, event.timestamp);
        // The int after the object still reads as 42, so the creator left the position exactly at
        // the object's end.
        assertEquals(42, parcel.readInt());
    }
}

/*
 * Checks that RemoteMessage.CREATOR reads a safe-parcel object, keeping the bundle in field 2 as
 * the message data and skipping fields 1 and 3. The message must then survive a second trip
 * through a Parcel.
 */
package fcm.message;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteMessageCreatorTest {

    @Test
    public void bundleOfFieldTwoBecomesTheMessageAndOtherFieldsAreSkipped() {
        Bundle data = new Bundle();
        data.putString("title", "hi");
        Parcel in = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(in);
        SafeParcelWriter.writeString(in, 1, "skipped", false);
        SafeParcelWriter.writeBundle(in, 2, data, false);
        SafeParcelWriter.writeLong(in, 3, 5L);
        SafeParcelWriter.finishObjectHeader(in, start);
        // Rewinds to the header so the creator reads from the start of the object.
        in.setDataPosition(0);

        RemoteMessage message = RemoteMessage.CREATOR.createFromParcel(in);
        // The read position lands at the very end, so field 3, written after the bundle, was
        // skipped rather than left unread.
        assertEquals(in.dataSize(), in.dataPosition());

        // A parcel hands the message on and reads it back through its CREATOR.
        Parcel out = Parcel.obtain();
        out.writeParcelable(message, 0);
        out.setDataPosition(0);
        RemoteMessage back = out.readParcelable(RemoteMessage.class.getClassLoader());
        assertEquals("hi", back.getData().get("title"));
    }
}

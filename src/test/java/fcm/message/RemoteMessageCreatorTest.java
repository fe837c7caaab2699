package fcm.message;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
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
        in.setDataPosition(0);

        RemoteMessage message = (RemoteMessage) new RemoteMessageCreator().createFromParcel(in);
        assertEquals(in.dataSize(), in.dataPosition());

        // The message writes its bundle back as field 2.
        Parcel out = Parcel.obtain();
        message.writeToParcel(out, 0);
        out.setDataPosition(0);
        SafeParcelReader.validateObjectHeader(out);
        Bundle back = SafeParcelReader.createBundle(out, SafeParcelReader.readHeader(out));
        assertEquals("hi", back.getString("title"));
    }
}

/*
 * Rebuilds a Firebase RemoteMessage from a safe-parcel. It walks each field header up to the
 * object's declared end, keeps field 2 as the message Bundle and skips all other fields.
 */
package fcm.message;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.firebase.messaging.RemoteMessage;

public final class RemoteMessageCreator implements Parcelable.Creator {

	@Override
	public final Object createFromParcel(Parcel parcel) {
		Bundle bundle = null;
		int end = SafeParcelReader.validateObjectHeader(parcel);
		while(parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			if(SafeParcelReader.getFieldId(header) != 2) {
				SafeParcelReader.skipUnknownField(parcel, header);
			} else {
				bundle = SafeParcelReader.createBundle(parcel, header);
			}
		}

		// Checks that reading stopped exactly at the declared end; a parcel without field 2 yields
		// a message built from a null bundle.
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new RemoteMessage(bundle);
	}

	@Override
	public final Object[] newArray(int size) {
		return new RemoteMessage[size];
	}

}

/*
 * Client proxy that binds the bitmap descriptor factory interface descriptor to a remote binder.
 */
package maps;

import android.os.IBinder;

public final class BitmapDescriptorFactoryProxy extends BaseProxy implements BitmapDescriptorFactoryDelegate {
	BitmapDescriptorFactoryProxy(IBinder iBinder) {
		super(iBinder, "com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
	}
}

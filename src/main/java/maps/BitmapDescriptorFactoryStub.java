/*
 * Turns a binder into a BitmapDescriptorFactoryDelegate; subclasses supply the service side.
 */
package maps;

import android.os.IBinder;
import android.os.IInterface;

public abstract class BitmapDescriptorFactoryStub extends BinderStub implements BitmapDescriptorFactoryDelegate {
	/**
	 * Null gives null. A binder in this process returns its local object directly; any other
	 * binder is wrapped in a proxy.
	 */
	public static BitmapDescriptorFactoryDelegate asInterface(IBinder iBinder) {
		if (iBinder == null)
			return null;
		else {
			IInterface base = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
			if (base instanceof BitmapDescriptorFactoryDelegate)
				return (BitmapDescriptorFactoryDelegate) base;
			else
				return new BitmapDescriptorFactoryProxy(
						iBinder);
		}
	}

    protected BitmapDescriptorFactoryStub() {
        super("com.google.android.gms.maps.model.internal.IBitmapDescriptorFactoryDelegate");
    }
}

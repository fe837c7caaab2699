/*
 * Turns a binder into a TileProviderDelegate; subclasses supply the service side.
 */
package maps;

import android.os.IBinder;
import android.os.IInterface;

public abstract class TileProviderDelegateStub extends BinderStub implements TileProviderDelegate {
	/**
	 * Null gives null; a local object is returned directly, and a remote binder is wrapped in
	 * TileProviderDelegateProxy.
	 */
	public static TileProviderDelegate asInterface(IBinder iBinder) {
		if (iBinder == null)
			return null;
		else {
			IInterface base = iBinder.queryLocalInterface("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
			if (base instanceof TileProviderDelegate)
				return (TileProviderDelegate) base;
			else
				return new TileProviderDelegateProxy(
						iBinder);
		}
	}

    protected TileProviderDelegateStub() {
        super("com.google.android.gms.maps.model.internal.ITileProviderDelegate");
    }
}

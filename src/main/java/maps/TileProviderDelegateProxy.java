/*
 * Client proxy that binds the tile provider interface descriptor to a remote binder.
 */
package maps;

import android.os.IBinder;

public final class TileProviderDelegateProxy extends BaseProxy implements TileProviderDelegate {
	TileProviderDelegateProxy(IBinder iBinder) {
		super(iBinder, "com.google.android.gms.maps.model.internal.ITileProviderDelegate");
	}
}

/*
 * Stand-in for Play services maps' internal binder interface ITileProviderDelegate (obfuscated inside
 * play-services-maps, so not usable by name). TileProviderDelegateStub and TileProviderDelegateProxy
 * call none of its methods.
 */
package maps;

import android.os.IInterface;

public interface TileProviderDelegate extends IInterface {
}

/*
 * Stand-in for Play services maps' internal binder interface IBitmapDescriptorFactoryDelegate
 * (obfuscated inside play-services-maps, so not usable by name). BitmapDescriptorFactoryStub and
 * BitmapDescriptorFactoryProxy call none of its methods.
 */
package maps;

import android.os.IInterface;

public interface BitmapDescriptorFactoryDelegate extends IInterface {
}

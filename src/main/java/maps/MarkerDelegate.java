/*
 * Marker operations carried over binder; each method may fail with RemoteException.
 */
package maps;

import android.os.IInterface;
import android.os.RemoteException;

public interface MarkerDelegate extends IInterface {
	int hashCodeRemote() throws RemoteException;

	boolean equalsRemote(MarkerDelegate markerDelegate)
			throws RemoteException;

	void remove() throws RemoteException;
}

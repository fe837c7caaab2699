/*
 * Binder interface with one call that exchanges a request Bundle for a reply Bundle.
 */
package proto;

import android.os.Bundle;
import android.os.IInterface;

public interface InstallReferrerInterface extends IInterface {
    Bundle getInstallReferrer(Bundle params);
}

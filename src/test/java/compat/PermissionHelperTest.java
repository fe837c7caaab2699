/*
 * Checks that PermissionHelper.checkSelfPermission reports granted only when both the runtime
 * permission and its app op allow it, and that a denied permission, a blocked app op and a uid
 * with no package come back as separate codes.
 */
package compat;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void grantedPermissionWithAllowedOpIsGranted() {
    // Granting the permission on the shadow application is enough here, since the camera op is
    // left at its default mode.
    Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    assertEquals(PackageManager.PERMISSION_GRANTED,
        PermissionHelper.checkSelfPermission(app, Manifest.permission.CAMERA));
  }

  @Test
  public void deniedPermissionBlockedOpAndUnknownUidAreToldApart() {
    // Nothing is granted yet in this test, so the plain denial code is expected.
    assertEquals(PackageManager.PERMISSION_DENIED,
        PermissionHelper.checkSelfPermission(app, Manifest.permission.CAMERA));

    Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
    Shadows.shadowOf(appOps).setMode(AppOpsManager.OPSTR_CAMERA, Process.myUid(),
        app.getPackageName(), AppOpsManager.MODE_IGNORED);
    // The permission is granted but the camera op is ignored for this uid and package, so the
    // result must be -2 instead of granted.
    assertEquals(-2, PermissionHelper.checkSelfPermission(app, Manifest.permission.CAMERA));

    assertEquals(-1, PermissionHelper.checkAppPermission(app, Manifest.permission.CAMERA,
        Process.myPid(), 99999, null));
  }
}

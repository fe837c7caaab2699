package compat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.core.app.AppOpsManagerCompat;

/**
 * This class is the compatibility class for permission check based on permission and op.
 * <p>
 * One can see {@link #checkAppPermission(Context, String, int, int, String)}
 * and {@link #checkSelfPermission(Context, String)} for what they need to check.
 */
public final class PermissionHelper {
    public static int checkAppPermission(Context context, String permission, int pid, int uid, String packageName) {
        int result = context.checkPermission(permission, pid, uid);
        // The platform permission check runs first; a denial is returned as is, with no app-op
        // check.
        if (result == PackageManager.PERMISSION_DENIED) {
            return result;
        }

        String op = AppOpsManagerCompat.permissionToOp(permission);
        if (op == null) {
            // A permission with no app op counts as granted once the platform check passed.
            return 0;
        }

        if (packageName == null) {
            PackageManager pm = context.getPackageManager();
            String[] packages = pm.getPackagesForUid(uid);
            if (packages == null || packages.length <= 0) {
                return -1;
            }
            // When no package is given, the first package for the uid is used.
            packageName = packages[0];
        }

        int mode = AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName);
        if (mode == 0) {
            return 0;
        }
        // -1 means the uid has no packages and -2 means the op mode was not 0, so callers can tell
        // the two apart.
        return -2;
    }

    public static int checkSelfPermission(Context context, String permission) {
        return checkAppPermission(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }
}

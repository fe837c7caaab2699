/*
 * Stand-in for the permission-asking activity of the Android-Permissions library by Nabin
 * Bhandari (com.nabinbhandari.android:permissions, not served on Maven Central). Permissions.check
 * starts it for the permissions still missing; it asks the system for them, shows the rationale
 * and settings dialogs the Options name, hands the outcome to the PermissionHandler and finishes.
 * The app's manifest declares it with a translucent theme, e.g.
 * <activity android:name="com.nabinbhandari.android.permissions.PermissionsActivity"
 *     android:theme="@android:style/Theme.Translucent.NoTitleBar" />
 */
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class PermissionsActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final int REQUEST_CODE = 6937;

    /** One check in progress: set by Permissions.check right before it starts this activity. */
    static Request pending;

    static final class Request {
        final Context context;
        final ArrayList<String> permissions;
        final String rationale;
        final Permissions.Options options;
        final PermissionHandler handler;
        /** Permissions the system advised explaining before the request, i.e. refused before. */
        final ArrayList<String> refusedBefore = new ArrayList<>();

        Request(Context context, ArrayList<String> permissions, String rationale,
                Permissions.Options options, PermissionHandler handler) {
            this.context = context;
            this.permissions = permissions;
            this.rationale = rationale;
            this.options = options;
            this.handler = handler;
        }
    }

    private Request request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        request = pending;
        if (request == null) {
            finish();
            return;
        }
        if (savedInstanceState != null) {
            // Recreated while the system's request is open: its answer comes to this instance.
            return;
        }
        // A permission the user blocked before this check gives no rationale, so it never enters
        // refusedBefore. The system refuses it at once, and it ends in onDenied where the library
        // would report it through onBlocked.
        for (String permission : request.permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                request.refusedBefore.add(permission);
            }
        }
        if (request.rationale != null && !request.refusedBefore.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle(request.options.rationaleDialogTitle)
                    .setMessage(request.rationale)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> ask())
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                    .setOnCancelListener(dialog -> finishDenied(request.permissions))
                    .show();
        } else {
            ask();
        }
    }

    private void ask() {
        ActivityCompat.requestPermissions(this, request.permissions.toArray(new String[0]), REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode != REQUEST_CODE || request == null) {
            return;
        }
        if (grantResults.length == 0) {
            // The system's request was interrupted: nothing was granted.
            finishDenied(request.permissions);
            return;
        }
        pending = null;
        ArrayList<String> denied = new ArrayList<>();
        ArrayList<String> justBlocked = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
                // Refused before and no longer to be explained: the user chose "don't ask again".
                if (request.refusedBefore.contains(permissions[i])
                        && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    justBlocked.add(permissions[i]);
                }
            }
        }
        if (denied.isEmpty()) {
            finish();
            request.handler.onGranted();
        } else if (justBlocked.isEmpty()) {
            finishDenied(denied);
        } else if (request.options.sendBlockedToSettings) {
            new AlertDialog.Builder(this)
                    .setTitle(request.options.settingsDialogTitle)
                    .setMessage(request.options.settingsDialogMessage)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                        // Cancelling here reports the refusal through onDenied right after the
                        // settings screen opens. The library instead waits for the user to come
                        // back and checks the permissions again.
                        dialog.cancel();
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                    .setOnCancelListener(dialog -> finishDenied(denied))
                    .show();
        } else {
            finish();
            request.handler.onJustBlocked(request.context, justBlocked, denied);
        }
    }

    private void finishDenied(ArrayList<String> denied) {
        pending = null;
        finish();
        request.handler.onDenied(request.context, denied);
    }
}

/*
 * Stand-in for Permissions of the Android-Permissions library by Nabin Bhandari
 * (com.nabinbhandari.android:permissions, not served on Maven Central). Written from its callers:
 * isGranted(Context, String) and check(Context, String[], String, Options, PermissionHandler),
 * with the Options setters they use. check calls onGranted at once when everything is held,
 * otherwise it asks through PermissionsActivity, which reports the user's answer to the handler.
 */
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class Permissions {

    /** Whether the context's app holds the permission. */
    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Calls handler.onGranted() now when all permissions are held; otherwise asks the user for
     * the missing ones, first showing the rationale (when given) if the system advises it.
     */
    public static void check(Context context, String[] permissions, String rationale, Options options,
                             PermissionHandler handler) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            handler.onGranted();
            return;
        }
        PermissionsActivity.pending = new PermissionsActivity.Request(context, missing, rationale,
                options != null ? options : new Options(), handler);
        Intent intent = new Intent(context, PermissionsActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Texts of the dialogs shown while asking, and what a "don't ask again" refusal leads to. */
    public static class Options {
        /**
         * Dialog texts that are never set stay null, so the dialogs show no title or message where
         * the library falls back to its own default texts.
         */
        String rationaleDialogTitle;
        String settingsDialogTitle;
        String settingsDialogMessage;
        boolean sendBlockedToSettings = true;

        public Options setRationaleDialogTitle(String title) {
            rationaleDialogTitle = title;
            return this;
        }

        public Options setSettingsDialogTitle(String title) {
            settingsDialogTitle = title;
            return this;
        }

        public Options setSettingsDialogMessage(String message) {
            settingsDialogMessage = message;
            return this;
        }

        /**
         * true (the default): permissions the user just blocked bring up a dialog leading to the
         * app's settings screen, then onDenied. false: onJustBlocked is called instead.
         */
        public Options sendDontAskAgainToSettings(boolean send) {
            sendBlockedToSettings = send;
            return this;
        }
    }
}

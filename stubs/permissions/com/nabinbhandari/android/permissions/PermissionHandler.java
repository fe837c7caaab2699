/*
 * Stand-in for PermissionHandler of the Android-Permissions library by Nabin Bhandari
 * (com.nabinbhandari.android:permissions, not served on Maven Central). Written from its callers:
 * the app subclasses it, always overriding onGranted and sometimes onDenied and onJustBlocked.
 * Permissions.check calls back exactly one of these methods per request.
 */
package com.nabinbhandari.android.permissions;

import android.content.Context;

import java.util.ArrayList;

/**
 * This class has no onBlocked callback, which the library has, so a request for permissions that
 * were blocked before it started gets no call of its own.
 */
public abstract class PermissionHandler {

    /** Called when every asked permission is held. */
    public abstract void onGranted();

    /** Called when the user refused one or more permissions; the list names them. */
    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
    }

    /**
     * Called instead of onDenied when the user just ticked "don't ask again" on permissions the
     * app had already asked for, and the options do not send such a refusal to the settings
     * screen.
     */
    public void onJustBlocked(Context context, ArrayList<String> justBlockedList,
                              ArrayList<String> deniedPermissions) {
    }
}

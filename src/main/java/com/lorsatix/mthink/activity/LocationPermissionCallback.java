/*
 * Enables the my-location layer on the given MapActivity's map once the location permission
 * request is granted.
 */
package com.lorsatix.mthink.activity;

import com.nabinbhandari.android.permissions.PermissionHandler;

class LocationPermissionCallback extends PermissionHandler {

    final MapActivity activity;

    LocationPermissionCallback(final MapActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onGranted() {

        activity.googleMap.setMyLocationEnabled(true);
    }
}

/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.CameraPosition (see LatLng for why).
 * Written from MapActivity, which reads the target the camera looks at; the zoom goes with it.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

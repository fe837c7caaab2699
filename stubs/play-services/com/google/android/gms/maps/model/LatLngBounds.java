/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.LatLngBounds (see LatLng for why).
 * Written from MapActivity, which builds one from its south-west and north-east corners.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (southwest.latitude > northeast.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }
}

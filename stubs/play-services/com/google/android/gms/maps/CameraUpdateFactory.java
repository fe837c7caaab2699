/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdateFactory (see GoogleMap for
 * why). Written from MapActivity and PlaceDetailCallback: moves to a point, with or without a new
 * zoom level.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}

/*
 * Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (see GoogleMap for why):
 * a camera move made by CameraUpdateFactory, applied by GoogleMap.moveCamera / animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    /** The new zoom, or NaN to keep the current one. */
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        // The zoom is kept as given, while Google Maps clamps it to the map's zoom range.
        return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom);
    }
}

/*
 * Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback (see GoogleMap for
 * why): what MapFragment.getMapAsync hands the map to.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}

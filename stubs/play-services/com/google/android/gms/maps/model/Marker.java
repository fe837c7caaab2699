/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (see LatLng for why).
 * Written from MapActivity: a marker GoogleMap.addMarker put on the map, whose info window it
 * opens.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public void showInfoWindow() {
        // This only sets a flag; unlike Google Maps, no info window is drawn.
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}

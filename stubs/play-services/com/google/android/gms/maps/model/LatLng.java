/*
 * Stand-in for Google Maps' com.google.android.gms.maps.model.LatLng: the Maps SDK's renderer is a
 * host that can't be had here, so the maps classes the app calls are plain stand-ins (see
 * GoogleMap). Written from MapActivity and PlaceDetailCallback: a point, latitude clamped to
 * [-90, 90] and longitude wrapped into [-180, 180), as the Maps documentation describes.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = -180.0 <= longitude && longitude < 180.0 ? longitude
                : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLng && ((LatLng) o).latitude == latitude && ((LatLng) o).longitude == longitude;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}

/*
 * Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (see GoogleMap for why).
 * Written from MapActivity, which hides the my-location button.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        // This only stores the flag; unlike Google Maps, no button is shown or hidden.
        myLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}

/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices.
 * play-services-location 17.0.0 is served, but its fused location provider is a host (the Google
 * Play services app) that can't be had here: without it every call fails with API_UNAVAILABLE.
 * Written from MapActivity, which only asks for the client.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}

/*
 * Handles the server's place-detail reply for a chosen search result. It parses the JSON into a
 * PlaceDetailResponse and reverse-geocodes its coordinate; when an address is found, it moves the
 * activity's map there and shows the formatted address. It writes straight into MapActivity's
 * package-private map, geocoder, text and progress fields. Failure and start notifications are
 * ignored.
 */
package com.lorsatix.mthink.activity;

import android.location.Address;
import android.view.View;

import com.lorsatix.mthink.hywu.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import app.http.UploadCallback;
import app.response.ErrorResponse;
import app.response.PlaceDetailResponse;
import app.response.ResponseBase;

import debug.Logger;

import com.google.android.gms.maps.CameraUpdateFactory;

class PlaceDetailCallback implements UploadCallback {

    final MapActivity activity;

    PlaceDetailCallback(MapActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onSuccess(int sessionId, String url, ResponseBase response) {

        try {

            PlaceDetailResponse result = (PlaceDetailResponse)response;

            // A zero on either axis counts as no location, and the method returns without touching
            // the progress bar.
            if (result.lat == 0 || result.lng == 0) {

                return;
            }

            // Reverse geocoding runs inside this callback; any failure lands in the catch below.
            List<Address> addresses = activity.geocoder.getFromLocation(result.lat, result.lng, 1);

            if (! addresses.isEmpty()) {

                Address address = addresses.get(0);
                String placeName = activity.formatAddress(address);

                if (Logger.enabled) {

                    Logger.debug("MapActivity", "DetailTask - [localityName=" + placeName + "] address=" + address.toString());
                }

                // This camera move ends in the map's idle listener, which stores the new target as
                // the chosen coordinate and starts another reverse-geocode for it.
                activity.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(result.lat, result.lng), activity.zoomLevel));

                activity.placeText.setText(placeName);
                activity.placeTitleText.setText(R.string.map_send_locaion);
            }

            // The progress bar is hidden even when geocoding finds no address. Any exception,
            // including one from geocoding, is logged and also hides the progress bar.
            activity.progressBar.setVisibility(View.GONE);
        }
        catch (Exception e) {
            activity.progressBar.setVisibility(View.GONE);
            if (Logger.enabled) {
                Logger.debug("MapActivity", "DetailTask - failed: " + e);
            }
        }
    }

    @Override
    public void onFailure(int sessionId, int state, ErrorResponse response) {
    }

    @Override
    public void onStart(int sessionId, String url) {
    }

    @Override
    public ResponseBase parseResponse(int sessionId, String url, String json) {

        return ResponseBase.create(PlaceDetailResponse.class, json);
    }
}

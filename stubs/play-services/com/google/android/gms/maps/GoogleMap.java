/*
 * Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap. The Maps SDK draws its maps in
 * a renderer loaded from the Google Play services app, a host that can't be had here, so the maps
 * classes the app calls are plain stand-ins written from MapActivity and PlaceDetailCallback: the
 * map keeps what the app sets (camera, markers, map type, my-location layer, listeners), tells the
 * camera-idle listener once the camera has settled after moves, and draws its view for snapshots.
 * No map tiles are drawn.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0f);
    private int mapType = 1;
    private boolean myLocationEnabled;
    private OnCameraIdleListener cameraIdleListener;
    private boolean idlePending;

    /** view: the map's view, which snapshot draws. */
    GoogleMap(View view) {
        this.view = view;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
        cameraMoved();
    }

    /** Ends where moveCamera would; the listener hears of it once the camera has settled. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    /** Moves made together settle once: the listener is told after the current main-thread work. */
    private void cameraMoved() {
        if (!idlePending) {
            idlePending = true;
            handler.post(() -> {
                idlePending = false;
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            });
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Not in the Maps API: the markers added so far, in order, for tests to read. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public void setMyLocationEnabled(boolean enabled) {
        // This stores the flag with no permission check, while Google Maps throws a
        // SecurityException when the app holds no location permission.
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Hands a picture of the map's view to the callback, after the current main-thread work. */
    public void snapshot(SnapshotReadyCallback callback) {
        handler.post(() -> {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                    Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            callback.onSnapshotReady(bitmap);
        });
    }
}

/*
 * Stand-in for Google Maps' com.google.android.gms.maps.MapFragment (see GoogleMap for why).
 * Written from MapActivity, which finds it in its layout, gets the map with getMapAsync and moves
 * the parent of the fragment view's child with id 1 (the map's frame) below its title bar. The
 * view is a FrameLayout holding that frame, which holds the map surface (id 1).
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        FrameLayout frame = new FrameLayout(context);
        View surface = new View(context);
        surface.setId(1);
        // The surface is a plain View painted one colour, unlike Google Maps' MapFragment, whose
        // view draws the map itself.
        surface.setBackgroundColor(0xFFE8E6E1);
        frame.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        map = new GoogleMap(root);
        deliver();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    /** Hands the map to the callback on the main thread once the fragment's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        deliver();
    }

    private void deliver() {
        if (map != null && !waiting.isEmpty()) {
            handler.post(() -> {
                while (map != null && !waiting.isEmpty()) {
                    waiting.remove(0).onMapReady(map);
                }
            });
        }
    }
}

/*
 * Stand-in for the maps library (Google Play services is not on this host): see README.
 * Keeps the markers, lines and camera it is given and has its MapView draw them.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    final List<MarkerOptions> markers = new ArrayList<>();
    final List<PolylineOptions> lines = new ArrayList<>();
    LatLng target = new LatLng(0, 0);
    float zoom = 2;
    private final MapView view;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        markers.add(options);
        view.postInvalidate();
        return new Marker(options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        lines.add(options);
        view.postInvalidate();
        return new Polyline();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null)
            target = update.target;
        zoom = update.zoom;
        view.postInvalidate();
    }

    /**
     * In this stub animateCamera moves the camera at once, unlike the maps library, which animates
     * the move over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition.Builder().target(target).zoom(zoom).build();
    }

    public void clear() {
        markers.clear();
        lines.clear();
        view.postInvalidate();
    }
}

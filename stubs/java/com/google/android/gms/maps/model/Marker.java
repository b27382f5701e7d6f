/* Stand-in for the maps library: the MapView draws every marker with its title already. */
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void showInfoWindow() {
    }

    public void setIcon(BitmapDescriptor icon) {
        options.icon(icon);
    }
}

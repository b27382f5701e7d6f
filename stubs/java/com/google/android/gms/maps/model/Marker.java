/* Stand-in for the maps library: the MapView draws every marker with its title already. */
package com.google.android.gms.maps.model;

public final class Marker {
    public void showInfoWindow() {
    }
}

/* Stand-in for the maps library (Google Play services is not on this host): see README. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

/* Stand-in for the maps library: the handle addPolyline returns. */
package com.google.android.gms.maps.model;

public final class Polyline {
}

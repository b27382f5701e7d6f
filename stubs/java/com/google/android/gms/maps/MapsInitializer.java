/* Stand-in for the maps library (Google Play services is not on this host): see README. */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}

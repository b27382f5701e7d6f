/*
 * Finds the device position once, for the first point of the visual traceroute. getLocation takes
 * the last known position of the enabled providers at once, then asks the network provider (and
 * GPS when it may) for one fresh fix and, if none comes within TIMEOUT ms, keeps the last known one.
 * The fix is kept in static fields, so a new instance reads it through getMylocLatitude and
 * getMylocLongitude; both are 1000 while the position is unknown.
 */
package com.mibeno.checksecurityPremium.Traceroute;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MyLocation {

    private static double myloc_latitude = 1000;
    private static double myloc_longitude = 1000;
    private static final long TIMEOUT = 20000;
    private LocationManager lm;
    private LocationResult locationResult;
    private Handler handler;
    private boolean gps_enabled = false;
    private boolean network_enabled = false;
    /**
     * Set by the first fresh fix or by the timeout, so the result is handed over only once.
     */
    private boolean done = false;

    /**
     * Implemented by the caller; gotLocation receives the fix on the UI thread, or null when no
     * position at all is known.
     */
    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    /**
     * Must run on the UI thread, with location permission granted. Returns false when no provider
     * is enabled or usable; the stored fix is then left as it was.
     */
    public boolean getLocation(Context context, LocationResult result) {
        locationResult = result;
        lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null)
            return false;

        // isProviderEnabled throws when the provider does not exist on the device.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            gps_enabled = false;
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            network_enabled = false;
        }
        if (!gps_enabled && !network_enabled)
            return false;

        // A position known from before is stored at once, so the map has a first point even
        // before the fresh fix arrives.
        Location last = getLastLocation();
        if (last != null)
            storeLocation(last);

        // GPS needs the fine location permission; without it the request throws and only the
        // network provider is used.
        if (network_enabled) {
            try {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
            } catch (Exception e) {
                network_enabled = false;
            }
        }
        if (gps_enabled) {
            try {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
            } catch (Exception e) {
                gps_enabled = false;
            }
        }
        if (!gps_enabled && !network_enabled)
            return false;

        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(timeout, TIMEOUT);
        return true;
    }

    public double getMylocLatitude() {
        return myloc_latitude;
    }

    public double getMylocLongitude() {
        return myloc_longitude;
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (done)
                return;
            done = true;
            handler.removeCallbacks(timeout);
            stopUpdates();
            storeLocation(location);
            locationResult.gotLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * No fresh fix in time: the updates are cancelled and the newest last known position, if
     * any, is handed over.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (done)
                return;
            done = true;
            stopUpdates();
            Location last = getLastLocation();
            if (last != null)
                storeLocation(last);
            locationResult.gotLocation(last);
        }
    };

    private void stopUpdates() {
        try {
            lm.removeUpdates(locationListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The newer of the GPS and network last known positions, or null when neither is known or
     * readable.
     */
    private Location getLastLocation() {
        Location gps_loc = null;
        Location net_loc = null;
        try {
            if (gps_enabled)
                gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            gps_loc = null;
        }
        try {
            if (network_enabled)
                net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            net_loc = null;
        }
        if (gps_loc != null && net_loc != null) {
            if (gps_loc.getTime() > net_loc.getTime())
                return gps_loc;
            else
                return net_loc;
        }
        if (gps_loc != null)
            return gps_loc;
        return net_loc;
    }

    private static void storeLocation(Location location) {
        myloc_latitude = location.getLatitude();
        myloc_longitude = location.getLongitude();
        Log.i("LOCATION", "lat: " + myloc_latitude + "  long: " + myloc_longitude);
    }
}

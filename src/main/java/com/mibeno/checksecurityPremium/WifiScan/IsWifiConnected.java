/*
 * Reports Wi-Fi and network state through Android's ConnectivityManager and WifiManager, and can
 * switch Wi-Fi on. A context must be supplied, by the constructor or setContext, before any query
 * runs. getInfoWifi gathers SSID, frequency, link speed and RSSI, then turns the frequency into a
 * channel number with convertFrequencyToChannel.
 */
package com.mibeno.checksecurityPremium.WifiScan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.mibeno.checksecurityPremium.Tools;

public class IsWifiConnected {

    /**
     * Static, so every instance shares the context most recently passed to a constructor or
     * setContext.
     */
    private static Context context;
    private NetworkInfo wifiNetwork;
    private static WifiManager wf;

    public IsWifiConnected() {

    }

    public IsWifiConnected(Context context) {
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * True only when an active network exists and is connected, whatever its type; a missing
     * ConnectivityManager also gives false.
     */
    public boolean checkConnection() {
        ConnectivityManager connManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connManager == null)
            return false;
        wifiNetwork = connManager.getActiveNetworkInfo();
        if (wifiNetwork != null && wifiNetwork.isConnected())
            return true;
        else
            return false;
    }

    /**
     * Returns the literal text "null", not a null reference, when there is no manager or no active
     * network; otherwise the type name.
     */
    public String  checkWifiConnection() {
        ConnectivityManager connManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null)
            return "null";
        wifiNetwork = connManager.getActiveNetworkInfo();
        if (wifiNetwork == null) {
            return "null";
        }
        else
            return wifiNetwork.getTypeName();
    }

    /**
     * Fails early if Wi-Fi cannot be enabled; otherwise true only if the active network is already
     * of Wi-Fi type at the moment of checking.
     */
    public boolean connectWifi() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean  mode = wifi.setWifiEnabled(true);
        if (!(mode))
            return mode;

        ConnectivityManager connManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null)
            return false;
        wifiNetwork = connManager.getActiveNetworkInfo();
        if (wifiNetwork != null && wifiNetwork.getType() == ConnectivityManager.TYPE_WIFI)
            return true;
        else
            return false;    
    }

    /**
     * Slots: 0 SSID, 1 frequency in MHz, 2 link speed, 3 RSSI, 4 channel; the WifiManager is
     * fetched once and cached statically.
     */
    public String[] getInfoWifi () {
        String[] resultat = new String[5];

        if (wf == null)
            wf = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        resultat[0] = wf.getConnectionInfo().getSSID();

        resultat[1] = "not available";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            resultat[1] = String.valueOf(wf.getConnectionInfo().getFrequency());

        resultat[2] = String.valueOf(wf.getConnectionInfo().getLinkSpeed());
        resultat[3] = String.valueOf(wf.getConnectionInfo().getRssi());

        Tools tools = new Tools();
        // The channel is computed only when Tools.checkNumber accepts the frequency text, so "not
        // available" yields the fallback message.
        if (resultat[1] != null && tools.checkNumber(resultat[1]) == true)
            resultat[4] = String.valueOf(convertFrequencyToChannel(Integer.parseInt(resultat[1])));
        else
            resultat[4] = "no channel information";

        return (resultat);
    }

    /**
     * Integer division maps 2437 MHz to (25/5)+1 = 6 and 5180 MHz to (10/5)+34 = 36; frequencies
     * outside both bands give -1.
     */
    public int convertFrequencyToChannel(int freq) {
        if (freq >= 2412 && freq <= 2484) {
            return (freq - 2412) / 5 + 1;
        } else if (freq >= 5170 && freq <= 5825) {
            return (freq - 5170) / 5 + 34;
        } else {
            return -1;
        }
    }


}

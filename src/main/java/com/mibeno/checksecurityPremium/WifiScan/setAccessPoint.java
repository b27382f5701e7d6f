/*
 * Builds a WPA2-PSK Wi-Fi configuration from an SSID and passphrase and asks WifiManager to add it
 * and connect. passContext must be called first, since connectAP reads the stored context.
 */
package com.mibeno.checksecurityPremium.WifiScan;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

public class setAccessPoint
{
    Context context;

    public void passContext(Context ctx){
        this.context = ctx;
    }

    /**
     * Allows both TKIP and CCMP for group and pairwise ciphers, with RSN as the protocol, and
     * marks the network as hidden.
     */
    public void connectAP(String ssid, String pass) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration wifiConfig = new WifiConfiguration();
        // WifiConfiguration takes a network name and a passphrase in double quotes; unquoted they
        // read as hex.
        wifiConfig.SSID = "\"" + ssid + "\"";
        wifiConfig.preSharedKey = "\"" + pass + "\"";
        wifiConfig.hiddenSSID = true;
        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        // Nothing is added when Wi-Fi is off; otherwise the new network id is enabled with the
        // second argument true, disabling the other networks.
        if (wifiManager.isWifiEnabled()) {
            int netId = wifiManager.addNetwork(wifiConfig);
            wifiManager.enableNetwork(netId, true);
        }
    }
}

/*
 * The Robolectric device's network state for runs and tests: a connected Wi-Fi network whose
 * device, router and DNS addresses are on loopback (127.0.0.x), never a private range.
 */
package com.mibeno.checksecurityPremium;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public class LoopbackDevice {
    public static final String DEVICE = "127.0.0.1", ROUTER = "127.0.0.2";

    /** a.b.c.d as Android stores it in an int (first byte lowest). */
    public static int address(String ip) {
        String[] b = ip.split("\\.");
        return Integer.parseInt(b[0]) | Integer.parseInt(b[1]) << 8 | Integer.parseInt(b[2]) << 16 | Integer.parseInt(b[3]) << 24;
    }

    public static void wifi() throws Exception {
        wifi(DEVICE);
    }

    /** The same network with the device at another loopback address. */
    public static void wifi(String device) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(device));
        shadowOf(wifiInfo).setSSID("\"loopback\"");
        shadowOf(wifiInfo).setBSSID("02:00:00:00:00:02");
        shadowOf(wifiInfo).setRssi(-55);
        shadowOf(wifiInfo).setLinkSpeed(144);
        shadowOf(wifiInfo).setFrequency(2437);
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = address(device);
        dhcp.gateway = address(ROUTER);
        dhcp.netmask = address("255.255.255.0");
        dhcp.dns1 = address(ROUTER);
        shadowOf(wifi).setDhcpInfo(dhcp);
    }
}

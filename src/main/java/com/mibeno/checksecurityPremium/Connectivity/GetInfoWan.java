/*
 * Reads the device's network state and fills the shared Devices store: the device's local IPv4
 * address, the router's LAN address, netmask and SSID from the Wi-Fi DHCP data, the device model,
 * and (through a GetIP_WAN task, off the UI thread) the public WAN address. The context and the
 * flag that suspends WAN lookups during a traffic capture are static, so every instance shares
 * them.
 */
package com.mibeno.checksecurityPremium.Connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.mibeno.checksecurityPremium.Devices;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class GetInfoWan {

    private static Context context;
    /**
     * 1 while a capture runs: getWanIpAddress then does nothing.
     */
    private static int dontdo = 0;
    private Devices dev = new Devices();

    public GetInfoWan() {
    }

    public GetInfoWan(Context context) {
        GetInfoWan.context = context;
    }

    /**
     * The first context is kept (an application context); the second one, an Activity or the
     * same context, is used only when the first is missing.
     */
    public void passContext(Context appContext, Context ctx) {
        if (appContext != null) context = appContext;
        else if (ctx != null) context = ctx.getApplicationContext();
    }

    public void dontdoGetWanIpAddress(int flag) {
        dontdo = flag;
    }

    // Starts the WAN lookup in the background; the result lands in Devices.
    public void getWanIpAddress() {
        if (dontdo == 1) return;
        new GetIP_WAN().execute();
    }

    /**
     * The device's IPv4 address: the Wi-Fi one when Wi-Fi is connected, otherwise the first
     * address of an active interface that is neither loopback nor a VPN tunnel (mobile data).
     * "timeout" when the device has none.
     */
    public String getLocalIpAddress() {
        WifiManager wifiManager = getWifiManager();
        if (wifiManager != null && isWifi()) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && info.getIpAddress() != 0) return intToIp(info.getIpAddress());
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback() || ni.getName().startsWith("tun")) continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress())
                        return addr.getHostAddress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "timeout";
    }

    /**
     * Stores the router's data (SSID, LAN address = DHCP gateway, netmask) and the device's model,
     * local address and connection type. Off Wi-Fi the router's LAN data are cleared.
     */
    public void getWifiInfo() {
        String type = "NONE";
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected() && ni.getTypeName() != null) type = ni.getTypeName();
        }

        String ssid = null, router = null, netmask = null;
        WifiManager wifiManager = getWifiManager();
        if (wifiManager != null && type.equals("WIFI")) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && info.getSSID() != null) ssid = info.getSSID().replace("\"", "");
            DhcpInfo dhcp = wifiManager.getDhcpInfo();
            if (dhcp != null) {
                if (dhcp.gateway != 0) router = intToIp(dhcp.gateway);
                if (dhcp.netmask != 0) netmask = intToIp(dhcp.netmask);
            }
        }

        dev.setInfoRouter(ssid, dev.getIpwan(), router, netmask, null, type);
        dev.setInfoAppDevice(dev.getIpwan(), getLocalIpAddress(), Build.MANUFACTURER + " " + Build.MODEL, type);
    }

    /**
     * Refreshes everything at once: router and device data synchronously, so the router address
     * can be read right after, and the WAN address in the background.
     */
    public void setInfo() {
        getWifiInfo();
        getWanIpAddress();
    }

    private WifiManager getWifiManager() {
        if (context == null) return null;
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private boolean isWifi() {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    // DhcpInfo and WifiInfo keep addresses as little-endian ints.
    private String intToIp(int ip) {
        return ((ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF));
    }
}

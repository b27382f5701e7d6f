/*
 * MAC address and vendor of the devices found on the LAN. The MAC comes from the kernel ARP table
 * (/proc/net/arp); its first three bytes (the OUI) give the vendor through a table read once at
 * start-up from the asset mac_vendors.txt ("XXXXXX Vendor name" a line) and kept static, so every
 * new VendorMAC reads the same table.
 */
package com.mibeno.checksecurityPremium.MACvendors;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.StringTokenizer;

public class VendorMAC {

    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private static HashMap<String, String> vendors = new HashMap<String, String>();

    public VendorMAC() {
    }

    public void passContext(Context context) {
        VendorMAC.context = context;
    }

    public void openFileMAC() {
        HashMap<String, String> table = new HashMap<String, String>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("mac_vendors.txt")));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int sp = line.indexOf(' ');
                if (sp != 6) continue;
                table.put(line.substring(0, 6).toUpperCase(), line.substring(sp + 1).trim());
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        vendors = table;
    }

    /**
     * MAC address of ip from the ARP table ("IP HWtype Flags HWaddress Mask Device" lines), or
     * null when the host is not there or has no address yet (00:00:00:00:00:00).
     */
    public String getHardwareAddress(String ip) {
        if (ip == null) return null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = reader.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line, " \t");
                if (st.countTokens() < 4) continue;
                String addr = st.nextToken();
                st.nextToken();
                st.nextToken();
                String mac = st.nextToken();
                if (addr.equals(ip) && mac.matches("..:..:..:..:..:..") && !mac.equals("00:00:00:00:00:00"))
                    return mac.toUpperCase();
            }
        } catch (Exception e) {
            // /proc/net/arp is not readable by apps from Android 10 on
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception e) {
            }
        }
        return null;
    }

    // "aa:bb:cc:dd:ee:ff" (or with '-') -> "AABBCC", the key of the vendor table; null if not a MAC.
    public String decodeMAC(String mac) {
        if (mac == null) return null;
        String hex = mac.replace(":", "").replace("-", "").toUpperCase();
        if (hex.length() != 12 || !hex.matches("[0-9A-F]+")) return null;
        return hex.substring(0, 6);
    }

    // Vendor of an OUI key from decodeMAC; null when the OUI is not in the table.
    public String getVendor(String oui) {
        if (oui == null) return null;
        return vendors.get(oui.toUpperCase());
    }
}

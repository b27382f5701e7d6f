/*
 * Binds the shared list of WifiItem rows to the Wi-Fi scan ListView. Each row shows a colour for
 * the signal quality (red below -70 dBm, yellow below -50 dBm, green otherwise, as in the
 * analyzer), the SSID, the MAC address, the signal value with the frequency, and the manufacturer
 * found from the MAC address through VendorMAC. Count and items are read straight from the list,
 * so whoever changes it must call notifyDataSetChanged afterwards, as WifiScanFragment does.
 */
package com.mibeno.checksecurityPremium.WifiScan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.MACvendors.VendorMAC;
import com.mibeno.checksecurityPremium.R;

import java.util.List;

public class WifiAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    Context context;
    /**
     * The vendor table is loaded once at start-up (AppNameFragment), so a plain instance is
     * enough for the lookups.
     */
    private VendorMAC vendorMAC = new VendorMAC();

    /**
     * The caller's list instance is held by reference, because the caller clears and refills it
     * after the adapter is built.
     */
    private List<WifiItem> listWifiItem;

    public WifiAdapter(Context icontext, List<WifiItem> items){
        this.context = icontext;
        this.listWifiItem = items;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount(){
        return listWifiItem.size();
    }

    @Override
    public Object getItem(int position){
        return listWifiItem.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(int position, View convertview, ViewGroup parent) {
        ViewWifiHolder holder = null;
        // Child views are inflated and looked up only for a new row; a recycled row brings its
        // holder through the tag.
        if (convertview == null){
            holder = new ViewWifiHolder();
            convertview = layoutInflater.inflate(R.layout.listview_item_wifi_scan, null);

            holder.col_wifi = convertview.findViewById(R.id.wifi_item_col);

            holder.ssid_wifi = convertview.findViewById(R.id.wifi_item_ssid);

            holder.mac_wifi = convertview.findViewById(R.id.wifi_item_mac);

            holder.signal_wifi = convertview.findViewById(R.id.wifi_item_signal);

            holder.vendor_wifi = convertview.findViewById(R.id.wifi_item_vendor);
            convertview.setTag(holder);
        } else {

            holder =(ViewWifiHolder) convertview.getTag();
        }

        WifiItem item = listWifiItem.get(position);
        int level = item.getForceSignal();

        // Same thresholds as the analyzer badge: -75 is red, -70 and -60 are yellow, -50 is green.
        if (level < -70) {
            holder.col_wifi.setImageResource(R.drawable.mybutton_red);
        } else if (level < -50) {
            holder.col_wifi.setImageResource(R.drawable.mybutton_yellow);
        } else {
            holder.col_wifi.setImageResource(R.drawable.mybutton_green);
        }

        holder.ssid_wifi.setText(item.getAPName());

        holder.mac_wifi.setText(item.getAdresseMac());

        holder.signal_wifi.setText(level + " dBm - " + item.getFrequency() + " MHz");

        // The vendor key is the OUI part of the MAC address; an unknown address shows nothing.
        String vendor = "";
        String mac = item.getAdresseMac();
        if (mac != null) {
            String key = vendorMAC.decodeMAC(mac);
            if (key != null) {
                vendor = vendorMAC.getVendor(key);
            }
        }
        holder.vendor_wifi.setText(vendor);

        return convertview;
    }

    private class ViewWifiHolder {
        ImageView col_wifi;
        TextView ssid_wifi;
        TextView mac_wifi;
        TextView signal_wifi;
        TextView vendor_wifi;
    }
}

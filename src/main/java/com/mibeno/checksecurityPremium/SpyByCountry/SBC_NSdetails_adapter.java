/*
 * Fills a list of network sessions, showing for each one the app label, destination IP, app icon
 * and malware text. Rows are recycled through a tagged view holder. The raw app string is turned
 * into a readable label, and app strings containing a colon are resolved through the item's uid.
 */
package com.mibeno.checksecurityPremium.SpyByCountry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

import java.util.ArrayList;
import java.util.List;

public class SBC_NSdetails_adapter extends BaseAdapter{
    private LayoutInflater layoutInflater;
    /**
     * Each adapter reads the list given to its own constructor.
     */
    private List<SBC_NSdetails_item> listCspyDetails;

    /**
     * Package-private, so only code in this package can create the adapter.
     */
    SBC_NSdetails_adapter(Context context, ArrayList<SBC_NSdetails_item> aList) {
        listCspyDetails = aList;
        layoutInflater = LayoutInflater.from(context);

    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listCspyDetails.size();
    }

    @Override
    public Object getItem(int position) {
        return listCspyDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewIPHolder holder;
        if (convertView == null) {

            holder = new ViewIPHolder();
            convertView = layoutInflater.inflate(R.layout.listview_item_sbc_netstat, null);
            holder.app = (TextView) convertView.findViewById(R.id.sbc_ns_app);
            holder.ip = (TextView) convertView.findViewById(R.id.sbc_ns_destination);
            holder.icon = (ImageView) convertView.findViewById(R.id.sbc_ns_app_logo);
            holder.malware = (TextView) convertView.findViewById(R.id.sbc_ns_malware);

            convertView.setTag(holder);
        } else {

            holder = (ViewIPHolder) convertView.getTag();
        }

        String app = listCspyDetails.get(position).getApp();
        // Null is tested first so the contains checks below never run on null. The checks stop at
        // the first match: "com.google.uid" wins over "example_dev", and that wins over a colon.
        if (app == null) {
            app = "Unknown application";
        }else if (app.contains("com.google.uid")) {
            app = "Android reserved for OEM";
        }else if (app.contains("example_dev")) {
            // Removes the "example_dev." prefix, so "example_dev.tool" becomes "tool".
            app = app.replace("example_dev.","");
        }else if (app.contains(":")) {
            // An app string with a colon is replaced by the name mapped from the item's uid.
            app = getNameApp(position);
        }
        // Every branch ends here, so each row reads like "Application: Android system server".
        app = "Application: "+app;
        holder.app.setText(app);

        String ip = listCspyDetails.get(position).getIp();
        holder.ip.setText(ip);

        // The drawable comes straight from the item, and no default is given here.
        holder.icon.setImageDrawable(listCspyDetails.get(position).getIcon());

        String malware = listCspyDetails.get(position).getMalware();
        holder.malware.setText(malware);

        return convertView;
    }

    // Maps reserved Android system uids to readable names
    private String getNameApp(int position) {
        String app = null;

        int uid = listCspyDetails.get(position).getUid();
        // Only the listed uids get a name, for example 1000 gives "Android system server". Any
        // other uid leaves app null, and that null is returned.
        switch (uid) {
            case 0:app = "Android root user";break;
            case 1:app = "Android daemon owner";break;
            case 2:app = "Android binaries owner";break;
            case 1000:app = "Android system server";break;
            case 1001:app = "Android telephony subsystem";break;
            case 1002:app = "Android bluetooth subsystem";break;
            case 1003:app = "Android graphics subsystem";break;
            case 1004:app = "Android input device";break;
            case 1005:app = "Android audio device";break;
            case 1006:app = "Android camera device";break;
            case 1007:app = "Android log device";break;
            case 1008:app = "Android compass device";break;
            case 1009:app = "Android mountd";break;
            case 1010:app = "Android wifi subsystem";break;
            case 1012:app = "Android package manager";break;
            case 1014:app = "Android dhcp subsystem";break;
            case 1016:app = "Android vpn subsystem";break;
            case 1018:app = "Android usb subsystem";break;
            case 1021:app = "Android gps subsystem";break;
            case 1027:app = "Android NFC subsystem";break;
            case 1051:app = "Android DNS subsystem";break;
            case 1052:app = "Android DNS tethersubsystem";break;
        }

        return app;
    }

    private class ViewIPHolder {
        TextView count;
        TextView app;
        TextView ip;
        ImageView icon;
        TextView malware;
    }
}

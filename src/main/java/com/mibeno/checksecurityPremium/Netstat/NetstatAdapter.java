/*
 * Renders each NetstatItem as a row of the netstat ListView, showing app name, source,
 * destination, protocol, status and icon. getView uses the view-holder pattern and asks getNameApp
 * for a label keyed on the item's uid. When the uid is not in that table, it falls back to the
 * item's own app name.
 */
package com.mibeno.checksecurityPremium.Netstat;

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

public class NetstatAdapter extends BaseAdapter {
    private List<NetstatItem> listSessionItem;
    private static ArrayList<NetstatTools.Connection> connections;
    private LayoutInflater layoutInflater;
    private Context context;

    /**
     * The list is kept by reference: NetstatFragment adds items after building the adapter, then
     * calls notifyDataSetChanged.
     */
    public NetstatAdapter(Context context, List<NetstatItem> listSessionItem){ // context come from main activity
        this.context = context;
        this.listSessionItem=listSessionItem;
        // inflates the layout for each item of listview
        layoutInflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return listSessionItem.size();
    }

    @Override
    public Object getItem(int position) {
        return listSessionItem.get(position);
    }

    @Override
    public long getItemId(int position) { // Return row id (could be that of the DB)
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) { // render XML
        NetstatAdapter.ViewSessionHolder vih;
        // Row views are inflated and looked up once, then kept on the tag and reused when the
        // ListView recycles them.
        if (convertView == null) {
            vih = new NetstatAdapter.ViewSessionHolder();
            // get the basis layout for each item of listview
            convertView = layoutInflater.inflate(R.layout.listview_item_netstat, null);
            // bind variables with the Resource layout ID
            vih.app = (TextView) convertView.findViewById(R.id.sbc_ns_app);
            vih.source = (TextView) convertView.findViewById(R.id.ns_source);
            vih.destination = (TextView) convertView.findViewById(R.id.sbc_ns_destination);
            vih.protocol = (TextView) convertView.findViewById(R.id.sbc_ns_count);
            vih.status = (TextView) convertView.findViewById(R.id.ns_status);
            vih.icon = (ImageView) convertView.findViewById(R.id.sbc_ns_app_logo);
            convertView.setTag(vih);
        } else
            vih = (NetstatAdapter.ViewSessionHolder) convertView.getTag(); // reuse the recycled view
        // system uids get a readable name, others keep the application name
        String name_uid = getNameApp(position);
        String app = null;
        // A null label means the uid is not one of the listed ones, so the stored app name is
        // shown, with names containing that marker relabelled.
        if(name_uid == null) {
            app = listSessionItem.get(position).getApp();
            if(app.contains("com.google.uid"))
                app = "Android reserved for OEM";
        } else
            app = name_uid;
        vih.app.setText(app);
        vih.source.setText(listSessionItem.get(position).getSource());
        vih.destination.setText(listSessionItem.get(position).getDestination());
        vih.protocol.setText(listSessionItem.get(position).getProtocol());
        vih.status.setText(listSessionItem.get(position).getStatus());
        // The stored icon is shown as is; a null drawable leaves the image empty.
        vih.icon.setImageDrawable(listSessionItem.get(position).getIcon()); // icon
        return convertView;
    }

    //  This is the place to link the variables with the Resource
    private class ViewSessionHolder {
        TextView status, protocol, app, source, destination;
        ImageView icon;
    }

    /**
     * Parses the item's uid as a decimal int (Integer.parseInt throws NumberFormatException for a
     * null or non-numeric uid) and maps fixed uids to labels, e.g. "1000" gives "Android system
     * server". Any other value, such as 10057, returns null.
     */
    private String getNameApp(int position) {
        String app = null;
        int uid = Integer.parseInt(listSessionItem.get(position).getUid());
        switch (uid) {
            case 0:
                app = "Android root user";
                break;
            case 1:
                app = "Android daemon owner";
                break;
            case 2:
                app = "Android binaries owner";
                break;
            case 1000:
                app = "Android system server";
                break;
            case 1001:
                app = "Android telephony subsystem";
                break;
            case 1008:
                app = "Android compass device";
                break;
            case 1009:
                app = "Android mountd";
                break;
            case 1007:
                app = "Android log device";
                break;
            case 1005:
                app = "Android audio device";
                break;
            case 1010:
                app = "Android wifi subsystem";
                break;
            case 1002:
                app = "Android bluetooth subsystem";
                break;
            case 1004:
                app = "Android input device";
                break;
            case 1003:
                app = "Android graphics subsystem";
                break;
            case 1006:
                app = "Android camera device";
                break;
            case 1012:
                app = "Android package manager";
                break;
            case 1018:
                app = "Android usb subsystem";
                break;
            case 1021:
                app = "Android gps subsystem";
                break;
            case 1027:
                app = "Android NFC subsystem";
                break;
            case 1014:
                app = "Android dhcp subsystem";
                break;
            case 1016:
                app = "Android vpn subsystem";
                break;
            case 1051:
                app = "Android DNS subsystem";
                break;
            case 1052:
                app = "Android DNS tethersubsystem";
                break;
        }
        // Still null when no case matched, which tells getView to use the item's app name.
        return app;
    }
}

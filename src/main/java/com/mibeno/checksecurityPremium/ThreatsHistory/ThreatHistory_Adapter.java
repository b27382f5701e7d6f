/*
 * Feeds a ListView with threat-history rows. Each ThreatHistory_Item's malware name, IP and date
 * go into text views of an inflated row, and its app string is shown shortened and matched to an
 * icon. Each adapter reads the list handed to its own constructor. Callers fill that list and
 * then call notifyDataSetChanged. Rows are recycled through a ViewIPHolder kept as the row view's
 * tag.
 */
package com.mibeno.checksecurityPremium.ThreatsHistory;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

import java.util.List;

class ThreatHistory_Adapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * The list given to this adapter's constructor.
     */
    private List<ThreatHistory_Item> listAppsItem;


    ThreatHistory_Adapter(Context context, List<ThreatHistory_Item> listAppsItem) {
        this.context = context;
        this.listAppsItem = listAppsItem;
        this.layoutInflater = LayoutInflater.from(this.context);
    }


    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }


    public int getCount() {
        return listAppsItem.size();
    }

    public Object getItem(int position) {
        return listAppsItem.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, since rows carry no id of their own.
        return position;
    }

    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewIPHolder holder;

        // set when the entry is a process rather than an installed package
        int error = 0;

        // A new row is inflated and its child views are looked up once. Recycled rows reuse the
        // holder stored in their tag and skip findViewById.
        if (convertView == null) {
            holder = new ViewIPHolder();

            convertView = layoutInflater.inflate(R.layout.listview_item_threats_history, null);

            holder.malware = convertView.findViewById(R.id.thist_item_malware);
            holder.ip = convertView.findViewById(R.id.thist_item_ip);
            holder.date = convertView.findViewById(R.id.thist_item_date);
            holder.app = convertView.findViewById(R.id.thist_item_app);
            holder.img = convertView.findViewById(R.id.thist_item_icon);

            convertView.setTag(holder);

        } else {
            holder = (ViewIPHolder) convertView.getTag();
        }

        holder.malware.setText(listAppsItem.get(position).getMalware());
        holder.ip.setText(listAppsItem.get(position).getIp());
        holder.date.setText(listAppsItem.get(position).getDate());

        // The app string gets one of three treatments. Null shows a fixed label and sets no icon.
        // A name containing the marker loses its "example_author." prefix for display only. A name
        // containing "Process" or a colon is flagged as a process and has its dashes turned into
        // spaces.
        String app = listAppsItem.get(position).getApp();
        if (app == null) {
            holder.app.setText("Unknown application");
        } else {
            if (app != null && app.contains("example_author")) {
                String shortName = app.replace("example_author.", "");
                holder.app.setText(shortName);
            } else {
                if (app != null && (app.contains("Process") || app.contains(":"))) {
                    error = 1;
                    app = app.replace("-", " ");
                }
                holder.app.setText(app);
            }

            // Icons are only set from API 21, where the two-argument getDrawable exists. Process
            // entries get the launcher icon, and others look up the package icon by the app
            // string. An unknown package only logs the exception.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    if (error != 0) {
                        holder.img.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher, null));
                    } else {
                        holder.img.setImageDrawable(context.getPackageManager().getApplicationIcon(app));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

        }

        return convertView;
    }

    /**
     * Caches the five child views of one row so getView need not search for them on each bind.
     */
    private class ViewIPHolder {
        TextView malware;
        TextView ip;
        TextView date;
        TextView app;
        ImageView img;
    }

}

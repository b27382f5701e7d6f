/*
 * Supplies the rows of the application list: icon, name, last-use text, a status colour and a risk
 * value for each AppsItem. The item list and the error flag are static, so every instance,
 * including one made with the no-argument constructor, reads the list passed to the most recent
 * constructor call that received one. getView recycles rows through a view holder kept in the view
 * tag.
 */
package com.mibeno.checksecurityPremium.ApplicationsByRisks;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

import java.util.List;

class AppsAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    /**
     * Static: replaced by each list constructor and shared by all instances.
     */
    private static List <AppsItem> listAppsItem; //list of applications and their characteristics

    AppsAdapter(Context context, List <AppsItem> appsItemList) {
        listAppsItem = appsItemList; //the applications and their characteristics
        layoutInflater = LayoutInflater.from(context);

    }

    String getAppRisk(int position) {
        // Returns null for a position past the end of the list instead of throwing.
        return position >= listAppsItem.size()? null: listAppsItem.get(position).getRisk();
    }

    /**
     * Static and only ever set to -1, so ListApp is told about an out-of-range position at most
     * once while the class stays loaded.
     */
    private static int errorFound; //error in the information

    /**
     * Leaves the static list as set by the last list constructor, so getAppRisk and getAppName
     * read that list.
     */
    AppsAdapter() {}
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    } //public update

    @Override
    public int getCount() {
        return listAppsItem.size();
    }

    @Override
    public Object getItem(int position) {
        return listAppsItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    String getAppName(int position) {
        return listAppsItem.get(position).getPkgname();
    } //getAppName

    private class ViewIPHolder {
        ImageView lapp_img;
        TextView lapp_name;
        TextView lapp_usage;
        TextView lapp_status;
        TextView lapp_risk;
    } //ViewIPHolder

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewIPHolder holder;
        // A new row is inflated only when no recycled view is given, and its child views are
        // cached in the tag so later calls skip findViewById.
        if (view == null) {
            holder = new ViewIPHolder();

            view = layoutInflater.inflate(R.layout.listview_item_applications, null);
            holder.lapp_img = (ImageView) view.findViewById(R.id.lapp_img);
            holder.lapp_name = (TextView) view.findViewById(R.id.lapp_name);
            holder.lapp_usage = (TextView) view.findViewById(R.id.lapp_used);
            holder.lapp_status = (TextView) view.findViewById((R.id.lapp_status));
            holder.lapp_risk = (TextView) view.findViewById(R.id.lapp_riskvalue);
            view.setTag(holder);
        } else {
            holder = (ViewIPHolder) view.getTag();
        }

        // A position past the list end leaves the recycled row as it was and reports the error
        // through ListApp.
        if (position >= listAppsItem.size()) {
            if (errorFound == 0) {
                errorFound = -1;
                new ListApp().setErrorFound();
            }
        } else {
            holder.lapp_img.setImageDrawable(listAppsItem.get(position).getImg()); //image
            holder.lapp_name.setText(listAppsItem.get(position).getName()); //name of the application

            String usage = listAppsItem.get(position).getUsage();
            if (usage == null)
                usage = "Used: never used";
            holder.lapp_usage.setText(usage); //days not used

            // Codes 1 to 5 map to green, yellow, orange, red and light grey. Any other value falls
            // through the empty default and is used as an ARGB colour unchanged, so 0 gives a
            // transparent background.
            int color = listAppsItem.get(position).getColor();
            switch (color) {
                case 1:
                    color = Color.GREEN;
                    break;
                case 2:
                    color = Color.YELLOW;
                    break;
                case 3:
                    color = Color.rgb(255, 165, 0); //orange
                    break;
                case 4:
                    color = Color.RED;
                    break;
                case 5:
                    color = Color.LTGRAY;
                    break;
                default:
            }

            holder.lapp_status.setBackgroundColor(color);
            holder.lapp_risk.setText(listAppsItem.get(position).getRisk());
        } //else

        return view;

    } //getView

} //class AppsAdapter

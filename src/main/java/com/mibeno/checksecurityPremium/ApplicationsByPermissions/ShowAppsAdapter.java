/*
 * Feeds a list of ShowAppsItem rows, each with icon, name, last-use text and risk label, to a
 * ListView for the apps in one permission category, reusing row views through a holder kept in
 * each view's tag.
 */
package com.mibeno.checksecurityPremium.ApplicationsByPermissions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

import java.util.List;

/*=================================================================
                *  This class is used by ShowAppsByPerm to list installed     *
                *  Applications related to a specific permission              *
                *==============================================================*/

class ShowAppsAdapter extends BaseAdapter {

    /**
     * Static, so every instance shares one list reference; building a new adapter also changes the
     * list an older one reads.
     */
    private static List<ShowAppsItem> listAppsItem;
    private LayoutInflater layoutInflater;

    /*==============================================================
                       * Constructor *
           *===============================================================*/

    ShowAppsAdapter(Context context, List<ShowAppsItem> listShowAppsItem) {
        listAppsItem = listShowAppsItem;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public void notifyDataSetChanged() {
        // Only forwards to the base class; callers use it after adding rows.
        super.notifyDataSetChanged();
    }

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
        // Row position doubles as the id; no other key exists.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final ViewIPHolder holder;

        // Inflates and looks up child views only when no recycled view is offered, then caches
        // them in the tag so later calls skip findViewById.
        if (view == null) {
            holder = new ViewIPHolder();
            // Inflated with a null parent, which is why the lint warning is suppressed; the root
            // layout parameters are not applied.
            view = layoutInflater.inflate(R.layout.listview_item_byperm_level1, null);

            holder.lapp_img = (ImageView) view.findViewById(R.id.lapp_img);
            holder.lapp_name = (TextView) view.findViewById(R.id.lapp_name);
            holder.lapp_usage = (TextView) view.findViewById(R.id.lapp_used);
            holder.lapp_risk = (TextView) view.findViewById(R.id.lapp_riskvalue);

            view.setTag(holder);
        } else holder = (ViewIPHolder) view.getTag();

        holder.lapp_img.setImageDrawable(listAppsItem.get(position).getImg());
        holder.lapp_name.setText(listAppsItem.get(position).getName());
        holder.lapp_usage.setText(listAppsItem.get(position).getUsage());
        holder.lapp_risk.setText(listAppsItem.get(position).getRisk());

        return view;
    }

    private class ViewIPHolder{
        ImageView	lapp_img;
        TextView	lapp_name, lapp_usage, lapp_risk;
    }
}

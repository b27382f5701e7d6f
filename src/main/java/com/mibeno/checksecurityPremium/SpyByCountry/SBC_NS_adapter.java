/*
 * Fills a list with one row per country, showing the country name, its percentage as text and a
 * progress bar at that percentage. A row layout is inflated only when the list supplies no view to
 * recycle, and its child views are cached in a holder kept in the view's tag so later binds skip
 * the lookups.
 */
package com.mibeno.checksecurityPremium.SpyByCountry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

import java.util.ArrayList;

public class SBC_NS_adapter extends BaseAdapter{
    private LayoutInflater layoutInflater;
    /**
     * Static, so every instance shares one list and each new adapter replaces it. Changes made to
     * the passed list show up after notifyDataSetChanged.
     */
    private static ArrayList<SBC_NS_item> listCspyItem;

    public SBC_NS_adapter(Context context, ArrayList<SBC_NS_item> list) {
        listCspyItem = list;
        layoutInflater = LayoutInflater.from(context);
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listCspyItem.size();
    }

    @Override
    public Object getItem(int position) {
        return listCspyItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A row's id is just its position, so ids move when items are inserted or removed.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewIPHolder holder;
        // A null convertView means nothing can be recycled: inflate a row and attach a new holder.
        // Otherwise the holder from the first inflate is reused.
        if (convertView == null) {

            holder = new ViewIPHolder();
            convertView = layoutInflater.inflate(R.layout.listview_item_spybycountry, null);
            holder.country = (TextView) convertView.findViewById(R.id.cspy_item_country);
            holder.percent = (TextView) convertView.findViewById(R.id.cspy_item_percent);
            holder.pbar = (ProgressBar) convertView.findViewById(R.id.cspy_item_pbar);

            convertView.setTag(holder);
        } else {

            holder = (ViewIPHolder) convertView.getTag();
        }

        String country = listCspyItem.get(position).getCountry();
        holder.country.setText(country);

        int percent = listCspyItem.get(position).getPercent();
        // For example, 42 becomes "42%".
        String percentSt = String.valueOf(percent)+"%";
        holder.percent.setText(percentSt);

        // The same integer drives the bar, so 42 fills 42 units of the bar's maximum.
        holder.pbar.setProgress(percent);

        return convertView;
    }

    private class ViewIPHolder {
        TextView country;
        TextView percent;
        ProgressBar pbar;
    }
}

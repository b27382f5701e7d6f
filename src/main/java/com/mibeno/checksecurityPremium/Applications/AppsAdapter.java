package com.mibeno.checksecurityPremium.Applications;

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

/**
 * Adapter for the applications list. The list and errorFound are static, so every instance,
 * including one made with the no-argument constructor, reads the list installed by the last init
 * call.
 */
class AppsAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private static List<AppsItem> listAppsItem;
    private static int errorFound = 0;

    AppsAdapter(Context context, List<AppsItem> objects) {
        init(context, objects);
    }

    /**
     * Leaves the static list as it is, so getAppRisk and getAppName read the list set by the last
     * two-argument constructor.
     */
    AppsAdapter() {
    }

    /**
     * Returns null when pos is past the end of the list instead of throwing.
     */
    String getAppRisk(int pos) {
        if (pos >= listAppsItem.size())
            return null;
        return listAppsItem.get(pos).getRisk();

    }
    private void init(Context context, List<AppsItem> objects) {
        listAppsItem = objects;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public void notifyDataSetChanged() {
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
        return position;
    }
    /**
     * No bounds check here, unlike getAppRisk, so pos must be below getCount().
     */
    String getAppName(int pos) {
        return listAppsItem.get(pos).getPkgname();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

// A ViewHolder keeps references to children views to avoid unneccessary calls
// to findViewById() on each row.
        ViewIPHolder viewHolder;

// When convertView is not null, we can reuse it directly, there is no need
// to reinflate it. We only inflate a new View when the convertView supplied
// by ListView is null.
        if (convertView == null) {
            viewHolder = new ViewIPHolder();

            // Inflated without a parent, so the row root gets no layout params from the ListView
            // at this point.
            convertView = layoutInflater.inflate(R.layout.listview_item_applications, null);

// Creates a ViewHolder and store references to the children views
// we want to bind data to.
            viewHolder.lapp_img = (ImageView) convertView
                    .findViewById(R.id.lapp_img);
            viewHolder.lapp_name = (TextView) convertView
                    .findViewById(R.id.lapp_name);
            viewHolder.lapp_usage = (TextView)
                    convertView.findViewById(R.id.lapp_used);
            viewHolder.lapp_status = (TextView) convertView
                    .findViewById(R.id.lapp_status);
            viewHolder.lapp_risk = (TextView) convertView
                    .findViewById(R.id.lapp_riskvalue);
            convertView.setTag(viewHolder);
        } else {

// Get the ViewHolder back to get fast access to the TextViews.
            viewHolder = (ViewIPHolder) convertView.getTag();
        }

// Bind the data efficiently with the holder.
        if (position >= listAppsItem.size()) {
            // errorFound is private, static and only ever set to -1, so setErrorFound is raised at
            // most once per process, however many rows fall past the end. Such a row keeps
            // whatever the reused view last showed.
            if(errorFound == 0) {
                errorFound = -1;
                ListApp listApp = new ListApp();
                listApp.setErrorFound();
            }
        } else {
            viewHolder.lapp_img.setImageDrawable(listAppsItem.get(position).getImg());
            viewHolder.lapp_name.setText(listAppsItem.get(position).getName());
            viewHolder.lapp_usage.setText(listAppsItem.get(position).getUsage());
            int color= listAppsItem.get(position).getColor();
            // Codes 1 to 5 map to fixed colors. Any other value reaches setBackgroundColor
            // unchanged as a raw ARGB int, so 0 gives a transparent background.
            switch (color) {
                case 1: // green
                    color = Color.GREEN;
                    break;
                case 2: // yellow
                    color = Color.YELLOW;
                    break;
                case 3: // orange
                    color = Color.rgb(255, 165, 0);
                    break;
                case 4: // red
                    color = Color.RED;
                    break;
                case 5: // light gray
                    color = Color.LTGRAY;
                    break;
            }
            viewHolder.lapp_status.setBackgroundColor(color);
            viewHolder.lapp_risk.setText(listAppsItem.get(position).getRisk());
        }
        return convertView;
    }

    /**
     * Holds a row's child views so findViewById runs only when a row is first inflated.
     */
    private class ViewIPHolder {
        ImageView lapp_img;
        TextView lapp_name;
        TextView lapp_usage;
        TextView lapp_status;
        TextView lapp_risk;
    }

}

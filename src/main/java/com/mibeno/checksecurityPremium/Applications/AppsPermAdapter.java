/*
 * Feeds a ListView with one row per AppsPermItem, showing the permission name and a colour patch
 * chosen from the item's integer risk code. getView stores a holder in each row's tag, so the two
 * TextViews are looked up only when a row is first inflated and recycled rows reuse them. The item
 * id is just the position.
 */
package com.mibeno.checksecurityPremium.Applications;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

import java.util.List;

/*
Specific array adapter for the permission part of the application display
 */
class AppsPermAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<AppsPermItem> listAppsPermItem;

    private class ViewPermHolder {
        TextView txt_perm;
        TextView risk;
    }

    /**
     * Leaves the list and inflater unset; only the two-argument constructor yields an adapter that
     * can count or draw rows.
     */
    AppsPermAdapter() {
        super();
    }

    AppsPermAdapter(Context context, List<AppsPermItem> listAppsPermItem) {
        // The list is kept by reference, so items the caller adds appear after
        // notifyDataSetChanged.
        this.listAppsPermItem = listAppsPermItem;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listAppsPermItem.size();
    }

    @Override
    public Object getItem(int position) {
        return listAppsPermItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewPermHolder holder;
        if (convertView == null) {
            holder = new ViewPermHolder();
            convertView = layoutInflater.inflate(R.layout.listview_item_appsperm, null);
            holder.txt_perm = (TextView) convertView.findViewById(R.id.appd_permlist);
            holder.risk = (TextView) convertView.findViewById(R.id.appd_risk);
            convertView.setTag(holder);
        } else {
            holder = (ViewPermHolder) convertView.getTag();
        }
        String name = listAppsPermItem.get(position).getNamePerm();

        holder.txt_perm.setText(name);
        int ris = listAppsPermItem.get(position).getRisk();

        // Only these exact codes change the colour: 1 grey, 5 green, 25 yellow, 30 light blue, 100
        // orange, and 400, 1000000 and 1000000000 all red. Any other value sets nothing, so a
        // recycled row keeps its previous background.
        switch(ris) {
            case 1:
                holder.risk.setBackgroundResource(R.color.lgrey);
                break;
            case 5:
                holder.risk.setBackgroundColor(Color.GREEN);
                break;
            case 25:
                holder.risk.setBackgroundColor(Color.YELLOW);
                break;
            case 30:
                holder.risk.setBackgroundResource(R.color.lblue);
                break;
            case 100:
                holder.risk.setBackgroundResource(R.color.orange);
                break;
            case 400:
                holder.risk.setBackgroundColor(Color.RED);
                break;
            case 1000000:
                holder.risk.setBackgroundColor(Color.RED);
                break;
            case 1000000000:
                holder.risk.setBackgroundColor(Color.RED);
                break;
        }
        return convertView;
    }
}

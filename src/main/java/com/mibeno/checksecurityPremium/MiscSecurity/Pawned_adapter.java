/*
 * Renders breach results in a ListView by wrapping the list of Pawned_item objects that Pawned
 * fills. Each row is inflated from listview_item_pawned, and its title and description views are
 * filled from the item at that position. Row k reads index k from its item, which matches how
 * Pawned stores breach k.
 */
package com.mibeno.checksecurityPremium.MiscSecurity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

import java.util.List;

public class Pawned_adapter extends BaseAdapter {
    Pawned_item item = new Pawned_item();
    private LayoutInflater layoutInflater;
    private List<Pawned_item> list_pawned_items;

    public Pawned_adapter(Context context, List<Pawned_item> list_pawned_items){ // context come from main activity
        this.list_pawned_items=list_pawned_items;
        // inflates the layout for each item of listview
        layoutInflater = LayoutInflater.from(context);
    }

    // check if data set has been modified, then handle event
    @Override
    public void notifyDataSetChanged() {
        // Only delegates to BaseAdapter, which tells the attached ListView to redraw from the
        // current list.
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One entry per breach that Pawned has added so far.
        return list_pawned_items.size();
    }

    @Override
    public Object getItem(int position) {
        return list_pawned_items.get(position);
    }

    @Override
    public long getItemId(int position) { // Return row id (could be that of the DB)
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) { // render XML
        ViewIPHolder vih;
        // Inflates and looks up the two TextViews only when no recycled row exists, keeping them
        // on the view's tag for reuse.
        if (convertView == null) {
            vih = new ViewIPHolder();
            // get the basis layout for each item of listview
            convertView = layoutInflater.inflate(R.layout.listview_item_pawned, null);
            // bind variables with the Resource layout ID
            vih.email = (TextView) convertView.findViewById(R.id.pawned_title);
            vih.breaches = (TextView) convertView.findViewById(R.id.pawned_descr);
            convertView.setTag(vih);
        } else
            vih = (ViewIPHolder) convertView.getTag(); // reuse the recycled view
        // String.valueOf turns a missing title into the text "null" rather than throwing.
        vih.email.setText(String.valueOf(list_pawned_items.get(position).getEmail_Pawned(position)));
        vih.breaches.setText(list_pawned_items.get(position).getBreaches_Pawned(position));
        return convertView;
    }

    //  This is the place to link the variables with the Resource
    private class ViewIPHolder {
        TextView email, breaches;
    }
}

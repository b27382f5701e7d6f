/*
 * Feeds a ListView with WR_Item rows, each shown as a URL line and a message line from the
 * listview_item_webredirect layout. The item list is static, so building a new adapter changes the
 * list that every existing adapter reads. The fragment adds items to that list and then calls
 * notifyDataSetChanged to redraw.
 */
package com.mibeno.checksecurityPremium.WebRedirect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

import java.util.List;

class WR_Adapter extends BaseAdapter{
	
    private LayoutInflater layoutInflater;
    /**
     * Read live by getCount and getView, so items added by the caller appear after
     * notifyDataSetChanged without any copying.
     */
    private static List<WR_Item> listItem;    
    
 
    WR_Adapter(Context aContext, List<WR_Item> itemList){    	
    	WR_Adapter.listItem = itemList;
        layoutInflater = LayoutInflater.from(aContext);
    }

    @Override
    public void notifyDataSetChanged() {
       super.notifyDataSetChanged();
    }
    
	@Override
	public int getCount() {	
		return listItem.size();
	}
	

	@Override
	public Object getItem(int position) {
		return listItem.get(position);
	}

	@Override
	public long getItemId(int position) {		
		// Row ids are just positions, so an id moves if an earlier item is removed.
		return position;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewIPHolder holder;		
        
		// Recycled rows reuse the holder kept in the view's tag, which skips inflating and
		// findViewById; only new rows are inflated.
		if(convertView == null) {
            holder = new ViewIPHolder();
            convertView= layoutInflater.inflate(R.layout.listview_item_webredirect,null);
            holder.url = (TextView) convertView.findViewById(R.id.sbc_ns_app);
            holder.msg = (TextView) convertView.findViewById(R.id.wr_item_msg);
            convertView.setTag(holder);
        } else {
             holder = (ViewIPHolder) convertView.getTag();
        }

        holder.url.setText(listItem.get(position).getUrl());
        holder.msg.setText(listItem.get(position).getMessage());

        return convertView;		
	}
	

    private class ViewIPHolder{
        TextView url;
        TextView msg;
    }
}

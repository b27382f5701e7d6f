/*
 * Same row binding as the plain traceroute adapter, but over Ttl_item_Ext data and the
 * listview_item_traceroute_ext layout with its trt_ext_* views. The caller owns the list and calls
 * notifyDataSetChanged after adding items. Every row's IP colour follows one flag on the adapter's
 * own Ttl_item_Ext: 0 gives dark grey, any other value gives blue.
 */
package com.mibeno.checksecurityPremium.Traceroute;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

import java.util.List;

public class IPadapter_ttl_Ext extends BaseAdapter {

	private int size = 0;
	Context context;
	Ttl_item_Ext item = new Ttl_item_Ext();
	
	private List<Ttl_item_Ext> list_ttlitems;
	private LayoutInflater layoutInflater;
	
	
	public IPadapter_ttl_Ext(Context c,List<Ttl_item_Ext>lip) {
		this.context = c;
		this.list_ttlitems = lip;
		layoutInflater = LayoutInflater.from(context);
	}
	
	public void notifyDataSetChanged() {
		 size = list_ttlitems.size();
		 super.notifyDataSetChanged();
	}

	/**
	 * The count is taken from the shared list each time, so it tracks items the caller appends.
	 */
	public int getCount() {
		return list_ttlitems.size();
	}
		
	public Object getItem(int position) 
	{ return list_ttlitems.get(position); }
	
	public long getItemId(int position) 
	{ return position; }

	private class ViewIPHolder {
	TextView number;
	TextView ip;
	TextView time;
	TextView org;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewIPHolder holder;
		
		// Inflation and the four view lookups happen once per row view; a recycled view brings its
		// holder back through getTag.
		if (convertView == null) {
		holder = new ViewIPHolder();
			
		convertView = layoutInflater.inflate(R.layout.listview_item_traceroute_ext, null);
			holder.number = (TextView) convertView.findViewById(R.id.trt_ext_number); //number
			holder.ip = (TextView) convertView.findViewById(R.id.trt_ext_ip);
			holder.time = (TextView) convertView.findViewById(R.id.trt_ext_time);
			holder.org = (TextView) convertView.findViewById(R.id.trt_ext_org);
			convertView.setTag(holder);
		} else {
		holder = (ViewIPHolder) convertView.getTag();
		}

		int color = item.getIp_color_ext();
		if (color==0) 
			holder.ip.setTextColor(Color.DKGRAY);
		else
			holder.ip.setTextColor(Color.BLUE);	
	
		
		// The hop number is an int, so it is converted to text; setText(int) would look it up as a
		// string resource.
		holder.number.setText(String.valueOf(list_ttlitems.get(position).getNumber_ttl_ext(position)));
		holder.ip.setText(list_ttlitems.get(position).getIp_ttl_ext(position));
		holder.time.setText(list_ttlitems.get(position).getTime_ttl_ext(position));
		holder.org.setText(list_ttlitems.get(position).getOrg_ttl_ext(position));
			
		return convertView;
	}
	
}

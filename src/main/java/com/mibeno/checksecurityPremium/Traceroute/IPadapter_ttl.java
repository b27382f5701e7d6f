/*
 * Supplies traceroute hop rows to a ListView, binding each row's hop number, IP, time and
 * organisation from the Ttl_item at that position. The list is held by reference, so the caller
 * adds items and then calls notifyDataSetChanged to redraw. The IP text colour comes from a flag
 * on the adapter's own Ttl_item: dark grey for 0, blue otherwise.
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

public class IPadapter_ttl extends BaseAdapter {

	private int size = 0;
	Context context;
	Ttl_item item = new Ttl_item();
	
	private List<Ttl_item> list_ttlitems;
	private LayoutInflater layoutInflater;
	
	
	public IPadapter_ttl(Context c,List<Ttl_item>lip) {
		this.context = c;
		this.list_ttlitems = lip;
		layoutInflater = LayoutInflater.from(context);
	}
	
	public void notifyDataSetChanged() {
		 // Records the list size before the base class tells the ListView to redraw.
		 size = list_ttlitems.size();
		 super.notifyDataSetChanged();
	}

	public int getCount() {
		// Reads the live list size on each call, so rows added by the caller appear after the next
		// notify.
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
		
		// A row is inflated only when the ListView has no recycled view to reuse; a reused row
		// gets its cached TextViews back from the tag instead of calling findViewById again.
		if (convertView == null) {
		holder = new ViewIPHolder();
			
		convertView = layoutInflater.inflate(R.layout.listview_item_traceroute, null);
			holder.number = (TextView) convertView.findViewById(R.id.trt_number); //number
			holder.ip = (TextView) convertView.findViewById(R.id.trt_ip);
			holder.time = (TextView) convertView.findViewById(R.id.trt_time);
			holder.org = (TextView) convertView.findViewById(R.id.trt_org);
			convertView.setTag(holder);
		} else {
		holder = (ViewIPHolder) convertView.getTag();
		}

		int color = item.getIp_color();
		if (color==0) 
			holder.ip.setTextColor(Color.DKGRAY);
		else
			holder.ip.setTextColor(Color.BLUE);	
	
		
		// Ttl_item getters take the position as an argument. String.valueOf is needed because
		// setText(int) would treat the hop number as a resource ID.
		holder.number.setText(String.valueOf(list_ttlitems.get(position).getNumber_ttl(position)));
		holder.ip.setText(list_ttlitems.get(position).getIp_ttl(position));
		holder.time.setText(list_ttlitems.get(position).getTime_ttl(position));
		holder.org.setText(list_ttlitems.get(position).getOrg_ttl(position));
			
		return convertView;
	}
	
}

/*
 * Adapter that shows a list of SBC_NS_item rows, each with a country name, a percentage label and a
 * progress bar set to that percentage. Rows are built with the view-holder pattern, so recycled
 * rows skip inflation and view lookups. The backing list is static, so every adapter shares
 * whichever list was passed to the most recent constructor.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.SpyByCountry.SBC_NS_item;

import java.util.List;

public class SBC_adapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	
	/**
	 * Static, so creating a second adapter replaces the data seen by the first one too.
	 */
	private static List<SBC_NS_item> listCspyItem;

	public SBC_adapter(Context context, List<SBC_NS_item> listCspyItem) {
		SBC_adapter.listCspyItem = listCspyItem;
		layoutInflater = LayoutInflater.from(context);
	}
	@Override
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
		// The row position doubles as its id, so ids are not stable if the list is reordered.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewIPHolder holder = null;

		// A recycled row already carries its holder as a tag. Only new rows are inflated and
		// looked up.
		if (convertView == null) 
		{
			holder = new ViewIPHolder();
			convertView = layoutInflater.inflate(R.layout.listview_item_spybycountry, null);
			holder.country = (TextView) convertView.findViewById(R.id.cspy_item_country);
			holder.percent = (TextView) convertView.findViewById(R.id.cspy_item_percent);
			holder.pbar = (ProgressBar) convertView.findViewById(R.id.cspy_item_pbar);
			convertView.setTag(holder);
		} 
		else 
		{
			holder = (ViewIPHolder) convertView.getTag();
		}
		String country = listCspyItem.get(position).getCountry();
		holder.country.setText(country);
		
		int prog = listCspyItem.get(position).getPercent();
		
		
		// The same int becomes both the label and the bar value. A percent of 42 shows "42%" and
		// sets progress to 42.
		String percent = String.valueOf(prog)+"%";
		holder.percent.setText(percent);
		holder.pbar.setProgress(prog);
		
		return convertView;
	}

	private class ViewIPHolder {
		TextView country;
		TextView percent;
		ProgressBar pbar;
	}
}

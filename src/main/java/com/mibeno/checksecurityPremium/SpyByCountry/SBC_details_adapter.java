/*
 * Feeds the unique-IP rows of the per-country detail screen into a ListView, showing each IP and
 * its session count. getView reuses row views through a ViewIPHolder stored as the view tag, so
 * findViewById runs only when a row is first inflated. The caller's list is stored by reference,
 * so rows it adds appear after notifyDataSetChanged.
 */
package com.mibeno.checksecurityPremium.SpyByCountry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

import java.util.ArrayList;
import java.util.List;

public class SBC_details_adapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	/**
	 * Each adapter reads the list given to its own constructor.
	 */
	private List<SBC_details_item> listCspyDetails;

	SBC_details_adapter(Context context, ArrayList<SBC_details_item> list) {
		listCspyDetails = list;
		layoutInflater = LayoutInflater.from(context);
	}

	@SuppressWarnings("unused")
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return listCspyDetails.size();
	}

	@Override
	public Object getItem(int position) {
		return listCspyDetails.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the ID, so IDs change whenever rows move.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewIPHolder holder;
		if (convertView == null) {
			holder = new ViewIPHolder();
			convertView = layoutInflater.inflate(R.layout.listview_item_spybycountry_detail, null);
			holder.ip = (TextView) convertView.findViewById(R.id.cspy_itemdet_ip);
			holder.count = (TextView) convertView.findViewById(R.id.cspy_itemdet_count);
			convertView.setTag(holder);
		} else {
			// A recycled view already carries its holder, so only the text is rebound below.
			holder = (ViewIPHolder) convertView.getTag();
		}
		holder.ip.setText(listCspyDetails.get(position).getIp());

		int count = listCspyDetails.get(position).getCount();
		// For example, a count of 4 shows "Sessions number: 4".
		holder.count.setText("Sessions number: " + count);

		return convertView;
	}

	private class ViewIPHolder {
		TextView ip;
		TextView count;
	}
}

/*
 * Fills the Traffic inspection list with one row per captured session: protocol and number,
 * source and destination IP, source and destination ports, and the organisation of the remote
 * host. The caller's list is kept by reference, so rows it adds appear after notifyDataSetChanged.
 * Rows are recycled through a ViewIPHolder stored as the row view's tag.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

import java.util.List;

class PacIns_adaptater extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<PacIns_item> listPIitem;

	PacIns_adaptater(Context context, List<PacIns_item> listPIitem) {
		this.listPIitem = listPIitem;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return listPIitem.size();
	}

	@Override
	public Object getItem(int position) {
		return listPIitem.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, which PacketMap also uses to find the session's coordinates.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewIPHolder holder;

		if (convertView == null) {
			holder = new ViewIPHolder();
			convertView = layoutInflater.inflate(R.layout.listview_item_packet_inspect, null);
			holder.proto = (TextView) convertView.findViewById(R.id.pi_item_proto);
			holder.sip = (TextView) convertView.findViewById(R.id.pi_item_sip);
			holder.dip = (TextView) convertView.findViewById(R.id.pi_item_dip);
			holder.sport = (TextView) convertView.findViewById(R.id.pi_item_sport);
			holder.dport = (TextView) convertView.findViewById(R.id.pi_item_dport);
			holder.info = (TextView) convertView.findViewById(R.id.pi_item_info);
			convertView.setTag(holder);
		} else {
			holder = (ViewIPHolder) convertView.getTag();
		}

		PacIns_item item = listPIitem.get(position);
		// For example "TCP 3" for the third session.
		holder.proto.setText(item.getProto() + " " + item.getNumberSession());
		holder.sip.setText(item.getSip());
		holder.dip.setText(item.getDip());
		holder.sport.setText(item.getSport());
		holder.dport.setText(item.getDport());
		holder.info.setText(item.getInfo());

		return convertView;
	}

	private class ViewIPHolder {
		TextView proto;
		TextView sip;
		TextView dip;
		TextView sport;
		TextView dport;
		TextView info;
	}
}

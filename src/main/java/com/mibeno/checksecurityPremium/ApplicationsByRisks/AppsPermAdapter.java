/*
 * Feeds a ListView of permission rows, each showing a permission name and a colored risk marker
 * picked from the item's risk weight. Rows are recycled through a ViewPermHolder stored as the
 * view's tag, so findViewById runs only when a row is first inflated.
 */
package com.mibeno.checksecurityPremium.ApplicationsByRisks;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.Applications.AppsPermItem;
import com.mibeno.checksecurityPremium.R;

import java.util.List;

public class  AppsPermAdapter extends BaseAdapter{
	
	private List<AppsPermItem> listAppsPermItem;
	private LayoutInflater layoutInflater;
	
	
	/**
	 * View holder for the items in the list
	 *
	 */
	private class ViewPermHolder {
		TextView txt_perm;
		TextView risk;
		
		
	}
	
	AppsPermAdapter() {
	}
	
	public AppsPermAdapter(Context context, List<AppsPermItem> listAppsPermItem) {
		// The list is kept by reference, so changes made by the caller show up after
		// notifyDataSetChanged.
		this.listAppsPermItem = listAppsPermItem;
		layoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public void notifyDataSetChanged() {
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
		// The row position serves as the id, so ids are stable only as long as the list order does
		// not change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewPermHolder viewPermHolder;
		if (convertView == null) {
			viewPermHolder = new ViewPermHolder();
			convertView = layoutInflater.inflate(R.layout.listview_item_appsperm, null);
			
			viewPermHolder.txt_perm = (TextView) convertView.findViewById(R.id.appd_permlist);
			viewPermHolder.risk = (TextView) convertView.findViewById(R.id.appd_risk);
			
			convertView.setTag(viewPermHolder);
			
		} else {
			
			// A recycled row already carries its holder from the first inflation, so its two
			// TextViews are reused directly.
			viewPermHolder = (ViewPermHolder) convertView.getTag();
			
		}

		String namePerm = listAppsPermItem.get(position).getNamePerm();
			viewPermHolder.txt_perm.setText(namePerm);
		
		// Color the risk indicator by the permission's risk weight
		int sumPerm  = listAppsPermItem.get(position).getRisk();
		// Matches exact weights only: 400, 1000000 and 1000000000 all show red, and 1, 30 and 100
		// use color resources rather than Color constants.
		switch(sumPerm) {
		case 1:
			viewPermHolder.risk.setBackgroundResource(R.color.lgrey);
			break;
		case 5:
			viewPermHolder.risk.setBackgroundColor(Color.GREEN);
			break;
		case 25:
			viewPermHolder.risk.setBackgroundColor(Color.YELLOW);
			break;
		case 30:
			viewPermHolder.risk.setBackgroundResource(R.color.lblue);
			break;			
		case 100:
			viewPermHolder.risk.setBackgroundResource(R.color.orange);
			break;
		case 400:
			viewPermHolder.risk.setBackgroundColor(Color.RED);
			break;
		case 1000000:
			viewPermHolder.risk.setBackgroundColor(Color.RED);
			break;
		case 1000000000:
			viewPermHolder.risk.setBackgroundColor(Color.RED);
			break;
		}
	    
		return convertView;
	}
}

/*
 * Feeds a ListView with one row per AppsByPermItem, each row showing an icon resource, a name and
 * the count label that the item formats itself. Each row is inflated once and then recycled: its
 * child views are looked up a single time, kept in a ViewIPHolder stored as the row's tag, and
 * refilled on every getView call. The item list sits in a static field, so every instance reads
 * the list that the most recent constructor received.
 */
package com.mibeno.checksecurityPremium.ApplicationsByPermissions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

import java.util.List;

/**
 *  Adapter to display list of permissions
 */

class AppsByPermAdapter extends BaseAdapter {

	private static List<AppsByPermItem> listAppsByPermItem;
	private LayoutInflater layoutInflater;
	private Context context;


	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	AppsByPermAdapter(Context context, List<AppsByPermItem> listAppsByPermItem) {
		AppsByPermAdapter.listAppsByPermItem = listAppsByPermItem;
		this.context = context;
		layoutInflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return listAppsByPermItem.size();
	}

	@Override
	public Object getItem(int position) {
		return listAppsByPermItem.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id stays stable only while the list order does not
		// change.
		return position;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewIPHolder viewIPHolder;
		// A null convertView means no recycled row is available, so a fresh row is inflated and
		// given its holder; otherwise the holder kept in the tag is reused.
		if (convertView == null) {
			viewIPHolder = new ViewIPHolder();
			convertView = layoutInflater.inflate(R.layout.listview_item_byperm_level0, null);
			viewIPHolder.img = (ImageView) convertView.findViewById(R.id.permtype_icon);
			viewIPHolder.perm = (TextView) convertView.findViewById(R.id.permtype_category);
			viewIPHolder.nb = (TextView) convertView.findViewById(R.id.permtype_nbapp);
			convertView.setTag(viewIPHolder);
		} else {
			viewIPHolder = (ViewIPHolder) convertView.getTag();
		}

		Drawable icon;
		// The getDrawable overload that takes a theme exists from Lollipop on and is passed a null
		// theme; older releases use the single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			icon = context.getResources().getDrawable(listAppsByPermItem.get(position).getImg(), null);
		} else {
			icon = context.getResources().getDrawable(listAppsByPermItem.get(position).getImg());
		}
		viewIPHolder.img.setImageDrawable(icon);
		viewIPHolder.perm.setText(listAppsByPermItem.get(position).getName());
		viewIPHolder.nb.setText(listAppsByPermItem.get(position).getNbapp());

		return convertView;
	}

	private class ViewIPHolder {
		ImageView img;
		TextView perm;
		TextView nb;
	}
}

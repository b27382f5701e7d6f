/*
 * Binds the shared list of IPitem rows to the discovery ListView. Each row is inflated from
 * listview_item_discovery once and its five child views are cached in a holder for reuse. Count
 * and items are read straight from the list, so whoever changes it must call notifyDataSetChanged
 * afterwards, as DiscoverAsync does.
 */
package com.mibeno.checksecurityPremium.Discovery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

import java.util.List;

class IPadaptater extends BaseAdapter {
        private LayoutInflater layoutInflater;
        Context context;
        private int size = 0;

        /**
         * The caller's list instance is held by reference, so changes the caller makes appear at
         * the next refresh.
         */
        private List<IPitem> listIPitem;

        public IPadaptater(Context icontext, List<IPitem> items){
            this.context = icontext;
            this.listIPitem = items;
            layoutInflater = LayoutInflater.from(context);
        }

        public void notifyDataSetChanged(){
            size = this.listIPitem.size();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount(){
            return listIPitem.size();
        }

        @Override
        public Object getItem(int position){
            return listIPitem.get(position);
        }

        @Override
        public long getItemId(int position){
            // The position is used as the id, so ids do not stay the same when the list is cleared
            // and filled again.
            return position;
        }

        @Override
        public View getView(int position, View convertview, ViewGroup parent) {
            ViewIPHolder holder = null;
            // Child views are inflated and looked up only for a new row; a recycled row brings its
            // holder through the tag.
            if (convertview == null){
                holder = new ViewIPHolder();
                convertview = layoutInflater.inflate(R.layout.listview_item_discovery, null);

                holder.img_disc = convertview.findViewById(R.id.img_disc);

                holder.ip_disc = convertview.findViewById(R.id.ip_disc);

                holder.host_disc = convertview.findViewById(R.id.host_disc);

                holder.mac_disc = convertview.findViewById(R.id.mac_disc);

                holder.vendor_disc = convertview.findViewById(R.id.vendor_disc);
                convertview.setTag(holder);
            } else {

                holder =(ViewIPHolder) convertview.getTag();
            }

            // Every field is set on each call so that a recycled row never shows text left over
            // from another item.
            holder.img_disc.setImageResource(listIPitem.get(position).getIMGdisc());

            holder.ip_disc.setText(listIPitem.get(position).getIPaddress());

            holder.host_disc.setText(listIPitem.get(position).getHostname());

            holder.mac_disc.setText(listIPitem.get(position).getMac());

            holder.vendor_disc.setText(listIPitem.get(position).getVendor());

            return convertview;
        }

        private class ViewIPHolder {
            ImageView img_disc;
            TextView ip_disc;
            TextView host_disc;
            TextView mac_disc;
            TextView vendor_disc;
        }
    }

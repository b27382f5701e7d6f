/*
 * Shows every socket whose destination is the IP passed in the "ip" argument. onCreateView stores
 * that IP and inflates the layout. onActivityCreated then finds the views on the activity, builds
 * the list and makes the back button pop the fragment back stack. drawNetstatList takes a fresh
 * snapshot from NetstatTools and turns each matching Connection into a NetstatItem for a
 * NetstatAdapter.
 */
package com.mibeno.checksecurityPremium.Netstat;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.mibeno.checksecurityPremium.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
*
* This class displays a list of connections i.e. IP addresses, protocol resolved to names
* (e.g. 80 port to http), etc.
*
* */

public class NetstatFragment1 extends Fragment {

    /**
     * Static, so one snapshot list is shared by every instance of this fragment; each draw clears
     * it and replaces it.
     */
    private static ArrayList<NetstatTools.Connection> connections;
    private Context context;
    private String ipKey;

    // find view
    private ListView listView;
    private ImageButton back;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // The "ip" argument is required: getArguments() must not be null, and ipKey is later
        // compared with equals as soon as any connection exists.
        ipKey    = getArguments().getString("ip");

        return inflater.inflate(R.layout.netstat1, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity().getApplicationContext();

        getActivity().setTitle("Netstat");

        // The views must be found before drawNetstatList and the click listener use them.
        initFindView();

        drawNetstatList();

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                getActivity().getFragmentManager().popBackStack();
            }
        });

    }

    public void getNetstatList()
    {
        connections = new NetstatTools(context).getConnections();
    }

    private void drawNetstatList()
    {
        List<NetstatItem> newNetstatList = new ArrayList<NetstatItem>();
        // The adapter gets newNetstatList while it is still empty; the items added and sorted
        // below reach the screen through notifyDataSetChanged.
        NetstatAdapter adapter   = new NetstatAdapter(context, newNetstatList);

        if (connections != null)
            connections.clear();

        getNetstatList();

        String app = null, src = null, dst = null, spt = null, dpt = null, prot = null, status = null, uid = null;
        Drawable icon = null;

        listView.setVisibility(View.INVISIBLE);

        for(int i = 0 ; i < connections.size() ; i ++){

            status = connections.get(i).status;
            if (status != null)
            {
                if (ipKey.equals(connections.get(i).dst))
                {
                    app = connections.get(i).app;
                    icon = connections.get(i).icon;
                    src = connections.get(i).src;
                    dst = connections.get(i).dst;
                    spt  = connections.get(i).spt;
                    dpt  = connections.get(i).dpt;
                    prot = connections.get(i).prot;
                    uid  = connections.get(i).uid;

                    NetstatItem newItem = new NetstatItem();   // set data in new item
                    // remove own package prefix from app name
                    if (app.contains("mibeno"))
                        app = app.replace("mibeno.", "");

                    newItem.setApp(app);
                    newItem.setIp(dst);

                    // getAddress gives "-1" for hex it cannot parse, and getAddress6 gives "-2"
                    // for IPv6 addresses that are not IPv4-mapped; both are shown as 0.0.0.0.
                    if (src == null)
                        src = "";
                    else
                    if (src.contains("-1") || src.contains("-2"))
                        src = "0.0.0.0";
                    newItem.setSource("Src IP/Port: " + src + "  -  " + spt);

                    if (dst == null)
                        dst = "";
                    else
                        if (dst.contains("-2") || dst.contains("-1"))
                            dst = "0.0.0.0";
                    newItem.setDestination("Dst IP/Port: " + dst + "  -  " + dpt);
                    newItem.setProtocol(prot);
                    newItem.setStatus(status);
                    newItem.setIcon(icon);
                    newItem.setUid(uid);

                    newNetstatList.add(newItem);
                    // The adapter is set again for every match; if nothing matches, setAdapter is
                    // never called here.
                    listView.setAdapter(adapter);

                    Log.i("NET1", "conn: " + app + " " + src + " " + dst + " " + spt + " " + dpt + " " + prot + " " + status);
                }
            }
        }

        // Sorting by NetstatItem's own ordering and then reversing gives descending order.
        Collections.sort(newNetstatList);
        Collections.reverse(newNetstatList);

        adapter.notifyDataSetChanged(); // display connections in list

        // Visibility follows the size of the whole snapshot, not of the filtered list.
        if (connections.size() == 0)
            listView.setVisibility(View.INVISIBLE);
        else
            listView.setVisibility(View.VISIBLE);
    }


    /**
     * The views are looked up on the activity, so the fragment's view must already be attached;
     * findViewById returns null otherwise.
     */
    private void initFindView() {

        listView = (ListView) getActivity().findViewById(R.id.ns1_list);
        back = (ImageButton) getActivity().findViewById(R.id.ns1_back);
    }
}

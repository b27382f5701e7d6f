/*
 * Shows the device's current network connections in a list that can be filtered by state,
 * refreshed on demand and opened for detail. onActivityCreated finds the views, fills the state
 * spinner and wires its listener, the help toggle, the refresh button and row clicks. Every redraw
 * goes through drawNetstatList, which fetches fresh data through getNetstatList into the static
 * connections list, filters it by stateSaved and rebuilds the adapter. A row click opens
 * ThreatHistoryDetailsFragment for that connection's destination.
 */
package com.mibeno.checksecurityPremium.Netstat;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.ThreatsHistory.ThreatHistoryDetailsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetstatFragment extends Fragment {
    private TextView help_txt;
    private ListView listView;
    private List<NetstatItem> netstatItemList;
    private Context context;
    private ImageButton refresh, help;
    private ScrollView svhelp;
    private Spinner spinner;
    /**
     * Current spinner filter; "All" turns filtering off.
     */
    private String stateSaved = "All";
    /**
     * Static, so it is shared by every instance of this fragment and replaced on each fetch.
     */
    private static ArrayList<NetstatTools.Connection> connections;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.netstat, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is passed on to the adapters and NetstatTools.
        context = getActivity().getApplicationContext();
        getActivity().setTitle("Netstat");      // updating title of action bar
        // Views are looked up through the activity, so this must run after onCreateView has
        // returned the layout.
        initFindView();
        // One-element array used as a mutable flag the listener can change: 0 means the list is
        // shown, 1 means the help is shown.
        final int[] ihelp = {0};
        // These names are matched as substrings of each connection's status in drawNetstatList.
        final String[] states = {"All", "ESTABLISHED", "LISTEN", "SYN", "FIN", "TIME_WAIT", "CLOSE", "CLOSING", "LAST_ACK", "UNKNOWN"};
        // Populating Spinner
        ArrayAdapter spinnerAdapter = new ArrayAdapter(context, R.layout.spinner_item, states);
        // associate adapter to spinner
        spinner.setAdapter(spinnerAdapter);
        // starting displaying all Netstat
        drawNetstatList();
        // defining spinner event listener
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // to display the selected item
                stateSaved = states[position];
                drawNetstatList();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Another interface callback
            }
        });
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ihelp[0] == 0) {
                    ihelp[0] = 1;
                    svhelp.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                    // The help text is set each time the help panel is opened.
                    helpInfo();
                } else {
                    ihelp[0] = 0;
                    listView.setVisibility(View.VISIBLE);
                    svhelp.setVisibility(View.GONE);
                }
            }
        });        // refresh scan only when refresh button clicked
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawNetstatList();
            }
        });
        // action for clicking on specific entry from the list
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // netstatItemList is the list from the last drawNetstatList, the same object the
                // adapter shows, so position maps to the sorted row.
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                ThreatHistoryDetailsFragment fd = new ThreatHistoryDetailsFragment();
                Bundle bdl = new Bundle();
                bdl.putString("ip", netstatItemList.get(position).getIp());
                bdl.putString("mal", "");
                bdl.putString("app", netstatItemList.get(position).getApp());
                fd.setArguments(bdl);
                fragmentTransaction.replace(R.id.content_frame, fd);
                // Adding to the back stack lets Back return to this list.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
    }

    public void getNetstatList() {
        // Fetch the current connections into the Netstat list
        NetstatTools netstatTools = new NetstatTools(context);
        // Replaces the static list with a new one built by NetstatTools.
        connections = netstatTools.getConnections(); // Update list of Netstats
    }

    private void drawNetstatList() {
        String app, src, dst, pro, spt, dpt, sts, uid;
        // Each draw starts with a new list and adapter; the adapter is attached only once at least
        // one connection passes the filter.
        netstatItemList = new ArrayList<>();
        NetstatAdapter netstatAdapter = new NetstatAdapter(context, netstatItemList);
        if(connections != null)
            connections.clear();
        getNetstatList();
        // Counts connections dropped by the state filter; connections with a null status are
        // skipped without being counted.
        int nbr_truncated_conns = 0;
        listView.setVisibility(View.INVISIBLE);
        for (int i = 0; i < connections.size(); i++) {
            sts = connections.get(i).status;
            if(sts != null) {
               // Substring match: e.g. "CLOSE" also keeps any status that has "CLOSE" inside it.
               if (stateSaved.equals("All") || sts.contains(stateSaved)) {
                    app = connections.get(i).app;
                    Drawable icon = connections.get(i).icon;
                    src = connections.get(i).src;
                    dst = connections.get(i).dst;
                    spt = connections.get(i).spt;
                    dpt = connections.get(i).dpt;
                    pro = connections.get(i).prot;
                    uid = connections.get(i).uid;
                    NetstatItem connectionItem = new NetstatItem();
                    // Strips this app's own package prefix from its name.
                    if (app.contains("mibeno"))
                        app = app.replace("mibeno.", "");
                    connectionItem.setApp(app);
                    connectionItem.setIp(dst);
                    if (src == null) src = "";
                    else if (src.contains("-1") || src.contains("-2"))
                        src = "0.0.0.0";
                    connectionItem.setSource("Src IP/Port: " + src + "  -  " + spt);
                    if (dst == null) dst = "";
                    else if (dst.contains("-2") || dst.contains("-1"))
                        dst = "0.0.0.0";
                    connectionItem.setDestination("Dst IP/Port: " + dst + "  -  " + dpt);
                    connectionItem.setProtocol(pro);
                    connectionItem.setStatus(sts);
                    connectionItem.setIcon(icon); // icon
                    connectionItem.setUid(uid); // uid
                    // Adding Netstats (connections) in the list view of Netstat entries
                    netstatItemList.add(connectionItem);
                    // The same adapter is set again for each matching item.
                    listView.setAdapter(netstatAdapter);
                    Log.i("NET1", "conn: " + app + " " + src + " " + dst + " " + spt + " " + dpt + " " + pro + " " + sts);
                } else nbr_truncated_conns++;
            }
        }
        // Sorts by NetstatItem's own ordering, then reverses it to get descending order.
        Collections.sort(netstatItemList);
        Collections.reverse(netstatItemList);
        netstatAdapter.notifyDataSetChanged();
        // The list is hidden when every connection was filtered out, and also when there are none
        // at all (0 equals 0). If null-status entries remain, the counts differ and an empty list
        // is shown.
        if(nbr_truncated_conns == connections.size())
            listView.setVisibility(View.INVISIBLE);
        else
            listView.setVisibility(View.VISIBLE);
    } //private void drawNetstatList

    // Informations
    private void helpInfo() {
        String info_help ="The Netstat function provides information about the currently active sessions.\n\n" +
                "It shows all the sessions established in the following form:\n\n" +
                "     o Application name and logo which owns the session\n" +
                "     o Source IP/Port (your device)\n" +
                "     o Destination IP/Port\n" +
                "     o Protocol: IP (v4/v6) TCP/UDP - port definition\n" +
                "     o State: Established, Listen, Syn, etc.\n\n" +
                "There is a spinner widget which lets you switch to view a specific state.\n\n" +
                "When you select an item in the list you can get more information such as:\n\n" +
                "     o Organization:\n          - Autonomeous System (AS)\n" +
                "          - Its name\n" +
                "     o Geographical information:\n          - City\n" +
                "          - Region/state\n" +
                "          - Country\n\n" +
                "Access to traceroute and DNS/Whois.\n\n";

        help_txt.setText(info_help);
    }
    // Find all view
    private void initFindView() {
        // All lookups go through the activity's view hierarchy, not the fragment's inflated view.
        help = (ImageButton) getActivity().findViewById(R.id.ns_help);
        help_txt = (TextView) getActivity().findViewById(R.id.ns_help_txt);
        listView = (ListView) getActivity().findViewById(R.id.ns_list);
        refresh = (ImageButton) getActivity().findViewById(R.id.ns_refresh);
        svhelp = (ScrollView) getActivity().findViewById(R.id.ns_sv_help);
        spinner = (Spinner) getActivity().findViewById(R.id.ns_status_spinner);
        svhelp = (ScrollView) getActivity().findViewById(R.id.ns_sv_help);
    }
}

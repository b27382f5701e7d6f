/*
 * Lists nearby access points from a Wi-Fi scan, leaving out the one whose SSID was passed in as
 * the current connection. Each scan builds WifiItem rows for a fresh WifiAdapter and fills the
 * static ssid_name array in the same order, so a tapped row's position finds its SSID. Tapping a
 * row opens WifiCompareFragment with the current name and the tapped name. The refresh button
 * repeats the connection and permission checks and rescans, and the analyzer button pops back to
 * the previous screen.
 */
package com.mibeno.checksecurityPremium.WifiAnalyzer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.Tools;
import com.mibeno.checksecurityPremium.WifiScan.IsWifiConnected;
import com.mibeno.checksecurityPremium.WifiScan.WifiAdapter;
import com.mibeno.checksecurityPremium.WifiScan.WifiItem;

import java.util.ArrayList;
import java.util.List;

public class WifiScanFragment extends Fragment {

    private ImageButton analyzer;
    private ImageButton refresh;
    private ListView listeViewWifi;
    private List<WifiItem> listeWifiItem;
    private WifiAdapter wifiAdapter;
    private WifiManager wifiManager;
    private Context context;
    /**
     * Current SSID taken from the arguments. It is static, so it is shared across instances and
     * keeps the last value given.
     */
    private static String ap1;
    /**
     * Parallel to the list rows: index i holds the SSID of row i. It is sized to the full scan, so
     * slots past the last row stay null.
     */
    private static String[] ssid_name;

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The "ssid" key must be present and non-null, because buildList and the click handler
        // call methods on it. The analyzer fragment stores an empty string instead of null.
        ap1 = args.getString("ssid");

        View rootView = inflater.inflate(R.layout.wifi_analyzer_scan, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity().getApplicationContext();
        initFindView();

        analyzer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the fragment underneath, the analyzer that added this one to the back
                // stack.
                getActivity().getFragmentManager().popBackStack();
            }
        });

        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        IsWifiConnected iwc = new IsWifiConnected(getActivity());
        if(iwc == null){
            Toast.makeText(context, "WiFi connection error", Toast.LENGTH_LONG).show();
            return;
        } else {
            // With no connection the user is offered to enable Wi-Fi, and the list stays empty
            // until they choose yes.
            if(!iwc.checkConnection()){
                alertWifi();
            } else {
                startAnalyzerScan();
            }
        }

        analyzer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getFragmentManager().popBackStack();
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!iwc.checkConnection()){
                    alertWifi();
                } else {
                    startAnalyzerScan();
                }
            }
        });

        listeViewWifi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // An empty SSID means there is no current connection, so there is nothing to
                // compare against.
                if(ap1.length() == 0) {
                    Toast.makeText(context, "Connect to a WiFi Access Point", Toast.LENGTH_LONG).show();
                } else {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    WifiCompareFragment compareFragment = new WifiCompareFragment();
                    // Passage des paramètres
                    Bundle args = new Bundle();
                    args.putString("ap1", ap1);
                    // Skips taps on positions that received no SSID.
                    if(ssid_name[position] == null)
                        return;
                    args.putString("ap2", ssid_name[position]);
                    compareFragment.setArguments(args);
                    ft.replace(R.id.content_frame, compareFragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });
    }

    private void startAnalyzerScan() {
        if (!isPermissionGranted()) {
            Toast.makeText(context, "Device location permission not granted:\n" +
                    "the WiFi access points scan cannot work without this permission", Toast.LENGTH_LONG).show();
            Tools aLP = new Tools();
            aLP.alertLocationPermission(getActivity());
        } else {
            // A new list and adapter are made on every call, so a refresh drops the previous rows
            // before buildList fills new ones.
            listeWifiItem = new ArrayList<>();
            wifiAdapter = new WifiAdapter(getActivity(), listeWifiItem);
            listeViewWifi.setAdapter(wifiAdapter);

            // On API 23 and later the list is built only once coarse location is granted;
            // otherwise the shared permission prompt is shown and the list stays empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Tools aLP = new Tools();
                    aLP.alertLocationPermission(getActivity());
                } else {
                    buildList();
                }
            } else {
                buildList();
            }
        }
    }

    private void buildList()
    {
        // getScanResults returns the latest available results, which may predate the scan just
        // requested.
        wifiManager.startScan();
        final List<ScanResult> listeScan = wifiManager.getScanResults();
        listeWifiItem.clear();
        // Counts only the rows added, so it matches list positions. With three results where the
        // second is the current SSID, slots 0 and 1 are filled and slot 2 stays null.
        int i = 0;
        ssid_name = new String[listeScan.size()];
        for (ScanResult result : listeScan) {
            // The connected access point is left out of the list
            if(ap1.equals(result.SSID))
                continue;
            WifiItem item = new WifiItem();
            item.setAdresseMac(result.BSSID);
            ssid_name[i] = result.SSID;
            i++;
            item.setAPName(result.SSID);
            item.setForceSignal(result.level);
            item.setFrequency(result.frequency);
            listeWifiItem.add(item);
        }
        // Redraws the list from listeWifiItem, the same list the adapter was created with.
        wifiAdapter.notifyDataSetChanged();
    }

    private void alertWifi() {
        new AlertDialog.Builder(getActivity())
                // set dialog message
                .setTitle("Enable WiFi")
                .setMessage("You have no WiFi connection. Do you want to enable it?")
                .setPositiveButton("yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        wifiManager.setWifiEnabled(true);
                        startAnalyzerScan();
                    }
                })
                .setNegativeButton("no", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(R.drawable.ic_alert2)
                .show();
    }

    private boolean isPermissionGranted() {
        // Runtime permissions exist from API 23; below that this is always true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Views come from the activity, so the scan layout must be attached before this runs.
     */
    private void initFindView() {
        analyzer = getActivity().findViewById(R.id.wifi_scan_signal);
        listeViewWifi = getActivity().findViewById(R.id.wifi_scan_list);
        refresh = getActivity().findViewById(R.id.wifi_scan_refresh);
    }
}

/*
 * The Discover screen. Discovery sweeps the Wi-Fi network that Android's DHCP state describes
 * (device address, router and netmask) with DiscoverAsync and lists the devices found; Scan all
 * then looks for open TCP ports on them with ScanAll; Stop ends whichever of the two runs. Tapping
 * the router row opens its admin page (LoginDiscFragment), tapping another row pings that device
 * (PingDiscFragment). The layout, the rows and the tasks are kept in static fields, so a sweep
 * keeps filling the same list when the user comes back from a sub-screen.
 */
package com.mibeno.checksecurityPremium.Discovery;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.Connectivity.GetInfoWan;
import com.mibeno.checksecurityPremium.Devices;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.WifiScan.IsWifiConnected;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DiscoverFragment extends Fragment {

    /**
     * Kept across fragment instances so a running task keeps updating the views on screen.
     */
    private static View rootView;
    private static List<IPitem> listIPitem = new ArrayList<>();
    private static IPadaptater iPadaptater;
    private static DiscoverAsync discoverAsync;
    private static ScanAll scanAll;
    /**
     * Set when a sweep starts and cleared by discoveryIsFinished, which DiscoverAsync calls on a
     * new, unattached instance: hence static.
     */
    private static boolean discovery_running = false;
    /**
     * Router address and the Wi-Fi network (host byte order) of the last sweep; ScanAll only
     * scans inside that network.
     */
    private static String rtr_ip;
    private static int net, mask;

    private Context context;
    private ListView list_ip;
    private RelativeLayout progress;
    private TextView textprogress, help_txt;
    private ScrollView help_sv;
    private ImageButton help, discovery, scan_all, stop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }
        rootView = inflater.inflate(R.layout.discover, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity().getApplicationContext();
        getActivity().setTitle("Discover");

        initFindView();
        if (iPadaptater == null) {
            iPadaptater = new IPadaptater(getActivity(), listIPitem);
        }
        list_ip.setAdapter(iPadaptater);

        // The layout is reused, so the help may still be shown from the previous visit.
        final int[] flag_help = {(help_sv.getVisibility() == View.VISIBLE) ? 1 : 0};
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flag_help[0] == 0) {
                    flag_help[0] = 1;
                    helpInfo();
                    help_sv.setVisibility(View.VISIBLE);
                    list_ip.setVisibility(View.GONE);
                } else {
                    flag_help[0] = 0;
                    help_sv.setVisibility(View.GONE);
                    list_ip.setVisibility(View.VISIBLE);
                }
            }
        });

        discovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                help_sv.setVisibility(View.GONE);
                flag_help[0] = 0;
                startDiscovery();
            }
        });

        scan_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (discovery_running) {
                    Toast.makeText(context, "Wait for the end of the discovery", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (new StoreDevDiscovery().getIPDiscovery(0) == null) {
                    Toast.makeText(context, "Run a discovery first", Toast.LENGTH_SHORT).show();
                    return;
                }
                help_sv.setVisibility(View.GONE);
                list_ip.setVisibility(View.VISIBLE);
                flag_help[0] = 0;
                discovery.setVisibility(View.GONE);
                scan_all.setVisibility(View.GONE);
                help.setVisibility(View.GONE);
                stop.setVisibility(View.VISIBLE);
                scanAll = new ScanAll(context, net, mask, progress, textprogress, help, discovery, scan_all, stop);
                scanAll.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // stopDiscover, not cancel: a cancelled sweep returns without shutting its pool of checks
        // down.
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (discovery_running && (discoverAsync != null)) {
                    discoverAsync.stopDiscover();
                } else if ((scanAll != null) && scanAll.isRunning()) {
                    scanAll.stopScan();
                }
            }
        });

        list_ip.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= listIPitem.size()) return;
                // The row label may be "ip  (My device)" or "Not Available - (ip)".
                String ip = extractIP(listIPitem.get(position).getIPaddress());
                if (ip == null) return;
                Fragment f;
                if (ip.equals(rtr_ip)) {
                    f = new LoginDiscFragment();
                } else {
                    f = new PingDiscFragment();
                    Bundle args = new Bundle();
                    args.putString("ip", ip);
                    f.setArguments(args);
                }
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, f);
                // Both sub-screens leave through popBackStack.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
    }

    /**
     * Reads the device address, router and netmask from the Wi-Fi DHCP state and starts the
     * sweep. A /24 or smaller network is swept as its /24 (DiscoverAsync tries .1 to .254); a
     * wider one as the /24 blocks of the device's /22 at most, which the device store can hold.
     */
    private void startDiscovery() {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = null;
        if (wm != null) dhcp = wm.getDhcpInfo();
        if ((dhcp == null) || (dhcp.ipAddress == 0) || (dhcp.gateway == 0)) {
            Toast.makeText(context, "Connect to a Wi-Fi network", Toast.LENGTH_LONG).show();
            return;
        }
        // DhcpInfo holds addresses with the first byte lowest.
        int ipdev = Integer.reverseBytes(dhcp.ipAddress);
        int gw = Integer.reverseBytes(dhcp.gateway);
        int nm = Integer.reverseBytes(dhcp.netmask);
        if (nm == 0) nm = 0xFFFFFF00;
        mask = nm;
        net = ipdev & nm;

        int prefix = Integer.bitCount(nm);
        if (prefix > 24) prefix = 24;
        if (prefix < 22) prefix = 22;
        int a = (ipdev >>> 24) & 0xFF, b = (ipdev >>> 16) & 0xFF, c = (ipdev >>> 8) & 0xFF;
        int code, st1, en1, count_net;
        String network;
        if (prefix == 24) {
            code = 3;
            network = a + "." + b + "." + c + ".";
            st1 = 0;
            en1 = 0;
            count_net = 1;
        } else {
            code = 2;
            network = a + "." + b + ".";
            count_net = 1 << (24 - prefix);
            st1 = c & ~(count_net - 1);
            en1 = st1 + count_net - 1;
        }
        rtr_ip = toDotted(gw);
        String appdev_ip = toDotted(ipdev);

        // Refreshes the router and WAN information that DiscoverAsync reads from Devices.
        GetInfoWan giw = new GetInfoWan();
        giw.passContext(context, getActivity());
        giw.setInfo();
        String ipwan = new Devices().getIPwanRouter();
        // DiscoverAsync checks the connection with the no-argument IsWifiConnected.
        new IsWifiConnected(context);
        // The port data goes with the device table that the sweep resets.
        new ScanAll().resetScan();

        discovery.setVisibility(View.GONE);
        scan_all.setVisibility(View.GONE);
        help.setVisibility(View.GONE);
        stop.setVisibility(View.VISIBLE);
        list_ip.setVisibility(View.VISIBLE);

        discoverAsync = new DiscoverAsync();
        discoverAsync.passInfoDiscover(context, code, listIPitem, iPadaptater, list_ip, progress, help, textprogress,
                discovery, scan_all, stop, rtr_ip, ipwan, network, count_net, st1, en1, 0, 0, appdev_ip);
        discovery_running = true;
        discoverAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called by DiscoverAsync.onPostExecute on a new instance, so it only touches static state.
     */
    void discoveryIsFinished() {
        discovery_running = false;
    }

    private String toDotted(int addr) {
        return ((addr >>> 24) & 0xFF) + "." + ((addr >>> 16) & 0xFF) + "." + ((addr >>> 8) & 0xFF) + "." + (addr & 0xFF);
    }

    private String extractIP(String label) {
        if (label == null) return null;
        Matcher m = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}").matcher(label);
        if (m.find()) return m.group();
        return null;
    }

    private void helpInfo() {
        help_txt.setText("Discovery lists the devices connected to your Wi-Fi network: the router (its local side and its Internet side), " +
                "your own device and every address that answers. For each device you get its address, its name, its MAC address and the " +
                "maker of its network card when they are known.\n\n" +
                "Tap the router to open its administration page, tap another device to ping it.\n\n" +
                "Scan all looks for common open TCP ports (web, file sharing, remote access, printers...) on the devices found. " +
                "The results are in the Security report, section Scan all devices.\n\n" +
                "Stop ends the discovery or the scan.");
    }

    private void initFindView() {
        list_ip = getActivity().findViewById(R.id.disc_list);
        progress = getActivity().findViewById(R.id.disc_progress);
        textprogress = getActivity().findViewById(R.id.disc_progress_txt);
        help_txt = getActivity().findViewById(R.id.disc_help_text);
        help_sv = getActivity().findViewById(R.id.disc_help_sv);
        help = getActivity().findViewById(R.id.disc_help);
        discovery = getActivity().findViewById(R.id.disc_discovery);
        scan_all = getActivity().findViewById(R.id.disc_scanall);
        stop = getActivity().findViewById(R.id.disc_stop);
    }
}

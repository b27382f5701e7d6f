/*
 * Scans a range of IPv4 addresses on a background thread and builds the list of found devices that
 * a ListView shows. passInfoDiscover must be called before execute, because it supplies the
 * widgets, the router and WAN addresses, the prefix and the loop bounds that doInBackground and
 * the callbacks read. Each address goes to a thread pool task. A task that finds a host calls
 * publishProgress with an "update" tag. onProgressUpdate then calls addDeviceFound on the UI
 * thread, which resolves MAC and vendor, picks an icon, appends rows to the shared list and
 * records the device in StoreDevDiscovery. Many fields are static, so every instance shares them,
 * and stopDiscover ends a sweep early by clearing running.
 */
package com.mibeno.checksecurityPremium.Discovery;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.Devices;
import com.mibeno.checksecurityPremium.MACvendors.VendorMAC;
import com.mibeno.checksecurityPremium.Tools;
import com.mibeno.checksecurityPremium.ValueModule;
import com.mibeno.checksecurityPremium.WifiScan.IsWifiConnected;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class DiscoverAsync extends AsyncTask <Object,String,Void> {
    private Context context;

    private ValueModule vm = new ValueModule();

    /**
     * Static, so a later task's passInfoDiscover overwrites these for any task still running;
     * start_net..end_net bound the outer loop variable m.
     */
    private static int start_net;
    private static int end_net;
    /**
     * Divisor for the progress percentage; count_net 0 would give an infinite or NaN fraction.
     */
    private static int count_net;
    /**
     * Selects how the address prefix is built in doInBackground and whether onPreExecute keeps old
     * rows.
     */
    private static int code;
    /**
     * start_net1..end_net1 bound the inner loop variable n, which only the default prefix layout
     * uses.
     */
    private static int start_net1;
    private static int end_net1;
    /**
     * Index passed to storeDev; reset to 0 in onPreExecute and advanced once per stored entry, so
     * the router, stored as a LAN and a WAN entry, takes two slots.
     */
    private static int istore;

    private String rtr_ip;
    private String ipwan;
    private String appdev_ip;
    private String network;

    //declaration of IP adapter
    private static List<IPitem> listIPitem;
    private static TextView textprogress;
    private static IPadaptater iPadaptater;
    private static ListView list_ip;
    private static RelativeLayout progessbar;
    private static ImageButton help;
    private static ImageButton discovery;
    private static ImageButton scan_all;
    private static ImageButton stop;
    private PingHostname ph;
    private ExecutorService executor;
    private Devices devices;
    /**
     * vendor is cleared for each device and set only when decodeMAC returns non-null, so a device
     * without a known MAC is stored with none.
     */
    private String mac1;
    private String vendor;
    private StoreDevDiscovery storeDevDiscovery;
    /**
     * Read by both scan loops and cleared by stopDiscover, which lets the sweep stop at its next
     * check.
     */
    private boolean running;
    private static TextView disc_title_ps;

    DiscoverAsync(){
        ph = new PingHostname();
        devices = new Devices();
        mac1 = null;
        vendor = null;
        storeDevDiscovery = new StoreDevDiscovery();
        running = true;
    }

    /**
     * Stores the widgets and scan settings, many of them in static fields, and resets the device
     * store; ct feeds the percentage, st1/en1 bound m and st2/en2 bound n.
     */
    void passInfoDiscover(Context con,int co, List<IPitem> list, IPadaptater ip, ListView lipa, RelativeLayout prb, ImageButton he, TextView tv, ImageButton di, ImageButton scan, ImageButton st, String rt, String ipw, String ne, int ct, int st1, int en1, int st2, int en2, String iapp) {
        context = con;
        code = co;
        listIPitem = list;
        iPadaptater = ip;
        list_ip = lipa;
        progessbar = prb;
        help = he;
        textprogress = tv;
        discovery = di;
        scan_all = scan;
        stop = st;
        rtr_ip = rt;
        ipwan = ipw;
        network = ne;
        count_net = ct;
        start_net = st1;
        end_net = en1;
        start_net1 = st2;
        end_net1 = en2;
        appdev_ip = iapp;
        storeDevDiscovery.initDevGlobal();
    }

    @Override
    protected Void doInBackground(Object... params) {

        int m,j,n, flag_dev = 0;
        StringBuilder sb;
        String hostname;
        String ip;
        String label1;
        int nbCPU = Runtime.getRuntime().availableProcessors();
        // Ten threads per core: for example 4 cores give a pool of 40 concurrent checks.
        int NB_THREADS = nbCPU * 10;

        // StrictMode thread policies are per thread, so this only relaxes checks on the worker
        // thread running this sweep.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Results reach the UI through publishProgress from each task, not through these futures.
        List<Future<Boolean>> listFuture = new ArrayList<>();

        executor = Executors.newFixedThreadPool(NB_THREADS);
        //ping all hosts of the network

        //variable used to set %
        int run  = 0;
        for (m = start_net; m <= end_net; m++) {
            if (running) {
                run = run + 1;
                // flag_dev makes sure the router is submitted only once, before the first host
                // range, however many times the outer loop runs.
                if (flag_dev == 0) {
                    hostname = ph.getHost(rtr_ip);
                    label1 = "Device processed: " + " " +  rtr_ip;
                    publishProgress(label1);
                    Future<Boolean> result = pingResponse(executor, rtr_ip, hostname);
                    listFuture.add(result);
                    flag_dev = 1;
                }

                for (n = start_net1; n <= end_net1; n++) {
                    j = 1;
                    // The prefix layout depends on code: for 10 or 3 the network string is used as
                    // is, for 2 m is appended, for 100 "0." and then m is appended, and otherwise
                    // m and n are appended. For example, network "10." with m=1 and n=2 in the
                    // default branch gives "10.1.2.".
                    if (code == 10 || code == 3) {
                        sb = new StringBuilder(network);
                    }
                    else if (code == 2){
                        sb = new StringBuilder(network + m + ".");
                    }
                    else if (code == 100) {
                        sb = new StringBuilder(network + "0" + "." + m + ".");
                    }
                    else {
                        sb = new StringBuilder(network + m + "." + n + ".");
                    }
                    // Progress counts only outer iterations: with count_net 4 and run 2 the
                    // fraction is 0.5, formatted as "50%".
                    double percent = (double) run / (double) count_net;
                    String s = String.format("%.0f%%", percent * 100);
                    //ping all devices on this network
                    while ((j < 255) && (running)) {
                        if (isCancelled()){
                            return null;
                        }

                        ip = sb + String.valueOf(j);

                        // The router was already submitted before the loop, and its WAN row is
                        // added by addDeviceFound, so both addresses are skipped here to avoid
                        // duplicate rows.
                        if ((!ip.equals(rtr_ip)) && (!ip.equals(ipwan))) {

                            // The name found here is passed to the task, which looks it up again
                            // and compares the two results.
                            hostname = ph.getHost(ip);

                            if ((code != 3) && (code != 10)) {
                                label1 = "IP processed: " + " " + ip;
                                publishProgress(label1);
                            }
                            else {
                                label1 = "IP processed: " + " " + ip;
                                publishProgress(label1);
                            }

                            // Throttles submissions: 150 ms per address on two or fewer cores, 10
                            // ms otherwise, so 254 hosts spend about 38 s or 2.5 s in these pauses
                            // alone.
                            if (nbCPU <=2) {
                                try {
                                    Thread.sleep(150);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            Future<Boolean> result = pingResponse(executor, ip, hostname);
                            listFuture.add(result);
                        }

                        j++;
                    }
                }
            } else {
                // Reached when stopDiscover has cleared running; pending checks are interrupted
                // and the outer loop ends.
                executor.shutdownNow();
                break ;
            }
        }

        if (executor != null){
            // When submission ends, the submitted checks finish and report unless stopDiscover
            // clears running, which interrupts them at once.
            executor.shutdown();
            try {
                while (running && !executor.awaitTermination(100, TimeUnit.MILLISECONDS));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            executor.shutdownNow();
        }
        return null;
    }

    /**
     * A host counts as present when a fresh lookup returns a non-empty name different from
     * host_name, or when ph.ping succeeds. It is then reported as ["update", ip, "0", hostname],
     * which onProgressUpdate turns into addDeviceFound with ping 0.
     */
    Future<Boolean> pingResponse(ExecutorService executor, final String ip_address, final String host_name) {
        return executor.submit(new Callable<Boolean>() {
            public Boolean call() {
                String hostname;
                hostname = ph.getHost(ip_address);
                if (((hostname != null) && (hostname.length() != 0) && !(host_name.equals(hostname))) || (ph.ping(ip_address))) {
                    publishProgress("update",ip_address,"0",hostname); //update ping list
                    return true;
                } else {
                    return false;
                }
            }
        }  );
    }



    /**
     * Runs on the UI thread from onProgressUpdate and builds one row. The app's own address gets
     * the device model, the local MAC and a "(My device)" label. Other addresses get a MAC and
     * vendor lookup. Any ping value other than 0 produces a "Not Available" label.
     */
    private void addDeviceFound(String ip, int ping, String hostname) {
        String hostdisplay = null;
        IPitem item = new IPitem();
        VendorMAC mac = new VendorMAC();
        vendor = null;

        //search if the app device IP is the same
        if (appdev_ip.equals(ip)){
            devices.setHostnameAppDevice(hostname);
            item.setVendor(devices.getmodelAppDevice());
            item.setIPaddress(ip + "  " + "(My device)");
            hostdisplay = ip;
            item.setHostname(hostname);
            Tools tools = new Tools(context);
            item.setMac(tools.getMacAddr());
        }
        else {
            // test if the device is available
            if (ping == 0) {
                item.setIPaddress(ip);
                hostdisplay = ip;
                item.setHostname(hostname);
            } else {
                // device not available on network
                item.setIPaddress("Not Available - (" + ip + ")");
                hostdisplay = "Not Available - (" + ip + ")";
                item.setHostname(hostname);
            }

            //get mac address
            mac1 = mac.getHardwareAddress(ip);
            // if mac address is found
            if ((mac1 != null) && (!mac1.equals(""))) {
                item.setMac(mac1);
                //mac address is found
                String mac_address = mac.decodeMAC(mac1);
                if (mac_address != null) {
                    vendor = mac.getVendor(mac_address);
                }
                item.setVendor(vendor);
            } else{
                item.setMac("");
                item.setVendor("");
            }
        }

        int id;
        // Icon matching is case-insensitive, because it uses the lowercase hostname.
        String hostdisplay1 = hostname.toLowerCase();

        //set icon
        if (ip.equals(rtr_ip)){
            id = context.getResources().getIdentifier("@mipmap/ic_router_black_48dp", null, context.getPackageName());
        }else {
            if (hostdisplay1.contains("ipad")) {
                id = context.getResources().getIdentifier("@mipmap/ic_ipad_black_48dp", null, context.getPackageName());
            } else {
                if (hostdisplay1.contains("iphone")) {
                    id = context.getResources().getIdentifier("@mipmap/ic_tablet_mac_black_48dp", null, context.getPackageName());
                } else {
                    if (hostdisplay1.contains("android") || hostdisplay1.contains("samsung-galaxy") || hostdisplay1.contains("honor_") || hostdisplay1.contains("huawei") || hostdisplay1.contains("p10") || hostdisplay1.contains("p20")) {
                        id = context.getResources().getIdentifier("@mipmap/ic_tablet_android_black_48dp", null, context.getPackageName());
                    } else {
                        if (hostdisplay1.contains("macbook") || hostdisplay1.contains("mbp-")) {
                            id = context.getResources().getIdentifier("@mipmap/ic_laptop_mac_black_48dp", null, context.getPackageName());
                        } else {
                            id = context.getResources().getIdentifier("@mipmap/ic_computer_black_48dp", null, context.getPackageName());
                        }
                    }
                }
            }
        }

        item.setIMGdisc(id);

        //add all to list
        listIPitem.add(item);

        //add router WAN side IP in the listview
        if (ip.equals(rtr_ip)) {
            //store discovered device
            storeDevDiscovery.storeDev(ip,hostdisplay1 + " (Router LAN side)",vendor,id,istore);

            //get IP wan of router
            IPitem item1 = new IPitem();
            String ipwanRouter = devices.getIPwanRouter();
            // If the WAN address is unknown or "timeout" and there is no connection, a toast is
            // shown and the method returns before the WAN row is added and before istore advances.
            if ((ipwanRouter == null) || ipwanRouter.equals("timeout")) {
                IsWifiConnected isWifiConnected = new IsWifiConnected();
                if (!isWifiConnected.checkConnection()){
                    Toast toast = Toast.makeText(context, "Connect to the internet", Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
            }
            ipwan = devices.getIPwanRouter();
            item1.setIPaddress(ipwan);
            item1.setHostname(hostdisplay1 + " - " + "Internet side");
            item1.setMac(mac1);
            item1.setVendor(vendor);
            item1.setIMGdisc(id);
            //update listview
            listIPitem.add(item1);

            //store discovered device
            istore = istore + 1;
            storeDevDiscovery.storeDev(devices.getIPwanRouter(),hostdisplay1 + " (Router WAN side)",vendor,id,istore);
        }else {
            //store discovered device
            storeDevDiscovery.storeDev(hostdisplay, hostdisplay1, vendor, id, istore);
        }

        istore = istore + 1;
    }

    @Override
    protected void onPreExecute() {
        // With code 10 the existing rows are kept, so results add to the previous list; with any
        // other code the list is cleared first.
        istore = 0;
        //clean list IP
        if ((listIPitem != null) && (code != 10)){
            listIPitem.clear();
        }
        //display progress bar
        progessbar.setVisibility(View.VISIBLE);
        list_ip.setVisibility(View.VISIBLE);
        textprogress.setVisibility(View.VISIBLE);
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void result) {
        //remove progressbar after completion
        progessbar.setVisibility(View.GONE);
        textprogress.setVisibility(View.GONE);
        // Refreshes the list once more so rows added by the last updates are shown.
        iPadaptater.notifyDataSetChanged();
        //change IHM
        discovery.setVisibility(View.VISIBLE);
        scan_all.setVisibility(View.VISIBLE);
        help.setVisibility(View.VISIBLE);
        stop.setVisibility(View.GONE);
        Toast toast = Toast.makeText(context, "Discovery finished", Toast.LENGTH_SHORT);
        toast.show();

        //tell the fragment that discovery is finished
        new DiscoverFragment().discoveryIsFinished();

        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        // A cancelled task gets this call on the UI thread instead of onPostExecute.
        onPostExecute(null);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        if ((values != null) && (values.length>0) ) {
            //update value IP discovered and Name
            String ip = null;
            String ping;
            String hostname;
            if (values[0].contains("update")) {

                ping = values[2];
                ip = values[1];
                hostname = values[3];
                // ping is parsed from text; pingResponse always sends "0", so this path always
                // treats the host as available.
                addDeviceFound(ip, Integer.parseInt(ping), hostname);
                list_ip.setAdapter(iPadaptater);
            } else {
                if (values[0].contains("end")) {
                    list_ip.setAdapter(iPadaptater);
                    list_ip.setItemChecked(0, true);
                } else {
                    textprogress.setText(values[0]);
                    return;
                }
            }
            iPadaptater.notifyDataSetChanged();
        }
    }

    void stopDiscover(){
        // Only clears the flag; the sweep sees it at its next loop check or while waiting for
        // the last checks, and then shuts the pool down.
        running = false;
    }
}

/*
 * Runs a traceroute off the UI thread and fills a ListView hop by hop with the address, round-trip
 * time, host name and geolocation of each hop. doInBackground resolves the target and probes it
 * through PingHost with a growing hop index. For each reply it calls geoInfo or geoInfo1, which
 * query GetInternetHostInfo and write into the shared ttl_item at index iloop. Each
 * publishProgress makes onProgressUpdate refresh the adapter and scroll to the newest hop.
 * stopLoop clears running, which is checked around every probe so the task can end early.
 */
package com.mibeno.checksecurityPremium.Traceroute;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.Devices;
import com.mibeno.checksecurityPremium.GetInternetHostInfo;
import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.PingTest.PingTestUtilities;
import com.mibeno.checksecurityPremium.WifiScan.IsWifiConnected;

import java.util.List;

/**
 * Progress messages are either a hop index as text or one of the keywords "unknown", "noresponse"
 * or "progress". The result is true only when the hop loop is reached and ends.
 */
public class Traceroute_Ext_Async extends AsyncTask<Object, String, Boolean> {
    /**
     * While this is 0, onPostExecute shows the "Traceroute finished" toast.
     */
    private int flag_unk_host = 0;
    private String hostname = null;
    private String org = null;
    private String city = null;
    private String region = null;
    private String country = null;
    private String ipwan = null;
    /**
     * Static and reloaded from GlobalData by every constructor, so all tasks share the latest
     * value; it bounds the hop loop.
     */
    private static int MAXHOPTRT;
    private Context context;
    private String ip_target;
    private ListView list_ttl;
    private List<Ttl_item_Ext> list_ttlitem;
    private IPadapter_ttl_Ext iPadapter_ttl = null;
    private GetInternetHostInfo gih = new GetInternetHostInfo();
    private PingHost pingHost = new PingHost(1);
    /**
     * One item holds every hop, since its setters take the hop index; the same instance is added
     * to list_ttlitem for each hop.
     */
    private Ttl_item_Ext ttl_item = new Ttl_item_Ext();
    private PingTestUtilities ptu = new PingTestUtilities();
    private ProgressBar progressBar = null;
    private TextView txt_prog;
    /**
     * Cleared by stopLoop and checked before and after each probe, so a stop ends the loop and
     * calls stopPing.
     */
    private Boolean running = true;
    /**
     * A field rather than a local, so geoInfo, geoInfo1 and onProgressUpdate all see the current
     * hop index.
     */
    private int iloop;
    /**
     * Static, and -1 until a run gets past the hop loop; early returns leave the previous value.
     */
    private static int counter_hop_list = -1;
    /**
     * Set to 1 when the hop reply matches the target. geoInfo1 then labels the row with ip_target,
     * and the loop stops after publishing that row.
     */
    private int finish = 0;
    /**
     * Set to 1 at hop 0 when the hop is not the target and Wi-Fi connects. geoInfo1 then looks up
     * ipwan instead, labels the row "hop - ipwan" and resets this to 0.
     */
    private int first = 0;
    private Devices dev = new Devices();

    public Traceroute_Ext_Async(Context context, String ip_target, ListView list_ttl, List<Ttl_item_Ext> list_ttlitem,
                                IPadapter_ttl_Ext iPadapter_ttl, ProgressBar progressBar) {
        this.context = context;
        this.ip_target = ip_target;
        this.list_ttl = list_ttl;
        this.list_ttlitem = list_ttlitem;
        this.iPadapter_ttl = iPadapter_ttl;
        this.progressBar = progressBar;
        initGlobalVariable();
    }

    private void initGlobalVariable() {
        GlobalData globData = new GlobalData();
        MAXHOPTRT = globData.getMAXHOPTRT();
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        IsWifiConnected wifi = new IsWifiConnected();
        wifi.setContext(context);
        String response;
        ipwan = dev.getIpwan();
        // Hop index 0 is set, so the first probe below asks for the first hop.
        pingHost.setCountIP(0);
        //If name host entered, get IP
        String ipFinal = null;                              //IP address
        //Retrieve host ip address from host name
        if (ptu.isIPAddress(ip_target)) {
            ipFinal = ip_target;
        } else {
            // If the name does not resolve to a non-empty address, the UI shows "Unknown host" and
            // the task ends without any hop.
            ipFinal = ptu.getIP_DNS(ip_target);
            if ((ipFinal == null) || (ipFinal.length() == 0)) {
                publishProgress("unknown");
                return false;
            }
        }
        // This probe also serves as the hop-0 reply; the loop does not probe again when iloop is 0
        // and reuses this response.
        response = pingHost.ping_ttl(ipFinal);
        if(!running){
            pingHost.stopPing();
            return false;
        }
        if (response == null || response.contains("No response")) {
            publishProgress("noresponse");
            return false;
        }
        //Check if ip address is local
        if (ptu.isIPLocal(ip_target)) {
            // A local target gets a single row at index 0, labelled with ipwan, and then the task
            // stops. Because it returns false, counter_hop_list is not updated.
            geoInfo(ip_target, 3);
            publishProgress(String.valueOf(0));
            return false;
        }
        for (iloop = 0; iloop < MAXHOPTRT; iloop++) {
            if(!running){
                pingHost.stopPing();
                break;
            }
            // The hop index is handed to PingHost before each probe, so probe n asks for hop n.
            pingHost.setCountIP(iloop);
            if (iloop != 0) {
                response = pingHost.ping_ttl(ipFinal);
            }
            if(!running){
                pingHost.stopPing();
                break;
            }
            // At the last allowed hop the reply is forced to "end hop", so the target itself is
            // recorded as the final row. For example, with a limit of 30 this happens at iloop 29.
            if (iloop == (MAXHOPTRT-1)) {
                response = "end hop";
            }
            if (response != null && response.contains("end hop")) {
                // An end reached at hop 0 is shown as the WAN address; if that is null, "No
                // response" is shown instead.
                if (iloop == 0) {
                    ipFinal = ipwan;
                }
                if (ipFinal == null) {
                    publishProgress("noresponse");
                } else {
                    geoInfo(ipFinal, 10);
                    publishProgress(String.valueOf(iloop));
                }
                break;
            }
            if (response == null || response.contains("No response")) {
                publishProgress("noresponse");
                break;
            }
            if(!running){
                pingHost.stopPing();
                break;
            }
            // Colons are stripped so the reply can pass isIPAddress and be compared with ipFinal.
            response = response.replace(":", "");
            if (ptu.isIPAddress(response)) {
                // RTT is measured only for replies that are addresses; "*" replies skip it.
                pingHost.ping_ttl_rtt(response);
            }
            // When the reply equals ipFinal, this hop is treated as the target.
            if (ipFinal.equals(response)) {
                finish = 1;
            } else if (iloop == 0) {
                if (wifi.connectWifi()) {
                    first = 1;
                }
            }
            // An unanswered hop gets "*" for both its address and its organization.
            if (response.contains("*")) {
                if (iloop < (MAXHOPTRT-1)) {
                    ttl_item.setNumber_ttl_ext(iloop + 1, iloop);
                    ttl_item.setIp_ttl_ext("*", iloop);
                    ttl_item.setOrg_ttl_ext("*", iloop);
                    gih.getIPInfo("*", 3);
                } else {
                    geoInfo1(ipFinal);
                }
            } else {
                geoInfo1(response);
            }
            list_ttlitem.add(ttl_item);
            publishProgress(String.valueOf(iloop));
            // finish is reset here, so the next task instance starts at 0 and the loop ends right
            // after the target row is published.
            if (finish == 1) {
                finish = 0;
                break;
            }
        }
        // The index of the last hop handled is stored; for example, a break at iloop 7 stores 7.
        counter_hop_list = iloop;
        return true;
    }

    @Override
    protected void onPreExecute() {
        // The shared hop data and the list are cleared before the run; the list stays hidden until
        // the first progress message.
        ttl_item.resetTRDataExt();
        list_ttl.setVisibility(View.INVISIBLE);
        list_ttl.setAdapter(iPadapter_ttl);
        list_ttlitem.clear();
        iPadapter_ttl.notifyDataSetChanged();
        //Start visual feedback
        progressBar.setVisibility(View.VISIBLE);
        new GetInternetHostInfo().setCountReset(3);
    }

    @Override
    protected void onProgressUpdate(String... msg) {
        list_ttl.setVisibility(View.VISIBLE);
        // stopLoop publishes "progress" after clearing running, so its message always ends here
        // and calls stopPing.
        if(!running){
            pingHost.stopPing();
            return;
        }
        if (msg[0].contains("noresponse")) {
            Toast.makeText(context, "No response from end host", Toast.LENGTH_LONG).show();
            return;
        } else if (msg[0].contains("unknown")) {
            Toast.makeText(context, "Unknown host", Toast.LENGTH_LONG).show();
            list_ttl.setVisibility(View.INVISIBLE);
            return;
        } else if (msg[0].contains("progress")) {
            return;
        }
        iPadapter_ttl.notifyDataSetChanged();
        // Scrolls to the newest hop, using iloop as written by the background thread.
        list_ttl.setSelection(iloop);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressBar.setVisibility(View.INVISIBLE);
        iPadapter_ttl.notifyDataSetChanged();
        if (flag_unk_host == 0) {
            Toast.makeText(context, "Traceroute finished", Toast.LENGTH_SHORT).show();
        } else {
            flag_unk_host = 0;
        }
    }

    //Gather geolocation data for a host and store it as a hop
    private void geoInfo(String ip_host, int flag) {
        // RTT is taken first, so the time text read below already holds it.
        pingHost.ping_ttl_rtt(ip_host); // to get RTT
        // With flag 1 the lookup uses ipwan; the callers shown pass 3 or 10, which look up
        // ip_host.
        if (flag == 1) {
            gih.getIPInfo(ipwan, 1);
            hostname  =ptu.getHostname(ipwan);
        } else {
            gih.getIPInfo(ip_host, 3);
            hostname = ptu.getHostname(ip_host);
        }
        // The host name is appended on a new line under the time text already stored for this hop.
        String time_ext = ttl_item.getTime_ttl_ext(iloop);
        if(hostname != null && hostname.length() > 0) {
            ttl_item.setTime_ttl_ext(time_ext+"\n"+hostname, iloop);
        }
        city = gih.getCity();
        // Missing geolocation fields become "*", so the row text never holds "null".
        if (city == null) {
            city = "*";
        }
        region = gih.getRegion();
        if (region == null) {
            region = "*";
        }
        country = gih.getCountry();
        if (country == null) {
            country = "*";
        }
        org = gih.getOrg();
        if (org == null) {
            org = "*";
        }
        // Builds a three-line text, for example "Org", then "City", then "Region - Country".
        org = org + "\n" + city + "\n" + region + " - "+country;
        ttl_item.setNumber_ttl_ext(iloop + 1, iloop);
        // At hop 0 the WAN address is shown next to the hop address.
        if (iloop==0) { // in LAN
            ttl_item.setIp_ttl_ext(ip_host+" - "+ipwan, iloop);
        } else if(flag == 10) { // last location
            ttl_item.setIp_ttl_ext(ip_host+"   ("+ip_target+")", iloop);
        } else {
            ttl_item.setIp_ttl_ext(ip_host, iloop);
        }
        ttl_item.setOrg_ttl_ext(org, iloop);
        // geoInfo adds the row itself, because its callers return or break straight after calling
        // it.
        list_ttlitem.add(ttl_item);
    }

    //Gather geolocation data for an intermediate hop
    private void geoInfo1(String ip_host) {
        // When first is set, the lookup targets ipwan instead of the hop address.
        if (first == 0) {
            gih.getIPInfo(ip_host, 3);
            hostname = ptu.getHostname(ip_host);
        } else {
            gih.getIPInfo(ipwan, 3);
            hostname = ptu.getHostname(ipwan);
        }
        String time_ext = ttl_item.getTime_ttl_ext(iloop);
        if(hostname != null && hostname.length() > 0) {
            ttl_item.setTime_ttl_ext(time_ext+"\n"+hostname, iloop);
        }
        city = gih.getCity();
        if (city == null) {
            city = "*";
        }
        region = gih.getRegion();
        if (region == null) {
            region = "*";
        }
        country = gih.getCountry();
        if (country == null) {
            country = "*";
        }
        org = gih.getOrg();
        if (org == null) {
            org = "*";
        }
        org = org + "\n" + city + "\n" + region + " - "+country;
        ttl_item.setNumber_ttl_ext(iloop + 1, iloop);
        // A matched target shows "hop - ip_target"; otherwise the Wi-Fi case at hop 0 shows "hop -
        // ipwan".
        if (finish == 0) {
            if (first == 0) {
                ttl_item.setIp_ttl_ext(ip_host, iloop);
            } else {
                // first is cleared so only one row gets the WAN label.
                first = 0;
                ttl_item.setIp_ttl_ext(ip_host+" - "+ipwan, iloop);
            }
        } else {
            ttl_item.setIp_ttl_ext(ip_host+" - "+ip_target, iloop);
        }
        ttl_item.setOrg_ttl_ext(org, iloop);
    }

    /**
     * Publishing "progress" sends control to onProgressUpdate, which sees running false and calls
     * stopPing.
     */
    void stopLoop(){
        running = false;
        publishProgress("progress");
    }

    /**
     * Returns the static index set by the last task that got past its loop, or -1 if none has.
     */
    int getCounter_hop_list() {
        return counter_hop_list;
    }
}

/*
 * Captures the device's IPv4 traffic through an Android VpnService, records the remote endpoint of
 * each TCP packet, and afterwards groups those endpoints by country and checks them against
 * malware and command-and-control lists, showing the results in UI widgets. The constructor that
 * takes arguments stores the views and allocates the static session table. onCreate builds the
 * tunnel interface and submits four TCP/UDP input/output workers plus a VPNRunnable to one thread
 * pool, all linked by three shared queues. When capture ends, stopRun tears down the pool and
 * tunnel and starts ComputeCountryAsync, which looks up the country and organization of each
 * address, publishes per-country rows and flags threat addresses. Almost all state is static, so
 * the instance that holds the UI and the instance Android creates as the service share the same
 * fields.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.Connectivity.GetIP_WAN;
import com.mibeno.checksecurityPremium.Connectivity.GetInfoWan;
import com.mibeno.checksecurityPremium.Devices;
import com.mibeno.checksecurityPremium.GetInternetHostInfo;
import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.MALwareURLandCC.Malware_and_CC;
import com.mibeno.checksecurityPremium.PingTest.PingTestUtilities;
import com.mibeno.checksecurityPremium.SpyByCountry.SBC_NS_item;
import com.mibeno.checksecurityPremium.Tools;
import com.mibeno.checksecurityPremium.ValueModule;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalVPNServices1 extends VpnService {
    private static final String TAG = LocalVPNServices1.class.getSimpleName();

    private static int icountData;
    /**
     * Bound to the main looper, so runOnUI can be called from any worker thread and the runnable
     * still executes on the UI thread.
     */
    public static Handler UIHandler1 = new Handler(Looper.getMainLooper());
    public static final String BROADCAST_VPN_STATE = "xyz.hexene.localvpn.VPN_STATE";
    private static String VPN_ADDRESS = "192.168.1.27";
    private static final String VPN_ROUTE = "0.0.0.0";
    /**
     * Static so it survives across instances; setupVPN only builds a new interface while this is
     * null, and stopRun/stopRun1 null it after closing.
     */
    private static ParcelFileDescriptor vpnInterface = null;
    /**
     * stopRun sets this false; VPNRunnable sets it true at the start of each run and leaves its
     * loop only when it is false and the thread has also been interrupted.
     */
    private static boolean running = true;
    /**
     * Counts TCP packets in both directions, including multicast ones that are not recorded; it is
     * the number shown in numberOfPackets and the denominator for the country percentages.
     */
    private static int totalPackets;
    /**
     * context and activity are set only by the constructor that takes arguments, so they are null
     * in an instance created by the no-arg constructor unless that constructor has already run;
     * toasts check activity for null first.
     */
    private static Context context;
    private static Context activity;
    private Selector udpSelector;
    private static int nbCountry;
    private static int cntMalware;
    /**
     * Filled by ComputeCountryAsync in countryList index order, one entry per country that has at
     * least one session; getCountryName reads it by that position.
     */
    private static String[] countryListName = new String[GlobalData.MAXCOUNTRY];
    private static int[] numberSessionsByCountryint = new int[GlobalData.MAXCOUNTRY];
    private static ImageButton malware_btn;
    private static ImageView malware_ok;
    private static ExecutorService executorService;
    /**
     * Addresses flagged in onPostExecute; entries below cntMalware are from the latest scan.
     */
    private static String[] ipMalware;
    private static ArrayList<SBC_NS_item> listCspyItem;
    /**
     * deviceToNetworkTCPQueue carries parsed packets read from the tunnel to TCPOutput1, and
     * networkToDeviceQueue carries buffers produced by TCPInput1/UDPInput1 back to VPNRunnable.
     */
    private ConcurrentLinkedQueue<Packet> deviceToNetworkUDPQueue;
    private ConcurrentLinkedQueue<Packet> deviceToNetworkTCPQueue;
    private ConcurrentLinkedQueue<ByteBuffer> networkToDeviceQueue;
    private Selector tcpSelector;
    private static ImageButton start;
    private static ImageButton stop;
    private static ListView listSession;
    private static TextView numberOfPackets;
    private static TextView numberOfCountries;
    private static TextView malware_txt;
    private static SpyByCountry_item spyItem = new SpyByCountry_item();
    private static SBC_adapter spyAdapter;
    private static ProgressBar pbar1;
    private static ProgressBar pbar2;
    /**
     * Set to tcp_cnt_session / PROGRESS_FACTOR each time the session count reaches a multiple of
     * 10, and shown in pbar1.
     */
    private static int progress;
    /**
     * setupVPN sets the session counters to -1 and VPNRunnable resets them to 0. tcp_cnt_session
     * is the number of filled columns in tcp_data, so every loop over the table stops there.
     */
    private static int tcp_cnt_session;
    private static int  udp_cnt_session;
    private static int global_cnt_session;
    /**
     * Row 0 holds the remote address, row 1 the source port, row 2 the destination port, row 3 the
     * country and row 4 the organization. Each column is one recorded TCP packet, up to
     * MAX_SpyCountry_SESSIONS.
     */
    private static String[][] tcp_data;
    private static GetInternetHostInfo internetHostInfo;

    /**
     * Filled by computeUniqueIP: uniqueIP holds distinct addresses for one country, and
     * uniqueIPCount holds how many table columns carry each of them.
     */
    private static String uniqueIP[];
    private static int uniqueIPCount[];

    VpnService.Builder builder = new VpnService.Builder();

    private GetInfoWan infoWan = new GetInfoWan();

    private Devices dev = new Devices();

    private PingTestUtilities pingTestUtilities = new PingTestUtilities();

    /**
     * Android uses this constructor when it starts the service. It leaves the static views and
     * arrays as the other constructor set them.
     */
    public LocalVPNServices1() {
    }

    /**
     * Stores the caller's views in static fields so the service instance can update them, and
     * allocates the session, unique-address and threat arrays. It must run before the service
     * starts, because VPNRunnable writes straight into tcp_data. Running it again replaces the
     * table and the adapter list.
     */
    public  LocalVPNServices1( Context ctx, Activity act, ImageButton btn1, ImageButton btn2, ProgressBar bar1, ProgressBar bar2, ListView ls, TextView nb, TextView nc, ImageView okid, ImageButton malwarebtn, TextView malwaretxt) {

        context =  ctx;
        activity = act;
        start = btn1;
        stop  = btn2;
        pbar1 = bar1;
        pbar2= bar2;
        listSession  = ls;
        numberOfPackets = nb;
        numberOfCountries = nc;
        malware_ok = okid;

        malware_btn = malwarebtn;
        malware_txt = malwaretxt;




        listCspyItem = new ArrayList<SBC_NS_item>();
        spyAdapter = new SBC_adapter(context, listCspyItem);
        tcp_data = new String[5][GlobalData.MAX_SpyCountry_SESSIONS];


        internetHostInfo = new GetInternetHostInfo(context);



        uniqueIP = new String[GlobalData.MAX_Unique_IP];
        uniqueIPCount = new int[GlobalData.MAX_Unique_IP];

        ipMalware = new String[GlobalData.MAX_Malware_IP];
    }


    /**
     * Lets worker threads hand UI updates such as showInfo to the main thread.
     */
    public static  void runOnUI(Runnable runnable){
        UIHandler1.post(runnable);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The tunnel address is replaced by the device's current local IP. If that is not a valid
        // IP address, setupVPN returns without establishing and vpnInterface stays null.
        VPN_ADDRESS = dev.getIPlocalAppDevice();

        setupVPN();

        try {
            udpSelector = Selector.open();
            tcpSelector = Selector.open();

            deviceToNetworkUDPQueue = new ConcurrentLinkedQueue<>();
            deviceToNetworkTCPQueue = new ConcurrentLinkedQueue<>();
            networkToDeviceQueue = new ConcurrentLinkedQueue<>();


            // If no interface was established, onCreate returns here, before any worker is
            // submitted.
            executorService = Executors.newFixedThreadPool(5);
            if (executorService == null)    return;
            if(vpnInterface == null)    return;
            // The four workers share the two selectors and the queues with VPNRunnable. The output
            // workers also receive this service.
            executorService.submit(new TCPInput1(networkToDeviceQueue, tcpSelector));
            executorService.submit(new TCPOutput1(deviceToNetworkTCPQueue, networkToDeviceQueue, tcpSelector, this));
            executorService.submit(new UDPInput1(networkToDeviceQueue, udpSelector));
            executorService.submit(new UDPOutput1(deviceToNetworkUDPQueue, udpSelector, this));
            if (vpnInterface == null){
                if(activity != null)
                    Toast.makeText(activity, "Error when starting the inspection. Please stop it and try to start it again.", Toast.LENGTH_LONG).show();
                cleanup();
                return;
            }
            // VPNRunnable is submitted last. It is the only code here that reads the tunnel file
            // descriptor, and it feeds the queues the other workers consume.
            executorService.submit(new VPNRunnable(vpnInterface.getFileDescriptor(),
                    deviceToNetworkUDPQueue, deviceToNetworkTCPQueue, networkToDeviceQueue));
            // Tells local receivers registered for BROADCAST_VPN_STATE that capture is running.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_VPN_STATE).putExtra("running", true));
        } catch (IOException e) {
            if(activity != null)
                Toast.makeText(activity, "Error when starting the inspection. Please stop it and try to start it again.", Toast.LENGTH_LONG).show();
            cleanup();
        }
    }


    /**
     * The -1 counters mark "no capture yet": the loops in ComputeCountryAsync run zero times and
     * onPreExecute keeps the progress bar hidden.
     */
    public void setupVPN() {

        tcp_cnt_session  = -1;
        udp_cnt_session = -1;
        global_cnt_session = 0;



        if (vpnInterface == null) {
        if(pingTestUtilities.isIPAddress(VPN_ADDRESS) == false)    return;
            if(activity != null)
                Toast.makeText(activity, "You will setup the VPN using the following IP address: " + VPN_ADDRESS, Toast.LENGTH_LONG).show();
            builder.addAddress(VPN_ADDRESS, 32);
            builder.addRoute(VPN_ROUTE, 0);
            vpnInterface = builder.establish();
        }
    }

    /**
     * Ends a capture: it shows the final counts, stops the pool, drops the queues, closes the
     * tunnel and stops the service, then starts ComputeCountryAsync whether or not a pool existed.
     * It touches views and starts an AsyncTask, so it must be called on the UI thread, which is
     * how VPNRunnable calls it.
     */
    public void stopRun() {
        running = false;
        showInfo();

        if (executorService != null) {
            executorService.shutdown();
            cleanup();
            deviceToNetworkTCPQueue = null;
            deviceToNetworkUDPQueue = null;
            networkToDeviceQueue = null;
            ByteBufferPool.clear();
            if (vpnInterface != null) {
                try {
                    vpnInterface.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            vpnInterface = null;
            stopSelf();

        }

        new ComputeCountryAsync().execute();

    }

    /**
     * Performs the same teardown as stopRun but skips the country and threat analysis.
     */
    public void stopRun1() {
        running = false;
        showInfo();

        if (executorService != null) {
            executorService.shutdown();
            cleanup();
            deviceToNetworkTCPQueue = null;
            deviceToNetworkUDPQueue = null;
            networkToDeviceQueue = null;
            ByteBufferPool.clear();
            if (vpnInterface != null) {
                try {
                    vpnInterface.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            vpnInterface = null;
            stopSelf();

        }

    }

    /**
     * shutdownNow interrupts the worker threads. Together with running being false, this lets
     * VPNRunnable's loop break.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executorService != null) {
            executorService.shutdownNow();
            cleanup();
        }

        // Sets the GetIP_WAN flag back to true, as VPNRunnable also does when its loop ends.
        GetIP_WAN getIP_WAN = new GetIP_WAN();
        getIP_WAN.setGetipwanCallPossible(true);
    }

    /**
     * Selectors and the interface are closed only above SDK 18; on older versions only the queues
     * and the buffer pool are released here.
     */
    private void cleanup()  {
        deviceToNetworkTCPQueue = null;
        deviceToNetworkUDPQueue = null;
        networkToDeviceQueue = null;
        ByteBufferPool.clear();
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
            closeResources(udpSelector, tcpSelector, vpnInterface);
    }

    /**
     * Null entries are skipped and IOExceptions are swallowed, so one failing close does not
     * prevent the remaining resources from being closed.
     */
    private static void closeResources(Closeable... resources) {
        for (Closeable resource : resources) {
            try {
                if (resource != null) {
                    resource.close();
                }
            } catch (IOException e) {
                // Ignore
            }
        }
    }

    /**
     * Runs after capture: onPreExecute clears the list on the UI thread, doInBackground resolves
     * and counts countries, onProgressUpdate adds one row per publishProgress call, and
     * onPostExecute scans for threats. It is static and works only on the outer class's static
     * fields.
     */
    private static  class ComputeCountryAsync extends AsyncTask<Void, Integer, Void> {

        private  int noCountry = 0;
        /**
         * Indexed in parallel with countryList, so countryCount[j] is the number of sessions whose
         * country equals countryList[j].
         */
        int countryCount[] = new int[GlobalData.MAXCOUNTRY];
        /**
         * cumulated adds up the percentages of the country rows published so far, so the last row
         * can take the remainder.
         */
        int percent=0, cumulated=0;
        String countryList[];
        private int remainingCountries;




        @Override
        protected Void doInBackground(Void... voids) {


            // Each session's remote address is looked up once. Missing country or organization
            // becomes "*", so later equals() calls never see null.
            internetHostInfo.setCountResetIndex(4);
            for (int i = 0; i < tcp_cnt_session; i++) {
                internetHostInfo.getIPInfo(tcp_data[0][i], 4);
                tcp_data[3][i] = internetHostInfo.getCountry();
                if (tcp_data[3][i] == null) tcp_data[3][i] = "*";
                tcp_data[4][i] = internetHostInfo.getOrg();
                if (tcp_data[4][i] == null) tcp_data[4][i] = "*";
            }

            countryList = internetHostInfo.getCountryList();

            // Without a country list, no rows are published and the method returns early;
            // onPostExecute still runs the threat scan.
            if (countryList == null || countryList.length == 0) return null;

            nbCountry = 0;

            // count sessions by country
            for (int i = 0; i < tcp_cnt_session; i++) {

                if (tcp_data[3][i] == null) tcp_data[3][i] = "*";



                // The labeled break stops at the first matching list entry. A country absent from
                // the first MAXCOUNTRY entries is counted nowhere, while "*" goes to noCountry.
                // For example, countries {FR, US, FR, *} with list [US, FR, ...] give
                // countryCount[0]=1, countryCount[1]=2 and noCountry=1.
                if (!tcp_data[3][i].equals("*")) {

                    search1:
                    for (int j = 0; j < GlobalData.MAXCOUNTRY; j++) {

                        if (tcp_data[3][i].equals(countryList[j])) {
                            countryCount[j]++;
                            break search1;
                        }
                    }

                } else
                    noCountry++;

            }

            // remainingCountries becomes the number of distinct countries that have at least one
            // session.
            remainingCountries = 0;
            nbCountry = 0;
            for (int i = 0; i < GlobalData.MAXCOUNTRY; i++) {
                if (countryCount[i] > 0) {
                    remainingCountries++;
                    numberSessionsByCountryint[nbCountry] = countryCount[i];

                }
            }

            // The -2 marker tells onProgressUpdate to show this number in numberOfCountries
            // instead of adding a row.
            publishProgress(-2, remainingCountries);

            // Each country is published with the count left after it, so the last one carries 0.
            // Two countries give publishProgress(0,1) and then publishProgress(1,0).
            for (int i = 0; i < GlobalData.MAXCOUNTRY; i++) {
                if (countryCount[i] != 0) {

                    countryListName[nbCountry] = countryList[i];
                    remainingCountries--;
                    nbCountry++;
                    publishProgress(i, remainingCountries);
                }
            }

            // The -1 marker adds a row for sessions without country information after all country
            // rows.
            if (noCountry > 0) {
                publishProgress(-1);
            }
            return null;
        }

        /**
         * Clearing first means each analysis shows only its own rows; the progress bar appears
         * only if at least one session was recorded.
         */
        @Override
        protected void onPreExecute() {
            // code runs in UI thread
            if (tcp_cnt_session > 0)
                pbar2.setVisibility (View.VISIBLE);

            if (listCspyItem != null  &&  spyAdapter != null) {
                listCspyItem.clear();
                spyAdapter.notifyDataSetChanged();
            }

        }

        /**
         * Runs on the UI thread in publish order. An early country row gets a truncated share of
         * totalPackets (50 of 200 gives 25) and adds it to cumulated. The row published with 0
         * remaining gets 100 minus cumulated, so the country rows sum to 100. The no-country row
         * is computed separately and does not change cumulated.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            SBC_NS_item  item = new SBC_NS_item();

            int i = values[0];

            if (i == -2) {
                numberOfCountries.setText(String.valueOf(values[1]));
                return;
            }

            if (i == -1) {
                item.setCountry( "No country information");
                percent = (int) ((float)noCountry/(float)totalPackets * 100f );
            } else {
                item.setCountry(countryList[values[0]]);
                if ((values[1] == 0))
                    percent = 100 - cumulated;
                else {
                    percent = (int) ((float) countryCount[values[0]] / (float) totalPackets * 100f);
                    cumulated = cumulated + percent;
                }
            }



            item.setPercent (percent);
            listCspyItem.add(item);
            // The adapter is set on every update, so the list is rebound each time a row is added.
            listSession.setAdapter(spyAdapter);
            spyAdapter.notifyDataSetChanged();

        }

        /**
         * Each recorded address is checked for malware first, and for command-and-control only if
         * that finds nothing. Every hit is appended with its name and the date to the threats history
         * file and
         * stored in ipMalware, so an address seen in several sessions is recorded several times.
         */
        @Override
        protected void onPostExecute(Void v) {

            internetHostInfo.resetHitJsonCount();

            String dataThreat="";
            boolean warn = false;
            Malware_and_CC malware_and_cc = new Malware_and_CC();
            Tools tools=new Tools(context);

            // compute how many malware and cc
            cntMalware = 0;
            for (int i = 0; i < tcp_cnt_session; i++) {
               int malwareIndex = malware_and_cc.searchMalware (tcp_data[0][i]);
               if (malwareIndex > 0) {
                   dataThreat = malware_and_cc.getMalwareName(malwareIndex) + " " + tcp_data[0][i] + " " + tools.findDate() + "\n";
                   tools.appendToFile(GlobalData.threatsHistory, dataThreat);
                   ipMalware[cntMalware] = tcp_data[0][i];
                   warn = true;
                   // A hit stored at index MAX_Malware_IP - 2 ends the scan before the increment,
                   // so cntMalware never exceeds that value. With a maximum of 10, the hit at
                   // index 8 is stored and cntMalware stays 8.
                   if (cntMalware >= GlobalData.MAX_Malware_IP - 2) break;
                   cntMalware++;
               }else {
                   int ccIndex = malware_and_cc.searchCC (tcp_data[0][i]);
                   if (ccIndex > 0) {
                       dataThreat = malware_and_cc.getCC(ccIndex) + " " + tcp_data[0][i] + " " + tools.findDate() + "\n";
                       tools.appendToFile(GlobalData.threatsHistory, dataThreat);
                       ipMalware[cntMalware] = tcp_data[0][i];
                       warn = true;
                       if (cntMalware >= GlobalData.MAX_Malware_IP -2) break;
                       cntMalware++;
                   }
               }
            }



            // Exactly one of the warning button and the OK icon is shown, and the text always
            // states the outcome.
            if(warn) {
                malware_ok.setVisibility (View.INVISIBLE);
                malware_btn.setVisibility (View.VISIBLE);
                malware_txt.setVisibility (View.VISIBLE);
                malware_txt.setText ("Malware detected!");
            }else{
                malware_btn.setVisibility (View.INVISIBLE);
                malware_ok.setVisibility (View.VISIBLE);
                malware_txt.setVisibility (View.VISIBLE);
                malware_txt.setText ("No malware detected!");

            }


            pbar2.setVisibility (View.INVISIBLE);


        }

    }

    /**
     * Reads raw IP packets from the tunnel and forwards TCP and UDP ones to their output queues,
     * recording each TCP one in tcp_data. It also takes the buffers coming back from the input
     * workers, writes them to the tunnel and records the TCP ones. Only TCP packets are recorded.
     */
    private class VPNRunnable implements Runnable {

        private FileDescriptor vpnFileDescriptor;
        private ConcurrentLinkedQueue<Packet> deviceToNetworkUDPQueue;
        private ConcurrentLinkedQueue<Packet> deviceToNetworkTCPQueue;
        private ConcurrentLinkedQueue<ByteBuffer> networkToDeviceQueue;
        private final String TAG = VPNRunnable.class.getSimpleName();
        private PacketInspectionFragment packetInspectionFragment = new PacketInspectionFragment();



        VPNRunnable(FileDescriptor vpnFileDescriptor,
                    ConcurrentLinkedQueue<Packet> deviceToNetworkUDPQueue,
                    ConcurrentLinkedQueue<Packet> deviceToNetworkTCPQueue,
                    ConcurrentLinkedQueue<ByteBuffer> networkToDeviceQueue) {
            this.vpnFileDescriptor = vpnFileDescriptor;
            this.deviceToNetworkUDPQueue = deviceToNetworkUDPQueue;
            this.deviceToNetworkTCPQueue = deviceToNetworkTCPQueue;
            this.networkToDeviceQueue = networkToDeviceQueue;

        }

        @Override
        public void run() {
            String destinationAddress;
            String destinationPort;
            String sourcePort;
            String sourceAddress;
            int firstByte;
            ValueModule valueModule=new ValueModule();

            // 0 => do not process multicast family of ip 224.0.0.0 to 239.255.255.255.
            // 1 => process multicast family
            int piMcast = valueModule.getPIMcast();


            int max_session = GlobalData.MAX_SpyCountry_SESSIONS;

            // Reads on this channel return whole packets from the tunnel interface, writes hand
            // the relay's replies to the device.
            FileChannel vpnInput = new FileInputStream(vpnFileDescriptor).getChannel();
            FileChannel vpnOutput = new FileOutputStream(vpnFileDescriptor).getChannel();

            // Counters are reset for each run, so the table is refilled from column 0.
            LocalVPNServices1.tcp_cnt_session = 0;
            LocalVPNServices1.udp_cnt_session = 0;
            LocalVPNServices1.global_cnt_session = 0;

            LocalVPNServices1.progress = 0;

            Tools tools = new Tools();


            try {
                ByteBuffer bufferToNetwork = null;

                running = true;


                totalPackets = 0;

                // true => a fresh buffer is taken from the pool, false => the current one is reused
                boolean dataSent = true;

                // Each pass reads at most one outgoing packet and polls at most one incoming
                // buffer.
                while (true) {




                    // Thread.interrupted() also clears the interrupt flag, so both a stop and an
                    // interrupt are needed on the same pass.
                    if (!running && Thread.interrupted()) break;

                    // udp_cnt_session is reset to 0 and is not incremented anywhere in this file,
                    // so capture ends once tcp_cnt_session reaches MAX_SpyCountry_SESSIONS.
                    if(LocalVPNServices1.tcp_cnt_session + LocalVPNServices1.udp_cnt_session == max_session) break;

                    // A buffer handed to a queue now belongs to its consumer, so a fresh one is
                    // taken from the pool; a buffer that was not handed off is cleared and reused.
                    if (dataSent)
                        bufferToNetwork = ByteBufferPool.acquire();
                    else
                        ((Buffer)bufferToNetwork).clear();


                    int length = vpnInput.read(bufferToNetwork);
                    if (length > 0) {
                        dataSent = true;
                        ((Buffer)bufferToNetwork).flip();
                        Packet packet = new Packet(bufferToNetwork);
                        if (packet.isUDP()) {
                            deviceToNetworkUDPQueue.offer(packet);
                        } else if (packet.isTCP()) {

                            totalPackets++;

                            // The packet is queued before the multicast filter, so multicast TCP
                            // packets are still forwarded and counted in totalPackets but are
                            // never recorded. TCPOutput1 only reads the packet, so its endpoints
                            // can still be read below.
                            deviceToNetworkTCPQueue.offer(packet);


                                destinationAddress = String.valueOf(packet.ip4Header.destinationAddress);


                                // extract first byte of the ip destination
                                firstByte = extractFirstByte(destinationAddress);

                            if(piMcast == 0) {
                                // continue also skips polling networkToDeviceQueue on this pass.
                                if (firstByte >= 224 && firstByte <= 239) continue;
                            }




                            destinationPort = String.valueOf(packet.tcpHeader.destinationPort);
                            sourcePort = String.valueOf(packet.tcpHeader.sourcePort);

                            // Every TCP packet, not every connection, takes a new column, so
                            // repeated packets to one host fill several columns.
                            if (LocalVPNServices1.tcp_cnt_session < GlobalData.MAX_SpyCountry_SESSIONS) {

                                if (destinationAddress != null)
                                    destinationAddress = destinationAddress.replace("/", "");

                                LocalVPNServices1.tcp_data[0][LocalVPNServices1.tcp_cnt_session] = destinationAddress;
                                LocalVPNServices1.tcp_data[1][LocalVPNServices1.tcp_cnt_session] = sourcePort;
                                LocalVPNServices1.tcp_data[2][LocalVPNServices1.tcp_cnt_session] = destinationPort;

                                LocalVPNServices1.tcp_cnt_session++;


                            }




                            // Progress and the counters are refreshed on the UI thread only when
                            // the count is a multiple of 10, not on every packet.
                            if (tools.mod(LocalVPNServices1.tcp_cnt_session, 10) == 0) {
                                LocalVPNServices1.progress = LocalVPNServices1.tcp_cnt_session/ GlobalData.PROGRESS_FACTOR;
                                runOnUI(new Runnable() {
                                            public void run() {

                                                showInfo();
                                            }
                                        }
                                );

                            }


                            dataSent = true;

                        } else {
                            // No buffer was handed off, so the next pass clears and reuses this
                            // one.
                            dataSent = false;
                        }
                    } else {
                        dataSent = false;
                    }

                    // Buffers from the input workers are flipped from write mode to read mode
                    // before they are parsed and written whole to the device.
                    ByteBuffer bufferFromNetwork = networkToDeviceQueue.poll();
                    if (bufferFromNetwork != null) {

                        ((Buffer)bufferFromNetwork).flip();
                        Packet packet = new Packet(bufferFromNetwork);
                        while (bufferFromNetwork.hasRemaining())
                            vpnOutput.write(bufferFromNetwork);
                        ByteBufferPool.release(bufferFromNetwork);
                        if (packet.isTCP()) {

                            totalPackets++;

                            // For incoming packets the remote end is the source, which is stored
                            // in row 0, so row 0 always holds the remote address in both
                            // directions.
                            sourceAddress = String.valueOf(packet.ip4Header.sourceAddress);

                            // extract first byte of the ip source
                            firstByte = extractFirstByte(sourceAddress);

                            if(piMcast == 0) {
                                if (firstByte >= 224 && firstByte <= 239) continue;
                            }

                            destinationAddress = String.valueOf(packet.ip4Header.destinationAddress);

                            destinationPort = String.valueOf(packet.tcpHeader.destinationPort);
                            sourcePort = String.valueOf(packet.tcpHeader.sourcePort);


                            sourceAddress = sourceAddress.replace("/", "");

                            if (LocalVPNServices1.tcp_cnt_session < GlobalData.MAX_SpyCountry_SESSIONS) {



                                LocalVPNServices1.tcp_data[0][LocalVPNServices1.tcp_cnt_session] = sourceAddress;
                                LocalVPNServices1.tcp_data[1][LocalVPNServices1.tcp_cnt_session] = sourcePort;
                                LocalVPNServices1.tcp_data[2][LocalVPNServices1.tcp_cnt_session] = destinationPort;

                                LocalVPNServices1.tcp_cnt_session++;
                            }




                            if (tools.mod(LocalVPNServices1.tcp_cnt_session, 10) == 0) {
                                LocalVPNServices1.progress = LocalVPNServices1.tcp_cnt_session/GlobalData.PROGRESS_FACTOR;
                                runOnUI(new Runnable() {
                                            public void run() {

                                                showInfo();
                                            }
                                        }
                                );
                            }

                        }

                    }

                }

                // Reached when the session cap is hit or the loop is stopped; it posts the final
                // counts and the button swap, then calls stopRun on the UI thread, which starts
                // the analysis.
                GetIP_WAN getIP_WAN = new GetIP_WAN();
                getIP_WAN.setGetipwanCallPossible(true);
                runOnUI(new Runnable() {
                            public void run() {
                                String nb = String.valueOf(LocalVPNServices1.totalPackets);
                                LocalVPNServices1.numberOfPackets.setText(nb);
                                LocalVPNServices1.pbar1.setProgress(LocalVPNServices1.progress);
                                LocalVPNServices1.stop.setVisibility(View.INVISIBLE);
                                LocalVPNServices1.start.setVisibility(View.VISIBLE);
                                stopRun();
                            }
                        }
                );
            } catch (IOException e) {
                Log.w(TAG, e.toString(), e);
            }
        }

        private int extractFirstByte (String ip) {
            int firstByte=0;

            StringTokenizer st = new StringTokenizer(ip, ".");

            if(st.countTokens() == 0)    return 0;
            ip = st.nextToken();
            ip = ip.replace("/", "");
            firstByte = Integer.parseInt(ip);

            return firstByte;
        }

    }

    /**
     * Valid for ix below nbCountry after ComputeCountryAsync has run.
     */
    public  String getCountryName (int ix){
        return countryListName[ix];
    }


    /**
     * Updates views, so it must run on the UI thread; worker code reaches it only through runOnUI.
     */
    private void showInfo() {

        String nb = String.valueOf(totalPackets);
        numberOfPackets.setText(nb);

        pbar1.setProgress(progress);


    }

    /**
     * Collects the distinct remote addresses for one country, then counts how many columns carry
     * each one. A column with a null country matches only "*". The first match seeds the list, and
     * a later address is added only if it differs from every stored one. It returns -1 once
     * MAX_Unique_IP entries are stored. For example, with addresses [A,B,A,C], all "FR", and
     * tcp_cnt_session 4, columns 0 to 2 are scanned, uniqueIP becomes [A,B] with counts 2 and 1,
     * and 2 is returned.
     */
    public int computeUniqueIP(String country) {
        int addToUnique;
        int cnt=0;


        // find out how many ipTo (unique) for the selected country
        for (int i = 0; i < tcp_cnt_session -1; i++) {
            if (tcp_data[3][i] == null  &&  !country.equals ("*")) continue;
            if (tcp_data[3][i] != null  &&  !country.equals (tcp_data[3][i])) continue;

            if (cnt == 0) {
                uniqueIP[cnt] = tcp_data[0][i];
                cnt++;
            }

            addToUnique = 0;

            //inner a unique local array for the selected country
            for (int j = 0; j < cnt; j++) {
                if (tcp_data[0][i] == null || uniqueIP[j] == null) continue;
                if (tcp_data[0][i].equals(uniqueIP[j])) {

                    break;
                }else {
                    if (j == cnt - 1) {  // we are at the end of unique array
                        addToUnique = 1;

                    }
                }

            }

            if (addToUnique == 1) {
                uniqueIP[cnt] = tcp_data[0][i];
                cnt++;
                if(cnt == GlobalData.MAX_Unique_IP)
                    return -1;
            }

        }


        for (int i = 0; i < cnt; i++) {
            uniqueIPCount[i] = 0;
            for (int j = 0; j < tcp_cnt_session; j++) {
                // Null addresses are replaced by "*" in the shared table itself, so later readers
                // see "*" instead of null.
                if (tcp_data[0][j] == null)   tcp_data[0][j] = "*";
                if (tcp_data[0][j].equals(uniqueIP[i])) uniqueIPCount[i]++;
            }
        }

        return cnt;
    }

    /**
     * These getters return the static arrays themselves, so callers see later writes and only the
     * first entries up to the returned counts are meaningful.
     */
    public static String[] getUniqueIP() {
        return uniqueIP;
    }



    public static int[] getUniqueIPCount()  {
        return  uniqueIPCount;
    }


    public static String[] getIpMalware() {
        return ipMalware;
    }

    public static int getCntMalware() {
        return cntMalware;
    }

    public void debugData () {
    }




    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * again through the no-arg constructor.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }


}

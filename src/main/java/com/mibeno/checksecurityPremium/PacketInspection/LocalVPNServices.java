/*
 * Captures device traffic through an Android VpnService and records each distinct TCP flow it sees
 * into fixed-size tables, then shows them in a list with host information. onCreate establishes a
 * tun interface that routes all IPv4 traffic and starts TCPInput, TCPOutput, UDPInput, UDPOutput
 * and VPNRunnable on a five-thread pool. VPNRunnable moves packets between the tun descriptor and
 * the shared queues and calls checkTCPSession for every TCP packet. Nearly all state is static, so
 * the activity-side instance, the system-created service and the instance GeoSession builds all
 * read the same tables. passContextandInfo sizes those tables. stopRun tears capture down and
 * chains GeoSession into ListPIUpdate to fill the list.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.Connectivity.GetInfoWan;
import com.mibeno.checksecurityPremium.Devices;
import com.mibeno.checksecurityPremium.GetInternetHostInfo;
import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.PingTest.PingTestUtilities;
import com.mibeno.checksecurityPremium.ValueModule;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.Selector;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Because the tables, counters and widgets are static, a later globalInitData or setupVPN call
 * wipes what any earlier instance recorded.
 */
public class LocalVPNServices extends VpnService {

    /**
     * Counts recorded sessions across both protocols and is the next free slot in protocol[];
     * getStatusPI compares it against MAXSESSIONS.
     */
    private static int global_cnt_session;
    /**
     * Each row holds source IP, destination IP, source port, destination port, and in column 4 the
     * organization filled in by GeoSession, so MAXINFO must be at least 5.
     */
    private static String tcp_session [][];
    private static String udp_session [][];
    private static int  tcp_cnt_session;
    private static int  udp_cnt_session;
    /**
     * Set from the constructor's position and reset to 0 by globalInitData; stopRun only starts
     * GeoSession when it is 0.
     */
    private static int  index = 0;
    /**
     * Indexed by global session number: 1 marks a TCP row and 2 a UDP row, which getSip and getDip
     * use to pick the table.
     */
    private static int  protocol [];
    private static Context activity;
    private static RelativeLayout progressBar;
    private static ImageButton start, stop;
    private static TextView txt_load_sessions;
    public static final String BROADCAST_VPN_STATE = "xyz.hexene.localvpn.VPN_STATE";
    private static final String VPN_ROUTE = "0.0.0.0"; // Intercept everything
    private static final String TAG = LocalVPNServices.class.getSimpleName();
    /**
     * Overwritten in onCreate with the device's local address before setupVPN reads it; setupVPN
     * refuses to build the interface if it is not an IP address.
     */
    private static String VPN_ADDRESS = "192.168.1.27";
    /**
     * Cleared by stopRun; VPNRunnable leaves its loop once enough sessions were counted, or when
     * stopRun closes the interface it reads.
     */
    private static boolean running = true;
    /**
     * Session limit read from ValueModule when VPNRunnable starts; it also caps how many rows
     * GeoSession annotates.
     */
    private static int pi_count;
    private static ListView list_pi;

    private static GetInfoWan giw = new GetInfoWan();
    private static List<PacIns_item> listPIitem;
    private static PacIns_adaptater adaptater;

    /**
     * Both stay 0, and the tables null, until globalInitData runs; every bound check on the tables
     * depends on MAXSESSIONS.
     */
    private static int MAXSESSIONS, MAXINFO;
    private static Context context;
    /**
     * Static so it survives across instances; setupVPN builds a new interface only while this is
     * null, and stopRun closes and nulls it.
     */
    private static ParcelFileDescriptor vpnInterface = null;
    private static ExecutorService executorService;
    Builder builder = new Builder();
    /**
     * Filled by TCPInput and UDPInput with responses and drained by VPNRunnable, which writes them
     * back to the tun interface.
     */
    private ConcurrentLinkedQueue<ByteBuffer> networkToDeviceQueue;
    private ConcurrentLinkedQueue<Packet> deviceToNetworkUDPQueue;
    private ConcurrentLinkedQueue<Packet> deviceToNetworkTCPQueue;
    private Selector udpSelector;
    private Selector tcpSelector;

    private static Devices dev = new Devices();
    private static PingTestUtilities ptu = new PingTestUtilities();

    PacIns_item pacInsItem = new PacIns_item();

    /**
     * Bound to the main looper because VPNRunnable and the AsyncTask background methods run off
     * the UI thread, and widgets may only be touched on it.
     */
    public static Handler UIHandler = new Handler(Looper.getMainLooper());

    public LocalVPNServices() {
    }

    /**
     * Stores the context in the static field, so it affects every instance, not just this one.
     */
    public LocalVPNServices(Context context, int position) {
        this.context = context;
        index= position;
    }

    /**
     * Allocates fresh tables and zeroes all counters, so any sessions from a previous capture are
     * discarded.
     */
    private void globalInitData(){

        ValueModule vm = new ValueModule();
        GlobalData gv = new GlobalData();

        this.MAXSESSIONS = vm.getPI();
        this.MAXINFO = gv.getMAXINFO();

        this.protocol = new int [MAXSESSIONS];
        this.tcp_session = new String[MAXSESSIONS][MAXINFO];
        this.udp_session = new String[MAXSESSIONS][MAXINFO];
        this.tcp_cnt_session=0;
        this.udp_cnt_session=0;
        this.global_cnt_session=0;
        this.index = 0;

    }

    /**
     * Must run before capture starts: it wires the activity's widgets into static fields, hides
     * the list right away, and then allocates the session tables.
     */
    public void passContextandInfo(Context context, Context activity, ListView list_pi, List<PacIns_item> listPIitem, PacIns_adaptater adaptater, RelativeLayout progressBar, ImageButton start, ImageButton stop, TextView txt_load_sessions){
        this.context = context;
        this.activity = activity;
        this.list_pi = list_pi;
        this.runOnUI(new Runnable() { public void run() { LocalVPNServices.list_pi.setVisibility(View.INVISIBLE); } });
        this.listPIitem = listPIitem;
        this.adaptater = adaptater;
        this.progressBar = progressBar;
        this.start = start;
        this.stop = stop;
        this.txt_load_sessions = txt_load_sessions;
        globalInitData();
    }

    public static void runOnUI(Runnable runnable) {
        UIHandler.post(runnable);
    }

    /**
     * Order matters: VPN_ADDRESS is set before setupVPN uses it, and the selectors and queues
     * exist before the worker runnables receive them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        VPN_ADDRESS = dev.getIPlocalAppDevice();
        setupVPN();

        try {

            udpSelector = Selector.open();
            tcpSelector = Selector.open();
            deviceToNetworkUDPQueue = new ConcurrentLinkedQueue<Packet>();
            deviceToNetworkTCPQueue = new ConcurrentLinkedQueue<Packet>();
            networkToDeviceQueue = new ConcurrentLinkedQueue<ByteBuffer>();

            // Five threads, exactly one for each runnable submitted below, since each loops for
            // the life of the capture.
            executorService = Executors.newFixedThreadPool(5);
            // When setupVPN built no interface, no worker is started and no running broadcast is
            // sent.
            if (executorService != null && vpnInterface != null) {

                executorService.submit(new TCPInput(networkToDeviceQueue, tcpSelector));
                executorService.submit(new TCPOutput(deviceToNetworkTCPQueue, networkToDeviceQueue, tcpSelector, this));
                executorService.submit(new UDPInput(networkToDeviceQueue, udpSelector));
                executorService.submit(new UDPOutput(deviceToNetworkUDPQueue, udpSelector, this));

                if (vpnInterface == null) {
                    if (activity!=null)
                        Toast.makeText(activity, "Error when starting the inspection. Please stop it and try to start it again.", Toast.LENGTH_LONG).show();
                    cleanup();
                    return;
                }

                executorService.submit(new VPNRunnable(vpnInterface.getFileDescriptor(),
                        deviceToNetworkUDPQueue, deviceToNetworkTCPQueue, networkToDeviceQueue));
                // LocalBroadcastManager delivers this only to receivers inside this process.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_VPN_STATE).putExtra("running", true));
            }
        } catch (IOException e) {
            if (activity!=null)
                Toast.makeText(activity, "Error when starting the inspection. Please stop it and try to start it again.", Toast.LENGTH_LONG).show();
            cleanup();
        }
    }

    /**
     * Empty strings mark unused rows, so GeoSession's length checks skip them. Returns false and
     * leaves vpnInterface null when VPN_ADDRESS is not an IP address. An interface that already
     * exists is reused, not rebuilt.
     */
    public boolean setupVPN() {

        // initialisation des données de tcp_session
        for(int pos=0; pos < MAXSESSIONS; pos++){
            for(int posrow=0; posrow < MAXINFO; posrow++) {
                this.tcp_session[pos][posrow] = "";
                this.udp_session[pos][posrow] = "";
            }
        }

        this.tcp_cnt_session = 0;
        this.udp_cnt_session = 0;
        this.global_cnt_session = 0;
        if (vpnInterface == null) {
            if(!ptu.isIPAddress(VPN_ADDRESS))
                return false;
            if (activity!=null)
                Toast.makeText(activity, "You will setup the VPN using the following IP address: " + VPN_ADDRESS, Toast.LENGTH_LONG).show();
            // Prefix 32 gives the interface exactly that one address, and prefix 0 on the route
            // below sends all IPv4 destinations into the tunnel.
            builder.addAddress(VPN_ADDRESS, 32);
            builder.addRoute(VPN_ROUTE, 0);
            vpnInterface = builder.establish();
        }
        return true;
    }

    /**
     * Clears running first so VPNRunnable can stop. shutdown does not interrupt the workers;
     * cleanup then closes the selectors and interface they use. The interface is closed and nulled
     * so the next setupVPN builds a fresh one.
     */
    public void stopRun(){

        running = false;

        if (executorService == null) {
            return;
        }

        executorService.shutdown();

        // Stop the services
        cleanup();
        deviceToNetworkTCPQueue = null;
        deviceToNetworkUDPQueue = null;
        networkToDeviceQueue = null;
        ByteBufferPool.clear();

        if(vpnInterface!=null) {

            try {
                vpnInterface.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        vpnInterface = null;

        stopSelf();

        // index is static and reset by globalInitData, so after a normal start this normally
        // launches the geo lookup and the list fill.
        if(this.index == 0){
            new GeoSession().execute();
        }

    }

    /**
     * START_STICKY asks the system to recreate the service if it is killed; the intent itself is
     * ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        return START_STICKY;
    }

    /**
     * Unlike stopRun, shutdownNow interrupts the workers, which sets the flag VPNRunnable checks
     * with Thread.interrupted.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (executorService == null)
            return;

        executorService.shutdownNow();
        cleanup();

    }

    /**
     * Nulls only this service's queue references; each worker keeps its own. Selectors and the
     * interface are closed only when SDK_INT is above 18.
     */
    private void cleanup() {
        deviceToNetworkTCPQueue = null;
        deviceToNetworkUDPQueue = null;
        networkToDeviceQueue = null;
        ByteBufferPool.clear();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            closeResources(udpSelector, tcpSelector, vpnInterface);
        }
    }

    /**
     * Each resource is closed on its own and IOException is swallowed, so one failing close does
     * not stop the rest from closing.
     */
    private static void closeResources(Closeable... resources) {
        for (Closeable resource : resources) {
            if(resource!=null) {
                try {
                    resource.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * The same index both selects the protocol through protocol[] and addresses the row in the
     * chosen table.
     */
    String getSip(int index){

        if(this.protocol[index] == 1)
            return this.tcp_session[index][0];
        else
            return this.udp_session[index][0];
    }

    String getDip(int index){

        if(this.protocol[index] == 1)
            return this.tcp_session[index][1];
        else
            return this.udp_session[index][1];

    }

    int getGlobal_cnt_session(){
        return this.global_cnt_session;
    }

    /**
     * Returns the shared static array itself, so callers read and change the live capture data.
     */
    String [][] getTCPSessions(){
        return this.tcp_session;
    }

    String [][] getUDPSessions(){
        return this.udp_session;
    }

    public int getTCPSessionsCount(){
        return this.tcp_cnt_session;
    }

    /**
     * Only the counter is reset; the rows stay until setupVPN or globalInitData overwrite them.
     */
    public void resetTCPSessionsCount(){
        this.tcp_cnt_session = 0;
    }

    int getUDPSessionsCount(){
        return this.udp_cnt_session;
    }

    public void resetUDPSessionsCount(){
        this.udp_cnt_session = 0;
    }

    /**
     * Returns -1 once the global table is full and 0 otherwise; the capture's final UI step uses
     * it to show the limit toast.
     */
    int getStatusPI(){
        if(this.global_cnt_session >= this.MAXSESSIONS)
            return -1;
        else
            return 0;
    }

    /**
     * Pumps packets between the tun interface and the protocol queues on a pool thread, recording
     * TCP flows as they pass.
     */
    private class VPNRunnable implements Runnable {
        private final String TAG = VPNRunnable.class.getSimpleName();
        private PacketInspectionFragment pif = new PacketInspectionFragment();

        private FileDescriptor vpnFileDescriptor;
        private ConcurrentLinkedQueue<Packet> deviceToNetworkTCPQueue;
        private ConcurrentLinkedQueue<Packet> deviceToNetworkUDPQueue;
        private ConcurrentLinkedQueue<ByteBuffer> networkToDeviceQueue;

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

            // pi_mcast of 0 means multicast destinations or sources are not recorded as sessions.
            ValueModule vm = new ValueModule();
            int pi_mcast = vm.getPIMcast();
            pi_count = vm.getPI();

            // Both channels wrap the same tun descriptor: reads return packets leaving the device,
            // writes inject packets back to it.
            FileChannel vpnInput = new FileInputStream(vpnFileDescriptor).getChannel();
            FileChannel vpnOutput = new FileOutputStream(vpnFileDescriptor).getChannel();

            try {
                ByteBuffer bufferToNetwork = null;
                // a new buffer is taken only when the previous one was used
                boolean dataSent = true;

                // Reset to true here because a previous stopRun left it false.
                running = true;

                runOnUI(new Runnable() {
                    public void run() {
                        if (txt_load_sessions != null)
                            txt_load_sessions.setText("0 TCP packet");
                    }
            });

                while (true)
                {

                    boolean dataReceived = false;

                    // Thread.interrupted is evaluated only when running is false and it clears the
                    // flag. Besides these breaks, the loop ends through the InterruptedException
                    // from sleep or an IOException from the channels.
                    if(running == false && Thread.interrupted()) {

                        if( (tcp_cnt_session + udp_cnt_session) >= pi_count) {

                            break;
                        }

                    }
                    // A full session table ends the capture; the UI step below then shows the limit toast.
                    if( (tcp_cnt_session + udp_cnt_session) >= pi_count)
                        break;

                    // After a packet is consumed its buffer belongs to the queue, so a new one is
                    // taken; otherwise the unused buffer is cleared and read into again.
                    if (dataSent)
                        bufferToNetwork = ByteBufferPool.acquire();
                    else
                        bufferToNetwork.clear();

                    // Each read on a tun descriptor returns at most one IP packet, so one Packet
                    // is built per successful read.
                    int readBytes = vpnInput.read(bufferToNetwork);
                    if (readBytes > 0) {
                        dataSent = true;
                        bufferToNetwork.flip();

                        Packet packet = new Packet(bufferToNetwork);

                        if (packet.isUDP()) {
                            deviceToNetworkUDPQueue.offer(packet);
                        } else if (packet.isTCP()) {

                            // The packet is queued before the multicast test, so the filter only
                            // affects what is recorded, not what is forwarded. TCPOutput only reads
                            // the packet, so its endpoints can still be read here.
                            deviceToNetworkTCPQueue.offer(packet);

                            String ip_src_str = String.valueOf(packet.ip4Header.sourceAddress);
                            String ip_dst_str = String.valueOf(packet.ip4Header.destinationAddress);
                            int ip_dst_byte1 = extractFirstByte(ip_dst_str);
                            if( pi_mcast == 0 && ip_dst_byte1 >= 224 && ip_dst_byte1 <= 239){
                                continue;
                            }
                            else{
                                checkTCPSession(ip_src_str, ip_dst_str, String.valueOf(packet.tcpHeader.sourcePort), String.valueOf(packet.tcpHeader.destinationPort));
                            }

                        } else {

                            // Packets that are neither TCP nor UDP are dropped, and the same
                            // buffer is reused for the next read.
                            dataSent = false;

                        }

                    } else {
                        dataSent = false;
                    }

                    // poll never blocks, so outbound reads and inbound writes alternate in one
                    // loop.
                    ByteBuffer bufferFromNetwork = networkToDeviceQueue.poll();
                    if (bufferFromNetwork != null) {
                        // flip turns the producer's written range into the readable range: limit
                        // becomes the old position and position becomes 0. Parsing leaves both as
                        // they are, so the whole packet is written out below.
                        bufferFromNetwork.flip();

                        Packet packet = new Packet(bufferFromNetwork);
                        dataReceived = true;

                        if (packet.isTCP()) {

                            String ip_src_str = String.valueOf(packet.ip4Header.sourceAddress);
                            int ip_src_byte1 = extractFirstByte(ip_src_str);
                            if( pi_mcast == 0 && ip_src_byte1 >= 224 && ip_src_byte1 <= 239){
                                continue;
                            }
                            // Inbound packets are recorded with their own source, so a reply from
                            // B:443 to the device's A:40000 forms its own (sip, sport) key,
                            // separate from the outgoing flow.
                            checkTCPSession(ip_src_str, String.valueOf(packet.ip4Header.destinationAddress), String.valueOf(packet.tcpHeader.sourcePort), String.valueOf(packet.tcpHeader.destinationPort));
                        } else if (packet.isUDP()) {

                        }

                        // write may send only part of the buffer, so it repeats until nothing
                        // remains.
                        while (bufferFromNetwork.hasRemaining())
                            vpnOutput.write(bufferFromNetwork);

                        // The buffer goes back to the pool only after it has been fully written
                        // out.
                        ByteBufferPool.release(bufferFromNetwork);

                    } else {
                        dataReceived = false;
                    }

                    // The 10 ms pause only happens when neither direction moved data, which keeps
                    // an idle loop from spinning; an interrupt here throws InterruptedException
                    // and ends the run.
                    if (!dataSent && !dataReceived)
                        Thread.sleep(10);

                }
            }
            catch (InterruptedException e){
                // channels are closed and the UI is updated below
            }
            catch (IOException e) {
                // channels are closed and the UI is updated below
            } finally {
                // The UI step shows the limit toast when the table is full. If stop was not
                // clicked, it then calls stopRun, stops the service, and shows the list only when
                // at least one TCP session exists. If stop was clicked, it resets that flag and
                // decrements tcp_cnt_session.
                closeResources(vpnInput, vpnOutput);
                runOnUI(new Runnable() {public void run() { giw.dontdoGetWanIpAddress(0); if(txt_load_sessions!=null) txt_load_sessions.setVisibility(View.INVISIBLE); if(getStatusPI() == -1) { if (activity!=null) Toast.makeText(activity, "Limit sessions reached.\nAdapt it in Settings\nWarning: the time to draw the list will be longer.", Toast.LENGTH_LONG).show(); pif.resetStop_clicked();} if(pif.getStop_clicked()==0) { stopRun(); activity.stopService(new Intent(context, LocalVPNServices.class));
                    if(getTCPSessionsCount() == 0) return; list_pi.setVisibility(View.VISIBLE); progressBar.setVisibility(View.INVISIBLE); } else { pif.resetStop_clicked(); tcp_cnt_session--;} }});
            }
            runOnUI(new Runnable() { public void run() { if(txt_load_sessions!=null) txt_load_sessions.setVisibility(View.INVISIBLE); } });
        }

        private int extractFirstByte(String ip_dst_str){
            StringTokenizer ip_dst_str_tok = new StringTokenizer (ip_dst_str,".");
            if(ip_dst_str_tok.countTokens() == 0)
                return 0;
            else{
                ip_dst_str = ip_dst_str_tok.nextToken();
                ip_dst_str = ip_dst_str.replace("/","");
                return Integer.parseInt(ip_dst_str);
            }
        }

        /**
         * Records a TCP flow in the next free row and updates the progress text. Rows are written
         * in place, so tcp_cnt_session is both the count and the next row index.
         */
        private void checkTCPSession(String sip, String dip, String sport, String dport){

            // Checking both counters keeps the row index and the protocol[] index below
            // MAXSESSIONS.
            if(tcp_cnt_session >= MAXSESSIONS || global_cnt_session >= MAXSESSIONS)
                return;

            // The first session needs no duplicate scan, so it is written straight into row 0.
            if(tcp_cnt_session == 0){

                protocol[global_cnt_session] = 1;
                global_cnt_session++;
                tcp_session[0][0] = sip;
                tcp_session[0][1] = dip;
                tcp_session[0][2] = sport;
                tcp_session[0][3] = dport;
                tcp_cnt_session++;
                tcp_session[0][0] = tcp_session[0][0].replace("/","");
                tcp_session[0][1] = tcp_session[0][1].replace("/","");
                // Built into a final local because the UI runnable runs later, after the counters
                // may have changed again.
                final String info = "TCP Packet count: " + tcp_cnt_session + "\n" +
                        "src ip: " + tcp_session[0][0]+"\n" +
                        "dst ip: " + tcp_session[0][1]+"\n" +
                        "src port: " + tcp_session[0][2]+"\n" +
                        "dst port: " + tcp_session[0][3];
                runOnUI(new Runnable() { public void run() { if(txt_load_sessions!=null) txt_load_sessions.setText(info); } });

                return;
            }

            // a session can't have the same src ip address and src port than one of a previous session
            for(int it=0; it < tcp_cnt_session; it++) {
                if(sip.replace("/","").equals(tcp_session[it][0]) && sport.equals(tcp_session[it][2]))
                    return;
            }

            protocol[global_cnt_session] = 1;
            global_cnt_session++;
            tcp_session[tcp_cnt_session][0] = sip;
            tcp_session[tcp_cnt_session][1] = dip;
            tcp_session[tcp_cnt_session][2] = sport;
            tcp_session[tcp_cnt_session][3] = dport;
            tcp_session[tcp_cnt_session][0] = tcp_session[tcp_cnt_session][0].replace("/","");
            tcp_session[tcp_cnt_session][1] = tcp_session[tcp_cnt_session][1].replace("/","");
            final String info = "TCP Packet count: " + (tcp_cnt_session + 1) + "\n" +
                    "src ip: " + tcp_session[tcp_cnt_session][0]+"\n" +
                        "dst ip: " + tcp_session[tcp_cnt_session][1]+"\n" +
                        "src port: " + tcp_session[tcp_cnt_session][2]+"\n" +
                        "dst port: " + tcp_session[tcp_cnt_session][3];
            runOnUI(new Runnable() { public void run() { if(txt_load_sessions!=null) txt_load_sessions.setText(info); } });
            // Incremented after the row is filled, so the counter never covers a partly written
            // row.
            tcp_cnt_session++;
        }

        private void checkUDPSession(String sip, String dip, String sport, String dport){

            if(udp_cnt_session >= MAXSESSIONS || global_cnt_session >= MAXSESSIONS)
                return;

            if(udp_cnt_session == 0){

                protocol[global_cnt_session] = 2;
                global_cnt_session++;
                udp_session[0][0] = sip;
                udp_session[0][1] = dip;
                udp_session[0][2] = sport;
                udp_session[0][3] = dport;
                udp_cnt_session++;

                return;
            }

            // a session can't have the same src ip address and src port than one of a previous session
            for(int it=0; it < udp_cnt_session; it++) {
                if(sip.equals(udp_session[it][0]) && sport.equals(udp_session[it][2]))
                    return;
            }

            protocol[global_cnt_session] = 2;
            global_cnt_session++;
            udp_session[udp_cnt_session][0] = sip;
            udp_session[udp_cnt_session][1] = dip;
            udp_session[udp_cnt_session][2] = sport;
            udp_session[udp_cnt_session][3] = dport;
            udp_cnt_session++;

        }
    }

    /**
     * Runs after capture stops. onPreExecute prepares the lookup object on the UI thread,
     * doInBackground queries host info for each session and fills column 4, and onPostExecute
     * starts ListPIUpdate.
     */
    private class GeoSession extends AsyncTask<Integer, Void, Void> {
        private GetInternetHostInfo gih;
        /**
         * A fresh instance is enough because the getters read static tables; it carries no data of
         * its own.
         */
        private LocalVPNServices vpnServices = new LocalVPNServices();
        int flag_udp, flag_tcp;
        @Override
        protected Void doInBackground(Integer... integers){
            // Rows are walked up to the global count, and getSip and getDip choose the table by
            // each row's protocol.
            int pos = vpnServices.getGlobal_cnt_session();
            String sip, dip, localip;
            Devices dev = new Devices();

            flag_udp = 0; flag_tcp = 0;
            localip = dev.getIPlocalAppDevice();
            for(int global_cnt=0; global_cnt < pos; global_cnt++){
                if(vpnServices.getSip(global_cnt) == null || vpnServices.getSip(global_cnt).length() == 0)
                    continue;
                sip = vpnServices.getSip(global_cnt); sip = sip.replace("/","");
                if(vpnServices.getDip(global_cnt) == null || vpnServices.getDip(global_cnt).length() == 0)
                    continue;
                dip = vpnServices.getDip(global_cnt); dip = dip.replace("/","");
                if(sip==null || localip == null)
                    continue;
                // The side that is not the device is looked up: with local IP A, a row A to B
                // queries B, and a row B to A queries B too.
                if(sip.contains(localip)){
                    gih.getIPInfo(dip,2);
                }
                else{
                    gih.getIPInfo(sip,2);
                }
            }


            // When the table is full, limit is MAXSESSIONS and the count drops to MAXSESSIONS-1,
            // so ListPIUpdate's inclusive loop still covers exactly MAXSESSIONS rows. With
            // MAXSESSIONS 50 and count 10, limit is 11, and then it is capped by pi_count.
            int limit = 0;
            if(getTCPSessionsCount() >= MAXSESSIONS) {
                limit = MAXSESSIONS; tcp_cnt_session = MAXSESSIONS-1;
                flag_tcp = 1;
            }
            else{
                limit = getTCPSessionsCount()+1;
            }

            if(limit >= pi_count)
                limit = pi_count;

            for(int i=0; i<limit; i++){
                // Column 4 becomes the organization text that ListPIUpdate shows as each item's
                // info.
                tcp_session[i][4] = gih.getOrgIndex(i);
            }

            return null;
        }

        /**
         * Runs on the UI thread before doInBackground; gih must be set up here, or the background
         * loop would call through a null reference.
         */
        @Override
        protected void onPreExecute(){
            gih = new GetInternetHostInfo();
            gih.passGihContext(context);
            gih.initCountries();
            gih.setCountReset(0);
        }

        @Override
        protected void onPostExecute(Void result){
            new ListPIUpdate().execute();
        }
    }

    private class ListPIUpdate extends AsyncTask<Integer, String, Void>{

        @Override
        protected Void doInBackground(Integer... integers){
            // Visits rows 0 through the TCP count inclusive, never past MAXSESSIONS-1; with count
            // 3 and MAXSESSIONS 50 it visits rows 0 to 3.
            for(int pos=0; ((pos <= getTCPSessionsCount()) && (pos < MAXSESSIONS)); pos++){

                addSessionInList(1,pos,tcp_session[pos][0],tcp_session[pos][1],tcp_session[pos][2],tcp_session[pos][3]);

            }

            return null;
        }

        /**
         * Publishes seven strings in a fixed order: protocol, 1-based session number, source IP,
         * destination IP, source port label, destination port label, organization.
         * onProgressUpdate reads them by position.
         */
        private void addSessionInList(int prot, int index, String sip, String dip, String sport, String dport){

            String proto_str, organization;

            if(index >= MAXSESSIONS)
                return;

            // Rows with null addresses are skipped; rows holding empty strings are still
            // published.
            if(sip!=null && dip!=null) {
                if (prot == 1){
                    proto_str = "TCP";
                    organization = tcp_session[index][4];
                }
                else{
                    proto_str = "UDP";
                    organization = udp_session[index][4];
                }
                publishProgress(proto_str, String.valueOf(index+1), sip.replace("/", ""), dip.replace("/", ""), "src port: " + String.valueOf(sport), "dst port: " + String.valueOf(dport), organization);
            }else
                return;
        }

        /**
         * Runs on the UI thread, so the list and adapter can be changed here. A new item is
         * created each time because the list keeps references to what it holds.
         */
        @Override
        protected void onProgressUpdate(String ... item){
            if(item[2]!=null && item[3]!=null) {

                pacInsItem = new PacIns_item();
                pacInsItem.setProto(item[0]);
                pacInsItem.setNumberSession(item[1]);
                pacInsItem.setSip(item[2]);
                pacInsItem.setDip(item[3]);
                pacInsItem.setSport(item[4]);
                pacInsItem.setDport(item[5]);
                pacInsItem.setInfo(item[6]);

                listPIitem.add(pacInsItem);
                adaptater.notifyDataSetChanged();


            }else
                return;
        }

        /**
         * Clears the previous capture's items and attaches the adapter before any progress update
         * adds rows.
         */
        @Override
        protected void onPreExecute(){
            if(listPIitem == null)
                return;
            list_pi.setAdapter(adaptater);
            listPIitem.clear();
            adaptater.notifyDataSetChanged();
            list_pi.setVisibility(View.VISIBLE);
        }

        /**
         * After the last row is added, the controls return to their idle state: progress and stop
         * hidden, start shown.
         */
        @Override
        protected void onPostExecute(Void result){
            adaptater.notifyDataSetChanged();
            if(progressBar != null && stop != null && start != null){
                progressBar.setVisibility(View.INVISIBLE);
                stop.setVisibility(View.INVISIBLE);
                start.setVisibility(View.VISIBLE);
            }
        }
    }

}

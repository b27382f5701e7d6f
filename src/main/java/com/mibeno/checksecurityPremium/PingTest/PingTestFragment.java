package com.mibeno.checksecurityPremium.PingTest;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.Connectivity.GetIP_WAN;
import com.mibeno.checksecurityPremium.Connectivity.GetInfoWan;
import com.mibeno.checksecurityPremium.Devices;
import com.mibeno.checksecurityPremium.GetInternetHostInfo;
import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.HistoryWebIP;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.ValueModule;
import com.mibeno.checksecurityPremium.WifiScan.IsWifiConnected;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class PingTestFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Kept across fragment instances so onCreateView can hand back the layout already inflated
     * instead of inflating it again, while the activity that inflated it is the current one.
     */
    private static View rootView;
    private ImageButton help;
    private ImageButton start;
    private ImageButton stop;
    private ImageButton dns;
    private ImageButton rtr;
    private AutoCompleteTextView address;
    private AutoCompleteTextView interval_btn;
    private TextView ping_delay;
    private ImageView ipinfo;
    private TextView txt_help;
    private ScrollView help_sv;
    private ScrollView sv_ping;
    private TextView txt_latency;
    private TextView txt_jitter;
    private TextView txt_loss;
    private TextView txt_lat_title;
    private TextView txt_jit_title;
    private TextView txt_loss_title;
    private Spinner spinner;
    private TextView txt_period;
    /**
     * Seconds between echo requests, passed to ping -i; updated from the interval box as digits
     * are typed.
     */
    private int interval = 1;
    /**
     * Value that count_down is reset to by the DNS and router buttons.
     */
    static int number_ping = 5;
    private int MAXPING = 250;
    /**
     * Server of the DNS preset; the system property ping.dns replaces it where 8.8.8.8 must not
     * be reached (runs and tests on this machine set 127.0.0.1).
     */
    static final String DNS_SERVER = System.getProperty("ping.dns", "8.8.8.8");
    /**
     * Upper bound on the output lines the Ping task reads; replaced by vm.getPing() when the
     * activity is created and at each start.
     */
    private int number_of_ping = MAXPING;
    private String str_interval;
    private Context context;
    private static GetInternetHostInfo gih = new GetInternetHostInfo();
    /**
     * Filled by onMapReady; it stays null until the map is delivered, and showMap refuses to draw
     * before then.
     */
    private static GoogleMap googleMap;
    private static MapView mapView;
    String str_delay;
    private String hostname;
    static int cnt_hist;
    /**
     * Target of the current test: set by the address watcher and by the DNS and router buttons,
     * and replaced by the resolved numeric address when a hostname was entered.
     */
    static String ip_addr;
    ValueModule vm;
    String logical_ip;
    PingTestUtilities ptu = new PingTestUtilities();

    int count_down = number_ping;
    CountDownTimer timer;

    int average = 0;
    int MAXTIME = 10;
    /**
     * MAXTIME slots, cleared together with average whenever a new target is picked or a test
     * starts.
     */
    int [] time = new int[MAXTIME];

    int flag_start = 0;
    /**
     * 0 means the next start records the typed text as hostname for the history; start sets it to
     * 1 and stop, an unknown host or the end of the run set it back to 0, so each start records
     * the text then typed.
     */
    private static int ihostname;

    ArrayAdapter<String> adapter;

    static String [] hist_list;
    static int MAXHIST;

    ArrayList<String> history = new ArrayList<String>();

    HistoryWebIP hwi = new HistoryWebIP();

    /**
     * Window size in replies, taken from the spinner position by getPosSpinner; latency is
     * allocated with this length.
     */
    private int periodicity = 10;

    /**
     * Reply times of the current window, indexed by current_ping_lat - 1.
     */
    private int [] latency;
    /**
     * One more than the number of replies stored in the current window; resetLatency sets it to 1.
     */
    private int current_ping_lat;
    /**
     * Value parsed by decodePing from the previous reply and compared with the next one to count
     * gaps; onPostExecute sets it back to 0.
     */
    private int prev_ttl;

    private int jitter;
    private int loss;

    /**
     * Output lines read since the last reset, used as the denominator of the loss percentage.
     */
    private int numberOfPingForLoss;

    private int avrg_lat;

    /**
     * Static so that the start and stop handlers reach the task currently running.
     */
    static Ping ping;

    //-------------------------------------------------------------------------------------------
    private void  initGlobalVariable(){
        // Sizes the history buffer from the global maximum; initHistoryDictionnary later replaces
        // the array with the one HistoryWebIP returns.
        MAXHIST = new GlobalData().getMAXHIST();
        hist_list = new String [MAXHIST];
    }

    @Override
    public void onResume(){
        super.onResume();
        // Forwards the resume to the MapView, which needs the host lifecycle calls in order to
        // render.
        if (mapView != null)    mapView.onResume();
    }

    private static Devices dev = new Devices();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initGlobalVariable();
        vm = new ValueModule();
        // On a second creation in the same activity, the cached layout is detached from its old
        // parent first, since a view can have only one parent.
        if (rootView != null && rootView.getContext() == getActivity()){
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }
        rootView = inflater.inflate(R.layout.pingtest, container, false);

        //create map view
        mapView = (MapView)rootView.findViewById(R.id.ping_mapview);
        // MapView must receive onCreate before getMapAsync; the map itself arrives later in
        // onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        //init. google map
        try {
            // Initialising the maps library can throw; the failure is only logged and the view is
            // returned anyway.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap mMap) {
        googleMap = mMap;
    }

    /**
     * Pins the coordinates with the current target as title and moves the camera there at zoom 10.
     * It stops with a toast when the map has not arrived yet or when both coordinates are 0.0,
     * which is treated as an unknown position. A null ip_addr is replaced by a label so the marker
     * still has a title.
     */
    void showMap(double lat, double lng){
        LatLng pos = new LatLng(lat,lng);
        if (googleMap == null){
            Toast.makeText(context, "Google Map system error",Toast.LENGTH_LONG).show();
            return;
        }
        if (pos == null){
            Toast.makeText(context, "Google Map incorrect position",Toast.LENGTH_LONG).show();
            return;
        }
        if (lat == 0.0 && lng == 0.0){
            Toast.makeText(context, "Unknown position",Toast.LENGTH_LONG).show();
            return;
        }
        if (ip_addr == null){
            ip_addr = "unknown IP address";
            Toast.makeText(context, "Unknown IP address",Toast.LENGTH_LONG).show();
        }
        googleMap.addMarker(new MarkerOptions().position(pos).title(ip_addr));
        CameraPosition cameraPosition = new CameraPosition.Builder().target(pos).zoom(10).build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    //-------------------------------------------------------------------------------------------
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is used for toasts and history; it is only set here, so showMap
        // and the handlers rely on this having run.
        context = getActivity().getApplicationContext();
        getActivity().setTitle("Ping");

        // Views are looked up through the activity, so this must run after the layout is attached,
        // which is why it happens here rather than in onCreateView.
        initFindView();

        number_of_ping = vm.getPing();

        // Loads and sorts the stored history before it is copied into the autocomplete list.
        hwi.passContextHistory(context, 1);
        hwi.sortHistoryFile();

        initHistoryDictionnary();

        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, history);
        // Suggestions appear after a single typed character.
        address.setThreshold(1);
        address.setAdapter(adapter);

        // A one-element array lets the anonymous listener flip the help state while the captured
        // variable stays final.
        final int [] flag_help = new int[1];
        //help
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press shows the help text and hides the results, map and window
                // controls; the next press restores them.
                if (flag_help[0] == 0){
                    flag_help[0] = 1;
                    help_sv.setVisibility(View.VISIBLE);
                    sv_ping.setVisibility(View.INVISIBLE);
                    mapView.setVisibility(View.INVISIBLE);
                    ipinfo.setVisibility(View.INVISIBLE);

                    txt_lat_title.setVisibility(View.INVISIBLE);
                    txt_jit_title.setVisibility(View.INVISIBLE);
                    txt_loss_title.setVisibility(View.INVISIBLE);
                    txt_latency.setVisibility(View.INVISIBLE);
                    txt_jitter.setVisibility(View.INVISIBLE);
                    txt_loss.setVisibility(View.INVISIBLE);
                    txt_period.setVisibility(View.INVISIBLE);
                    spinner.setVisibility(View.INVISIBLE);

                    helpInfo();
                }else{
                    flag_help[0] = 0;
                    help_sv.setVisibility(View.INVISIBLE);
                    sv_ping.setVisibility(View.VISIBLE);
                    mapView.setVisibility(View.VISIBLE);
                    ipinfo.setVisibility(View.VISIBLE);

                    txt_lat_title.setVisibility(View.VISIBLE);
                    txt_jit_title.setVisibility(View.VISIBLE);
                    txt_loss_title.setVisibility(View.VISIBLE);
                    txt_latency.setVisibility(View.VISIBLE);
                    txt_jitter.setVisibility(View.VISIBLE);
                    txt_loss.setVisibility(View.VISIBLE);
                    txt_period.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.VISIBLE);

                }
            }
        });
        //-------------------------------------------------------------------------------------------


        String [] list = {"10 packets","20 packets","30 packets","60 packets"};
        // Positions 0 to 3 of this list map to windows of 10, 20, 30 and 60 replies in
        // getPosSpinner.
        ArrayAdapter adap = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, list);
        spinner.setAdapter(adap);

        //-------------------------------------------------------------------------------------------
        //DNS

        dns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                count_down = number_ping;
                if (timer != null) timer.cancel();
                average = 0;
                for (int j = 0; j < MAXTIME; j++) time[j] = 0;
                ping_delay.setText("");
                str_delay = "";
                ip_addr = DNS_SERVER;
                address.setText(ip_addr);
            }
        });
        //-------------------------------------------------------------------------------------------
        //Router

        rtr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                count_down = number_ping;
                if (timer != null) timer.cancel();
                average = 0;
                for (int j = 0; j < MAXTIME; j++) time[j] = 0;
                ping_delay.setText("");
                str_delay = "";
                // Clearing the box fires the address watcher, which sets ip_addr to an empty
                // string until the router address is known.
                address.setText("");
                // Refreshes the WAN information before the router address is read from Devices.
                GetInfoWan giw = new GetInfoWan();
                giw.passContext(context, getActivity());
                giw.setInfo();

                IsWifiConnected wifi_connected = new IsWifiConnected(getActivity());
                String internet = wifi_connected.checkWifiConnection();
                // On Wi-Fi the local router address is pinged; any other connection type uses the
                // WAN router address.
                if (internet.equals("WIFI") )ip_addr = dev.getIPlocalRouter();
                else ip_addr = dev.getIPwanRouter();
                address.setText(ip_addr);
            }
        });


        //-------------------------------------------------------------------------------------------
        address.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the old output and makes the typed text the next target.
                ping_delay.setText("");
                ip_addr = s.toString();

            }
        });



        //-------------------------------------------------------------------------------------------

        interval_btn.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text keeps the previous interval. Text longer than four characters is cut
                // to four and written back, which fires this watcher again; for "12345" the second
                // call parses 1234.
                str_interval =  s.toString();
                if (str_interval == null || str_interval.length() == 0)return;
                if (str_interval.length() > 4) {
                    Toast.makeText(context, "The interval is too large!", Toast.LENGTH_SHORT).show();
                    str_interval = str_interval.substring(0, 4);
                    interval_btn.setText(str_interval);
                }
                else{
                    interval = Integer.parseInt(str_interval);
                }
            }
        });
        //-------------------------------------------------------------------------------------------
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // flag_start marks a test in progress and is cleared on each early exit below.
                flag_start = 1;
                hideKeyboard();

                IsWifiConnected wifi_connected = new IsWifiConnected(getActivity());
                String internet = wifi_connected.checkWifiConnection();
                // Only WIFI or MOBILE counts as connected; anything else stops before a process is
                // launched.
                if (internet == null ||(!internet.equals("WIFI") && !internet.equals("MOBILE"))){
                    Toast.makeText(context, "No internet connection",Toast.LENGTH_LONG).show();
                    flag_start = 0;
                    return;
                }

                if (ip_addr == null || ip_addr.length() == 0){
                    Toast.makeText(context, "Enter an IP address or a hostname",Toast.LENGTH_LONG).show();
                    flag_start = 0;
                    return;
                }


                // The text as typed is remembered before name resolution may replace ip_addr, so
                // the history stores the name rather than the numeric address.
                if (ihostname == 0){
                    hostname = ip_addr;
                    ihostname = 1;
                }
                // A name is resolved on a background task of the thread pool, whose end is
                // awaited; logical_ip is then read, and an empty value is reported as an unknown
                // host.
                if (!ptu.isIPAddress(ip_addr)){
                    getInetAddress task = new getInetAddress();
                    try {task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ip_addr).get();} catch (Exception e) {e.printStackTrace();}

                    if (logical_ip == null || logical_ip.length() == 0){
                        ping_delay.setText("Unknown host "+ip_addr);
                        flag_start = 0;
                        ihostname = 0;
                        start.setVisibility(View.VISIBLE);
                        stop.setVisibility(View.INVISIBLE);
                        if (ping != null)ping.stopPing();
                        address.setVisibility(View.VISIBLE);
                        return;
                    }else ip_addr = logical_ip;
                }



                if (timer != null) timer.cancel();
                average = 0;for (int j = 0; j < MAXTIME; j++) time[j] = 0;
                //manage history
                manageHistory();

                hwi.sortHistoryFile();
                initHistoryDictionnary();
                hwi.sortHistoryFile();
                adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, history);
                address.setThreshold(1);
                address.setAdapter(adapter);

                ping_delay.setText("");
                ping_delay.clearFocus();
                // The line limit and window size are read again at each start, so changes in
                // settings or in the spinner take effect.
                number_of_ping =  vm.getPing();
                //spinner
                getPosSpinner();
                // Allocated before the task starts because resetLatency and decodePing write into
                // it on the worker thread.
                latency = new int[periodicity];


                //---------------------------------------------------------------------------------------
                //execute ping
                ping = new Ping();
                // From Honeycomb on, the thread pool executor lets this long-running task run
                // alongside the lookup tasks instead of queuing with them on the serial executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    ping.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else ping.execute();
                start.setVisibility(View.INVISIBLE);
                stop.setVisibility(View.VISIBLE);
                txt_period.setVisibility(View.INVISIBLE);
                spinner.setVisibility(View.INVISIBLE);
                //---------------------------------------------------------------------------------------
                //get DNS map
                String dns_add = null;
                if (ip_addr.equals(DNS_SERVER)) {
                    showMap(37.386, -122.084);

                }
                else if (ip_addr.equals(dev.getIPlocalRouter())) dns_add = dev.getIpwan();
                 else dns_add = ip_addr;

                if (dns_add != null){
                    // A "timeout" value from Devices triggers a fresh WAN address request, a 500
                    // ms wait and one more read; if it is still "timeout", the map step is
                    // dropped.
                    if (dns_add.equals("timeout") ){
                        GetIP_WAN timeout_ = new GetIP_WAN();
                        timeout_.execute("");
                        try {Thread.sleep(500);} catch (InterruptedException e) {e.printStackTrace();}
                        dns_add = dev.getIpwan();
                        if (dns_add.equals("timeout")) {
                            Toast.makeText(context, "Default Gateway unknown", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // The location lookup runs in the background and draws the map when done.
                    GetGihInfo task1 = new GetGihInfo();
                    task1.execute(dns_add);
                }
            }
        });
        //-------------------------------------------------------------------------------------------
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_start = 0;
                if (timer != null) timer.cancel();
                start.setVisibility(View.VISIBLE);
                stop.setVisibility(View.INVISIBLE);
                txt_period.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);
                // Stopping destroys the ping process, which ends the worker loop; ihostname is
                // reset so the next start records whatever text is then in the box.
                ping.stopPing();
                address.setVisibility(View.VISIBLE);
                ihostname = 0;
            }
        });

    }

    //-------------------------------------------------------------------------------------------


    private class GetGihInfo extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            // Runs the lookup off the main thread; onPostExecute then reads the latitude and
            // longitude that gih stored.
            gih.getLocInfo(strings[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showMap(gih.getIp_lat(), gih.getIp_long());
        }
    }


    //-------------------------------------------------------------------------------------------

    //get the InetAddress out of the main thread
    private class getInetAddress extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            // Stores the numeric form of the name in logical_ip, or an empty string when it cannot
            // be resolved; the start handler reads this field once the task has ended rather than
            // a returned value.
            InetAddress inetAddress = null;
            try {
                inetAddress = InetAddress.getByName(strings[0]);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            if (inetAddress == null) logical_ip = "";
            else logical_ip = inetAddress.getHostAddress();
            if (address == null) logical_ip = "";
            return null;
        }
    }

    //-------------------------------------------------------------------------------------------

    private class Ping extends AsyncTask<String, String, Boolean> {
        /**
         * The ping process, kept so that stopPing can destroy it.
         */
        private Process proc;
        /**
         * Cleared by stopPing on the UI thread or after the line limit; the read loop checks it
         * after each line is read.
         */
        private boolean running = true;

        @Override
        protected Boolean doInBackground(String... params) {
            // Resets the shared average so the previous run's value is not reported while this one
            // starts.
            vm.setAveragePing(0);
            Runtime run = Runtime.getRuntime();
            String str_ping = "ping -i "+interval+" "+ip_addr;
            proc = null;
                try {
                    proc = run.exec(str_ping);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            // A failed launch ends the task with false, and onPostExecute still restores the
            // buttons.
            if(proc == null) return false;
            final BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            if (in == null) return false;

            // Only indexes 0 and 1 are used: the first reply time and each later one.
            int [] time_ping = new int[2];
            int line = 0;
            int i = 0;
            String s;
            int time = 0;

            //INITIALIZATION
            resetLatency();

            try {
                // readLine is evaluated before running, so after running turns false, one more
                // line is read and dropped before the exit; at most number_of_ping + 1 lines are
                // handled.
                while (((s = in.readLine()) != null) && running) {
                    line++;
                    numberOfPingForLoss++;
                    if (line > number_of_ping) running = false;

                    // When the window has filled, the figures are computed and published, the
                    // counters reset, and the current line is decoded as the first entry of the
                    // new window. Otherwise the line is decoded into the current window; lines
                    // that decodePing rejects do not advance the count.
                    if (current_ping_lat > periodicity) {
                        //calculate latency
                        calculateLatJitLoss();
                        publishProgress ("latency",avrg_lat+" ms",jitter+" ms",loss+" %");
                        //RESET
                        resetLatency();
                        //periodical latency
                        if (decodePing(s) == 0) current_ping_lat++;
                    }else{
                        if (current_ping_lat > 0) {
                            if (decodePing(s) == 0) current_ping_lat++;
                        }
                    }
                    // Keeps the count at least 1, so the first decode writes latency[0].
                    if (current_ping_lat == 0) current_ping_lat++;

                    // Every raw line is shown, whether or not it was a reply.
                    publishProgress(s+"\n");
                    // Keeps a running mean of reply times, each new time averaged with the
                    // previous result: 10, then 20 gives 15, then 30 gives 22.
                    if (s.contains("64 bytes from")){
                        if (i == 0) {time_ping[i] = ptu.extractTime(s); time = time_ping[i]; i++;}
                        else {time_ping[i] = ptu.extractTime(s); time = (time + time_ping[i]) / 2; }
                        vm.setAveragePing(time);
                    }

                }
                proc.destroy();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;

        }

        /**
         * Starts a new window: the next reply goes to latency[0], and loss and its denominator
         * count from zero.
         */
        private void resetLatency(){
            current_ping_lat = 1;
            for (int k =0; k < periodicity; k++) latency[k] = 0;
            jitter = loss = numberOfPingForLoss = 0;
        }

        private int decodePing(String s){
            int ttl = 0;
            int time = 0;

            StringTokenizer st = new StringTokenizer(s, " ");
            int nbTok = st.countTokens();
            if (nbTok < 8) return -1;

            String tok = s;
            int i = 0;
            while(i < 5) {i=i+1; tok = st.nextToken();}
            StringTokenizer tok1 = new StringTokenizer(tok, "=");
            tok = tok1.nextToken();
            tok = tok1.nextToken();
            ttl = Integer.parseInt(tok);
            // A difference of 1 from the previous value adds nothing to loss, a gap of 3 adds 2,
            // and a backward step adds its size. With prev_ttl at 0 after onPostExecute, a first
            // value of 1 adds nothing.
            int jump = ttl - prev_ttl;
            if (jump < 0) jump = -jump;
            else if (jump >= 1)jump--;

            loss += jump;
            prev_ttl = ttl;


            // Skips to the seventh token and keeps the whole part of its value: "time=12.3" gives
            // 12.
            tok = st.nextToken();
            tok = st.nextToken();tok1 = new StringTokenizer(tok, "=");
            tok = tok1.nextToken();
            tok = tok1.nextToken();
            tok1 = new StringTokenizer(tok, ".");
            tok = tok1.nextToken();
            time = Integer.parseInt(tok);
            latency[current_ping_lat-1] = time;

            return 0;
        }


        /**
         * With periodicity 10, this runs when current_ping_lat is 11. The average is the sum of
         * latency[0..9] divided by 10, and jitter is the sum of the 9 absolute differences between
         * neighbours divided by 9. Loss becomes gaps over lines read times 100, capped at 100: 2
         * gaps over 12 lines gives 16 %.
         */
        private void calculateLatJitLoss(){
            avrg_lat =  latency[0];
            for (int k=1; k < current_ping_lat-1;k++){avrg_lat += latency[k];}
            avrg_lat /= (current_ping_lat-1);

            jitter = 0;
            for(int k = 0; k < current_ping_lat-2; k++){
                jitter += Math.abs(latency[k] - latency[k+1]);
            }
            jitter /= (current_ping_lat-2);

            loss = (int) ((float)loss /numberOfPingForLoss*100f);
            if (loss >= 100) loss = 100;
        }




        @Override
        protected void onPreExecute() {
            // Shows placeholders until the first window completes.
            start.setVisibility(View.INVISIBLE);
            stop.setVisibility(View.VISIBLE);
            txt_latency.setText("-- ms");
            txt_jitter.setText("-- ms");
            txt_loss.setText("-- %");
        }

        @Override
        protected void onProgressUpdate(String... lines) {

            // "latency" as the first value marks a window result carrying latency, jitter and
            // loss, whose counters the worker has already reset; anything else is a raw output
            // line appended to the log, which is then scrolled to the end.
            if (lines[0].equals("latency")) {
                txt_latency.setText(lines[1]);
                txt_jitter.setText(lines[2]);
                txt_loss.setText(lines[3]);
            }
            else {
                ping_delay.setText(ping_delay.getText() + lines[0]);
                sv_ping.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Restores the start button whether the run ended normally, failed or was stopped.
            start.setVisibility(View.VISIBLE);
            stop.setVisibility(View.INVISIBLE);
            prev_ttl = 0;
            ihostname = 0;
        }
        /**
         * Destroying the process closes its output, so a blocked readLine returns or throws and
         * the task finishes.
         */
        void stopPing(){running = false;  if (proc != null) proc.destroy();}
    }

    /**
     * Maps the spinner position to the window size; any position not listed falls back to 10.
     */
    private void  getPosSpinner(){
        int i = spinner.getSelectedItemPosition();
        switch(i){
            case 0:
                periodicity = 10;
                break;
            case 1:
                periodicity = 20;
                break;
            case 2:
                periodicity = 30;
                break;
            case 3:
                periodicity = 60;
                break;
            case 4:
                periodicity = 300;
                break;
            default:
                periodicity = 10;
        }
    }



    /**
     * Reloads the stored history and copies its first cnt_hist words into the list behind the
     * autocomplete adapter, warning when the count has reached MAXHIST.
     */
    private void initHistoryDictionnary(){
        hwi.initHistory();
        hwi.sortHistoryFile();
        cnt_hist = hwi.getHistoryCount();
        if (cnt_hist >= MAXHIST){
            Toast.makeText(context,"History list full. You can clear it in Settings.", Toast.LENGTH_LONG).show();
        }
        hist_list = hwi.getHistoryWords();
        history.clear();
        for (int i =0; i < cnt_hist; i++) history.add(i,hist_list[i]);
    }

    /**
     * Appends hostname to the history when it is not already present and the array has room; a -1
     * from writeHistoryWords is treated as a full list, and nothing is added to the suggestions.
     */
    private void manageHistory(){


        boolean addWord = true;
        int cnt = 0;


        cnt_hist = hwi.getHistoryCount();
        // Only an exact text match counts as a duplicate, so the same host typed with different
        // case is stored twice.
        for(int k =0; k < cnt_hist; k++){
            if(hist_list[k].equals(hostname)) {addWord = false; break;}
        }

        if (addWord) {
            if (cnt_hist <= hist_list.length - 1)  {
                cnt = cnt_hist;
                hist_list[cnt] = hostname;
                if (hwi.writeHistoryWords(hist_list, cnt) == -1){
                    Toast.makeText(context,"History list full. You can clear it in Settings.",Toast.LENGTH_LONG).show();
                    return;
                }
                history.add(hostname);
                cnt_hist++;
            }
        }
    }


    @Override
    public void onPause() {
        // Cancels the countdown timer, if one exists, when the fragment leaves the screen.
        if (timer != null)timer.cancel();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (timer != null)timer.cancel();
        super.onDestroy();
    }




    /**
     * Hides the soft keyboard attached to the address box so the output is visible.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(address.getWindowToken(), 0);
    }

    /**
     * The button Help displays some information about
     * how to use the ping tool.
     */
    private void helpInfo(){
        String help =
               "Ping tests the availability of a local device (a printer, the Wifi router, etc...) or a host over the internet " +
                "and therefore checks the behavior of the Wifi router.\n"+
                "It sends an echo request to a host and waits for an echo reply.\n"+
                "It is a means to measure the latency of the traffic which is important for voice over IP.\n\n"+
                "There are 2 pre-defined hosts you can ping: \n     1. A well known DNS server\n" +
                "     2. Your WiFi router\n\n" +
                "Testing the DNS server (8.8.8.8) allows you to have a predefined address " +
                "to test if the internet is accessible.\nTesting your router allows you to " +
                "check if your router responds normally.\n\n" +
                "If you want to test a particular host, you can enter either a logical " +
                "hostname or an IP address.\n\n" +
                "The round trip time is measured in milliseconds (ms).\n\n" +

                "Ping provides information on the latency, jitter and packet loss to measure " +
                "the quality of your IP network:\n\n" +
                "     o Latency:\n" +
                "network latency is an expression of how much time it takes for a packet to " +
                "get from one point to another. With ping, latency is measured by sending a " +
                "packet that is acknowledged (echo reply) to the sender. The lower the result, " +
                "the better your network performs.\n" +
                "The latency is based on switched time when the packet traverses the router and propagation time: the time spent on a fiber or/and a lower speed link.\n\n"+
                "     o Jitter:\n" +
                "jitter measures the time difference in packet arrival time.\nIt is particularly important for Voice over IP network (VoIP) that uses UDP (connection less network). "+
                "Web applications use TCP (Connection oriented network) that takes care of re-transmitting and re-ordering packets.\nTwo examples:\n"+
                "     1. In a normal not congested network you could have a stable delay of 10 ms between packets. In a congested network several packets might might add over 200 ms to the arrival time. When that happens the voice conversation can become hatched and the quality will suffer.\n"+
                "     2. Packets through the internet may take different route (if for example load balancers are used). If some packets are stuck somewhere in-between the network and do not arrive at expected regular pace they will be dropped by the VoIP application degrading the quality of the voice.\n"+
                "For those reasons the jitter is a critical measure to monitor.\n\n" +
                "     o Loss:\n" +
                "On a connection oriented (TCP) network the operating system will take care of re-transmitting the lost packets. If the loss factor is high the applications will go slower. " +
                "If you use a VoIP application the application continues to process the packets regardless of the lost packets. If the loss factor rises the quality will drop. " +
                "The loss factor can reach 100% when the amount of lost packets sent during the window value (see below) reaches the window value.\n\n" +
                "Window:\n" +
                "you can select the window value in number of packets: 10, 20, 30 or 60\n" +
                "This value is used to count the successful packets (sent/acknowledged) to calculate the latency, jitter and loss.\n\n";
        txt_help.setText(help);
    }

    /**
     * Binds the widgets by id through the activity; every later handler assumes these lookups
     * found their views.
     */
    private void initFindView(){
        help = (ImageButton) getActivity().findViewById(R.id.ping_help);
        start = (ImageButton) getActivity().findViewById(R.id.ping_start);
        stop  = (ImageButton) getActivity().findViewById(R.id.ping_stop);
        dns  = (ImageButton) getActivity().findViewById(R.id.app_dns);
        rtr  = (ImageButton) getActivity().findViewById(R.id.app_rtr);
        ping_delay = (TextView) getActivity().findViewById(R.id.ping_delay);ping_delay.setMovementMethod(new ScrollingMovementMethod());

        address = (AutoCompleteTextView) getActivity().findViewById(R.id.ping_enter);address.setSelection(0);
        interval_btn = (AutoCompleteTextView) getActivity().findViewById(R.id.ping_interval);
        txt_help = (TextView) getActivity().findViewById(R.id.ping_help_text);
        help_sv = (ScrollView) getActivity().findViewById(R.id.ping_help_text_sv);
        sv_ping = (ScrollView) getActivity().findViewById(R.id.ping_SV);

        ipinfo = (ImageView) getActivity().findViewById(R.id.ping_ipinfo);

        txt_latency = (TextView) getActivity().findViewById(R.id.ping_latency);
        txt_jitter = (TextView) getActivity().findViewById(R.id.ping_dv);
        txt_loss = (TextView) getActivity().findViewById(R.id.ping_loss);

        spinner = (Spinner) getActivity().findViewById(R.id.ping_spinner);
        txt_period = (TextView) getActivity().findViewById(R.id.ping_period);

        txt_lat_title = (TextView) getActivity().findViewById(R.id.ping_latency_txt);
        txt_jit_title = (TextView) getActivity().findViewById(R.id.ping_pdv_txt);
        txt_loss_title = (TextView) getActivity().findViewById(R.id.ping_loss_txt);
    }
}

/*
 * Runs a traceroute to a typed host and shows each hop on a map, as a fragment. onCreateView
 * inflates one layout and keeps it in a static field, so later instances reuse it.
 * onActivityCreated looks up the widgets, loads the saved host history into the autocomplete box
 * and wires the buttons. Start builds a fresh hop list and adapter and hands them, with the
 * widgets and history, to a TracerouteAsync that fills the list in the background. Tapping a hop
 * reads the hop coordinates from GetInternetHostInfo, groups neighbouring hops that share a
 * location, and draws markers and a connecting line on the map overlay.
 */
package com.mibeno.checksecurityPremium.Traceroute;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.GetInternetHostInfo;
import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.HistoryWebIP;
import com.mibeno.checksecurityPremium.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;

public class TracerouteFragment extends Fragment implements OnMapReadyCallback{

    /**
     * Application context, set in onActivityCreated; toasts and the keyboard service use it.
     */
    Context context;
    /**
     * Read from GlobalData in initGlobalVariable. It sets the size of txt_title and txt_pos, and
     * the map code clamps the hop counter to stay below it.
     */
    private static int MAXHOP;
    private static int MAXHIST;
    ArrayAdapter<String> adapter;
    private static int cnt_hist;
    static TracerouteAsync tracerouteAsync;
    ArrayList<String>history=new ArrayList<>();
    private static ListView list_ttl;
    private static ImageButton start;
    private static ImageButton stop;
    private static ImageButton help;
    private static ScrollView svhelp;
    private String help_trace;
    private static TextView txt_help;
    private String[] txt_title;
    private int[] txt_pos;
    private static int colorline=-1;
    /**
     * 0 means the start button asks MyLocation for the device position; each start sets it to -1
     * while coarse location permission is missing, and back to 0 once it is granted.
     */
    private static int location_flag;
    /**
     * Kept equal to the autocomplete text by the TextWatcher; an empty value stops a run before it
     * starts.
     */
    private static String ip_host="";
    private static RelativeLayout rl_map;
    private static ImageButton back;
    private static IPadapter_ttl iPadapter_ttl;
    private static List<Ttl_item> list_ttlitems;
    private static GoogleMap googleMap;
    private static GetInternetHostInfo gih;
    /**
     * Per-hop coordinates copied from GetInternetHostInfo on each hop tap. The value 1000 marks a
     * hop with no known coordinates.
     */
    private double []lati;
    private double []longi;
    private static double latitude=0;
    private static double longitude=0;
    /**
     * Static, so the inflated layout outlives one fragment instance and is reattached, not
     * inflated again, in onCreateView while the activity that inflated it is the current one.
     */
    private static View view;
    HistoryWebIP hwi= new HistoryWebIP();
    private static String[]hist_list;
    private static TextView txt_prog;
    static ProgressBar progressBar;
    private static AutoCompleteTextView trt_edt;
    private String ipArg;

    /**
     * Runs on every onCreateView, so the arrays are reallocated even when the cached view is
     * reused. hist_list is later replaced by the array from getHistoryWords.
     */
    private void initGlobalVariable(){
        GlobalData gdata = new GlobalData();
        MAXHIST=gdata.getMAXHIST();
        MAXHOP=gdata.getMAXHOP();
        txt_title = new String[MAXHOP];
        txt_pos = new int[MAXHOP];
        hist_list=new String[MAXHIST];
    }

    /**
     * The lifecycle overrides only call super. The MapView receives only onCreate and onResume,
     * both from onCreateView.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public  void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    //180:Cyan  210:Azure  270:MArinas
    @Override
    public void onMapReady(GoogleMap map) {
        // Keeps the map for the hop-tap handler, which returns early while this is still null. The
        // first marker goes at the static latitude/longitude pair, which starts at 0,0, with
        // camera zoom 12.
        googleMap = map;
        LatLng ll = new LatLng(latitude, longitude);
        googleMap.addMarker(new MarkerOptions()
                .position(ll)
                .title("Marker Title")
                .snippet("Marker Description"));
        CameraPosition cameraPosition = new CameraPosition.Builder().target(ll).zoom(12).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // If the cached view still has a parent from an earlier instance, it is detached first,
        // because a view can have only one parent. The map setup below then runs only when the
        // layout is inflated: the first time and after the activity was recreated.
        initGlobalVariable();
        if (view != null && view.getContext() == getActivity()) {
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);

            return view;
        }
        view=inflater.inflate(R.layout.traceroute, container, false);
        MapView mapView = (MapView) view.findViewById(R.id.trt_mapView);
        // The MapView is driven by hand, so onCreate and onResume must be called before
        // getMapAsync can deliver onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        mapView.getMapAsync(this);

        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so initFindView can find the widgets through the activity.
        context=getActivity().getApplicationContext();
        getActivity().setTitle("Traceroute");
        initFindView();

        // Loads the sorted history before the adapter below is built, so suggestions are ready
        // from the first typed character.
        hwi.passContextHistory(context,1);
        hwi.sortHistoryFile();
        initHistoryDictionnary();
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    // Back only hides the map overlay and consumes the key, so while this
                    // fragment's view has focus, Back does not leave the screen.
                    if(keyCode == KeyEvent.KEYCODE_BACK){
                        rl_map.setVisibility(View.INVISIBLE);
                        return true;
                    }
                }
                return false;
            }
        });

        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, history);
        trt_edt.setThreshold(1); //will start working from first character
        trt_edt.setAdapter(adapter);

        // Without the permission the run still works, but no device location is fetched and the
        // map starts at the first hop with coordinates.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(ACCESS_COARSE_LOCATION) !=PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "Device location permission not granted:\nthe visual traceroute starts at the first geolocation hop known", Toast.LENGTH_LONG).show();
                location_flag=-1;
            }
        }
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals. It holds the help panel state: 0 hidden, 1 shown.
        final int []ihelp={0};
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(0==ihelp[0]){
                    ihelp[0]=1;
                    svhelp.setVisibility(View.VISIBLE);
                    helpInfo();
                }else{
                    ihelp[0]=0;
                    svhelp.setVisibility(View.GONE);
                }
            }
        });

        trt_edt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable text){
                ip_host=text.toString();
            }
        });

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                list_ttl.setVisibility(View.INVISIBLE);

                // Permission is checked again on each start, since the user may have revoked it
                // after the fragment was created.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getActivity().checkSelfPermission(ACCESS_COARSE_LOCATION) !=PackageManager.PERMISSION_GRANTED) {
                        location_flag=-1;
                    } else location_flag=0;
                }

                if(location_flag==0){
                    MyLocation.LocationResult lresult=new MyLocation.LocationResult(){
                        // The callback ignores the location. drawMyLocation later reads the device
                        // coordinates back through MyLocation's getters.
                        @Override public void gotLocation(Location location){
                        }
                    };
                    MyLocation mlocation = new MyLocation();
                    mlocation.getLocation(getActivity(), lresult);
                    Log.i("LOCATION","res: "+lresult);
                }

                // A new GetInternetHostInfo is created before the empty-host check, so the hop-tap
                // handler always has one after any start press.
                gih=new GetInternetHostInfo();
                if(ip_host.length() == 0){
                    Toast.makeText(context, "Enter an IP address or a hostname", Toast.LENGTH_LONG).show();
                    return;
                }

                // The history file is sorted and reloaded before each run, so the adapter shows
                // entries saved by earlier runs.
                adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, history);
                trt_edt.setThreshold(1); //will start working from first character
                trt_edt.setAdapter(adapter);
                hwi.sortHistoryFile();
                initHistoryDictionnary();

                // Each run gets a new item list and adapter. TracerouteAsync receives them along
                // with the buttons, progress widgets and history, and fills them as hops arrive.
                list_ttlitems = new ArrayList<Ttl_item>();
                iPadapter_ttl = new IPadapter_ttl(getActivity(), list_ttlitems);
                tracerouteAsync=new TracerouteAsync();
                tracerouteAsync.passInfo(context,ip_host,start,stop,list_ttl,list_ttlitems,iPadapter_ttl,progressBar,txt_prog,hist_list,cnt_hist,history,hwi);

                // From Honeycomb on, the task runs on the thread pool rather than the default
                // serial executor, so other AsyncTasks do not queue behind it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    tracerouteAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    tracerouteAsync.execute();

                hideKeyboard(trt_edt);
            }
        });

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only signals the running task through stopLoop. Before the first start the field
                // is null and the press does nothing.
                if(tracerouteAsync!=null)
                    tracerouteAsync.stopLoop();
            }
        });

        list_ttl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,final int position, long id) {
                Ttl_item ttl_item;
                ttl_item=new Ttl_item();
                // Ttl_item is a new instance here. The snippets below read hop addresses from it
                // by index through getIp_ttl.
                ttl_item.getIp_ttl(0);

                view.setSelected(true);

                rl_map.setVisibility(View.VISIBLE);
                Log.i("traceroute","pos: "+position);
                // A tapped hop with latitude 1000 has no known location, so it gets a toast and
                // the map is not redrawn.
                if(gih.getLatitude(position,1)==1000.d){
                    Toast.makeText(context, "No coordinates for this hop", Toast.LENGTH_SHORT).show();
                    return;
                }
                int counter_hop_list=tracerouteAsync.getCounter_hop_list();
                if(googleMap==null) {
                    return;
                }
                LatLng ll = null;
                lati = gih.getHopLat();
                longi = gih.getHopLong();
                // A full run can set the hop counter to MAXHOP. Clamping it to MAXHOP-1 keeps the
                // loops below inside the MAXHOP-sized title and position arrays.
                if(counter_hop_list==MAXHOP){
                    counter_hop_list=MAXHOP-1;
                }
                if(googleMap!=null)
                    googleMap.clear();

                PolylineOptions polylineOptions = new PolylineOptions();
                colorline++;
                polylineOptions.color(Color.argb(255, 5, 5, 255));
                // border_pos is the last hop drawn. A counter of -1 falls back to the tapped
                // position.
                int border_pos=counter_hop_list;
                if(border_pos==-1)
                    border_pos=position;
                // init for each marker add text to marker: titles array
                for(int k=0;k<MAXHOP;k++){
                    txt_pos[k]=-1;
                    txt_title[k]="";
                }
                // order individual marker to mark each individual marker
                orderTitle(border_pos);

                // Only hops with coordinates that orderTitle kept as group heads (txt_pos not -1)
                // get a marker and a line point. ll ends as the last such hop.
                for (int i = 0; i <= border_pos; i++) {
                    if(lati[i]!=1000.d){
                        ll = new LatLng(lati[i], longi[i]);
                        Log.i("VISUAL", "position: " + i + "  lat: " + lati[i] + "  long: " + longi[i] + " title: " + txt_title[i]);
                        if(txt_pos[i]!=-1) {
                            Log.i("VISUAL", "add marker: " + i + "  title: " + txt_title[i]);
                            googleMap.addMarker(new MarkerOptions()
                                    .position(ll)
                                    .title(txt_title[i])
                                    .snippet(ttl_item.getIp_ttl(i))
                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                            ).showInfoWindow();
                            polylineOptions.add(ll);
                        }
                    }
                }

                // If no hop up to border_pos has coordinates, there is nothing to centre on.
                if(ll==null){
                    Toast.makeText(context, "Map still being calculated. Try a bit later.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Centres on the last drawn hop at zoom 9, then animates out to zoom 6 to show
                // more of the route.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 9.f));
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(6));

                googleMap.addPolyline(polylineOptions);// draw line totale
                drawMyLocation(border_pos);
                // A tapped hop before the last one is drawn again with its own info window, and
                // the camera moves in to zoom 9 on it. Tapping the last hop leaves the whole-route
                // view.
                if(position<border_pos){
                    LatLng ll_pos = new LatLng(lati[position], longi[position]);
                    googleMap.addMarker(new MarkerOptions()
                            .position(ll_pos)
                            .title(txt_title[position])
                            .snippet(ttl_item.getIp_ttl(position))
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                    ).showInfoWindow();
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll_pos, 9.f));
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(9));

                }

            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_map.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Repeats the start-button steps in the same order: permission check, location request,
     * empty-host check, history reload, then a fresh TracerouteAsync.
     */
    private void startTR(){
        list_ttl.setVisibility(View.INVISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(ACCESS_COARSE_LOCATION) !=PackageManager.PERMISSION_GRANTED) {
                location_flag=-1;
            }
        }
        if(location_flag==0){
            MyLocation.LocationResult lresult=new MyLocation.LocationResult(){
                @Override public void gotLocation(Location location){
                }
            };
            MyLocation mlocation = new MyLocation();
            mlocation.getLocation(getActivity(), lresult);
            Log.i("LOCATION","res: "+lresult);
        }
        gih=new GetInternetHostInfo();
        if(ip_host.length() == 0){
            Toast.makeText(context, "Enter an IP address or a hostname", Toast.LENGTH_LONG).show();
            return;
        }
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, history);
        trt_edt.setThreshold(1); //will start working from first character
        trt_edt.setAdapter(adapter);
        hwi.sortHistoryFile();
        initHistoryDictionnary();
        list_ttlitems = new ArrayList<Ttl_item>();
        iPadapter_ttl = new IPadapter_ttl(getActivity(), list_ttlitems);
        tracerouteAsync=new TracerouteAsync();
        tracerouteAsync.passInfo(context,ip_host,start,stop,list_ttl,list_ttlitems,iPadapter_ttl,progressBar,txt_prog,hist_list,cnt_hist,history,hwi);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            tracerouteAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            tracerouteAsync.execute();

        hideKeyboard(trt_edt);
    }


    /**
     * Walks from border_pos down to hop 0. A run of consecutive hops at the same place gets one
     * title, stored at its highest index. Example: hops 2 to 4 share coordinates and hop 1
     * differs. At i=4, hops 3 and 2 match (run=2) and hop 1 does not, so hop 4 gets "Position: 5
     * to 3" and i jumps to 2, then the loop moves on to 1. Hops 1 and 0 then get their own titles,
     * so markers go on hops 0, 1 and 4.
     */
    private void orderTitle(int border_pos){
        int i,j,run;
        run=0;
        for(i=border_pos;i>=0;i--) {
                // Hop 0 always ends the walk with a single-hop title, unless the run check below
                // already ended it.
                if(i==0){
                    txt_title[i]="Position: "+(i+1);
                    txt_pos[i]=i;
                    break;
                }
            for(j=i-1;j>=0;j--) {
                // unknown coordinates (1000) count as equal
                if ((lati[i] == lati[j] || lati[j] == 1000.d) && (longi[i] == longi[j] || longi[j] == 1000.d)){
                    if (run == 0)
                        txt_pos[i]=i;
                    run++;
                    // The group has reached hop 0, so the title is written and i is set to -1,
                    // which ends the outer loop after its decrement.
                    if((i-run)!=0)
                        continue;
                    else{
                        txt_title[i]="Position: "+(i+1)+" to "+(j+1);
                        txt_pos[i]=i;
                        i=-1;
                    }
                }else{
                    if(run==0){
                        txt_title[i]="Position: "+(i+1);
                        txt_pos[i]=i;
                        break;
                    }
                    else{
                        txt_title[i]="Position: "+(i+1)+" to "+(j+2);
                        txt_pos[i]=i;
                        // Moves i to the lowest hop of the group. The outer decrement then
                        // continues at the first hop that did not match.
                        i= i-run;
                    }
                }
                run=0;
                break;
            }
        }
    }


    /**
     * location_nb is the number of hops searched for the first one with a location, normally
     * border_pos. Nothing is drawn if the device location is 1000 (unknown).
     */
    private void drawMyLocation(int location_nb) {
        int i;
        MyLocation mloc=new MyLocation();
        double latitude_loc;
        double longitude_loc;
        int lc=location_nb;

        latitude_loc=mloc.getMylocLatitude();
        longitude_loc=mloc.getMylocLongitude();
        if(latitude_loc==1000.d || longitude_loc==1000.d)
            return;
        Ttl_item ttl_item;

        ttl_item=new Ttl_item();
        LatLng ll_mylocation = new LatLng(latitude_loc, longitude_loc);
        googleMap.addMarker(new MarkerOptions()
                .position(ll_mylocation)
                .title("My location")
                .snippet(ttl_item.getIp_ttl(0))
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
        ).showInfoWindow();

        // first hop with known coordinates
        i=0;
        while(i<lc){
            if(lati[i]!=1000.d){
                break;
            }
            i++;
        }
        // No hop before location_nb has coordinates, so only the device marker is shown, with no
        // line.
        if(i==lc){
            return;
        }
        // A thick blue segment joins the device to the first located hop, so the route drawn in
        // onItemClick starts at the user.
        PolylineOptions rectOptions = new PolylineOptions()
                .add(new LatLng(lati[i], longi[i]), new LatLng(latitude_loc, longitude_loc))
                .width(10)
                .color(Color.BLUE);
        googleMap.addPolyline(rectOptions);
    }

    /**
     * Rebuilds the history list in place. The autocomplete adapter was built on this same
     * ArrayList, so clearing and refilling it changes what the adapter suggests.
     */
    private void initHistoryDictionnary(){
        hwi.passContextHistory(context,1);
        hwi.initHistory();
        cnt_hist=hwi.getHistoryCount();
        // Only warns. The list is still loaded, and entries up to cnt_hist are copied.
        if(cnt_hist>=MAXHIST)
            Toast.makeText(context, "History list full. You can clear it in Settings.", Toast.LENGTH_LONG).show();
        hist_list=hwi.getHistoryWords();// copy Dynamic list words into Static words
        history.clear();
        for(int i = 0; i < cnt_hist; i++)
            history.add(i,hist_list[i]);// copy string array into arraylist string
    }

    private void helpInfo(){
        txt_help.setText(help_trace);
    }

    /**
     * The edit text's window token tells the input method manager which window's soft keyboard to
     * hide.
     */
    private void hideKeyboard(EditText editText){
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * The help text is built once here and shown only when the help panel is opened. All widgets
     * are found through the activity, so this needs the inflated layout already attached.
     */
    private void initFindView(){

        help_trace="In computing, traceroute is a computer network diagnostic tool for displaying the route (path) and measuring transit delays of packets across an Internet Protocol (IP) network. The history of the route is recorded as the round-trip times of the packets received from each successive host (remote node) in the route (path); the sum of the mean times in each hop is a measure of the total time spent to establish the connection.\nSource wikipedia.";
        help_trace+="\n\nTraceroute is very useful for two main reasons:\n   o To understand performance issues e.g in case you're crossing several Internet Service Providers (ISPs) whereby your performance will be impacted.\n   o To make sure, from a security point of view, that your DNS server has not been hacked e.g to verify where a web site leads you.";
        help_trace+="\n\nYou can click on each item of the output of the traceroute command to get geographical information.";
        help_trace+="\n\nTraceroute makes the assumption that a maximum of 30 hops is necessary to reach any hosts therefore it stops after 30 hops.";
        help_trace+="\nGeographical information is provided by ipinfo.io";

        rl_map =(RelativeLayout) getActivity().findViewById(R.id.trt_rlmap);
        svhelp=(ScrollView) getActivity().findViewById(R.id.trt_sv_help);
        back=(ImageButton)getActivity().findViewById(R.id.trt_mapback);
        help=(ImageButton)getActivity().findViewById(R.id.trt_help);
        start=(ImageButton)getActivity().findViewById(R.id.trt_start);
        stop=(ImageButton)getActivity().findViewById(R.id.trt_stop);
        list_ttl=(ListView)getActivity().findViewById(R.id.trt_list_ip);
        txt_help=(TextView)getActivity().findViewById(R.id.trt_help_text);
        txt_prog=(TextView)getActivity().findViewById(R.id.trt_textbar);
        trt_edt=(AutoCompleteTextView) getActivity().findViewById(R.id.trt_edt);
        progressBar=(ProgressBar)getActivity().findViewById(R.id.trt_progressbar);

    }

}

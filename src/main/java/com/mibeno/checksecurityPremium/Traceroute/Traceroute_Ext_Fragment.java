/*
 * Screen that starts the traceroute for the host passed in the "ip" argument and shows the route
 * on a map overlay. onCreateView inflates the layout, drives the MapView lifecycle by hand and
 * requests the map asynchronously. onActivityCreated looks up the views, checks location
 * permission and calls startTR, which creates and runs Traceroute_Ext_Async. Tapping a row reads
 * the hop coordinates from GetInternetHostInfo, merges consecutive hops at the same spot through
 * orderTitle, and draws markers, a polyline and the device position. Most fields are static, so
 * every instance of this fragment shares them.
 */
package com.mibeno.checksecurityPremium.Traceroute;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.GetInternetHostInfo;
import com.mibeno.checksecurityPremium.GlobalData;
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

public class Traceroute_Ext_Fragment extends Fragment implements OnMapReadyCallback {
    private static String ip_host = "";
    private static GetInternetHostInfo gih;
    private static ListView list_ttl;
    private static ImageButton back, backMap;
    /**
     * Hop coordinates from GetInternetHostInfo; entries with latitude 1000 get no marker or line
     * point.
     */
    private static double[] lati, longi;
    /**
     * 0 when coarse location permission is granted, -1 while it is missing; set again by each
     * startTR.
     */
    private static int location_flag;
    private static ProgressBar progressBar;
    private static RelativeLayout rl_map;
    /**
     * For each hop, -1 means no marker; otherwise it holds the hop's own index.
     */
    private static int[] txt_pos;
    private View view;
    private GoogleMap googleMap;
    private static String[] txt_title;
    private Context context;
    /**
     * Static, so the back button handler can stop the running task.
     */
    private static Traceroute_Ext_Async tracerouteAsync;
    private static int MAXHOP;

    /**
     * MAXHOP sizes txt_title and txt_pos; the row-click code resets all MAXHOP entries and indexes
     * them up to the tapped position.
     */
    private void initGlobalVariable() {
        GlobalData globData = new GlobalData();
        MAXHOP = globData.getMAXHOP();
        txt_title = new String[MAXHOP];
        txt_pos = new int[MAXHOP];
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // A placeholder marker at (0,0), zoom 12, until a row is tapped and the map is cleared.
        LatLng origin = new LatLng(0, 0);
        this.googleMap.addMarker(new MarkerOptions().position(origin).title("Marker Title").snippet("Marker Description"));
        CameraPosition cameraPosition = new CameraPosition.Builder().target(origin).zoom(12).build();
        this.googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        initGlobalVariable();
        view = inflater.inflate(R.layout.traceroute_ext, container, false);
        MapView mapView = view.findViewById(R.id.trt_ext_mapView);
        // The MapView is not hosted by a map fragment, so onCreate and onResume are forwarded
        // here. getMapAsync calls onMapReady later, so googleMap can still be null when a row is
        // tapped.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        mapView.getMapAsync(this);
        try {
            // Failures are only printed; the screen continues without them.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The caller must supply an arguments bundle holding "ip"; startTR reads it.
        ip_host = getArguments().getString("ip");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is used for toasts and is handed to the task.
        context = this.getActivity().getApplicationContext();
        getActivity().setTitle("Traceroute");
        // Views are looked up through the activity, which works here because the fragment view is
        // attached by now.
        initFindView();
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // The back key only hides the map overlay and consumes the event, so it does not leave the
        // screen.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        rl_map.setVisibility(View.INVISIBLE);
                        return true;
                    }
                }
                return false;
            }
        });
        //Check Device Location Permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "Device location permission not granted:\nthe visual traceroute starts at the first geolocation hop known", Toast.LENGTH_LONG).show();
                location_flag = -1;
            }
        }
        // Starts the trace before the click handlers are set, so rows can arrive before they are
        // tappable.
        startTR();
        list_ttl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Ttl_item_Ext keeps its hop data in static arrays, so a fresh instance reads the
                // values stored for every hop.
                final Ttl_item_Ext ttl_item = new Ttl_item_Ext();
                ttl_item.getIp_ttl_ext(0);
                view.setSelected(true);
                rl_map.setVisibility(View.VISIBLE);
                // The overlay is shown even when the map is not ready yet; the drawing is skipped.
                if (googleMap == null) {
                    return;
                }
                LatLng ll = null;
                lati = gih.getHopLat_Ext();
                longi = gih.getHop_long_Ext();
                if (googleMap != null) {
                    googleMap.clear();
                }
                //Draw traceroute between different locations
                PolylineOptions rectOptions = new PolylineOptions();
                rectOptions.color(Color.argb(255, 5, 5, 255));
                // Clears all titles and marks every hop as having no marker before orderTitle
                // fills in the hops up to position.
                for (int j = 0; j < MAXHOP; j++) {
                    txt_pos[j]= -1;
                    txt_title[j]= "";
                }
                orderTitle(position);
                for (int i = 0; i <= position; i++) {
                    // Hops whose latitude is 1000 are skipped, so ll ends as the last hop with
                    // coordinates.
                    if(lati[i] == 1000){
                        continue;
                    }
                    ll = new LatLng(lati[i], longi[i]);
                    Log.i("VISUAL", "position: " + i + "  lat: " + lati[i] + "  long: " + longi[i] + " title: "+txt_title[i]);
                    // Only hops that orderTitle kept get a marker and a polyline vertex, so a run
                    // of hops at one spot draws a single point.
                    if(txt_pos[i] != -1){
                        Log.i("VISUAL", "add marker: " + i + "  title: " + txt_title[i]);
                        googleMap.addMarker((new MarkerOptions()
                                .position(ll)
                                .title(txt_title[i])
                                .snippet(ttl_item.getIp_ttl_ext(i))
                                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)))).showInfoWindow();
                        rectOptions.add(ll);
                    }
                }
                // A null point means no hop up to the tapped one has coordinates yet.
                if (ll == null) {
                    Toast.makeText(context, "Map still being calculated. Try a bit later.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Jumps to zoom 9 on the last drawn hop, then animates out to zoom 6.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 9));
                // Zoom in, animating the camera to yourLocation
                googleMap.animateCamera(CameraUpdateFactory.zoomTo(6));
                googleMap.addPolyline(rectOptions);
                drawMyLocation(position);
            }
        });
        backMap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                rl_map.setVisibility(View.INVISIBLE);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The task is stopped before leaving, so it stops probing.
                if(tracerouteAsync != null) {
                    tracerouteAsync.stopLoop();
                }
                getActivity().getFragmentManager().popBackStack();
            }
        });
    }

    private void startTR(){
        list_ttl.setVisibility(View.INVISIBLE);
        //Get My location for first hop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                location_flag = -1;
            } else location_flag = 0;
        }
        // The device location is requested only when permission was not found missing; the
        // callback here does nothing with the result.
        if (location_flag == 0) {
            MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                }
            };
            MyLocation myLocation = new MyLocation();
            myLocation.getLocation(getActivity(), locationResult);
            Log.i("LOCATION", "res: " + locationResult);
        }
        // A fresh instance for each start; the row-click handler reads the hop coordinates from
        // it.
        gih = new GetInternetHostInfo();
        //Check if user does not enter ip or name host
        if (ip_host.length() == 0) {
            Toast.makeText(context, "Enter an IP address or a hostname", Toast.LENGTH_LONG).show();
            return;
        }
        // A new list and adapter for each run; the task fills the list and refreshes the adapter.
        List<Ttl_item_Ext> list_ttlitem = new ArrayList<>();
        IPadapter_ttl_Ext iPadapter_ttl = new IPadapter_ttl_Ext(getActivity(), list_ttlitem);
        tracerouteAsync = new Traceroute_Ext_Async(context, ip_host, list_ttl, list_ttlitem, iPadapter_ttl, progressBar);
        tracerouteAsync.execute();
    }
    //Create order title to draw Polylines and markers
    private void orderTitle(int position){
        int flag = 0;
        // Walks from the tapped hop back toward hop 0 and merges each run of hops that share
        // coordinates into one titled marker. Example with hops A,B,B,B and position 3: i=3
        // matches j=2 and j=1 (flag 2), differs at j=0, so hop 3 gets "Position: 4 to 2" and i
        // jumps to 1. The loop's i-- then lands on 0, which gets "Position: 1". Markers end up at
        // hops 0 and 3.
        for (int i = position; i >= 0; i--) {
            // Hop 0 always gets its own title and marker, and the walk ends there.
            if(i == 0){
                txt_title[i] = "Position: " + (i+1);
                txt_pos[i] = i;
                return;
            }
            for (int j = i-1; j >= 0; j--){
                // A match requires equal latitude or latitude 1000 at j, and also equal longitude
                // or longitude 1000 at j.
                if (lati[i] == lati[j] || lati[j] == 1000) {
                    if (longi[i] == longi[j] || longi[j] == 1000) {
                        // Only the first match marks hop i, so the marker stays on the highest hop
                        // of the run.
                        if(flag == 0){
                            txt_pos[i] = i;
                        }
                        flag++;
                        if ((i-flag) == 0) {
                            txt_title[i] = "Position: " + (i+1) + " to " + (j+1);
                            txt_pos[i] = i;
                            // Setting i to -1 ends the outer loop after the break, because every
                            // earlier hop matched.
                            i = -1;
                            break;
                        }
                        continue;
                    }
                }
                if(flag == 0) {
                    txt_title[i] = "Position: " + (i+1);
                    txt_pos[i] = i;
                } else {
                    txt_title[i] = "Position: " + (i+1) + " to " + (j+2);
                    txt_pos[i] = i;
                    // Skipping flag hops back, then letting the loop's i-- run, resumes at j, the
                    // first hop that differed.
                    i = i - flag;
                    flag = 0;
                }
                break;
            }
        }
    }
    //Add My Location as first location
    private void drawMyLocation(int position){
        // Draws only when both device coordinates differ from 1000.
        MyLocation myLocation = new MyLocation();
        double mylocLatitude = myLocation.getMylocLatitude();
        double mylocLongitude = myLocation.getMylocLongitude();
        //Add marker for My location
        if((mylocLatitude != 1000) && (mylocLongitude != 1000)) {
            // The marker snippet is the hop-0 address from the static Ttl_item_Ext arrays.
            Ttl_item_Ext ttl_item = new Ttl_item_Ext();
            LatLng locMe = new LatLng(mylocLatitude, mylocLongitude);
            googleMap.addMarker((new MarkerOptions()
                    .position(locMe)
                    .title("My location")
                    .snippet(ttl_item.getIp_ttl_ext(0))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)))).showInfoWindow();
            int j = -1;
            // Finds the first hop before position that has coordinates; the tapped hop itself is
            // excluded, so tapping hop 0 never draws a line.
            for (int i = 0; i < position; i++) {
                if(lati[i] == 1000){
                    continue;
                }
                j = i;
                break;
            }
            if(j == -1){
                return;
            }
            // A thicker blue line links that hop to the device position.
            PolylineOptions options = new PolylineOptions()
                    .add(new LatLng(lati[j], longi[j]),
                            new LatLng(mylocLatitude, mylocLongitude))
                    .width(10).color(Color.BLUE);
            googleMap.addPolyline(options);
        }
    }

    //Init view
    private void initFindView() {
        // Every view is read from the activity layout, so the fragment view must be attached
        // first.
        rl_map = getActivity().findViewById(R.id.trt_ext_rlmap);
        back = getActivity().findViewById(R.id.trt_ext_back);
        backMap = getActivity().findViewById(R.id.trt_ext_mapback);
        list_ttl = getActivity().findViewById(R.id.trt_ext_list_ip);
        progressBar = getActivity().findViewById(R.id.trt_ext_progressbar);
    }
}

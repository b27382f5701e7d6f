/*
 * Shows a live ping of a chosen address together with a map marker at the network's public
 * location. onCreateView sets up the MapView, and onActivityCreated reads the "ip" argument and
 * starts two tasks. GetIPInformation finds the WAN address, fetches a JSON record for it and
 * stores the coordinates, then showMap adds a marker and zooms in. PingDisc runs the system ping
 * command and streams up to 300 lines into a scrolling TextView. onDestroy ends the ping process,
 * and only the on-screen button leaves the screen.
 */
package com.mibeno.checksecurityPremium.Discovery;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.Devices;
import com.mibeno.checksecurityPremium.HttpHandler;
import com.mibeno.checksecurityPremium.R;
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
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class PingDiscFragment extends Fragment implements OnMapReadyCallback {

    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Written by GetIPInformation on its worker thread and read by showMap; they stay 0.0 when the
     * lookup fails or the record has no "loc", which puts the marker at 0,0.
     */
    private double long1;
    private double lat1;
    private View view;
    /**
     * Kept so onDestroy can end it, because ping without a count keeps running until it is
     * stopped.
     */
    private Process proc;
    private String ip;
    private TextView ping;
    private ScrollView ping_sv;
    private ImageButton back;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.ping_disc_test, null);

        mapView = view.findViewById(R.id.ping_disc_mapview);
        // MapView needs the fragment's lifecycle calls passed on to it; getMapAsync delivers the
        // map later through onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        try {
            // An error while initialising the map is only logged, and the view is still returned.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        view = null;
        // Stops the ping process so that it does not outlive the screen.
        if (proc != null) {
            proc.destroy();
        }
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ping = getActivity().findViewById(R.id.ping_disc_value);
        ping_sv = getActivity().findViewById(R.id.ping_disc_SV);

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    return true;
                }
                return false;
            }
        });

        // The caller must supply "ip". It is the address pinged and the marker title, not the
        // address located on the map.
        ip = getArguments().getString("ip");

        // Both tasks start together and finish independently of each other.
        new PingDiscFragment.GetIPInformation().execute();
        new PingDiscFragment.PingDisc().execute();

        back = getActivity().findViewById(R.id.ping_disc_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getFragmentManager();
                fm.popBackStack();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
    }

    @SuppressLint("StaticFieldLeak")
    private class GetIPInformation extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Get IP address WAN
            Devices devices = new Devices();
            String ip_wan = devices.getIpwan();
            getIPInfo1(ip_wan);

            return null;
        }

        int getIPInfo1(String ip) {
            HttpHandler sh = new HttpHandler();

            //get info json
            String jsonStr = sh.makeServiceCall("https://ipinfo.io/" + ip + "/json");

            if (jsonStr != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonStr);
                    // getString throws JSONException when "ip" is missing, which also skips the
                    // location parsing.
                    jObj.getString("ip");

                    String loc;
                    if (jObj.has("loc")) {
                        loc = jObj.getString("loc");
                        // "loc" holds "lat,long": for example "48.85,2.35" gives lat1 48.85 and
                        // long1 2.35.
                        StringTokenizer pos = new StringTokenizer(loc, ",");
                        lat1 = Double.valueOf(pos.nextToken());
                        long1 = Double.valueOf(pos.nextToken());
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after the lookup, so the map is changed from the thread it
            // requires.
            showMap();
            super.onPostExecute(result);
        }
    }

    /**
     * Places a marker titled with the pinged address at lat1/long1 and moves the camera there at
     * zoom 12 without animation; nothing is drawn while the map has not arrived.
     */
    void showMap() {
        if (googleMap == null) return;
        LatLng latLng = new LatLng(lat1, long1);
        // Setting the position for the marker
        googleMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title(ip)); //This will be displayed on taping the marker
        //google map is opened with Zoom
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(12).build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    @SuppressLint("StaticFieldLeak")
    private class PingDisc extends AsyncTask<Void, String, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            String s;
            String pingCommand;

            Runtime runtime = Runtime.getRuntime();
            // No count option is given; the read loop below limits how much output is consumed.
            pingCommand = "ping " + ip;
            proc = null;


            try {
                proc = runtime.exec(pingCommand);

            } catch (IOException e) {
                e.printStackTrace();
            }

            // If exec fails, proc stays null and the task ends without any output.
            if (proc == null) {
                return null;
            }

            BufferedReader inStream = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            if (inStream == null) {
                return null;
            }

            int count = 0;

            try {
                for (; ; ) {
                    s = inStream.readLine();
                    if (s == null) {
                        break;
                    }
                    count = count + 1;
                    // Stops reading after 300 lines, about five minutes at ping's default
                    // one-second interval; the process itself runs on until onDestroy.
                    if (count > 300) {
                        break;
                    }
                    publishProgress(s + "\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Appends each line and scrolls to the bottom so the newest reply stays in view.
            ping.setText(ping.getText() + values[0]);
            ping_sv.fullScroll(ScrollView.FOCUS_DOWN);
        }
    }

}

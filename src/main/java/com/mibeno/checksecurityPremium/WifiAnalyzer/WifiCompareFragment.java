/*
 * Compares two access points side by side, every 500 ms for an hour. The first gauge shows the
 * signal of the current connection, and the second shows the level found by searching a new scan
 * for the SSID passed as ap2. The names arrive in the arguments bundle built by WifiScanFragment,
 * and onPause or the back button cancels the timer. Before the timer starts, the fragment checks
 * the Wi-Fi connection and either offers to enable Wi-Fi or checks the location permission that
 * scan results require.
 */
package com.mibeno.checksecurityPremium.WifiAnalyzer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.Tools;
import com.mibeno.checksecurityPremium.WifiScan.IsWifiConnected;
import com.github.anastr.speedviewlib.Gauge;
import com.github.anastr.speedviewlib.SpeedView;

import java.util.List;

public class WifiCompareFragment extends Fragment {
    private WifiManager wifiManager;
    private CountDownTimer timer;
    private Context context;
    /**
     * Result of the latest scan, replaced on every tick.
     */
    private List<ScanResult> listeScan;
    private String ap1;
    private String ap2;

    @Override
    public void onPause()
    {
        if(timer != null) {
            timer.cancel();
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are required, because both keys are read without a null check on the bundle.
        Bundle args = getArguments();
        ap1 = args.getString("ap1");
        ap2 = args.getString("ap2");

        View rootView = inflater.inflate(R.layout.wifi_compare, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity().getApplicationContext();

        ImageButton back = getActivity().findViewById(R.id.wifi_comp_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(timer != null) {
                    timer.cancel();
                }
                // The timer is cancelled first so no tick reaches the gauges after the fragment is
                // popped.
                getActivity().getFragmentManager().popBackStack();
            }
        });

        TextView tv1 = getActivity().findViewById(R.id.wifi_comp_ap1);
        TextView tv2 = getActivity().findViewById(R.id.wifi_comp_ap2);

        tv1.setText(ap1);
        tv2.setText(ap2);

        wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        IsWifiConnected iwc = new IsWifiConnected(getActivity());
        if(iwc == null){
            Toast.makeText(context, "WiFi connection error", Toast.LENGTH_LONG).show();
            return;
        } else {
            // Either branch only prompts the user or checks permission; the timer below starts in
            // both cases.
            if(!iwc.checkConnection()){
                alertWifi();
            } else {
                startAnalyzerScan();
            }
        }

        // Uses the same -100 to 0 range as the analyzer gauge, so dBm values go straight to
        // speedTo.
        final SpeedView sv1 = getActivity().findViewById(R.id.wifi_comp_meter1);
        sv1.setWithTremble(false);
        sv1.setMinSpeed(-100f);
        sv1.setMaxSpeed(0f);
        sv1.setLowSpeedColor(Color.RED);
        sv1.setHighSpeedColor(Color.GREEN);
        sv1.setSpeedTextPosition(Gauge.Position.TOP_CENTER);

        final SpeedView sv2 = getActivity().findViewById(R.id.wifi_comp_meter2);
        sv2.setWithTremble(false);
        sv2.setMinSpeed(-100f);
        sv2.setMaxSpeed(0f);
        sv2.setLowSpeedColor(Color.RED);
        sv2.setHighSpeedColor(Color.GREEN);
        sv2.setSpeedTextPosition(Gauge.Position.TOP_CENTER);

        timer = new CountDownTimer(1000*60*60, 500) {

            public void onTick(long millisUntilFinished) {
                // The first gauge always shows the current connection, not a scan entry named ap1.
                int rssi1 = wifiManager.getConnectionInfo().getRssi();
                int rssi2 = buildList();
                Log.i("WIFIC", "rssi1: "+rssi1+" rssi2: "+rssi2);
                sv1.speedTo(rssi1);
                sv2.speedTo(rssi2);
            }

            public void onFinish() {}
        };
        timer.start();
    }

    private void startAnalyzerScan() {
        // Without location permission a toast is shown and the permission is asked for; scan
        // results may be empty until it is granted, so ap2 reads -100.
        if (!isPermissionGranted()) {
            Toast.makeText(context, "Device location permission not granted:\n" +
                    "the WiFi access points scan cannot work without this permission", Toast.LENGTH_LONG).show();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Tools aLP = new Tools();
                aLP.alertLocationPermission(getActivity());
            }
        }
    }

    /**
     * Requests a scan, then reads the latest available results, which may still come from an
     * earlier scan. It returns the level of the first entry whose SSID equals ap2, so when several
     * access points share that SSID the first in result order wins. If none match, -100 puts the
     * needle at the gauge minimum.
     */
    private int buildList()
    {
        wifiManager.startScan();
        listeScan = wifiManager.getScanResults();
        for (ScanResult result : listeScan)
        {
            if(ap2.equals(result.SSID)) {
                return result.level;
            }
        }
        return -100;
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
                        // Turns Wi-Fi on and re-runs the permission check; choosing no leaves
                        // everything as it is.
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
        // Runtime permissions exist only from API 23, so older versions always count as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}

/*
 * Shows live signal details for the current Wi-Fi connection. A one-hour CountDownTimer ticks
 * every 500 ms and pulls a fresh info array from IsWifiConnected. On each tick setInfoAndGetRssi
 * fills the SSID, frequency, link and channel labels and returns a signal value, which onTick maps
 * onto the gauge and a coloured quality badge. The static isRunning flag ties the timer to the
 * refresh button, which starts a new timer only when none is running; onPause cancels the timer
 * and clears the flag. The help button toggles between the measurement views and a scrolling help
 * text, and the scan button hands the current SSID to WifiScanFragment.
 */
package com.mibeno.checksecurityPremium.WifiAnalyzer;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.WifiScan.IsWifiConnected;
import com.github.anastr.speedviewlib.SpeedView;

public class WifiAnalyzerFragment extends Fragment {
    /**
     * Application context set in onActivityCreated and used for toasts and to build
     * IsWifiConnected.
     */
    private static Context context;

    private ScrollView sv;
    private ImageButton refresh;
    private ImageButton help;
    private ImageButton scan;

    private TextView txt_help;
    private SpeedView speedView;
    private TextView signal;
    private TextView level_col;
    private TextView ssid;
    private TextView freq;
    private TextView link;
    private TextView channel;

    /**
     * Built by showInfo and null until its first call, so onPause checks it before cancelling.
     */
    private CountDownTimer timer;

    private IsWifiConnected iwc;
    /**
     * Latest array from getInfoWifi, replaced on every tick. As the code reads it, index 0 is the
     * SSID, 1 the frequency, 2 the link speed, 3 the signal in dBm and 4 the channel.
     */
    private String[] info;
    /**
     * 0 while the measurement views are shown and 1 while the help text is shown; each help click
     * flips it.
     */
    private int ihelp = 0;
    /**
     * True while a timer is counting. It is static, so every instance of this fragment shares it
     * and it outlives the view.
     */
    private static boolean isRunning = false;

    @Override
    public void onPause()
    {
        // Cancelling stops further ticks from touching the views after the fragment leaves the
        // screen, and clearing the flag lets refresh start a new timer on return.
        if(timer != null) {
            timer.cancel();
            isRunning = false;
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wifi_analyzer, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be set before IsWifiConnected is created and before any toast is shown.
        context = getActivity().getApplicationContext();

        getActivity().setTitle("Wifi Analyzer");

        // Views are looked up through the activity, so the inflated layout must already be
        // attached, which it is by onActivityCreated.
        initFindView();

        speedView.setWithTremble(false);
        // The gauge spans -100 to 0 so an RSSI reading in dBm can go straight to speedTo; low
        // readings show red and readings near 0 show green.
        speedView.setMinSpeed(-100f);
        speedView.setMaxSpeed(0f);
        speedView.setLowSpeedColor(Color.RED);
        speedView.setHighSpeedColor(Color.GREEN);

        iwc = new IsWifiConnected(context);
        // The timer starts here at once, without the Wi-Fi check that the refresh button performs.
        showInfo();
        isRunning = true;

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hideView runs before the scroll view is made visible so the help text is not
                // drawn over the gauge and labels.
                if(ihelp == 0)
                {
                    hideView();
                    helpInfo();
                    sv.setVisibility(View.VISIBLE);
                    ihelp = 1;
                }
                else {
                    sv.setVisibility(View.INVISIBLE);
                    showView();
                    ihelp = 0;
                }
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A restart happens only when the connection is Wi-Fi and no timer is running, so
                // two timers never update the same views.
                if(iwc.checkWifiConnection().equals("WIFI")) {
                    if (!isRunning) {
                        showInfo();
                        isRunning = true;
                    } else {
                        Toast.makeText(context, "Wifi analyser is already running", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(context, "No Wifi connection", Toast.LENGTH_LONG).show();
                }
            }
        });

        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                WifiScanFragment scanFragment = new WifiScanFragment();
                // Passage des paramètres
                Bundle args = new Bundle();
                // Storing an empty string instead of null lets WifiScanFragment call length() and
                // equals() on the SSID. An empty value there makes it ask the user to connect.
                if(info[0] == null)
                    info[0] = "";
                args.putString("ssid", info[0]);
                scanFragment.setArguments(args);
                ft.replace(R.id.content_frame, scanFragment);
                ft.addToBackStack(null);
                ft.commit();
                isRunning = true;
            }
        });
    }

    private void showInfo()
    {
        // A one-element array lets the anonymous timer write the value, which a plain local
        // variable could not.
        final Float[] rssi = new Float[1];
        speedView.setSpeedAt(0);
        // 1000*60*60 ms is one hour, and with a 500 ms interval the labels refresh up to 7200
        // times before onFinish.
        timer = new CountDownTimer(1000*60*60, 500) {

            public void onTick(long millisUntilFinished) {

                info = iwc.getInfoWifi();

                // The returned value picks the branch. -1 means no usable frequency; 0 means no
                // SSID, an unknown SSID or no signal value; a negative value is a real reading; a
                // positive value is shown as no connection.
                rssi[0] = setInfoAndGetRssi();
                if(rssi[0] == -1) {
                    speedView.speedTo(0);
                    signal.setText("0 dBm");
                    level_col.setBackgroundResource(R.drawable.mybutton_gray);
                    level_col.setText("");
                } else if(rssi[0] == 0){
                    speedView.speedTo(0);
                    signal.setText("0 dBm");
                    level_col.setBackgroundResource(R.drawable.mybutton_gray);
                    level_col.setText("");
                    ssid.setText(info[0]);
                    freq.setText("");
                    link.setText("");
                } else {
                    if(rssi[0] < 0) {
                        // Worked thresholds: -75 is Poor. -70 and -60 are Good because the test is
                        // strictly below. -50 and -45 are Excellent.
                        if (rssi[0] < -70) {
                            level_col.setBackgroundResource(R.drawable.mybutton_red);
                            level_col.setText("Poor");
                        } else if (rssi[0] < -50) {
                            level_col.setBackgroundResource(R.drawable.mybutton_yellow);
                            level_col.setText("Good");
                        } else {
                            level_col.setBackgroundResource(R.drawable.mybutton_green);
                            level_col.setText("Excellent");
                        }

                        signal.setText(String.valueOf(rssi[0]) + " dBm");
                        speedView.speedTo(rssi[0]);
                    } else {
                        speedView.speedTo(0);
                        info[0] = "no WiFi connection";
                        ssid.setText(info[0]);
                        freq.setText("");
                        link.setText("");
                        level_col.setBackgroundResource(R.drawable.mybutton_gray);
                        level_col.setText("No WiFi connection");
                    }
                }
            }

            // After an hour the needle returns to 0 and the flag clears, so refresh may start a
            // new timer.
            public void onFinish() {
                speedView.setSpeedAt(0);
                isRunning = false;
            }
        };
        timer.start();
    }

    /**
     * Index 3 is parsed first so the value is ready for the normal case. info[3] must be null or
     * text that Float.valueOf accepts.
     */
    private float setInfoAndGetRssi()
    {
        float r;
        if(info[3] != null) {
            r = Float.valueOf(info[3]);
        } else {
            r = 0;
        }

        // A null SSID returns 0 before any label is touched, so the previous text stays on screen.
        if(info[0] == null)
            return 0;
        // The badge ends up showing "No WiFi connection"; the empty text set first is overwritten
        // a few lines later.
        if(info[0].contains("unknown ssid")) {
            info[0] = "no WiFi connection";

            level_col.setBackgroundResource(R.drawable.mybutton_gray);
            level_col.setText("");
            ssid.setText(info[0]);
            freq.setText("");
            link.setText("");
            channel.setText("");

            level_col.setBackgroundResource(R.drawable.mybutton_gray);
            level_col.setText("No WiFi connection");
            return 0;
        } else {
            // Removes every double quote from the name and stores the result back into info, so
            // the scan button passes the unquoted name.
            info[0] = info[0].replace("\"", "");
            ssid.setText(info[0]);
            // A null frequency, or one containing -1, counts as disconnected and yields -1
            // whatever the signal value is.
            if(info[1] == null || info[1].contains("-1")) {
                ssid.setText("No WiFi connection");
                freq.setText("");
                link.setText("");
                channel.setText("");
                return -1;
            } else {
                freq.setText(info[1] + " MHz");
                link.setText(info[2] + " Mbps");
                channel.setText(info[4]);
                // This can still be 0 when info[3] was null. onTick treats that as no signal but
                // keeps the SSID shown.
                return r;
            }
        }
    }

    private void helpInfo()
    {
        txt_help.setText("The Wifi Analyzer helps you understand the quality of the wifi signal and if you need to put in place a better coverage solution.\n" +
                "\n" +
                "This module consists of two functions: the signal analyzer and the scanner.\n" +
                "\n1. Signal analyzer:\n" +
                "It shows the quality of the signal of the access point to which you are connected. That allows you to move around in the building " +
                "to find the weak signal spots.\n" +
                "The measurement of the signal is measured in dBm (sometimes dBmW or decibel-milliwatts). This is the unit used to indicate that a " +
                "power ratio is expressed in decibels (dB) with reference to one milliwatt (mW). It is used in radio, microwave and fiber-optical " +
                "communication networks as a convenient measure of absolute power.\n" +
                "For most Wi-Fi networks, you will see the signal measurement be between around -10 and -70 dBm.\n" +
                "\n In these, the more negative the number is, the smaller its signal is.\n" +
                "For simplification reasons the wifi signal is qualified as poor, good or very good.\n" +
                "\n" +
                "Signal analyzer shows the access point identifier, the frequency (2.4GHz or 5GHz) and the theoretical maximum link speed.\n" +
                "\n" +
                "The measurement is active for an hour. It can be re-launched by clicking on the refresh button.\n" +
                "\n" +
                "2. Scanner:\n" +
                "It lists all the access points from which you can receive a signal from.\n" +
                "Each access point is presented with the following information:\n" +
                "   1. Color which indicates the quality of the signal:\n" +
                "        -red: poor signal\n" +
                "        -yellow: good signal\n" +
                "        -green: excellent signal\n" +
                "   2. The SSID or the identifier of the access point\n" +
                "   3. The MAC address\n" +
                "   4. The signal value\n" +
                "   5. The manufacturer\n" +
                "\n" +
                "Clicking on the refresh button updates the list.\n");
    }

    /**
     * Hides the gauge, the value labels and four static captions. showView reverses exactly the
     * same set, so a view added to one must be added to the other.
     */
    private void hideView()
    {
        signal.setVisibility(View.INVISIBLE);
        level_col.setVisibility(View.INVISIBLE);
        ssid.setVisibility(View.INVISIBLE);
        freq.setVisibility(View.INVISIBLE);
        link.setVisibility(View.INVISIBLE);
        channel.setVisibility(View.INVISIBLE);
        speedView.setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.wifi_analyzer_txt0).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.wifi_analyzer_txt1).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.wifi_analyzer_txt2).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.wifi_analyzer_txt3).setVisibility(View.INVISIBLE);
    }

    private void showView()
    {
        signal.setVisibility(View.VISIBLE);
        level_col.setVisibility(View.VISIBLE);
        ssid.setVisibility(View.VISIBLE);
        freq.setVisibility(View.VISIBLE);
        link.setVisibility(View.VISIBLE);
        channel.setVisibility(View.VISIBLE);
        speedView.setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.wifi_analyzer_txt0).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.wifi_analyzer_txt1).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.wifi_analyzer_txt2).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.wifi_analyzer_txt3).setVisibility(View.VISIBLE);
    }

    /**
     * All views come from the activity rather than the fragment's own root view, so each id must
     * exist in the layout currently shown.
     */
    private void initFindView()
    {
        help = getActivity().findViewById(R.id.wifi_help);
        txt_help = getActivity().findViewById(R.id.wifi_analyzer_help);
        sv = getActivity().findViewById(R.id.wifi_analyzer_sv);
        scan = getActivity().findViewById(R.id.wifi_scan);
        refresh = getActivity().findViewById(R.id.wifi_analyzer_refresh);
        signal = getActivity().findViewById(R.id.wifi_sig_level);
        level_col = getActivity().findViewById(R.id.wifi_sig_col);
        ssid = getActivity().findViewById(R.id.wifi_analyzer_ssid);
        freq = getActivity().findViewById(R.id.wifi_analyzer_freq);
        link = getActivity().findViewById(R.id.wifi_analyzer_link);
        channel = getActivity().findViewById(R.id.wifi_analyzer_channel);
        speedView = getActivity().findViewById(R.id.wifi_analyzer_speedmeter);
    }
}

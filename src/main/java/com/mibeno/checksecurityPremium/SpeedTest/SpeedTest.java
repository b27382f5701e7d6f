/*
 * Runs a three-stage network test behind Start and shows the results on four gauges and a
 * packet-loss bar. SpeedDownload reads a large HTTP file for at most MAXTIME seconds and publishes
 * one Mbps sample per second. Its onPostExecute averages those samples and starts SpeedUpload.
 * SpeedUpload writes chunks of a local file to an HTTP connection and publishes each chunk's rate.
 * Its onPostExecute then starts PingTest for latency, jitter and loss. The stages share static
 * fields: the gauges, normalSize, netType (set by initializeSpeedview), the stored download
 * samples, and unitSpeed, which the download writes and the upload reads.
 */
package com.mibeno.checksecurityPremium.SpeedTest;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.PingTest.PingTest;
import com.mibeno.checksecurityPremium.PingTest.PingTestUtilities;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.ValueModule;
import com.mibeno.checksecurityPremium.WifiScan.IsWifiConnected;
import com.github.anastr.speedviewlib.SpeedView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Random;

/**
 * The views and tasks are held in static fields so that the inner AsyncTasks and the PingTest
 * hand-off all reach the same gauges.
 */
public class SpeedTest extends Fragment {

    /**
     * Both tasks are created fresh on each Start. speed_u is only executed from the download's
     * onPostExecute, and Stop cancels both.
     */
    private static SpeedDownload speed_d;
    private static SpeedUpload speed_u;
    /**
     * By their view ids: sv1 is downlink, sv2 uplink, sv3 latency and sv4 jitter.
     */
    private static SpeedView sv1,sv2,sv3,sv4;
    private static TextView txtdo,txtup,txt_loss,txt_help,txtla,txtji;
    private Context context;
    private static ScrollView sv_help;
    private static ProgressBar pbar_loss;
    /**
     * netType is 0 on Wi-Fi and 1 otherwise. It selects the download file size, the read buffer
     * size and the gauge ranges. iloop counts the one-second download samples stored so far.
     */
    private static int linkSpeed, iloop,netType;
    /**
     * Read by the upload loop: a value of 1 ends the loop and is reset to 0 there.
     */
    private static int finish;
    /**
     * Caps the download at this many seconds (15000 ms) and sizes storeDownspeed, so at most 15
     * samples are kept.
     */
    private static int MAXTIME = 15;


    private static ImageButton start,stop, help;
    /**
     * Unit on the downlink gauge after its last sample. A value of "Kbps" makes the upload task
     * skip the real upload.
     */
    private static String unitSpeed;
    /**
     * normalSize is the gauge text size restored after a stage has enlarged it by 1.5. lowSpeed
     * mirrors the last downlink value drawn.
     */
    private static float lowSpeed, normalSize;
    /**
     * One Mbps value per one-second window. Slots never filled stay 0.
     */
    private static float[] storeDownspeed;
    /**
     * Set when the host cannot be resolved, so that onPostExecute puts the Start button back.
     */
    private static boolean errorFound;

    /**
     * 0 while the results are shown and 1 while the help text is shown. The Help button toggles
     * it.
     */
    int ihelp=0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.speedtest1, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is kept for helpers and toasts that run when getActivity() may
        // already be null.
        context = getActivity().getApplicationContext();

        getActivity().setTitle("Speed test");
        // Views must be looked up before normalSize is read from sv1. initializeSpeedview then
        // reapplies that size to all four gauges.
        initFindView();
        normalSize = sv1.getUnitTextSize();
        initializeSpeedview();

        sv1.setSpeedAt(0);
        sv2.setSpeedAt(0);
        sv3.setSpeedAt(0);
        sv4.setSpeedAt(0);

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press swaps the gauges for the help text, and the next press swaps
                // them back.
                if (ihelp == 0) {
                    hideScreen();
                    ihelp = 1;
                    helpInfo();
                } else {
                    showScreen();
                    ihelp = 0;
                }
            }
        });

        start.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View v) {
                // hide the help while the test runs
                if (ihelp == 1) {
                    // Leaving help mode resets the flag, so the next Help press shows the help
                    // again.
                    showScreen();
                    ihelp = 0;
                }
                // The ranges are reapplied because the network type may have changed, and this
                // also resets the downlink gauge from a previous Kbps run back to Mbps.
                initializeSpeedview();
                sv1.setSpeedAt(0);
                sv2.setSpeedAt(0);
                sv3.setSpeedAt(0);
                sv4.setSpeedAt(0);

                // New instances are needed because an AsyncTask can only be executed once.
                speed_d = new SpeedDownload();
                speed_u = new SpeedUpload();
                // The pool executor lets the download run without waiting behind other tasks on
                // the serial default executor.
                speed_d.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start.setVisibility(View.VISIBLE);
                stop.setVisibility(View.INVISIBLE);
                // cancel(true) interrupts the workers. A cancelled download never reaches
                // onPostExecute, so the upload and ping stages are not chained.
                speed_d.stopDownlink();
                speed_u.stopUplink();
                PingTest ptest = new PingTest();
                ptest.stopPingTest();
            }
        });
    }

    private void alertMeasures(){
        // A dialog needs an attached Activity, so a detached fragment falls back to a short toast.
        if (getActivity() == null) {
            Toast.makeText(context, "Don't hesitate to run the measure multiple times so that the cache does not influence the results.", Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(getActivity()).setTitle("   Improve Results")
                .setMessage("Don't hesitate to run the measure multiple times so that the cache does not influence the results.")
                .setPositiveButton("continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                    }
                }).show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only fills the text. hideScreen makes the help scroll view visible.
     */
    private void helpInfo(){

        txt_help.setText("The Speed Test measures the performance downlink (the internet towards your local network) and uplink (your local network towards the internet). " +
                "You might be using fiber access, which provides symmetrical access, or ADSL (Asymmetrical Digital Subscriber Line) access, which provides asymmetrical access.\n" +
                "With ADSL the downlink can provide 10-20 Mbps and the uplink 1-2 Mbps.\n\n" +
                "Speed varies depending on different parameters:\n" +
                "    1. the most important one is the speed of the processor(s) of the device.\n" +
                "    2. the time of the day: 7pm to 9pm are probably the busiest hours of the day.\n\n" +
                "Don't hesitate to repeat the test multiple times as the cache won't disturb the measures.\n\n" +
                "The test also provides the following information that is critical for real time applications such as voice over IP (VoIP):\n\n" +
                "    1. Latency: the duration for a packet to reach its destination added with the time the acknowledgement takes to return. The time is measured in millisecond: a thousandth (0.001) of a second.\n" +
                "    2. Jitter: also called packet delay variation the jitter is the time in ms between two packets. This is an important factor for VoIP to achieve a proper voice quality.\n" +
                "    3. Packets loss percentage: a connection oriented protocol (like TCP) will take care of retransmitting the lost packets but with a connectionless protocol (like UDP) " +
                "the application is responsible for the retransmission. The VoIP applications never retransmit the packets and the quality will degrade if too many packets are lost.\n\n");

    }

    /**
     * Sets gauge ranges by network type. ValueModule's speed is the Wi-Fi maximum, with 16 Mbps
     * used when it returns 0. Other networks use 0–6 Mbps. Latency and jitter use 0–400 on Wi-Fi
     * and 0–800 otherwise.
     */
    private void initializeSpeedview(){
        // set up SpeedView
        int speed = new ValueModule().getSpeed();
        if (speed == 0) {
            speed = 16;
        }
        sv1.setWithTremble(false);
        sv2.setWithTremble(false);
        sv3.setWithTremble(false);
        sv4.setWithTremble(false);
        IsWifiConnected wifi = new IsWifiConnected(context);
        String net = wifi.checkWifiConnection();

        // Only the exact string "WIFI" selects the Wi-Fi ranges. Anything else is treated as
        // another network.
        if (net.equals("WIFI")) {
            sv1.setMinSpeed(0);
            sv1.setMaxSpeed(speed);
            sv2.setMinSpeed(0);
            sv2.setMaxSpeed(speed);
            sv3.setMaxSpeed(400);
            sv3.setMinSpeed(0);
            sv4.setMaxSpeed(400);
            sv4.setMinSpeed(0);
            netType = 0; // WIFI
        }
        else{ // other network
            sv1.setMinSpeed(0);
            sv1.setMaxSpeed(6);
            sv2.setMinSpeed(0);
            sv2.setMaxSpeed(6);
            sv3.setMaxSpeed(800);
            sv3.setMinSpeed(0);
            sv4.setMaxSpeed(800);
            sv4.setMinSpeed(0);
            netType = 1;
        }

        sv1.setUnit("Mbps");
        sv2.setUnit("Mbps");
        sv1.setLowSpeedColor(Color.RED);
        sv1.setMediumSpeedColor(Color.YELLOW);
        sv1.setHighSpeedColor(Color.GREEN);
        sv2.setLowSpeedColor(Color.RED);
        sv2.setMediumSpeedColor(Color.YELLOW);
        sv2.setHighSpeedColor(Color.GREEN);

        // Restores the text sizes that the tasks enlarge while a stage runs.
        sv1.setUnitTextSize(normalSize);
        sv2.setUnitTextSize(normalSize);
        sv3.setUnitTextSize(normalSize);
        sv4.setUnitTextSize(normalSize);

        sv1.setSpeedTextSize(normalSize);
        sv2.setSpeedTextSize(normalSize);
        sv3.setSpeedTextSize(normalSize);
        sv4.setSpeedTextSize(normalSize);

        // Clears the packet-loss label and bar left from the previous ping test.
        txt_loss.setText("Packets loss %");
        pbar_loss.setProgress(0);
    }

    /**
     * Puts the downlink gauge back on the Mbps range of initializeSpeedview after a sample under
     * 1 Mbps switched it to Kbps.
     */
    private void downlinkInMbps() {
        if (!sv1.getUnit().equals("Kbps")) return;
        int speed = new ValueModule().getSpeed();
        sv1.setMaxSpeed(netType == 1 ? 6 : speed == 0 ? 16 : speed);
        sv1.setUnit("Mbps");
    }

    /**
     * Swaps the result views for the help scroll view. showScreen is its exact inverse.
     */
    private void hideScreen(){
        sv_help.setVisibility(View.VISIBLE);
        sv1.setVisibility(View.INVISIBLE);
        sv2.setVisibility(View.INVISIBLE);
        sv3.setVisibility(View.INVISIBLE);
        sv4.setVisibility(View.INVISIBLE);
        txtdo.setVisibility(View.INVISIBLE);
        txtup.setVisibility(View.INVISIBLE);
        txtla.setVisibility(View.INVISIBLE);
        txtji.setVisibility(View.INVISIBLE);
        txt_loss.setVisibility(View.INVISIBLE);
        pbar_loss.setVisibility(View.INVISIBLE);
    }

    private void showScreen(){
        sv_help.setVisibility(View.INVISIBLE);
        sv1.setVisibility(View.VISIBLE);
        sv2.setVisibility(View.VISIBLE);
        sv3.setVisibility(View.VISIBLE);
        sv4.setVisibility(View.VISIBLE);
        txtdo.setVisibility(View.VISIBLE);
        txtup.setVisibility(View.VISIBLE);
        txtla.setVisibility(View.VISIBLE);
        txtji.setVisibility(View.VISIBLE);
        txt_loss.setVisibility(View.VISIBLE);
        pbar_loss.setVisibility(View.VISIBLE);
    }


    /**
     * Views are looked up on the Activity, so the fragment layout must already be attached.
     * Calling this from onActivityCreated meets that.
     */
    private void initFindView(){
        help = getActivity().findViewById(R.id.st_help);
        start = getActivity().findViewById(R.id.st_start);
        stop = getActivity().findViewById(R.id.st_stop);
        sv1 = getActivity().findViewById(R.id.st_speedspeedView_down);
        sv2 = getActivity().findViewById(R.id.st_speedView_up);
        sv3 = getActivity().findViewById(R.id.st_speedView_latency);
        sv4 = getActivity().findViewById(R.id.st_speedView_jitter);
        sv1.setWithTremble(false);
        sv2.setWithTremble(false);
        sv3.setWithTremble(false);
        sv4.setWithTremble(false);
        txt_loss = getActivity().findViewById(R.id.st_packetloss);
        txt_help = getActivity().findViewById(R.id.st_help_text);
        txtdo = getActivity().findViewById(R.id.st_downlink);
        txtup = getActivity().findViewById(R.id.st_uplink);
        txtla = getActivity().findViewById(R.id.st_latency);
        txtji = getActivity().findViewById(R.id.st_jitter);
        sv_help = getActivity().findViewById(R.id.st_help_sv);
        pbar_loss = getActivity().findViewById(R.id.st_pbar);
    }

    // Speed download
    @SuppressLint("StaticFieldLeak")
    private class SpeedDownload extends AsyncTask<Void, String, Void>{

        /**
         * Bytes read in the current one-second window. It is reset after each sample.
         */
        private long qty = 0;
        /**
         * Latest sample in Mbps. It is written on the worker thread and read in onProgressUpdate.
         */
        private float speed;

        ValueModule vm = new ValueModule();

        @Override
        protected void onPreExecute() {
            // Swaps Start for Stop and enlarges the downlink gauge text by 1.5 while measuring.
            // normalSize is re-read first, so it holds the size before enlarging.
            start.setVisibility(View.INVISIBLE);
            stop.setVisibility(View.VISIBLE);

            normalSize = sv1.getUnitTextSize();
            sv1.setUnitTextSize(normalSize * 1.5f);
            float unitsize = sv1.getSpeedTextSize();
            sv1.setSpeedTextSize(unitsize * 1.5f);
            // A run that fails before its first read leaves it null, so onPostExecute does not
            // average the samples of the run before.
            storeDownspeed = null;
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            InputStream is = null;
            URL url = null;
            HttpURLConnection urlc_down = null;

            // The host is resolved through PingTestUtilities before connecting. A null or empty
            // result publishes "error code1", which onProgressUpdate turns into a connection-down
            // dialog.
            String hostname = "ipv4.download.thinkbroadband.com";
            PingTestUtilities putil = new PingTestUtilities();
            String ip_DNS = putil.getIP_DNS(hostname); // resolve the host first
            if (ip_DNS == null || ip_DNS.length() == 0) {
                publishProgress("error code1");
                return null;
            }

            try {
                // Wi-Fi fetches a 20 MB file and other networks a 5 MB file, both on port 8080.
                if (netType == 0) {
                    url = new URL("http://" + hostname + ":8080/20MB.zip");
                } else {
                    url = new URL("http://" + hostname + ":8080/5MB.zip");
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // Each setup step is guarded by a null check because the earlier failures are only
            // logged.
            if (url != null) {
                try {
                    urlc_down = (HttpURLConnection) url.openConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (urlc_down != null)
                try {
                    urlc_down.setRequestMethod("GET");
                } catch (IOException e) {
                    e.printStackTrace();
                }

            if (urlc_down != null) {
                try {
                    is = urlc_down.getInputStream();
                    if (is == null) {
                        publishProgress("error code 2");
                        return null;
                    }
                } catch (IOException e) {

                    // Failures are reported through publishProgress so that the dialog is built on
                    // the UI thread.
                    publishProgress("error code 3");
                    return null;
                }
            }

            BufferedInputStream bisdown = null;
            if (is != null) {
                bisdown = new BufferedInputStream(is);
            }

            byte[] buffer;
            // Wi-Fi reads 8192 bytes per call and other networks 1024.
            if (netType == 0){
                buffer = new byte[8192];
            }
            else{
                buffer = new byte[1024];
            }

            // standard download (normal)
            long tstart = System.currentTimeMillis();
            // tstart marks the beginning of the whole test, and tdebut the beginning of the current
            // one-second window.
            long tnow, tdebut;
            qty = 0;
            float duration;
            int maxtime = MAXTIME * 1000;
            // A fresh zero-filled array on each run, so an earlier test's samples never enter the
            // average.
            storeDownspeed = new float[MAXTIME];
            iloop = 0;
            tdebut = tstart;

            loop:
            while (true) { // loop till no data, -1 ends the reading
                int red;
                try {
                    red = bisdown.read(buffer);
                    // -1 means the whole file arrived before the time cap. A stopped run ends here
                    // too, so it stores no sample into the arrays of the run started after it.
                    if (red == -1 || isCancelled()) break loop;
                    qty += red;
                    tnow = System.currentTimeMillis();
                    // Window length in seconds, used as the divisor for the sample.
                    duration = (tnow - tdebut) / 1000f;
                    // stop after MAXTIME seconds
                    if (tnow - tstart > maxtime) break;

                    // one measure per second
                    if (duration > 1) {
                        // Bits over seconds scaled to megabits. For example, 2,500,000 bytes in
                        // 1.25 s gives 20,000,000 / 1.25 / 1,000,000 = 16 Mbps.
                        speed = qty * 8 / duration / 1000000;
                        publishProgress("speed");
                        // The index guard keeps at most MAXTIME samples stored. Any extra sample
                        // is still shown on the gauge.
                        if (iloop < MAXTIME) {
                            storeDownspeed[iloop] = speed;
                            iloop++;
                        }
                        // Count and clock restart together, so each sample covers only its own
                        // window.
                        qty = 0;   // reset the quantity of data
                        tdebut = System.currentTimeMillis();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read error ends the measurement but keeps the samples already stored.
                    break;
                }
            }

            try {
                is.close();
                bisdown.close();
                urlc_down.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... s) {
            super.onProgressUpdate(s);

            // A lone infinity sign is ignored.
            if (s[0] != null && s[0].equals("\u221e")) return;

            // Messages containing "Error" are shown as they are while the Activity is alive.
            // Lowercase "error" messages are mapped: code1 becomes the connection-down text, and
            // others get a prefix.
            if (s[0] != null && s[0].contains("Error")) {
                if (getActivity() == null) return;
                if (!getActivity().isFinishing())
                    callErrorNumber(s[0]);
            } else if (s[0] != null && s[0].contains("error")) {

                if (s[0].contains("code1")) {
                    callErrorNumber("Internet connection down or very unstable");
                    errorFound = true;
                } else {
                    callErrorNumber("Test your internet connection\n" + s[0]);
                }
            } else if (s[0].equals("speed")) {

                // Between 0.1 and 1 Mbps the gauge switches to Kbps on a 0–1000 range, so 0.45
                // Mbps is drawn as 450. Any other sample puts it back to Mbps.
                if (speed < 1f && speed > 0.100){
                    sv1.setMaxSpeed(1000);
                    sv1.setUnit("Kbps");
                    sv1.setMediumSpeedColor(Color.YELLOW);
                    sv1.setHighSpeedColor(Color.GREEN);
                    speed = speed *1000f;
                } else {
                    downlinkInMbps();
                }

                sv1.speedTo(speed);
                // Recorded for the upload task, which checks it before uploading.
                unitSpeed = sv1.getUnit();
                lowSpeed = speed;
            }
        }
        
        /**
         * A null message shows a generic dialog, and any other message is shown under a
         * file-not-found title. Both do nothing when the fragment is detached.
         */
        private void callErrorNumber(String msg){
            if (msg == null) {
                if (getActivity() == null) return;
                new AlertDialog.Builder(getActivity()).setTitle("Error SpeedTest")
                        .setMessage("Error. Please get back to me - send an email (in Settings)")
                        .setPositiveButton("continue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                            }
                        }).setIcon(R.drawable.ic_alert2).show();
            }
            else {
                if (getActivity() == null) return;
                new AlertDialog.Builder(getActivity()).setTitle("SpeedTest File Not Found").setMessage(msg)
                        .setPositiveButton("continue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                            }
                        }).setIcon(R.drawable.ic_alert2).show();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // storeDownspeed is null when this run failed before reaching its allocation. In that
            // case the buttons and text size are restored, the error flag is cleared and the chain
            // stops.
            if (storeDownspeed == null) {
                // Error test or problems
                start.setVisibility(View.VISIBLE);
                stop.setVisibility(View.INVISIBLE);
                errorFound = false;
                sv1.setUnitTextSize(normalSize);
                sv1.setSpeedTextSize(normalSize);
                return;
            }

            // start the upload and compute the download average
            speed_u.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Sums all MAXTIME slots, where unfilled ones add 0, then divides by the number of
            // samples taken. For example, samples 10, 12 and 14 give 36 / 3 = 12 Mbps. With no
            // sample (a read failed or the file came within the first second) it stays 0.
            float download = 0;
            for (int i = 0; i < MAXTIME; i++) {
                download += storeDownspeed[i];
            }

            if (iloop > 0) download /= iloop;
            vm.setDownlink(String.valueOf(download));

            // An average under 1 Mbps is shown in Kbps on a 0–1000 range, so 0.6 becomes 600.
            // Any other is shown in Mbps, even after a sample under 1 Mbps switched to Kbps.
            if (download < 1) {
                sv1.setMaxSpeed(1000);
                sv1.setUnit("Kbps");
                download *= 1000;
            } else {
                downlinkInMbps();
            }

            sv1.setSpeedAt(download);
            sv1.setUnitTextSize(normalSize);
            sv1.setSpeedTextSize(normalSize);

            // A resolution failure stores no sample and ends in the branch above; should the flag
            // still be set here, the Start button is shown again and the flag is cleared.
            if (errorFound){
                start.setVisibility(View.VISIBLE);
                stop.setVisibility(View.INVISIBLE);
                errorFound = false;
            }
            super.onPostExecute(aVoid);
        }

        /**
         * Cancels with interruption. onCancelled runs instead of onPostExecute, so the upload
         * never starts.
         */
        public void stopDownlink(){
            this.cancel(true);
        }
    }

    /**
     * Second stage. It runs only after a completed download and hands off to PingTest when done.
     */
    @SuppressLint("StaticFieldLeak")
    private class SpeedUpload extends AsyncTask<Void, String, Void>{

        ValueModule vm = new ValueModule();

        @Override
        protected void onPreExecute() {
            // Enlarges the uplink gauge text by 1.5 while measuring. onPostExecute restores
            // normalSize.
            start.setVisibility(View.INVISIBLE);
            stop.setVisibility(View.VISIBLE);

            float unitsize = sv2.getUnitTextSize();
            sv2.setUnitTextSize(unitsize * 1.5f);
            unitsize = sv2.getSpeedTextSize();
            sv2.setSpeedTextSize(unitsize * 1.5f);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // very low download speed, show something
            if (unitSpeed != null && unitSpeed.equals("Kbps")){
                // When the download ended in Kbps, no upload is sent. "lowspeed" makes the UI
                // animate the uplink gauge instead.
                publishProgress("lowspeed");
                return null;
            }

            // The upload payload is read by name through ReadFile, which needs the context passed
            // first.
            ReadFile rf = new ReadFile();
            rf.passContext(context);
            rf.openFile("5MB.zip");

            // test upload
            URL urls = null;
            HttpURLConnection urlc_up = null;
            OutputStreamWriter writer = null;
            try {
                urls = new URL("http://www.orange.fr");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            if (urls != null) {
                try {
                    urlc_up = (HttpURLConnection) urls.openConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (urlc_up != null) {
                // setDoOutput(true) makes HttpURLConnection send a request body, and it switches
                // the default GET to POST. Streamed in chunks, each flush goes out to the host.
                urlc_up.setDoOutput(true);
                urlc_up.setChunkedStreamingMode(0);
            }
            if (urlc_up != null) {
                try {
                    writer = new OutputStreamWriter(urlc_up.getOutputStream());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            long tdebut = System.currentTimeMillis();
            long tnow;
            int loop = 0;

            // With no writer there is nothing to time, so the stage ends and onPostExecute still
            // starts the ping test.
            if (writer == null) return null;
            int count = 0;
            String databit = "";
            while (rf.readFile() != null) { // read the file until its end

                // Stop or cancellation ends the loop. finish is reset, so the next run is not
                // stopped at once.
                if (finish == 1 || isCancelled()) {
                    finish = 0;
                    break;
                }
                // read data and put them in memory until 200 000 characters
                String data = rf.readFile();
                // Characters are buffered until at least 200,000 have been gathered, and then sent
                // in one write.
                if (count < 200000) {
                    if (data == null) {
                        return null;
                    }
                    count += data.length();
                    databit = databit + data;
                    continue;
                }
                // send data
                try {
                    writer.write(databit);
                    writer.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                tnow = System.currentTimeMillis();
                // speed in Mbps with two decimals
                NumberFormat formatter = NumberFormat.getNumberInstance();
                formatter.setMinimumFractionDigits(2);
                formatter.setMaximumFractionDigits(2);
                // Bits per second over the time since the previous send, which includes the
                // reading time. For example, 200,000 characters in 0.8 s gives 1,600,000 / 0.8 =
                // 2,000,000, published as "2.00".
                float duration = count * 8 / ((tnow - tdebut) / 1000f);
                publishProgress(formatter.format(duration / 1000000f));
                // The check runs before the increment, so at most 11 chunks are sent and
                // published: loop values 0 through 10.
                if (loop == 10) break;
                loop++;
                // Buffer, clock and count restart so that each published rate covers one chunk.
                databit = "";
                tdebut = tnow;
                count = 0;
            }

            try {
                writer.close();
                urlc_up.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Sets the uplink gauge to Kbps on 0–1000. For 10 s, every 500 ms it moves the needle to a
         * random whole number from 0 to maxSpeed. It is called with 30, so values stay between 0
         * and 30. onFinish restores the text sizes.
         */
        private void showLowSpeed(int maxSpeed){
            sv2.setMaxSpeed(1000);
            sv2.setUnit("Kbps");
            sv2.setSpeedTextSize((float) (normalSize * 1.5));
            sv2.setUnitTextSize((float) (normalSize * 1.5));

            new CountDownTimer(10000, 500) {
                public void onTick(long millisUntilFinished) {
                    Random rand = new Random();
                    // Enlarged sizes are reapplied on every tick until onFinish sets normalSize
                    // back.
                    sv2.setSpeedTextSize((float) (normalSize * 1.5));
                    sv2.setUnitTextSize((float) (normalSize * 1.5));
                    int result = rand.nextInt(maxSpeed+1);
                    sv2.speedTo(result);
                }

                public void onFinish() {
                    sv2.setSpeedTextSize(normalSize);
                    sv2.setUnitTextSize(normalSize);
                }
            }.start();
        }

        @Override
        protected void onProgressUpdate(String... s) {
            super.onProgressUpdate(s);
            if (s[0] != null && s[0].length() > 0){

                if (s[0].equals("lowspeed") ) {
                    showLowSpeed(30);
                    return;
                }
                String str;
                // Locale commas become dots so that Float.valueOf can parse the value, and the
                // stored string uses the same form.
                if (s[0].contains(",")){
                    str = s[0].replace(",",".");
                }
                else{
                    str = s[0];
                }
                Float speed_up = Float.valueOf(str);
                sv2.speedTo(speed_up);
                vm.setUplink(str);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // then run the ping test
            PingTest ptest = new PingTest(context, start, stop, sv3, sv4, txt_loss, pbar_loss);
            ptest.execute();

            // set back to normal
            sv2.setUnitTextSize(normalSize);
            // Restores the size enlarged in onPreExecute.
            sv2.setSpeedTextSize(normalSize);
            super.onPostExecute(aVoid);
        }

        /**
         * Cancels with interruption. The upload loop checks isCancelled on each pass, and the ping
         * stage is not started.
         */
        public void stopUplink(){
            this.cancel(true);
        }

    }
}

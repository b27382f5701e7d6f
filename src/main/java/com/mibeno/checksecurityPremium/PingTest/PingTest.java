/*
 * Last stage of the speed test: pings a well-known DNS server (8.8.8.8, as the Ping screen does;
 * the system property ping.dns replaces it where 8.8.8.8 must not be reached) NB_PING times,
 * shows the running latency and jitter on the two gauges and, at the end, the packet loss in
 * txt_loss and its progress bar, then puts the Start button back. Latency is the
 * mean reply time and jitter the mean difference between consecutive replies, as in
 * PingTestFragment. The process and the running flag are static, so stopPingTest works on a fresh
 * instance.
 */
package com.mibeno.checksecurityPremium.PingTest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.anastr.speedviewlib.SpeedView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PingTest extends AsyncTask<Void, Integer, Boolean> {

    private static final String TARGET = System.getProperty("ping.dns", "8.8.8.8");
    private static final int NB_PING = 10;
    private static Process proc;
    private static volatile boolean running;

    private Context context;
    @SuppressLint("StaticFieldLeak")
    private ImageButton start, stop;
    @SuppressLint("StaticFieldLeak")
    private SpeedView svLatency, svJitter;
    @SuppressLint("StaticFieldLeak")
    private TextView txt_loss;
    @SuppressLint("StaticFieldLeak")
    private ProgressBar pbar_loss;

    private int[] latency = new int[NB_PING];
    private int received = 0;
    private int loss = 0;
    private PingTestUtilities ptu = new PingTestUtilities();

    public PingTest() {
    }

    public PingTest(Context context, ImageButton start, ImageButton stop, SpeedView svLatency,
                    SpeedView svJitter, TextView txt_loss, ProgressBar pbar_loss) {
        this.context = context;
        this.start = start;
        this.stop = stop;
        this.svLatency = svLatency;
        this.svJitter = svJitter;
        this.txt_loss = txt_loss;
        this.pbar_loss = pbar_loss;
    }

    public void stopPingTest() {
        running = false;
        if (proc != null) proc.destroy();
    }

    @Override
    protected void onPreExecute() {
        start.setVisibility(View.INVISIBLE);
        stop.setVisibility(View.VISIBLE);
        svLatency.speedTo(0);
        svJitter.speedTo(0);
        txt_loss.setText("Packets loss %");
        pbar_loss.setProgress(0);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        running = true;
        try {
            proc = Runtime.getRuntime().exec("ping -c " + NB_PING + " " + TARGET);
        } catch (IOException e) {
            proc = null;
        }
        if (proc == null) return false;

        BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String s;
        try {
            while (running && (s = in.readLine()) != null) {
                // Only the reply lines carry a time; the header and summary lines are skipped.
                if (!s.contains("bytes from") || received >= NB_PING) continue;
                latency[received] = ptu.extractTime(s);
                received++;
                publishProgress(averageLatency(), jitter());
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        proc.destroy();
        proc = null;
        if (!running) return false;

        loss = (NB_PING - received) * 100 / NB_PING;
        return true;
    }

    private int averageLatency() {
        int sum = 0;
        for (int k = 0; k < received; k++) sum += latency[k];
        return received == 0 ? 0 : sum / received;
    }

    private int jitter() {
        if (received < 2) return 0;
        int sum = 0;
        for (int k = 0; k < received - 1; k++) sum += Math.abs(latency[k] - latency[k + 1]);
        return sum / (received - 1);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        svLatency.speedTo(values[0]);
        svJitter.speedTo(values[1]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            txt_loss.setText("Packets loss " + loss + " %");
            pbar_loss.setProgress(loss);
        } else if (running && context != null) {
            // Still running means the ping process could not be started (not a stop).
            Toast.makeText(context, "Ping could not be started", Toast.LENGTH_SHORT).show();
        }
        running = false;
        start.setVisibility(View.VISIBLE);
        stop.setVisibility(View.INVISIBLE);
    }
}

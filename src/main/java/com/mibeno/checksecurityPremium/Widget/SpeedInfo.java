/*
 * Background download test that measures throughput and writes it into the widget's speed text.
 * onPreExecute shows the progress bar and a placeholder. doInBackground resolves the test host,
 * opens the download and publishes a reading after every batch of reads. onProgressUpdate turns
 * each reading into widget text, and onPostExecute hides the bar and clears the shared running
 * flag. The test stops when the flag on CallbackWidgetService goes false, when the stream ends, or
 * after repeated slow readings.
 */
package com.mibeno.checksecurityPremium.Widget;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.mibeno.checksecurityPremium.PingTest.PingTestUtilities;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.Tools;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.NumberFormat;

class SpeedInfo extends AsyncTask<Void, String, Void> {

    private HttpURLConnection conn;
    private InputStream is = null;
    private BufferedInputStream bis = null;
    private Context context;
    private RemoteViews remoteViews;

    /**
     * A plain instance used only to reach CallbackWidgetService's static flags, which it shares
     * with the running service.
     */
    private static CallbackWidgetService callbackService = new CallbackWidgetService();
    private static boolean isRunning;

    @SuppressWarnings("WeakerAccess")
    SpeedInfo(Context context, RemoteViews remoteView) {
        this.context = context;
        this.remoteViews = remoteView;
    }

    @SuppressWarnings("WeakerAccess")
    void speedInfoStop() {
        // Only refreshes the local copy of the flag; the loop itself checks the shared flag on
        // every read.
        isRunning = callbackService.getIsSpeedTestRunning();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The host is resolved first. A null or empty result is shown as "timeout" in the widget,
        // and the test ends.
        String ip_clean = new PingTestUtilities().getIP_DNS("ipv4.download.thinkbroadband.com");
        if (ip_clean == null || ip_clean.length() == 0) {
            publishProgress("error");
            return null;
        }
        Tools tools = new Tools();

        int nloop = 0, nStarts = 0;
        long nbytes = 0;

        URL url = null;
        try {
            url = new URL("http://ipv4.download.thinkbroadband.com:8080/5MB.zip");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        conn = null;
        try {
            if (url != null) {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(5000);
            if (conn != null) {
                conn.setRequestMethod("GET");
            }
        } catch (SocketTimeoutException e) {
            closeConnection();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        is = null;
        try {
            if (conn != null) {
                is = conn.getInputStream();
                if (is == null) {
                    publishProgress("error");
                    closeConnection();
                    return null;
                }
            }
        } catch (IOException e) {
            publishProgress("error");
            closeConnection();
            return null;
        }

        bis = null;
        if (is != null) {
            bis = new BufferedInputStream(is);
        }

        byte[] data = new byte[8192];
        float MBps;
        String strMBps = "", strCheck = "";
        long tstart = System.currentTimeMillis();
        // The flag is checked once before reading, so a test stopped during connection setup never
        // starts downloading.
        isRunning = callbackService.getIsSpeedTestRunning();
        if (!isRunning) {
            closeConnection();
            return null;
        }

        try {
            if (bis != null) {
                int interrupted = 0, red;
                // The shared flag is read after every read of up to 8192 bytes, so a stop request
                // takes effect within one read.
                while ((red = bis.read(data)) != -1 && callbackService.getIsSpeedTestRunning()) {
                    nbytes += red;
                    nloop++;
                    //stop the speedtest when the speed stays below 1 Mbps more than 6 times
                    if (tools.mod(nloop, 50) == 0) {
                        nStarts++;
                        long tend = System.currentTimeMillis();
                        float deltaT = (tend - tstart) / 1000.0f; //in sec.
                        // The bytes counted from the reads since the start, in bits over the
                        // seconds: 409600 bytes after 0.5 s give 6.55, shown as "6.55 Mbps".
                        float bytesRead = nbytes;
                        MBps = (bytesRead * 8 / deltaT / 1000000.0f);
                        if (MBps < 1.0f) {
                            // The slow counter is never reset, so seven slow readings in total,
                            // not in a row, end the loop before the seventh is published.
                            interrupted++;
                        }

                        if (interrupted > 6) {
                            break;
                        }

                        NumberFormat formatter = NumberFormat.getNumberInstance();
                        formatter.setMinimumFractionDigits(2);
                        formatter.setMaximumFractionDigits(2);
                        formatter.setGroupingUsed(false);
                        strMBps = formatter.format(MBps);
                        // Locales that use a comma decimal separator give "1,68", which becomes
                        // "1.68" so the parse check below accepts it.
                        if (strMBps.contains(",")) {
                            strMBps = strMBps.replace(",", ".");
                        }
                        strCheck = strMBps;
                        // When deltaT is 0 the rate is infinite and formats as the infinity sign.
                        // That string skips the parse check, and onProgressUpdate ignores it.
                        if (!strMBps.equals("\u221e")) {
                            try {
                                Float.parseFloat(strCheck);
                            } catch (NumberFormatException e) {
                                publishProgress("Error. Please send an email (in Settings) with the following info:\nSpeedtest download - " + strCheck);
                                closeConnection();
                                return null;
                            }
                        }
                        publishProgress(strMBps);
                    }
                } // end while
            }
        } catch (SocketTimeoutException e) {
            publishProgress("timeout");
        } catch (IOException e) {
            e.printStackTrace();
        }//end try

        closeConnection();
        return null;

    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before the download; the placeholder appears as "--.-- Mbps".
        remoteViews.setViewVisibility(R.id.wid_pbar, View.VISIBLE);
        addText("--.--");
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(String... str) {
        super.onProgressUpdate(str);
        if (str[0] != null) {
            if (str[0].equals("\u221e")) {
                return;
            }
        }

        if (str[0] == null) {
            return;
        } else if (str[0].contains("Error")) {
            addText("timeout");
        } else if (str[0].equals("error")) {
            addText("timeout");
        } else if (str[0].length() > 0) {
            addText(str[0]);
        }
    }

    private void addText(String text) {
        if (text == null) {
            return;
        }
        // "rror" matches both "error" and "Error", so only numeric readings and the placeholder
        // get the unit.
        if (!text.contains("rror") && !text.contains("timeout")) {
            text = text + " Mbps";
        }
        remoteViews.setTextViewText(R.id.wid_speed_txt, text);
        SpyWidget.pushWidgetUpdate(context, remoteViews);
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs after every return from doInBackground, including the early ones, so the bar is
        // hidden and the shared flag cleared on each path.
        remoteViews.setViewVisibility(R.id.wid_pbar, View.INVISIBLE);
        remoteViews.setTextColor(R.id.wid_speed, Color.BLUE);
        SpyWidget.pushWidgetUpdate(context, remoteViews);
        callbackService.setSpeedRunning(false);
        super.onPostExecute(result);
    }

    private void closeConnection() {
        // The connection is disconnected first, then the streams are closed. An I/O error while
        // closing is only printed.
        if (conn != null) {
            conn.disconnect();
        }
        try {
            if (is != null) {
                is.close();
            }
            if (bis != null) {
                bis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

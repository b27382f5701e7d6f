package com.mibeno.checksecurityPremium.Traceroute;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.GetInternetHostInfo;
import com.mibeno.checksecurityPremium.HistoryWebIP;
import com.mibeno.checksecurityPremium.PingTest.PingTestUtilities;

import java.util.ArrayList;

/**
 * Resolves a host name or IP address off the UI thread and shows the input, the resolved name or
 * IP, and the organisation and location in three TextViews.
 */
public class DNSAsync extends AsyncTask<String, String, Boolean> {

    Context context;
    private TextView ttxt, ttxt1, ttxt2;
    private String txt, txt1, txt2;
    String[] hist_list;
    ArrayList<String> history;
    HistoryWebIP hwi;
    private static int cnt;

    private String city = null;
    private String region = null;
    private String country = null;

    private GetInternetHostInfo gih = new GetInternetHostInfo();

    /**
     * Must be called before execute(); the first cnt_history entries of list_history are taken as
     * filled.
     */
    public void passDNSInfo(Context context, TextView ttxt, TextView ttxt1,
                            TextView ttxt2, String[] list_history, int cnt_history, ArrayList<String> history,
                            HistoryWebIP hwi) {
        this.context = context;
        this.ttxt = ttxt;
        this.ttxt1 = ttxt1;
        this.ttxt2 = ttxt2;
        hist_list = new String[list_history.length];
        hist_list = list_history;
        this.cnt = cnt_history;
        this.history = history;
        this.hwi = hwi;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(String... param) {
        PingTestUtilities ptu = new PingTestUtilities();
        txt = param[0];

        if (ptu.isIPAddress(txt)) {
            txt1 = ptu.getHostname(txt);
            if (txt1 == null) txt1 = "No hostname";
            gih.getIPInfo(txt,0);
        } else {
            txt1 = ptu.getIP_DNS(txt);
            if (txt1 == null || txt1.length() == 0) {
                txt1 = "Unknown host";
                publishProgress("noip");
                return false;
            }
            gih.getIPInfo(txt1, 0);
        }

        city = gih.getCity();
        if (city == null) city = "*";
        region = gih.getRegion();
        if (region == null) region = "*";
        country = gih.getCountry();
        if (country == null) country = "*";
        txt2 = gih.getOrg();
        if (txt2 == null) txt2 = "*";
        // Each missing field shows as "*", e.g. org null and city "Rome" give "*\nRome\n*\n*".
        txt2 += "\n" + city + "\n" + region + "\n" + country;
        publishProgress();
        return true;
    }

    @Override
    protected void onProgressUpdate(String... param) {
        super.onProgressUpdate(param);
        // publishProgress() with no arguments gives an empty array, so the length check comes
        // before reading param[0].
        if (param.length > 0 && "noip".equals(param[0])) {
            Toast.makeText(context, "Unknown Host", Toast.LENGTH_LONG).show();
            ttxt.setText(txt);
            ttxt1.setText(txt1);
            ttxt2.setText("");
        } else {
            ttxt.setText(txt);
            ttxt1.setText(txt1);
            ttxt2.setText(txt2);
        }
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // Only resolved lookups reach the history, so unknown hosts are never saved.
        if (success) manageHistory();
    }

    private void manageHistory() {
        // If the ip is in the history list exit
        for (int i = 0; i < cnt; i++) {
            // Entries are expected to be filled in order, so a null ends the duplicate scan and
            // nothing is saved.
            if (hist_list[i] == null) return;
            if (hist_list[i].equals(txt)) {
                Log.i("HIST", "equals  " + hist_list[i]);
                return;
            }
        }
        // save the ip
        if (cnt <= hist_list.length - 1) { // controllo di overflow
            hist_list[cnt] = txt;
            if (hwi.writeHistoryWords(hist_list, cnt) == -1) { // se la history è piena hwi restituisce -1
                Toast.makeText(context, "History list full. You can clear it in Settings.", Toast.LENGTH_LONG).show();
            } else {
                // The in-memory list and cnt advance only after a successful write.
                history.add(txt);
                cnt++;
            }
        }
    }
}

/*
 * Applications part of the risks detection, started by NetworkProtection when usage access is
 * granted. In the background it scores every installed application used in the last year (the
 * apps the Applications screen lists) with AppsPermInfo.getRiskValueForApp and counts them in the
 * seven risk bands of that screen: very low, low, moderate, high, very high, cost/spy and
 * security. col3 turns orange ("risk detected") when an app falls in one of the three highest
 * bands, green otherwise. It ends the run: the spinner is hidden and the recommendations button
 * shown. The counts are static, so ProtectionRecommendations reads them from a fresh instance.
 */
package com.mibeno.checksecurityPremium.SecurityCheck;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.ApplicationsByRisks.AppsPermInfo;
import com.mibeno.checksecurityPremium.R;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ApplicationsProtection extends AsyncTask<Void, Integer, Void> {

    private static final int MAXRISK = 7;   // very low, low, moderate, high, very high, cost/spy, security

    private TextView text, col;
    private ProgressBar pbar, pstart;
    private Button recommend;
    @SuppressLint("StaticFieldLeak")
    private Activity activity;

    // Results of the last run
    private static int nbapp = 0;
    private static int[] nbAppRisk = new int[MAXRISK];

    // Only to read the results of the last run
    public ApplicationsProtection() {
    }

    public ApplicationsProtection(TextView text3, ProgressBar pbar3, TextView col3, Button recommend,
                                  ProgressBar pstart, Activity activity) {
        text = text3;
        pbar = pbar3;
        col = col3;
        this.recommend = recommend;
        this.pstart = pstart;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pbar.setProgress(0);
        text.setText("Applications risks: checking the applications...");
    }

    @SuppressLint("WrongConstant")
    @Override
    protected Void doInBackground(Void... params) {

        int[] risk = new int[MAXRISK];
        int nb = 0;

        AppsPermInfo permInfo = new AppsPermInfo(activity);
        permInfo.initData(); // which permissions have which risks?

        PackageManager pm = activity.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        // usage stats of the last year, as the Applications screen
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -1);
        UsageStatsManager usm = (UsageStatsManager) activity.getSystemService("usagestats");
        Map<String, UsageStats> used = null;
        if (usm != null)
            used = usm.queryAndAggregateUsageStats(calendar.getTimeInMillis(), System.currentTimeMillis());

        int total = packages.size();
        for (int i = 0; i < total && !isCancelled(); i++) {
            String pkg = packages.get(i).packageName;
            if (used == null || !used.containsKey(pkg))
                continue;

            // same bands as ApplicationsByRisks.ListApp
            int value = permInfo.getRiskValueForApp(pkg);
            if (value < 6) risk[0]++;
            else if (value < 36) risk[1]++;
            else if (value < 66) risk[2]++;
            else if (value < 100) risk[3]++;
            else if (value < 1000) risk[4]++;
            else if (value < 100000000) risk[5]++;
            else risk[6]++;
            nb++;

            publishProgress((i + 1) * 50 / total);
        }

        nbAppRisk = risk;
        nbapp = nb;
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        pbar.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        pbar.setProgress(50);
        text.setText("Applications risks: " + nbapp + " applications checked");

        // very high, cost/spy or security risk
        if (nbAppRisk[4] + nbAppRisk[5] + nbAppRisk[6] > 0) {
            col.setText("risk detected");
            col.setBackgroundResource(R.drawable.myresultorange);
        }
        else {
            col.setText("no risk detected");
            col.setBackgroundResource(R.drawable.myresultgreen);
        }
        col.setVisibility(View.VISIBLE);

        // end of the run
        pstart.setVisibility(View.INVISIBLE);
        recommend.setVisibility(View.VISIBLE);
        new SecurityCheckFragment().resetStart();
    }

    public int getNbapp() {
        return nbapp;
    }

    public int[] getNbAppRisk() {
        return nbAppRisk;
    }
}

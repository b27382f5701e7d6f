/*
 * Builds the list of installed applications with their last use and a risk label, and keeps it for
 * later lookups. The constructor fills static fields shared with the nested AsyncTask, so it must
 * run before an AppsGetInfo is created, because that task's field initializer already reads the
 * activity. The task's background step collects package names and one year of aggregated usage
 * stats, wraps them, sorts them by last use into finalList and posts a progress value. The
 * UI-thread step then turns each wrapper into an AppsItem for the adapter. getApp and getAppdata
 * read finalList by index.
 */
package com.mibeno.checksecurityPremium.Applications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.Tools;
import com.mibeno.checksecurityPremium.ValueModule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/*
Education for the inventory management of applications installed on the device
 */
class ListApp {
    /**
     * GET_UNINSTALLED_PACKAGES also returns packages removed with their data kept, so the
     * inventory may contain apps not currently installed.
     */
    private static final int flags = PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES | PackageManager.GET_UNINSTALLED_PACKAGES;
    /**
     * Static and shared between the task, which replaces it on each run, and the lookups below; it
     * stays null until a task has built it.
     */
    private static List<UsageStatsWrapper> finalList;
    private static Activity activity;
    private static ProgressBar pbar;
    private static ListView list_apps;
    private static PackageManager packageManager;
    private static int numberOfApps, currentNumberOfApps, errorFound;
    private static long memoryUsed;
    private static String date_format;
    private static String str_email = null;
    private static UsageStatsManager usageStatsManager;

    ListApp() {
    }

    ListApp(Activity act, UsageStatsManager us, ListView lsa, ProgressBar pbar) {
        activity = act;
        usageStatsManager = us;
        list_apps = lsa;
        ListApp.pbar = pbar;
        packageManager = activity.getPackageManager();
    }

    int getApp(int position) {
        AppsAdapter appsAdapter = new AppsAdapter();
        String app = appsAdapter.getAppName(position);

        // Returns -1 both when no name exists for the position and before any list has been built.
        if(app == null || finalList == null) return -1;

        // The name from the adapter is compared with each wrapper's package name, and the first
        // match wins, since a package may appear more than once.
        for( int i = 0; i < finalList.size(); i++){
            if(finalList.get(i).getUsageStats().getPackageName().equals(app)){
                return(i);
            }
        }
        return(-1);
    }

    void setErrorFound() {
        // Nothing here resets this flag, so each later task run shows the error alert in
        // onPreExecute.
        errorFound = -1;
    }

    UsageStatsWrapper getAppdata(int index) {
        if(finalList == null) return null;
         // Callers must pass an index below finalList.size(), such as a result of getApp other
         // than -1.
         return finalList.get(index);
    }

    // task for building list of apps
    static class AppsGetInfo extends AsyncTask<Void, String, Void> {
        private AppsItem tabItem;
        private AppsAdapter adapter;
        /**
         * Field initializers run at construction, so the static activity must already be set by
         * the ListApp constructor.
         */
        private AppsPermInfo info = new AppsPermInfo(activity);
        private List<AppsItem> tabInfoObjects;
        /**
         * 0 keeps every app; 1 to 7 keep only the matching risk label, from Very low to Security
         * risk.
         */
        private int term;
        private Tools tool;

        // passing the view risk parameter at call
        AppsGetInfo(int term) {
            this.term = term;
        }

        @Override
        protected Void doInBackground(Void... v) {
            ValueModule modul = new ValueModule();
            date_format  = modul.getDate_format();
            // Counters restart at zero for each run because they are static and the out-of-memory
            // alert reports them.
            numberOfApps = 0;
            currentNumberOfApps = 0;
            getInstalledApp();
            // Posted after finalList exists; any value but "oom" makes onProgressUpdate fill the
            // list on the UI thread.
            publishProgress("0");
            return null;
        }

        @Override
        protected void onPreExecute() {
            if (tabInfoObjects != null) {
                tabInfoObjects.clear();
                list_apps.removeAllViews();
                adapter.notifyDataSetChanged();
            }
            tool = new Tools(activity);
            pbar.setVisibility(View.VISIBLE);
            if (errorFound == -1) {         // check if array index out of bounds error has been found
                alertOOBounds();
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            AppsFragment app = new AppsFragment();
            app.setStrEmail(str_email);
            pbar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            boolean appHasBeenDiscovered = false;
            String risk;

            // "oom" comes from buildUsageStatsWrapper when memory runs short; the later "0" update
            // still shows the partial list that was built.
            if(values[0] != null && values[0].equals("oom")) {
                alertOOM();
            }
            else {

                String dlast = "";

                str_email = "";
                for (UsageStatsWrapper fin : finalList) {
                    // Wrappers without usage stats, meaning packages not seen in the past year,
                    // are skipped here, so they never reach the screen.
                    if (fin.getUsageStats() == null) continue;
                    String pkgname = fin.getUsageStats().getPackageName();
                    int cursor = info.getRiskValueForApp(pkgname);
                    // Thresholds on the app's risk value: for example 50 gives Moderate, 500 Very
                    // High and 5000 Cost/spy risk.
                    if (cursor < 6) risk = "Very low";
                    else if (cursor < 36) risk = "Low";
                    else if (cursor < 66) risk = "Moderate";
                    else if (cursor < 100) risk = "High";
                    else if (cursor < 1000) risk = "Very High";
                    else if (cursor < 100000000) risk = "Cost/spy risk";
                    else risk = "Security risk";
                    if(term != 0 ) {    // filtering on the risk value
                        switch(term) {
                            case 1:
                                if(!risk.equals("Very low")) continue;
                                break;
                            case 2:
                                if(!risk.equals("Low")) continue;
                                break;
                            case 3:
                                if(!risk.equals("Moderate")) continue;
                                break;
                            case 4:
                                if(!risk.equals("High")) continue;
                                break;
                            case 5:
                                if(!risk.equals("Very High")) continue;
                                break;
                            case 6:
                                if(!risk.equals("Cost/spy risk")) continue;
                                break;
                            case 7:
                                if(!risk.equals("Security risk")) continue;
                                break;
                            default:
                                // Any term outside 0 to 7 skips every app, leaving the list
                                // hidden.
                                continue;
                        }
                    }
                    tabItem = new AppsItem();
                    tabItem.setRisk(risk);
                    tabItem.setPkgname(fin.getUsageStats().getPackageName());
                    tabItem.setImg(fin.getAppIcon());
                    tabItem.setName(fin.getAppName());
                    // str_email accumulates a name line and a usage line for each shown app, with
                    // a blank line between apps, and is handed on in onPostExecute.
                    str_email = str_email + fin.getAppName() + "\n";
                    if (fin.getUsageStats() == null) {
                        tabItem.setUsage("never used");
                        tabItem.setColor(5);
                    } else {
                        dlast = tool.findSimpleDate(fin.getUsageStats().getLastTimeUsed(), date_format);
                        // A formatted date containing -1970- means a last-use time near the epoch
                        // and is shown as never used with colour code 5.
                        if (dlast.contains("-1970-")) {
                            dlast = "Used: never used";
                            tabItem.setUsage(dlast);
                            tabItem.setColor(5);
                        } else {
                            dlast = "Used: " + dlast;
                            tabItem.setUsage(dlast);
                            tabItem.setColor(analyzeAppUsage(fin));
                        }
                    }
                    str_email = str_email + dlast + "\n\n";
                    tabInfoObjects.add(tabItem);
                    // Re-attaching the adapter and notifying for each item refreshes the list
                    // after every addition.
                    list_apps.setAdapter(adapter);      // fill the array adapter
                    adapter.notifyDataSetChanged();     // show the new element added
                    if (!appHasBeenDiscovered) {
                        appHasBeenDiscovered = true;
                    }
                }
                // The list stays hidden when the filter or the data left no row.
                if (!appHasBeenDiscovered) {
                    list_apps.setVisibility(View.INVISIBLE);
                } else {
                    list_apps.setVisibility(View.VISIBLE);
                }
            }
        }

        int analyzeAppUsage(UsageStatsWrapper fin) {
            int col;
            long diff = tool.diffDays(fin.getUsageStats().getLastTimeUsed());

            // Days since last use map to a colour code: under 8 gives 1, 8 to 92 gives 2, and 93
            // or more gives 4; 40 days, for example, gives 2.
            if (diff < 8) col = 1;
            else if(diff < 32) col = 2;
            else if (diff < 93) col = 2;
            else col = 4;

            return col;
        }

        void getInstalledApp() {
            List<String> installedApps = getInstalledAppList();
            // The map from the usage manager is keyed by package name; its values are copied to a
            // list for matching.
            Map<String, UsageStats> usageStats = usageStatsManager.queryAndAggregateUsageStats(getStartTime(), System.currentTimeMillis());

            List<UsageStats> list = new ArrayList<>();
            list.addAll(usageStats.values());

            finalList = buildUsageStatsWrapper(installedApps, list);

            // The adapter is created on the background thread around the still-empty list, which
            // onProgressUpdate fills.
            tabInfoObjects = new ArrayList<>();
            adapter = new AppsAdapter(activity, tabInfoObjects);
        }

        private List<String> getInstalledAppList() {
            List<ApplicationInfo> infos = packageManager.getInstalledApplications(flags);
            List<String> apps = new ArrayList<>();
            for (ApplicationInfo info : infos) {
                apps.add(info.packageName);
                // numberOfApps is the total shown in the out-of-memory alert.
                numberOfApps++;
            }
            return apps;
        }

        private long getStartTime() {
            Calendar calendar = Calendar.getInstance();

            // One year back, the window passed to the usage-stats query.
            calendar.add(Calendar.YEAR, -1);

            return calendar.getTimeInMillis();
        }

        /* building the data for the entirety of the applications */
        private List<UsageStatsWrapper> buildUsageStatsWrapper(List<String> packageNames, List<UsageStats> usageStatsList) {
            List<UsageStatsWrapper> list = new ArrayList<>();
            long usedmem1, usedmem, totalfreeMem;

            // Requests a collection before measuring, so the baseline of used memory counts less
            // garbage.
            Runtime.getRuntime().gc();
            Tools mod = new Tools();
            usedmem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();  // memory already in use
            totalfreeMem = (Runtime.getRuntime().maxMemory() - usedmem);    // total free memory
            // The stop threshold is 15 percent of the headroom at start: with a 256 MB heap limit
            // and 56 MB used, headroom is 200 MB, and the scan stops once free headroom falls to
            // 30 MB.
            long miniFreeMem = (long) (totalfreeMem * 0.15);   // 15%
            for (String packageName : packageNames) {
                if (mod.mod(currentNumberOfApps, 10) == 0) {    // test the remaining memory every 10 applications
                    usedmem1 = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                    totalfreeMem = (Runtime.getRuntime().maxMemory() - usedmem1);
                    if (totalfreeMem <= miniFreeMem) {
                        // memoryUsed is the growth in megabytes since the baseline, reported by
                        // alertOOM; the break leaves the apps scanned so far in the list.
                        memoryUsed = (usedmem1 - usedmem) / (1024 * 1024);  // used memory during processing
                        publishProgress("oom");
                        break;
                    }
                }
                currentNumberOfApps++;
                boolean matching = false;
                // Every usage entry with this package name is wrapped, so one package can yield
                // several wrappers; compareTo then puts the most recent first.
                for (UsageStats usageStats : usageStatsList) {
                    if (packageName.equals(usageStats.getPackageName())) {
                        matching = true;
                        UsageStatsWrapper wrap = fromUsageStat(usageStats);
                        if(wrap != null) {
                            list.add(wrap);
                        }
                    }
                }
                // Packages without usage stats get a wrapper with null stats, which sorts last.
                if (matching == false) {
                    UsageStatsWrapper wrap = fromUsageStat(packageName);
                    if (wrap != null) {
                        list.add(wrap);
                    }
                }
            }
            // Sorted with the newest last use first and null-stats wrappers at the end, per
            // UsageStatsWrapper.compareTo.
            Collections.sort(list);
            return list;
        }

        private UsageStatsWrapper fromUsageStat(String packageName) throws IllegalArgumentException {
            ApplicationInfo appInfo;
            UsageStatsWrapper wrap = null;
            try {
                // A package that no longer resolves yields null and is dropped by the caller.
                appInfo = packageManager.getApplicationInfo(packageName, 0);
                wrap = new UsageStatsWrapper(
                        null, packageManager.getApplicationIcon(appInfo),
                        packageManager.getApplicationLabel(appInfo).toString());
            } catch (PackageManager.NameNotFoundException e) {
            }
            return wrap;
        }

        private UsageStatsWrapper fromUsageStat(UsageStats usageStats) throws IllegalArgumentException {
            ApplicationInfo appInfo;
            UsageStatsWrapper wrap = null;
            try {
                // Same lookup as above, keeping the usage stats in the wrapper.
                appInfo = packageManager.getApplicationInfo(usageStats.getPackageName(), 0);
                wrap = new UsageStatsWrapper(
                        usageStats, packageManager.getApplicationIcon(appInfo),
                        packageManager.getApplicationLabel(appInfo).toString());
            } catch (PackageManager.NameNotFoundException e) {
            }
            return wrap;
        }

        private void alertOOM() {
            // Reports heap growth and how many of the counted packages were processed before the
            // scan stopped.
            String message = "You are running very low on memory (used memory: " + memoryUsed +
                    "MB). You may have a very large number of applications. The Applications security function did not complete the check of all the applications.\n\n" +
                    "A total of " + currentNumberOfApps + " applications (over " + numberOfApps +
                    ") has been analyzed.\n\n" +
                    "Knowing that the most recent application appears first we can implement a search function or a next button. Let us know what you would prefer @ :\n" +
                    "support@mail.example\n\nThanks!";

            new AlertDialog.Builder(activity)
                    .setTitle("Running Low on Memory")
                    .setIcon(R.drawable.ic_alert2)
                    .setMessage(message)
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }

        /**
         * Shown from onPreExecute when setErrorFound was called earlier.
         */
        private void alertOOBounds() {
            String message = "The application has detected an unknown error.\n\n" +
                    "Please contact the development team at:\n" +
                    "support@mail.example\n\nThanks!";

            new AlertDialog.Builder(activity)
                    .setTitle("Application Error")
                    .setIcon(R.drawable.ic_alert2)
                    .setMessage(message)
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
        }
    }
}

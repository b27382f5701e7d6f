/*
 * Lists installed apps with their risk level and last-use date, filtered by a chosen risk level,
 * and collects the same data as plain text for an email. The ListApp constructors fill shared
 * static fields (activity, usage stats manager, list view, progress bar, package manager), which
 * AppsGetInfo reads. So a constructor must run before an AppsGetInfo is created, because its
 * permInfo initializer already reads activity. In the background, AppsGetInfo pairs each installed
 * package with its usage stats from the last year into finalList. Then publishProgress("0") lets
 * the UI thread sort the entries into seven risk levels and fill the list view. getApp and
 * getAppdata later read finalList by position.
 */
package com.mibeno.checksecurityPremium.ApplicationsByRisks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.mibeno.checksecurityPremium.Applications.UsageStatsWrapper;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.Tools;
import com.mibeno.checksecurityPremium.ValueModule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ListApp {

    /**
     * Sorted result of the last scan, shared with getApp and getAppdata; null until a scan has
     * run.
     */
    private static List<UsageStatsWrapper> finalList;
    private static PackageManager packageManager;
    /**
     * GET_UNINSTALLED_PACKAGES also lists packages that were uninstalled but kept their data, so
     * numberOfApps can count more than the apps now installed.
     */
    private static final int flags = PackageManager.GET_META_DATA |
        PackageManager.GET_SHARED_LIBRARY_FILES |
        PackageManager.GET_UNINSTALLED_PACKAGES;
    /**
     * Packages examined so far in buildUsageStatsWrapper, while numberOfApps is the total found;
     * both are reset at the start of each scan and shown in the low-memory alert.
     */
    private static int currentNumberOfApps;
    private static int numberOfApps;
    /**
     * Set to -1 by setErrorFound; while it stays -1, each task start shows the error dialog.
     */
    private static int errorFound;
    private static long memoryUsed;
    private static String str_email;
    private static String date_format;

    private static UsageStatsManager usageStatsManager;
    private static Activity activity;
    private static ListView list_apps;
    private static ProgressBar pbar;

    public ListApp(){
    }

    public ListApp(Activity cur_activity, UsageStatsManager usageStatsManagerTab ) {
        activity = cur_activity;
        usageStatsManager = usageStatsManagerTab;
        packageManager = activity.getPackageManager();
    }

    public ListApp(Activity cur_activity, UsageStatsManager usageStatsManagerTab, ListView list_appsTab, ProgressBar pbarTab ) {
        activity = cur_activity;
        usageStatsManager = usageStatsManagerTab;
        list_apps = list_appsTab;
        pbar = pbarTab;
        packageManager = activity.getPackageManager();
    }

    /**
     * Runs the scan off the UI thread. onPreExecute, doInBackground, onProgressUpdate and
     * onPostExecute share the list, adapter and Tools fields, so Tools is created in onPreExecute
     * before onProgressUpdate uses it.
     */
    static public class AppsGetInfo extends AsyncTask<Void, String, Void> {
        private Tools tools;
        private int viewRisk;
        private List<AppsItem> listAppsItem;
        private AppsItem appsItem;
        private AppsAdapter appsAdapter;
        private AppsPermInfo permInfo = new AppsPermInfo(activity);

        /**
         * viewRisk selects the risk level to show: 0 shows all, and 1 to 7 show one level, from
         * Very low to Security risk.
         */
        AppsGetInfo(int viewRiskTab) {
            viewRisk = viewRiskTab;
        }

        public AppsGetInfo(){
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        protected Void doInBackground(Void... params) {
            ValueModule valueModule = new ValueModule();
            date_format = valueModule.getDate_format();
            numberOfApps=currentNumberOfApps=0;

            getInstalledApp();

            // The list is built in onProgressUpdate on the UI thread. If a low-memory "oom" was
            // published earlier, the list is still filled from the partial finalList after the
            // alert.
            publishProgress("0");
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Clears items and views left by an earlier fill before a new scan starts.
            if(listAppsItem != null) {
                listAppsItem.clear();
                list_apps.removeAllViews();
                appsAdapter.notifyDataSetChanged();
            }
            tools = new Tools(activity);
            pbar.setVisibility(View.VISIBLE);
            //Check errors
            if (errorFound == -1) {
                alertOOBounds();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hands the text built in onProgressUpdate to AppsFragment.setStrEmail once the list
            // is complete.
            new AppsFragment().setStrEmail(str_email);
            pbar.setVisibility(View.INVISIBLE);
        }

        @SuppressLint("NewApi")
        @Override
        protected void onProgressUpdate(String... progress) {

            String risk = "";
            String statusUse = "";
            Boolean appFound = false;

            if(progress[0] != null) {
                // "oom" only shows the alert and returns; the real list fill comes with the later
                // "0" update.
                if (progress[0].equals("oom")) {
                    alertOOM();
                    return;
                }
            }
            str_email = "";
            for (UsageStatsWrapper appData : finalList) {
                // Entries with no usage stats are skipped here, so apps wrapped without stats do
                // not reach the list.
                if(appData.getUsageStats() == null ) continue;
                String packageName = appData.getUsageStats().getPackageName();
                if(packageName == null ) continue;

                // Bands for the score: for example, 50 is under 66 but not under 36, so it is
                // "Moderate" and kept only when viewRisk is 0 or 3; 1000 up to 99999999 is
                // "Cost/spy risk".
                int value = permInfo.getRiskValueForApp(packageName); //return the riskvalue
                if (value < 6) {
                    risk = "Very low";
                    if ((viewRisk != 0) && (viewRisk != 1)) continue;
                } else if (value < 36) {
                    risk = "Low";
                    if ((viewRisk != 0) && (viewRisk != 2)) continue;
                } else if (value < 66) {
                    risk = "Moderate";
                    if ((viewRisk != 0) && (viewRisk != 3)) continue;
                } else if (value < 100) {
                    risk = "High";
                    if ((viewRisk != 0) && (viewRisk != 4)) continue;
                } else if (value < 1000) {
                    risk = "Very High";
                    if ((viewRisk != 0) && (viewRisk != 5)) continue;
                } else if (value < 100000000) {
                    risk = "Cost/spy risk";
                    if ((viewRisk != 0) && (viewRisk != 6)) continue;
                } else {
                    risk = "Security risk";
                    if ((viewRisk != 0) && (viewRisk != 7)) continue;
                }

                //add row with a line and put in listview
                appsItem = new AppsItem();
                appsItem.setRisk(risk); //set the risk level of the application
                appsItem.setPkgname(appData.getUsageStats().getPackageName()); //set the package name of the application
                appsItem.setImg(appData.getAppIcon());
                appsItem.setName(appData.getAppName());
                // Each shown app adds its name, then its "Used:" line and a blank line below.
                str_email += appData.getAppName()+"\n";

                if(packageName == null) continue;
                if (appData.getUsageStats() == null) {
                    appsItem.setUsage("never used");
                    appsItem.setColor(5);
                } else {
                    String timeUse;
                    if (appData.getUsageStats().getLastTimeUsed() > 0L && date_format != null) {
                        timeUse = tools.findSimpleDate(appData.getUsageStats().getLastTimeUsed(), date_format);
                    } else
                        timeUse = "never used";
                    // A last-used time that formats into 1970 counts as never used, just like a
                    // zero time or a missing date format.
                    if (timeUse.contains("-1970-") || timeUse.contains("never used")) {
                        statusUse = "Used: never used";
                        appsItem.setUsage(statusUse);
                        appsItem.setColor(5);
                    } else {
                        statusUse = "Used: "+ timeUse;
                        appsItem.setUsage(statusUse);
                        appsItem.setColor(analyzeAppUsage(appData));
                    }
                }
                str_email +=statusUse+ "\n\n";
                listAppsItem.add(appsItem);
                // The adapter is set again for every added row, and notifyDataSetChanged redraws
                // the list after each one.
                list_apps.setAdapter(appsAdapter);
                appsAdapter.notifyDataSetChanged();
                if(!appFound) appFound = true;
            }
            // The list view stays hidden when no app matches the selected level.
            if(!appFound) list_apps.setVisibility(View.INVISIBLE);
            else list_apps.setVisibility(View.VISIBLE);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        int analyzeAppUsage(UsageStatsWrapper appData) {

            int uses = 2;
            long days = tools.diffDays(appData.getUsageStats().getLastTimeUsed());
            if (days < 8) {
                uses = 1;
            } else if (days >= 93) {
                uses = 4;
            }

            return uses;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void getInstalledApp(){

            List<String> installedAppList = getInstalledAppList();
            // Aggregates usage per package from one year ago until now, so an app last used
            // earlier has no stats entry.
            Map<String, UsageStats> map =  usageStatsManager.queryAndAggregateUsageStats(getStartTime(), System.currentTimeMillis());
            List<UsageStats> usageStatsList = new ArrayList<>();
            usageStatsList.addAll(map.values());
            finalList = buildUsageStatsWrapper(installedAppList, usageStatsList);
            listAppsItem = new ArrayList<>();

            appsAdapter = new AppsAdapter(activity, listAppsItem);

        }

        public List<UsageStatsWrapper> getListApp() {

            return finalList;
        }

        private List<String> getInstalledAppList() {
            List<ApplicationInfo> packages = packageManager.getInstalledApplications(flags);
            List<String> installedAppList = new ArrayList<>();
            for (ApplicationInfo packageInfo : packages) {
                installedAppList.add(packageInfo.packageName);
                numberOfApps++;
            }
            return installedAppList;
        }

        private long getStartTime() {
            // usage stats of the last year
            Calendar calendar = Calendar.getInstance();
            // Subtracting one year keeps the same day and time in the previous year.
            calendar.add(Calendar.YEAR, -1);
            return calendar.getTimeInMillis();
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        private List<UsageStatsWrapper> buildUsageStatsWrapper(List<String> installedPackages, List<UsageStats> usageStatsList) {
            List<UsageStatsWrapper> retList = new ArrayList<>();

            //Prevent 'out of memory' errors
            Runtime.getRuntime().gc();
            long availableReqMemory;
            Tools toolsApps = new Tools();
            long usedMemoryBefore = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            // Keeps 15% of the headroom present at the start as a reserve. For example, a 256 MB
            // maximum with 56 MB used leaves 200 MB, so the scan stops once free headroom falls to
            // 30 MB or less.
            availableReqMemory = (long) ((Runtime.getRuntime().maxMemory() - usedMemoryBefore) * 0.15);

            for (String pkgName : installedPackages) {
                // This test runs before currentNumberOfApps is incremented, so it also runs before
                // the first package.
                if (toolsApps.mod(currentNumberOfApps, 10) == 0) { //Check every 10 items
                    long usedMemoryNow = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                    if ((Runtime.getRuntime().maxMemory() - usedMemoryNow) <= availableReqMemory) {
                        // Memory grown since the scan began, in MB: for example, 62914560 bytes
                        // divided by 1048576 gives 60.
                        memoryUsed = (usedMemoryNow - usedMemoryBefore) / 1048576L;
                        publishProgress("oom");
                        break;
                    }
                }

                //note: one app can match more than one usage stats entry, each match is added.

                boolean found = false;
                currentNumberOfApps++;
                // Every stats entry is searched for each package, so time grows with packages
                // times entries.
                for (UsageStats value : usageStatsList) {
                    if (pkgName.equals(value.getPackageName())) {
                        UsageStatsWrapper usageStatsWrapper = fromUsageStat(value);
                        if (usageStatsWrapper != null) {
                            retList.add(usageStatsWrapper);
                        }
                        found = true;
                    }
                }
                if (!found) {
                    UsageStatsWrapper usageStatsWrapper = fromUsageStat(pkgName);
                    if (usageStatsWrapper != null) {
                        retList.add(usageStatsWrapper);
                    }
                }
            }
            Collections.sort(retList);
            return retList;
        }

        /**
         * The wrapper has null usage stats but still has an icon and label; it returns null when
         * the package can no longer be resolved.
         */
        private UsageStatsWrapper fromUsageStat(String pkgName) throws IllegalArgumentException {
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkgName, 0);
                return new UsageStatsWrapper(null, packageManager.getApplicationIcon(applicationInfo), packageManager.getApplicationLabel(applicationInfo).toString());
            }catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        private UsageStatsWrapper fromUsageStat(UsageStats stat) throws IllegalArgumentException {
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(stat.getPackageName(), 0);
                return new UsageStatsWrapper(stat, packageManager.getApplicationIcon(applicationInfo), packageManager.getApplicationLabel(applicationInfo).toString());
            }catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        private void alertOOM() {

            String msg;
            // Reports how many packages were examined out of the total before the scan stopped.
            msg = "You are running very low on memory (used memory: " + memoryUsed + "MB)." +
                " You may have a very large number of applications." +
                " The Applications security function did not complete" +
                " the check of all the applications.\n\n" +
                "A total of "+currentNumberOfApps+" applications (over "+numberOfApps+") " +
                "has been analyzed.\n\n" +
                "Knowing that the most recent application appears first we can implement a search function or a next button. Let us know what you would prefer @ :\n" +
                "contact@app-support.example\n\nThanks!";
            new AlertDialog.Builder(activity)
                .setTitle("Running Low on Memory")
                .setIcon(R.drawable.ic_alert2)
                .setMessage(msg)
                .setPositiveButton("ok", new
                    DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }

        private void alertOOBounds() {
            new AlertDialog.Builder(activity)
                .setTitle("Application Error")
                .setIcon(R.drawable.ic_alert2)
                .setMessage("The application has detected an unknown error.\n\n" +
                    "Please contact the development team at:\n" +
                    "contact@app-support.example\n" +
                    "\n" +
                    "Thanks!")
                .setPositiveButton("ok", new
                    DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }

    @SuppressLint("NewApi")
    public int getApp(int position) {

        String packageName ;

        packageName = new AppsAdapter().getAppName(position);
        if(packageName == null || finalList == null) return -1;
        for (int i=0; i<finalList.size();i++) {
            // apps that were never used have no usage stats
            if(finalList.get(i).getUsageStats() != null && finalList.get(i).getUsageStats().getPackageName().equals(packageName)) return i;
        }

        return -1;
    }

    /**
     * Makes the next task start show the error dialog.
     */
    void setErrorFound() {
        errorFound = -1;
    }

    UsageStatsWrapper getAppdata(int position) {
        // Returns null before any scan; a position outside finalList is not checked here.
        if(finalList == null) return null; //for fail save
        return finalList.get(position);
    }
}

/*
 * Scans installed packages, records each app's name, icon, last-use text, risk label and
 * permission categories in AppsData, and counts how many apps fall into each of the twelve
 * categories in items. It runs as an AsyncTask: doInBackground resets per-run state and calls
 * getInstalledApp, which builds a sorted wrapper list through buildUsageStatsWrapper, then
 * publishes a progress value. In onProgressUpdate on the UI thread, getNbAppByPerm classifies each
 * app through classifyAppsByPerm and findCategories, which share the permTypes array. With a list
 * view and progress bar, one row per category is then shown; the public constructor only fills the
 * data.
 */
package com.mibeno.checksecurityPremium.ApplicationsByPermissions;

import android.annotation.TargetApi;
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
import android.widget.Toast;

import com.mibeno.checksecurityPremium.ApplicationsByRisks.AppsPermInfo;
import com.mibeno.checksecurityPremium.Applications.UsageStatsWrapper;
import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.Tools;
import com.mibeno.checksecurityPremium.ValueModule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/*==================================================================
                *  This is the "work horse" of the apps by permission list. *
                *================================================================*/

public class ListAppByPerm extends AsyncTask<Void, String, Void> {

    // Instance variables passed with the constructor

    private Activity activity;
    /**
     * Set only by the package-private constructor; with the public constructor these stay null, so
     * their uses are guarded by callFromSpyFragment.
     */
    private ListView list_apps;
    private ProgressBar pbar;
    private UsageStatsManager usageStatsManager;

    // Initialized at creation

    private int	MAXPERMTYPE, MAXPERM, nbapp[], currentNumberOfApps;
    private PackageManager packageManager;
    private AppsPermInfo permInfo;
    private AppsData appsData;
    private List<UsageStatsWrapper> finalList;
    private List<AppsByPermItem> listAppsItem;
    private AppsByPermAdapter appsAdapter;
    private AppsByPermItem appsItem;
    private long memoryUsed;
    /**
     * Category labels: index i is the category index shared by permTypes, nbapp and the imgs icon
     * array. findCategories writes these exact strings and classifyAppsByPerm compares with
     * equals, so a label change must be made in both places.
     */
    private String[] permTypes, items = {"Admin", "Camera", "Calendar", "Contacts", "Location/GPS", "Message",
            "Network", "Phone", "Record", "Sensors", "Storage", "Web"};
    private String date_format;
    /**
     * True only for the public constructor, which supplies no list view or progress bar, so no
     * rows are built and the bar is not touched.
     */
    private boolean callFromSpyFragment = false;

    // Constructor #1

    public ListAppByPerm(Activity activity, UsageStatsManager usageStatsManager) {
        // Used by callers that need AppsData filled but no category list on screen; list_apps and
        // pbar stay null.
        this.activity = activity;
        this.usageStatsManager = usageStatsManager;
        packageManager = this.activity.getPackageManager();

        // GlobalData supplies the size limits; nbapp gets one counter per category.
        GlobalData globalData = new GlobalData();
        MAXPERMTYPE = globalData.getMAXPERMTYPE();
        MAXPERM = globalData.getMAXPERM();
        nbapp = new int[MAXPERMTYPE];

        // getNbAppByPerm writes entries through a fresh AppsData instance; ShowAppsByPerm later
        // reads them through the no-argument constructor.
        permInfo = new AppsPermInfo(this.activity);
        callFromSpyFragment = true;
    }

    // Constructor #2

    ListAppByPerm(Activity activity, UsageStatsManager usageStatsManager, ListView list_apps, ProgressBar pbar) {
        this.activity = activity;
        this.usageStatsManager = usageStatsManager;
        packageManager = this.activity.getPackageManager();
        this.list_apps = list_apps;
        this.pbar = pbar;

        GlobalData globalData = new GlobalData();
        MAXPERMTYPE = globalData.getMAXPERMTYPE();
        MAXPERM = globalData.getMAXPERM();
        nbapp = new int[MAXPERMTYPE];

        permInfo = new AppsPermInfo(this.activity);
        callFromSpyFragment = false;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        // The package scan happens off the main thread; the classification runs from
        // onProgressUpdate, on the UI thread, where its Toasts and adapter calls are allowed.
        ValueModule valueModule = new ValueModule();
        date_format = valueModule.getDate_format();

        // Sized by MAXPERM here, but classifyAppsByPerm replaces it with a fresh MAXPERMTYPE array
        // for every app.
        permTypes = new String[MAXPERM];
        // Reset before the scan because buildUsageStatsWrapper uses it to pace its memory checks.
        currentNumberOfApps = 0;
        getInstalledApp();

        // Any value other than "oom" starts the classification in onProgressUpdate.
        publishProgress("0");

        return null;
    }

    @Override
    protected void onPreExecute() {

        // listAppsItem is created only inside getNbAppByPerm, so on a freshly built task this
        // block is skipped.
        if(listAppsItem != null){
            listAppsItem.clear();
            list_apps.removeAllViews();
            appsAdapter.notifyDataSetChanged();
        }

        // Shows the bar for the duration of the task; onPostExecute hides it again.
        if(!callFromSpyFragment) pbar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(Void aVoid) {

        if(!callFromSpyFragment) pbar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onProgressUpdate(String... progress) {

        // Icon order must match items, since both are indexed by the same category number.
        int imgs[] = {R.drawable.admin, R.drawable.camera, R.drawable.calendar,
                R.drawable.contacts, R.drawable.gps, R.drawable.message,
                R.drawable.network, R.drawable.phone1, R.drawable.record,
                R.drawable.sensor, R.drawable.storage, R.drawable.web1};

        // buildUsageStatsWrapper publishes "oom" when the heap runs low; that update shows the
        // alert instead of classifying the apps.
        if(progress[0] != null && progress[0].equals("oom")) {
            this.alertOOM();
        }else{
            getNbAppByPerm();
            if(!callFromSpyFragment) {
                // Builds one row per category with its label, icon and app count; setAdapter and
                // notifyDataSetChanged run once per row.
                for (int i = 0; i < MAXPERMTYPE; i++) {
                    appsItem = new AppsByPermItem();
                    appsItem.setName(items[i]);
                    appsItem.setImg(imgs[i]);
                    appsItem.setNbapp(nbapp[i]);
                    listAppsItem.add(appsItem);

                    list_apps.setAdapter(appsAdapter);
                    appsAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*==============================================================
        *  Get the number of installed applications by    *
        *  permission PERMTYPE category.                    *
        *===============================================================*/

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void getNbAppByPerm() {
        // getInstalledApp, run before in doInBackground, filled finalList. AppsData and the category
        // list are emptied here, on the UI thread, just before they are refilled, so two loads in
        // flight store each app once; a new list and adapter replace any earlier ones.
        Tools tools = new Tools();
        appsData = new AppsData(0);
        listAppsItem = new ArrayList<>();
        appsAdapter = new AppsByPermAdapter(activity, listAppsItem);

        for (UsageStatsWrapper app : finalList){
            // Wrappers built from a package name alone carry null UsageStats; reaching one ends
            // the whole loop rather than skipping that entry.
            if(app == null || app.getUsageStats() == null) break;

            String packagename = app.getUsageStats().getPackageName();
            // getPermissions() below takes no package name, so what it returns comes from state
            // held in permInfo; this call for the current package comes first.
            int riskValue = permInfo.getRiskValueForApp(packagename);
            // Each bound is exclusive. For example, 50 fails < 6 and < 36 and passes < 66, giving
            // "Moderate"; 5000 fails < 1000 and passes < 100000000, giving "Cost/spy risk".
            String appRisk = riskValue < 6 ? "Very low" : riskValue < 36 ? "Low" : riskValue < 66 ? "Moderate"
                            : riskValue < 100 ? "High" : riskValue < 1000 ? "Very High" :
                            riskValue < 100000000 ? "Cost/spy risk" : "Security risk" ;

            String appUsed;
            if (app.getUsageStats() == null) {
                appUsed = "never used";
            } else {
                String date = "";
                // A zero last-use time or a missing date format skips formatting and yields the
                // never-used text.
                if (app.getUsageStats().getLastTimeUsed() > 0 && date_format != null){
                    date = tools.findSimpleDate(app.getUsageStats().getLastTimeUsed(), date_format);
                }else{
                    date = "Used: never used";
                }

                // A formatted date containing "-1970-" comes from a time near the epoch and is
                // shown as never used.
                if(date.contains("-1970-")){
                    appUsed = "Used: never used";
                }else {
                    appUsed = "Used: " + date;
                }
            }

            // A negative status means AppsData took no more entries; the scan stops, and later
            // apps are neither stored nor counted.
            int errorStatus = appsData.setAppData(app.getAppName(), app.getUsageStats().getPackageName(),
                    app.getAppIcon(), appUsed, appRisk);

            if(errorStatus < 0){
                Toast.makeText(activity, "Too many apps installed. Contact the development team through settings.",
                        Toast.LENGTH_LONG).show();
                break;
            }

            String perm[] = permInfo.getPermissions();
            // Apps without permissions keep their AppsData entry but get no categories and add to
            // no counter.
            if(perm == null) continue;

            classifyAppsByPerm(perm); // Set permTypes[] with categories of permissions

            // Stores the raw permissions and this app's category array for the entry just added; a
            // failure here only shows a Toast and the loop goes on.
            errorStatus = appsData.setAppPerm(perm, permTypes);
            if(errorStatus < 0){
                Toast.makeText(activity, "Too many permissions for one app. Contact the development team through settings.",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A fresh array per app keeps categories from carrying over, and each category is counted at
     * most once per app however many permissions hit it. For example, CAMERA plus RECORD_AUDIO
     * sets index 1 (camera), 7 (audio) and 8 (record), adding one to each of those three counters.
     */
    private void classifyAppsByPerm(String perm[]){
        permTypes = new String[MAXPERMTYPE]; // Array containing categories of permissions

        for(String s : perm){
            findCategories(s);
        }

        for(int i=0; i<MAXPERMTYPE; i++){
            // findCategories only writes items[i] at index i, so a non-null slot means the app
            // belongs to category i.
            if(permTypes[i] != null && permTypes[i].equals(items[i])) nbapp[i]++;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void getInstalledApp() {

        List<String> installedAppList = getInstalledAppList();

        // Usage stats over the last year are aggregated into one entry per package, keyed by
        // package name.
        Map<String, UsageStats> lUsageStatsMap =
                usageStatsManager.queryAndAggregateUsageStats(getStartTime(), System.currentTimeMillis());

        List<UsageStats> usageStatsList = new ArrayList<UsageStats>();
        usageStatsList.addAll(lUsageStatsMap.values());

        finalList = buildUsageStatsWrapper(installedAppList, usageStatsList);
    }

    /**
     * Start of the usage window: the same moment one calendar year ago.
     */
    private long getStartTime() {
        Calendar startCal = Calendar.getInstance();
        startCal.add(Calendar.YEAR, -1);
        return startCal.getTimeInMillis();
    }

    private List<String> getInstalledAppList() {
        // GET_UNINSTALLED_PACKAGES also lists packages uninstalled but with data kept; those later
        // fail the getApplicationInfo lookup with flags 0 and are dropped.
        List<ApplicationInfo>  apps = packageManager.getInstalledApplications(
                PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_SHARED_LIBRARY_FILES
                        | PackageManager.GET_META_DATA);

        List<String> list = new ArrayList();
        for (ApplicationInfo applicationInfo : apps) list.add(applicationInfo.packageName);

        return list;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private List<UsageStatsWrapper> buildUsageStatsWrapper(List<String> installedAppList, List<UsageStats> usageStatsList) {

        List<UsageStatsWrapper> finalList = new ArrayList<>();

        // Collects garbage before taking the baseline, so memory1 mostly reflects live objects.
        Runtime.getRuntime().gc();

        Tools tools = new Tools();
        long freeRequired = 0, memory1, memory2, lowMemory;
        // lowMemory is 15% of the heap headroom at the start. For example, with max 256 MB and 56
        // MB in use, headroom is 200 MB and the scan stops once headroom falls to 30 MB or less.
        memory1 = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        lowMemory = (long)((Runtime.getRuntime().maxMemory() - memory1) * 0.15);

        for (String installedApp : installedAppList) {

            //*************************************************************************************
            // Check free memory every 10 apps
            //*************************************************************************************

            if (tools.mod(currentNumberOfApps, 10) == 0) {
                // memory2 is the heap in use now; freeRequired is how far the heap may still grow
                // before reaching maxMemory.
                memory2 = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                freeRequired = Runtime.getRuntime().maxMemory() - memory2;
                if (freeRequired <= lowMemory) {
                    // Growth since the baseline in whole megabytes, shown in the alert.
                    memoryUsed = (memory2 - memory1) / (1024 * 1024);
                    publishProgress("oom");
                    // The wrappers gathered so far are still sorted and returned, so the scan
                    // continues with a partial list.
                    break;
                }
            }
            currentNumberOfApps++;

            boolean found = false;
            // Each installed package scans the whole usage list, so cost grows with the number of
            // apps times the number of usage entries.
            for (UsageStats usageStats : usageStatsList) if (installedApp.equals(usageStats.getPackageName())) {

                UsageStatsWrapper usageStatsWrapper = fromUsageStat(usageStats);
                if (usageStatsWrapper != null) {
                    finalList.add(usageStatsWrapper);
                }
                found = true;
            }

            // Packages with no usage in the window get a wrapper with null UsageStats.
            if (!found) {
                UsageStatsWrapper usageStatsWrapper = fromUsageStat(installedApp);
                // Packages the PackageManager cannot resolve come back null and are skipped.
                if (usageStatsWrapper == null) continue;

                finalList.add(usageStatsWrapper);
            }
        }
        // Order comes from UsageStatsWrapper's own comparison and decides the order of entries
        // stored in AppsData.
        Collections.sort(finalList);
        return finalList;
    }

    /**
     * Builds a wrapper from the label and icon alone; returns null when the package cannot be
     * found.
     */
    private UsageStatsWrapper fromUsageStat(String packageName) throws IllegalArgumentException {

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);

            return new UsageStatsWrapper(null, packageManager.getApplicationIcon(applicationInfo),
                    packageManager.getApplicationLabel(applicationInfo).toString());
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private UsageStatsWrapper fromUsageStat(UsageStats usageStats) throws IllegalArgumentException {

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(usageStats.getPackageName(), 0);
            return new UsageStatsWrapper(usageStats, packageManager.getApplicationIcon(applicationInfo),
                    packageManager.getApplicationLabel(applicationInfo).toString());
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }

    private void alertOOM() {
        // Reports the memory growth and the number of packages visited; the dialog's button only
        // closes it.
        String alertText = "You are running very low on memory (used memory: " + memoryUsed +
                "MB). You may have a very large number of applications. The Applications security function did not " +
                "complete the check of all the applications.\n\nA total of " + currentNumberOfApps + " applications " +
                "(over " + currentNumberOfApps + ") has been analyzed.\n\n" +
                "Knowing that the most recent application appears first we can implement a search function or" +
                " a next button. Let us know what you would prefer @ :\nhelp@mailhost.example\n\nThanks!";

        new AlertDialog.Builder(activity).setTitle("Running Low on Memory")
                .setIcon(R.drawable.ic_alert2).setMessage(alertText)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();
    }

    /*==============================================================
        *  Categorize permissions *
        *===============================================================*/

    private void findCategories(String perm0){
        // Lower-cased so the substring tests match permission names in any case.
        String perm = perm0.toLowerCase();

        // Matching is by substring, so one permission can set several categories. For example,
        // "android.permission.change_network_state" contains "change" and sets index 0 here.
        if(perm.contains("configuration") || perm.contains("change") || perm.contains("clear_app_cache") ||
                perm.contains("modify") || perm.contains("wallpaper") || perm.contains("settings") ||
                perm.contains("filesystems")){
            permTypes[0] = "Admin";
        }
        if(perm.contains("camera")){
            permTypes[1] = "Camera";
        }
        if(perm.contains("calendar")){
            permTypes[2] = "Calendar";
        }
        if(perm.contains("accounts") || perm.contains("contact") || perm.contains("call_log") || perm.contains("profile")){
            permTypes[3] = "Contacts";
        }
        if(perm.contains("location")){
            permTypes[4] = "Location/GPS";
        }
        if(perm.contains("sms") || perm.contains("mms") || perm.contains("wap") || perm.contains("attachment") ||
                perm.contains("voicemail")){
            permTypes[5] = "Message";
        }
        if(perm.contains("internet") || perm.contains("network") || perm.contains("wifi")){
            permTypes[6] = "Network";
        }
        // "phone" and "_sip" also match the Record test below; for example, read_phone_state sets
        // both index 7 and index 8.
        if(perm.contains("phone") || perm.contains("calls") || perm.contains("audio") || perm.contains("voicemail")
                || perm.contains("_sip")){
            permTypes[7] = "Phone";
        }
        if(perm.contains("record") || perm.contains("_sip") || perm.contains("phone")){
            permTypes[8] = "Record";
        }
        if(perm.contains("sensors")){
            permTypes[9] = "Sensors";
        }
        if(perm.contains("storage")){
            permTypes[10] = "Storage";
        }
        // Web covers feed, social-stream and bookmark permissions only.
        if(perm.contains("feeds") || perm.contains("social_stream") || perm.contains("bookmark")){
            permTypes[11] = "Web";
        }

    }
}

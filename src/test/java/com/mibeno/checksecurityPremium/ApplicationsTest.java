package com.mibeno.checksecurityPremium;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.ApplicationsByPermissions.AppsByPermFragment;
import com.mibeno.checksecurityPremium.ApplicationsByRisks.AppsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationsTest {
    static final long DAY = 24L * 3600 * 1000;

    /** Installs a package requesting android.permission.<perm>..., used daysAgo days ago (none if < 0). */
    static void install(String pkg, String label, int daysAgo, String... perms) {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = 10000 + Math.abs(pkg.hashCode() % 9000); // its own, not this machine's sockets' uid
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = new String[perms.length];
        for (int i = 0; i < perms.length; i++)
            info.requestedPermissions[i] = "android.permission." + perms[i];
        shadowOf(context.getPackageManager()).installPackage(info);
        if (daysAgo < 0)
            return;
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(now - 300 * DAY).setLastTimeStamp(now - daysAgo * DAY)
                        .setLastTimeUsed(now - daysAgo * DAY).setTotalTimeInForeground(2 * DAY + 3 * 3600 * 1000 + 4 * 60 * 1000).build());
    }

    static void usageAccess(boolean granted) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Lets the usage-access settings screen exist on the device. */
    static void usageAccessSettings() {
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "UsageAccessSettings";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS), settings);
    }

    static MainActivity open(String screen) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView nav = activity.findViewById(R.id.nav_list);
        for (int i = 0; i < nav.getCount(); i++)
            if (screen.equals(nav.getItemAtPosition(i)))
                nav.performItemClick(null, i, i);
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // with the frames due
    }

    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("timed out", done.call());
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The texts of each row of a list, as its adapter draws them. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    static String texts(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            if (!t.isEmpty())
                sb.append(sb.length() == 0 ? "" : "|").append(t);
        }
        return sb.toString();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void clickRow(ListView list, int pos) {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
        idle();
    }

    @Before
    public void fresh() {
        // the screen loads "All" once per process by itself; each test is a new process
        ReflectionHelpers.setStaticField(AppsFragment.class, "securityAppsHasStarted", false);
    }

    @Test
    public void appsByRisksListsUsedAppsWithDetailsHelpAndMail() throws Exception {
        install("org.example.notes", "Notes", 2, "INTERNET", "VIBRATE");
        install("org.example.camera", "Camera Plus", 40, "CAMERA", "INTERNET", "RECORD_AUDIO", "ACCESS_FINE_LOCATION");
        install("org.example.old", "Old Game", 120, "INTERNET", "READ_CONTACTS", "WRITE_EXTERNAL_STORAGE");
        install("org.example.unused", "Unused", -1, "SEND_SMS");
        usageAccess(true);
        MainActivity activity = open("Apps by risks");
        assertEquals("Apps by risks", activity.getTitle().toString());
        ListView list = activity.findViewById(R.id.apps_list);
        View pbar = activity.findViewById(R.id.apps_pbar);
        await(() -> pbar.getVisibility() != View.VISIBLE && rows(list).size() == 3);
        List<String> all = rows(list);
        assertTrue(all.get(0), all.get(0).matches("Notes\\|Used: .*\\|Very low"));
        assertTrue(all.get(1), all.get(1).matches("Camera Plus\\|Used: .*\\|Cost/spy risk"));
        assertTrue(all.get(2), all.get(2).matches("Old Game\\|Used: .*\\|Low"));
        int[] swatches = new int[3]; // last use: green under 8 days, yellow under 93, red after
        for (int i = 0; i < 3; i++)
            swatches[i] = ((ColorDrawable) list.getAdapter().getView(i, null, list).findViewById(R.id.lapp_status).getBackground()).getColor();
        assertArrayEquals(new int[]{Color.GREEN, Color.YELLOW, Color.RED}, swatches);

        ((Spinner) activity.findViewById(R.id.apps_spin)).setSelection(7, false); // Cost/spy risk (false: as a tap, one callback)
        idle();
        await(() -> pbar.getVisibility() != View.VISIBLE && rows(list).size() == 1);
        clickRow(list, 0);
        String details = texts(activity.findViewById(R.id.content_frame));
        assertTrue(details, details.matches("Application Usage Since \\d\\d-\\d\\d-\\d{4}-\\d\\d:\\d\\d\\|Camera Plus\\|org.example.camera"
                + "\\|[-:\\d]+\\|[-:\\d]+\\|02-03:04 \\(days-hours:minutes\\).*"));
        ListView perms = activity.findViewById(R.id.appd_listperm);
        assertEquals(Arrays.asList("CAMERA", "INTERNET", "RECORD_AUDIO", "ACCESS_FINE_LOCATION"), rows(perms));
        assertEquals(Color.RED, ((ColorDrawable) perms.getAdapter().getView(0, null, perms).findViewById(R.id.appd_risk).getBackground()).getColor());
        assertEquals(Color.GREEN, ((ColorDrawable) perms.getAdapter().getView(1, null, perms).findViewById(R.id.appd_risk).getBackground()).getColor());

        clickRow(perms, 0);
        assertEquals("CAMERA", text(activity, R.id.apph_perm));
        assertEquals("Cost - Spy", text(activity, R.id.apph_prio));
        click(activity, R.id.apph_back);
        click(activity, R.id.appd_back);
        assertEquals("Apps by risks", activity.getTitle().toString());

        click(activity, R.id.apps_send);
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        mail = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Application list - "));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Camera Plus\nUsed: "));
    }

    @Test
    public void appsByPermsCountsCategoriesListsAppsAndPermissions() throws Exception {
        install("org.example.notes", "Notes", 2, "INTERNET", "VIBRATE");
        install("org.example.camera", "Camera Plus", 40, "CAMERA", "INTERNET", "RECORD_AUDIO", "ACCESS_FINE_LOCATION", "SEND_SMS");
        install("org.example.sms", "SMS Pro", 3, "SEND_SMS", "READ_SMS", "INTERNET");
        usageAccess(false);
        MainActivity activity = open("Apps by perms");
        assertEquals("Permission for Applications Usage Stats", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ListView list = activity.findViewById(R.id.appsearch_list);
        assertEquals(0, rows(list).size());
        usageAccess(true); // granted in the settings, then refresh
        activity.findViewById(R.id.spy_start).performClick();
        Object task = ReflectionHelpers.getStaticField(AppsByPermFragment.class, "appByPerm");
        for (int i = 0; i < 200 && ReflectionHelpers.getField(task, "finalList") == null; i++)
            Thread.sleep(50); // the UI thread left idle: the package scan runs in the background
        assertNotNull(ReflectionHelpers.getField(task, "finalList"));
        View pbar = activity.findViewById(R.id.appsearch_pbar);
        await(() -> pbar.getVisibility() != View.VISIBLE && rows(list).size() == 12);
        assertEquals("Camera|Number of applications: 1", rows(list).get(1));

        clickRow(list, 1);
        ListView apps = activity.findViewById(R.id.show1_list);
        assertEquals(1, rows(apps).size());
        assertTrue(rows(apps).get(0), rows(apps).get(0).matches("Camera Plus\\|Used: .*\\|Cost/spy risk"));
        clickRow(apps, 0);
        assertEquals("Apps perm", activity.getTitle().toString());
        ListView perms = activity.findViewById(R.id.show2_list);
        assertEquals(Arrays.asList("CAMERA", "INTERNET", "RECORD_AUDIO", "ACCESS_FINE_LOCATION", "SEND_SMS"), rows(perms));
        click(activity, R.id.show2_bill);
        assertEquals("Permissions may be used to over charge your bill:\n\nSEND_SMS\n", text(activity, R.id.show2_details));
        click(activity, R.id.show2_spy);
        assertEquals("Permissions may be used to perform espionage against you:\n\nCAMERA\nRECORD_AUDIO\nACCESS_FINE_LOCATION\n",
                text(activity, R.id.show2_details));
        clickRow(perms, 4);
        assertEquals("SEND_SMS", text(activity, R.id.apph_perm));
        assertTrue(text(activity, R.id.apph_explain).startsWith("Allows an application to send SMS messages."));

        for (int i = 0; i < 3; i++) // back to the categories, as the back key does (Robolectric's finishes)
            activity.getFragmentManager().popBackStackImmediate();
        ListView back = activity.findViewById(R.id.appsearch_list);
        View bar = activity.findViewById(R.id.appsearch_pbar);
        assertEquals(View.VISIBLE, bar.getVisibility()); // back on the categories, a load runs again
        activity.findViewById(R.id.spy_start).performClick(); // refresh while it runs
        await(() -> bar.getVisibility() != View.VISIBLE);
        assertEquals(12, rows(back).size());
        clickRow(back, 5);
        List<String> message = rows(activity.findViewById(R.id.show1_list));
        assertEquals(message.toString(), 1, message.stream().filter(r -> r.startsWith("SMS Pro|")).count());
    }

    /** n permissions of a weight class of the risk table (distinct names). */
    static List<String> perms(String[] names, int n) {
        return Arrays.asList(names).subList(0, n);
    }

    static final String[] DEPRECATED = {"GET_TASKS"}, MEDIUM = {"BLUETOOTH", "BLUETOOTH_ADMIN", "WRITE_SETTINGS"},
            LOW = {"INTERNET", "VIBRATE", "WAKE_LOCK", "ACCESS_NETWORK_STATE", "ACCESS_WIFI_STATE", "NFC", "SET_ALARM",
                    "GET_PACKAGE_SIZE", "RECEIVE_BOOT_COMPLETED", "CHANGE_WIFI_STATE"},
            ANDROID = {"BIND_CARRIER_SERVICES", "BIND_DEVICE_ADMIN", "BIND_DREAM_SERVICE", "BIND_INPUT_METHOD",
                    "BIND_NFC_SERVICE", "BIND_PRINT_SERVICE", "BIND_TV_INPUT", "BIND_WALLPAPER"},
            HIGH = {"READ_CONTACTS", "WRITE_CONTACTS", "READ_CALENDAR", "WRITE_CALENDAR", "GET_ACCOUNTS", "READ_CALL_LOG",
                    "READ_PHONE_STATE", "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION", "BODY_SENSORS"},
            VERY_HIGH = {"READ_EXTERNAL_STORAGE", "WRITE_EXTERNAL_STORAGE"}, SECURITY = {"KILL_BACKGROUND_PROCESSES"};

    static void installScored(String label, Object... classAndCount) {
        List<String> all = new ArrayList<>();
        for (int i = 0; i < classAndCount.length; i += 2)
            all.addAll(perms((String[]) classAndCount[i], (Integer) classAndCount[i + 1]));
        install("org.example." + label.replace(' ', '_'), label, 1, all.toArray(new String[0]));
    }

    @Test
    public void riskBandsAtTheirThresholds() throws Exception {
        // ten permissions each: the score is their weights' average (deprecated 1, low 5, medium 25,
        // Android 30, high 100, very high 400, security 1e9)
        installScored("score 5", LOW, 10);
        installScored("score 6", LOW, 8, MEDIUM, 1, DEPRECATED, 1);
        installScored("score 35", MEDIUM, 3, ANDROID, 6, HIGH, 1);
        installScored("score 36", MEDIUM, 1, ANDROID, 8, HIGH, 1);
        installScored("score 65", MEDIUM, 3, ANDROID, 6, VERY_HIGH, 1);
        installScored("score 66", MEDIUM, 1, ANDROID, 8, VERY_HIGH, 1);
        installScored("score 99", LOW, 2, ANDROID, 6, VERY_HIGH, 2);
        installScored("score 100", HIGH, 10);
        installScored("score 1e8", SECURITY, 1, LOW, 9);
        installScored("score 9e7", SECURITY, 1, LOW, 10); // eleven permissions
        installScored("score 0 of 3", LOW, 3); // under ten: 400 off the sum, floored at 0
        usageAccess(true);
        MainActivity activity = open("Apps by risks");
        ListView list = activity.findViewById(R.id.apps_list);
        View pbar = activity.findViewById(R.id.apps_pbar);
        await(() -> pbar.getVisibility() != View.VISIBLE && rows(list).size() == 11);
        Map<String, String> bands = new TreeMap<>();
        for (String row : rows(list))
            bands.put(row.split("\\|")[0], row.split("\\|")[2]);
        Map<String, String> expected = new TreeMap<>();
        String[] want = {"score 5", "Very low", "score 6", "Low", "score 35", "Low", "score 36", "Moderate",
                "score 65", "Moderate", "score 66", "High", "score 99", "High", "score 100", "Very High",
                "score 9e7", "Cost/spy risk", "score 1e8", "Security risk", "score 0 of 3", "Very low"};
        for (int i = 0; i < want.length; i += 2)
            expected.put(want[i], want[i + 1]);
        assertEquals(expected, bands);
    }

    @Test
    public void permissionCategoriesCountEachAppOnce() throws Exception {
        install("org.example.dialer", "Dialer", 1, "READ_PHONE_STATE", "CALL_PHONE", "READ_CONTACTS", "WRITE_CONTACTS");
        install("org.example.recorder", "Recorder", 1, "RECORD_AUDIO", "WRITE_EXTERNAL_STORAGE");
        install("org.example.launcher", "Launcher", 1, "SET_WALLPAPER", "CHANGE_WIFI_STATE", "INTERNET");
        install("org.example.map", "Map", 1, "ACCESS_FINE_LOCATION", "CAMERA");
        install("org.example.fit", "Fit", 1, "BODY_SENSORS", "READ_CALENDAR");
        install("org.example.chat", "Chat", 1, "READ_SMS", "RECEIVE_MMS", "READ_SOCIAL_STREAM");
        install("org.example.old", "Old", -1, "SEND_SMS", "CAMERA"); // not used this year
        install("org.example.browser", "Browser", 1, "INTERNET", "ACCESS_NETWORK_STATE");
        usageAccess(true);
        MainActivity activity = open("Apps by perms");
        ListView list = activity.findViewById(R.id.appsearch_list);
        View pbar = activity.findViewById(R.id.appsearch_pbar);
        await(() -> pbar.getVisibility() != View.VISIBLE && rows(list).size() == 12);
        // "phone" and "audio" count for Phone and Record alike
        assertEquals(Arrays.asList("Admin|Number of applications: 1", "Camera|Number of applications: 1",
                "Calendar|Number of applications: 1", "Contacts|Number of applications: 1",
                "Location/GPS|Number of applications: 1", "Message|Number of applications: 1",
                "Network|Number of applications: 2", "Phone|Number of applications: 2", "Record|Number of applications: 2",
                "Sensors|Number of applications: 1", "Storage|Number of applications: 1", "Web|Number of applications: 1"), rows(list));
        clickRow(list, 8);
        assertEquals(2, rows(activity.findViewById(R.id.show1_list)).size());
    }

    @Test
    public void appRefusedForTooManyPermissionsLeavesNoneToTheNext() throws Exception {
        String[] many = new String[201]; // one over the limit per app
        for (int i = 0; i < many.length; i++)
            many[i] = i == 0 ? "CAMERA" : "P" + i;
        install("org.example.hoarder", "Hoarder", 1, many);
        install("org.example.small", "Small", 2, "CAMERA", "INTERNET"); // stored next, in the refused one's slot
        usageAccess(true);
        MainActivity activity = open("Apps by perms");
        ListView list = activity.findViewById(R.id.appsearch_list);
        View pbar = activity.findViewById(R.id.appsearch_pbar);
        await(() -> pbar.getVisibility() != View.VISIBLE && rows(list).size() == 12);
        clickRow(list, 1);
        ListView apps = activity.findViewById(R.id.show1_list);
        assertTrue(rows(apps).get(0), rows(apps).get(0).startsWith("Small|"));
        clickRow(apps, 0);
        assertEquals(Arrays.asList("CAMERA", "INTERNET"), rows(activity.findViewById(R.id.show2_list)));
    }

    @Test
    public void usageAccessMissingAsksForItOnTheAppScreens() throws Exception {
        install("org.example.notes", "Notes", -1, "INTERNET"); // without access the device gives no usage stats
        usageAccess(false);
        usageAccessSettings();
        MainActivity activity = open("Apps by risks");
        View pbar = activity.findViewById(R.id.apps_pbar);
        await(() -> pbar.getVisibility() != View.VISIBLE);
        assertEquals(0, rows(activity.findViewById(R.id.apps_list)).size());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission for Applications Usage Stats", shadowOf(ask).getTitle());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowDialog.reset();
        ((Spinner) activity.findViewById(R.id.apps_spin)).setSelection(1, false); // All: asks again, loads nothing
        idle();
        assertEquals("Permission for Applications Usage Stats", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNotEquals(View.VISIBLE, pbar.getVisibility());

        activity = open("Apps by perms");
        ShadowDialog.reset();
        click(activity, R.id.spy_start);
        assertEquals("Permission to get applications usage not granted", ShadowToast.getTextOfLatestToast());
        assertEquals("Permission for Applications Usage Stats", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(0, rows(activity.findViewById(R.id.appsearch_list)).size());
    }
}

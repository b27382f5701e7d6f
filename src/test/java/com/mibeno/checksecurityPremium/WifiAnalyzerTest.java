/*
 * Tests the Wifi Analyzer screen under Robolectric on the Wi-Fi state that LoopbackDevice.wifi
 * sets up. It covers the live readings and their stop, the help toggle, the access point scan with
 * its permission and Enable WiFi prompts, comparing two access points, joining a network and the
 * signal bands. Each test builds a fresh MainActivity and picks the screen from the navigation
 * list. The helpers then click views, run the main looper and read texts, or read a gauge's speed
 * field by reflection. New readings come from changing the shadow WifiManager's connection info
 * and moving the looper clock 500 ms.
 */
package com.mibeno.checksecurityPremium;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.WifiScan.IsWifiConnected;
import com.mibeno.checksecurityPremium.WifiScan.setAccessPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiAnalyzerTest {
    private MainActivity activity;
    private WifiManager wifi;

    @Before
    public void device() throws Exception {
        // device() runs before each test, so every openAnalyzer builds its activity on the Wi-Fi
        // state set here.
        LoopbackDevice.wifi();
        // IsWifiConnected keeps the WifiManager of the first call (one a process on a device); each
        // test here has its own.
        ReflectionHelpers.setStaticField(IsWifiConnected.class, "wf", null);
    }

    private void openAnalyzer() {
        // setup() brings the activity to resumed; wifi is fetched after that, and the helpers
        // below change its shadow.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ListView nav = activity.findViewById(R.id.nav_list);
        // Every row whose item equals the label is clicked; a label that matches no row clicks
        // nothing.
        for (int i = 0; i < nav.getCount(); i++)
            if ("Wifi Analyzer".equals(nav.getItemAtPosition(i)))
                nav.performItemClick(null, i, i);
        // Runs the work the click posted; the first test reads -55 dBm straight after this,
        // without any clock advance.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private float gauge(int id) {
        // Reads the gauge's own speed field, which setSpeedAt keeps clamped between its minimum
        // and maximum.
        return (Float) ReflectionHelpers.getField(activity.findViewById(id), "speed");
    }

    /** The next reading of the analyzer, 500 ms later. */
    private void rssi(int dBm) {
        // Sets the new RSSI on the current WifiInfo and hands it back to the shadow, then moves
        // the clock 500 ms so the analyzer's next timed read sees it. For example, -40 then shows
        // as "-40.0 dBm" and as -40 on the gauge.
        android.net.wifi.WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setRssi(dBm);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private int colour(ListView list, int position) {
        // getView builds a fresh row; the colour is told apart by the drawable resource the
        // ImageView was created from, e.g. R.drawable.mybutton_green.
        View row = list.getAdapter().getView(position, null, list);
        return shadowOf(((ImageView) row.findViewById(R.id.wifi_item_col)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void analyzerShowsTheConnectionEvery500ms() {
        openAnalyzer();
        assertEquals("-55.0 dBm", text(R.id.wifi_sig_level));
        assertEquals("Good", text(R.id.wifi_sig_col));
        assertEquals("loopback", text(R.id.wifi_analyzer_ssid));
        assertEquals("2437 MHz", text(R.id.wifi_analyzer_freq));
        assertEquals("144 Mbps", text(R.id.wifi_analyzer_link));
        assertEquals("6", text(R.id.wifi_analyzer_channel));
        assertEquals(-55f, gauge(R.id.wifi_analyzer_speedmeter), 0);
        rssi(-40);
        assertEquals("-40.0 dBm", text(R.id.wifi_sig_level));
        assertEquals(-40f, gauge(R.id.wifi_analyzer_speedmeter), 0);

        // A second press while the readings still run only shows a toast.
        click(R.id.wifi_analyzer_refresh);
        assertEquals("Wifi analyser is already running", ShadowToast.getTextOfLatestToast());
        // Within an hour of looper time the readings have stopped and the gauge is back at 0.
        // Refresh then restarts them, and -75 is rated Poor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals(0f, gauge(R.id.wifi_analyzer_speedmeter), 0);
        click(R.id.wifi_analyzer_refresh);
        rssi(-75);
        assertEquals("Poor", text(R.id.wifi_sig_col));

        // The first press shows the help scroll view and hides the gauge; the second press shows
        // the gauge again.
        click(R.id.wifi_help);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi_analyzer_sv).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.wifi_analyzer_speedmeter).getVisibility());
        assertTrue(text(R.id.wifi_analyzer_help).startsWith("The Wifi Analyzer helps you"));
        click(R.id.wifi_help);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wifi_analyzer_speedmeter).getVisibility());
    }

    @Test
    public void scanListsTheOtherAccessPointsAndComparesOne() {
        openAnalyzer();
        click(R.id.wifi_scan);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Device location permission not granted"));
        assertEquals("Location permission", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        // Clears the permission dialog, so the null check after the compare sees only dialogs
        // shown later.
        ShadowDialog.reset();
        ListView list = activity.findViewById(R.id.wifi_scan_list);
        // Without the permission the scan fills nothing: the list has no adapter at all.
        assertEquals(null, list.getAdapter());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(R.id.wifi_scan_refresh);
        // With coarse location granted, the scan refresh button fills two rows. Row 0 is office at
        // -45 dBm on 5180 MHz, with its signal written as "dBm - MHz".
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("office", ((TextView) row.findViewById(R.id.wifi_item_ssid)).getText().toString());
        assertEquals("60:8B:0E:00:00:01", ((TextView) row.findViewById(R.id.wifi_item_mac)).getText().toString());
        assertEquals("-45 dBm - 5180 MHz", ((TextView) row.findViewById(R.id.wifi_item_signal)).getText().toString());
        assertEquals("Apple, Inc.", ((TextView) row.findViewById(R.id.wifi_item_vendor)).getText().toString());
        // -45 is at or above -50, so the row is green, as in signalThresholds.
        assertEquals(R.drawable.mybutton_green, colour(list, 0));

        // Row 1 compares the connected loopback at -55 with cafe at -80, one per meter. The
        // permission is held, so no dialog comes.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("loopback", text(R.id.wifi_comp_ap1));
        assertEquals("cafe", text(R.id.wifi_comp_ap2));
        assertEquals(-55f, gauge(R.id.wifi_comp_meter1), 0);
        assertEquals(-80f, gauge(R.id.wifi_comp_meter2), 0);
        assertEquals(null, ShadowDialog.getLatestDialog());
        click(R.id.wifi_comp_back);
        // the permission withdrawn meanwhile: comparing asks for it again
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ((ListView) activity.findViewById(R.id.wifi_scan_list)).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Location permission", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        click(R.id.wifi_comp_back);
        click(R.id.wifi_scan_signal);
        assertEquals("loopback", text(R.id.wifi_analyzer_ssid));
    }

    @Test
    public void scanOffersToTurnWifiOnWhenNotConnected() {
        // With no active network and Wi-Fi off, the scan offers an Enable WiFi dialog. Its
        // positive button turns Wi-Fi on, and the list then fills with the same two rows.
        shadowOf(activityConnectivity()).setActiveNetworkInfo(null);
        openAnalyzer();
        wifi.setWifiEnabled(false);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(R.id.wifi_scan);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enable WiFi", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifi.isWifiEnabled());
        assertEquals(2, ((ListView) activity.findViewById(R.id.wifi_scan_list)).getAdapter().getCount());
    }

    /** A network joined by name and passphrase: both go to Wi-Fi in quotes, as plain text. */
    @Test
    public void joinsANetworkByNameAndPassphrase() throws Exception {
        openAnalyzer();
        setAccessPoint ap = new setAccessPoint();
        ap.passContext(activity.getApplicationContext());
        // No looper step runs before the asserts, so the configuration must already be added when
        // connectAP returns.
        ap.connectAP("office", "correct horse");
        WifiConfiguration config = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"office\"", config.SSID);
        assertEquals("\"correct horse\"", config.preSharedKey);
    }

    /**
     * Goes through RuntimeEnvironment's application, so it works before openAnalyzer has made an
     * activity.
     */
    private ConnectivityManager activityConnectivity() {
        return (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Poor below -70 dBm, Good below -50, Excellent from -50: the badge and the scan colours. */
    @Test
    public void signalThresholds() {
        openAnalyzer();
        int[] dBm = {-71, -70, -51, -50};
        String[] badge = {"Poor", "Good", "Good", "Excellent"};
        // Boundaries traced: -71 is Poor, -70 and -51 are Good, and -50 is Excellent, each read
        // after its own 500 ms step.
        for (int i = 0; i < dBm.length; i++) {
            rssi(dBm[i]);
            assertEquals(badge[i], text(R.id.wifi_sig_col));
        }
        // At 0 dBm the level prints without a decimal and the badge is empty.
        rssi(0);
        assertEquals("0 dBm", text(R.id.wifi_sig_level));
        assertEquals("", text(R.id.wifi_sig_col));

        // Four scan results at the same four levels on 2412 MHz check that the list colours follow
        // the same bands.
        shadowOf(wifi).setScanResults(java.util.Arrays.asList(
                org.robolectric.shadows.ShadowScanResult.newInstance("a", "02:00:00:00:00:0a", "", -71, 2412),
                org.robolectric.shadows.ShadowScanResult.newInstance("b", "02:00:00:00:00:0b", "", -70, 2412),
                org.robolectric.shadows.ShadowScanResult.newInstance("c", "02:00:00:00:00:0c", "", -51, 2412),
                org.robolectric.shadows.ShadowScanResult.newInstance("d", "02:00:00:00:00:0d", "", -50, 2412)));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        click(R.id.wifi_scan);
        ListView list = activity.findViewById(R.id.wifi_scan_list);
        // In the scan list Poor is red, Good is yellow and Excellent is green.
        int[] expected = {R.drawable.mybutton_red, R.drawable.mybutton_yellow, R.drawable.mybutton_yellow, R.drawable.mybutton_green};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], colour(list, i));
        assertEquals("", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.wifi_item_vendor)).getText().toString());
    }
}

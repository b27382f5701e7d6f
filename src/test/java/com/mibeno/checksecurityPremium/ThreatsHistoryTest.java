/*
 * Tests the threats-history screens of MainActivity, using NetstatTest's static helpers to open
 * drawer entries, idle, wait and read list rows as word lists. history() overwrites the app's
 * threats-history file before a screen reads it. The tests cover the empty message, refresh and
 * the delete dialog. They also cover how history lines become rows and icons, and the details
 * screen's lookup fields and map position. Finally they check the details buttons that lead to the
 * traceroute, DNS and netstat screens and to the system app-details settings.
 */
package com.mibeno.checksecurityPremium;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.mibeno.checksecurityPremium.DNS.DNSFragment_Ext;
import com.mibeno.checksecurityPremium.Netstat.NetstatFragment1;
import com.mibeno.checksecurityPremium.ThreatsHistory.ThreatHistoryDetailsFragment;
import com.mibeno.checksecurityPremium.ThreatsHistory.ThreatsHistoryFragment;
import com.mibeno.checksecurityPremium.Traceroute.Traceroute_Ext_Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import static com.mibeno.checksecurityPremium.NetstatTest.idle;
import static com.mibeno.checksecurityPremium.NetstatTest.open;
import static com.mibeno.checksecurityPremium.NetstatTest.rows;
import static com.mibeno.checksecurityPremium.NetstatTest.shown;
import static com.mibeno.checksecurityPremium.NetstatTest.text;
import static com.mibeno.checksecurityPremium.NetstatTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThreatsHistoryTest {
    /**
     * The app's own package, used in the app column of history lines, as the package given an
     * icon, and in the expected settings URI.
     */
    private static final String APP = "com.mibeno.checksecurityPremium";

    /**
     * FileWriter without append replaces the whole file, writing one line per argument, each
     * ending in a newline. With no arguments the file is left empty but present.
     */
    static File history(String... lines) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), GlobalData.threatsHistory);
        try (FileWriter out = new FileWriter(file)) {
            for (String line : lines)
                out.write(line + "\n");
        }
        return file;
    }

    @Test
    public void threatsHistoryListsRefreshesDeletesAfterConfirmationAndOpensDetails() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), GlobalData.threatsHistory);
        // The result is ignored because the file may not exist yet; either way the screen then
        // opens with no history.
        file.delete();
        MainActivity activity = open("Threats history");
        assertEquals("Threats history", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thist_msg).getVisibility());
        assertEquals("No threats detected", text(activity, R.id.thist_msg));

        // The second line has no app column, and only the first row's four columns are checked.
        history("test-malware-local 127.0.0.2 2024-05-01-10:15 " + APP, "127.0.0.4 127.0.0.4 2024-05-02-11:00");
        activity.findViewById(R.id.thist_back).performClick();   // refresh
        ListView list = activity.findViewById(R.id.thist_list);
        assertEquals(Arrays.asList("test-malware-local", "127.0.0.2", "2024-05-01-10:15", APP), rows(list).get(0));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.thist_msg).getVisibility());

        activity.findViewById(R.id.thist_status_spinner).performClick();   // bin
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(file.exists());
        // Position 1 is the second line, so the details screen must show 127.0.0.4.
        list.performItemClick(null, 1, 1);
        idle();
        assertTrue(shown(activity) instanceof ThreatHistoryDetailsFragment);
        // The details fields are filled after the fragment appears, hence the wait before reading
        // the IP.
        waitFor(() -> text(activity, R.id.thist_info_ip).length() > 0);
        assertEquals("127.0.0.4", text(activity, R.id.thist_info_ip));
        activity.findViewById(R.id.thist_info_back).performClick();
        idle();

        list = activity.findViewById(R.id.thist_list);
        activity.findViewById(R.id.thist_status_spinner).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(file.exists());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thist_msg).getVisibility());
    }

    @Test
    public void historyLinesNeedNameIpAndDateThenAnOptionalApp() throws Exception {
        history("127.0.0.9 2024-05-01-10:15",                       // two words: skipped
                "test-botnet-host-local 127.0.0.3 2024-05-01-10:16",  // no app
                "test-malware-local 127.0.0.2 2024-05-01-10:17 " + APP,
                "test-malware-local 127.0.0.2 2024-05-01-10:18 Process-number:-0");
        ColorDrawable icon = new ColorDrawable(Color.RED);   // the icon the device holds for this app
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(APP, icon);
        MainActivity activity = open("Threats history");
        ListView list = activity.findViewById(R.id.thist_list);
        List<List<String>> rows = rows(list);
        // The two-word line is dropped, leaving three rows of four columns in file order.
        assertEquals(3, rows.size());
        assertEquals(Arrays.asList("test-botnet-host-local", "127.0.0.3", "2024-05-01-10:16", "Unknown application"), rows.get(0));
        assertEquals(APP, rows.get(1).get(3));
        // Hyphens in the app column become spaces: "Process-number:-0" shows as "Process number:
        // 0".
        assertEquals("Process number: 0", rows.get(2).get(3));
        // Position 1 is the row whose app is APP, so its icon must be the drawable set on the
        // package manager above.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(icon, ((ImageView) row.findViewById(R.id.thist_item_icon)).getDrawable());
        // A fragment built directly reads the same file. Its app array holds null for the line
        // without an app, while the list shows "Unknown application" there.
        ThreatsHistoryFragment data = new ThreatsHistoryFragment(activity);
        data.initMainThreatsHistory();
        assertEquals(3, data.getCountThreats());
        assertEquals("127.0.0.3", data.getMalwareIP()[0]);
        assertNull(data.getMalwareApp()[0]);

        // a second screen's list leaves this one its own rows
        history("test-malware-local 127.0.0.2 2024-05-02-09:00");
        // A second screen opened on a rewritten file shows one row, and the first list's rows must
        // stay exactly as before.
        ListView other = open("Threats history").findViewById(R.id.thist_list);
        assertEquals(1, other.getAdapter().getCount());
        assertEquals(rows, rows(list));
    }

    @Test
    public void threatDetailsShowTheLookupAndOpenTheToolsForTheIp() throws Exception {
        history("test-malware-local 127.0.0.2 2024-05-01-10:15 " + APP);
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.2"));
             Socket client = new Socket("127.0.0.2", server.getLocalPort())) {
            MainActivity activity = open("Threats history");
            ((ListView) activity.findViewById(R.id.thist_list)).performItemClick(null, 0, 0);
            idle();
            // The organisation field is the one waited on before the other lookup fields are
            // checked.
            waitFor(() -> text(activity, R.id.thist_info_org).length() > 0);
            assertEquals("127.0.0.2", text(activity, R.id.thist_info_ip));
            assertEquals("France / Lyon", text(activity, R.id.thist_info_country));
            assertEquals("test-malware-local", text(activity, R.id.thist_info_name));
            assertEquals("router.test", text(activity, R.id.thist_info_host));
            assertEquals("AS64501 Test Transit", text(activity, R.id.thist_info_org));
            // A one-element array lets the map callback hand back the camera target. The idle that
            // follows delivers the callback, and the target must match the looked-up position
            // within 1e-6.
            LatLng[] camera = new LatLng[1];
            ((MapView) activity.findViewById(R.id.thist_info_mapView)).getMapAsync(map -> camera[0] = map.getCameraPosition().target);
            idle();
            assertEquals(45.7640, camera[0].latitude, 1e-6);
            assertEquals(4.8357, camera[0].longitude, 1e-6);

            activity.findViewById(R.id.thist_info_tr).performClick();
            idle();
            assertTrue(shown(activity) instanceof Traceroute_Ext_Fragment);
            // The traceroute screen receives the threat's IP as its "ip" argument.
            assertEquals("127.0.0.2", shown(activity).getArguments().getString("ip"));
            activity.findViewById(R.id.trt_ext_back).performClick();
            idle();

            activity.findViewById(R.id.thist_info_whois).performClick();
            idle();
            assertTrue(shown(activity) instanceof DNSFragment_Ext);
            // The whois button passes the name column, not the IP, as the DNS screen's "domain".
            assertEquals("test-malware-local", shown(activity).getArguments().getString("domain"));
            activity.findViewById(R.id.dns_ext_back).performClick();
            idle();

            activity.findViewById(R.id.thist_info_ns).performClick();
            idle();
            assertTrue(shown(activity) instanceof NetstatFragment1);
            ListView sockets = activity.findViewById(R.id.ns1_list);
            for (List<String> row : rows(sockets))
                assertTrue(row.get(2).startsWith("Dst IP/Port: 127.0.0.2  -  "));
            assertTrue(NetstatTest.rowWith(sockets, "Dst IP/Port: 127.0.0.2  -  " + server.getLocalPort()) >= 0);
            activity.findViewById(R.id.ns1_back).performClick();
            idle();

            activity.findViewById(R.id.thist_info_app).performClick();
            // The app button starts the system app-details settings for the package in the history
            // line.
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals("package:" + APP, settings.getDataString());
        }
    }
}

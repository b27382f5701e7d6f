/*
 * Robolectric tests for the Geo espionage screen in netstat mode, built on NetstatTest's helpers
 * for opening screens, idling, polling and reading list rows. Real server sockets are bound to
 * several loopback addresses, and client sockets connected to them give the screen live sessions
 * to find when it polls. The private helpers read the country list as "country NN%" strings,
 * switch screens by drawer label, and open one country's session details. One test checks that
 * leaving the screen ends a polling run. The other follows a run through the country shares, the
 * malware flag, the per-session details and the threats history entry it leaves.
 */
package com.mibeno.checksecurityPremium;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.mibeno.checksecurityPremium.ThreatsHistory.ThreatsHistoryFragment1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import static com.mibeno.checksecurityPremium.NetstatTest.idle;
import static com.mibeno.checksecurityPremium.NetstatTest.open;
import static com.mibeno.checksecurityPremium.NetstatTest.rows;
import static com.mibeno.checksecurityPremium.NetstatTest.shown;
import static com.mibeno.checksecurityPremium.NetstatTest.text;
import static com.mibeno.checksecurityPremium.NetstatTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GeoEspionageNetstatTest {

    /** country -> "NN%" of the rows listed. */
    private static List<String> countries(MainActivity activity) {
        // Joins the first two cells of each cspy_list row, country and percentage, with a space,
        // so callers can match a "Country " prefix and parse the trailing number.
        List<String> shares = new ArrayList<>();
        for (List<String> row : rows(activity.findViewById(R.id.cspy_list)))
            shares.add(row.get(0) + " " + row.get(1));
        return shares;
    }

    private static boolean listed(MainActivity activity, String country) {
        // Matching on the name plus a space keeps a shorter name from matching a longer one:
        // "Niger " does not match "Nigeria 10%".
        for (String share : countries(activity))
            if (share.startsWith(country + " "))
                return true;
        return false;
    }

    private static Socket connect(ServerSocket server) throws Exception {
        // The server's backlog completes the TCP connection without any accept() call, so the
        // session exists as soon as this returns.
        return new Socket(server.getInetAddress(), server.getLocalPort());
    }

    private static void show(MainActivity activity, String screen) {
        ListView nav = activity.findViewById(R.id.nav_list);
        // Clicks every entry whose label equals the screen name, and does nothing if no label
        // matches; the idle afterwards runs the screen change.
        for (int i = 0; i < nav.getCount(); i++)
            if (screen.equals(nav.getItemAtPosition(i)))
                nav.performItemClick(null, i, i);
        idle();
    }

    private static void openDetails(MainActivity activity, String country) {
        // The index comes from the same row order that countries() reads, so it is also the list
        // position to click. If the country is not listed, nothing is clicked and the assertion
        // below fails.
        List<String> shares = countries(activity);
        for (int i = 0; i < shares.size(); i++)
            if (shares.get(i).startsWith(country + " "))
                ((ListView) activity.findViewById(R.id.cspy_list)).performItemClick(null, i, i);
        idle();
        assertEquals(country, text(activity, R.id.cspyd_country));
    }

    @Test
    public void leavingTheScreenEndsThePollingRun() throws Exception {
        MainActivity activity = open("Geo espionage");
        activity.findViewById(R.id.cspy_start).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cspy_stop).getVisibility());
        // Going to another screen and back must leave the Geo screen in its idle state, with start
        // shown, stop hidden and the traffic checkbox available again.
        show(activity, "Netstat");
        show(activity, "Geo espionage");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cspy_start).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cspy_stop).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cspy_cbTraffic).getVisibility());
    }

    @Test
    public void geoEspionageNetstatModeSharesConnectionsByCountryAndFlagsMalware() throws Exception {
        // Removing the stored threats history means the first history row checked at the end can
        // only come from this run.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), GlobalData.threatsHistory).delete();
        // Port 0 lets the system pick a free port, with a backlog of 5. Only two servers get a
        // connection at first; the third is connected later to test polling.
        try (ServerSocket lyon = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.2"));        // listed malware, FR
             ServerSocket frankfurt = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.10"));  // DE
             ServerSocket ashburn = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.20"));    // US
             Socket a = connect(lyon); Socket b = connect(frankfurt)) {
            MainActivity activity = open("Geo espionage");
            assertEquals("Geo espionage", activity.getTitle().toString());
            ((Spinner) activity.findViewById(R.id.cspy_spinner)).setSelection(0);   // 20 sec
            idle();
            activity.findViewById(R.id.cspy_start).performClick();
            // Polls until both connected countries appear in the list.
            waitFor(() -> listed(activity, "France") && listed(activity, "Germany"));
            waitFor(() -> "Malware detected!".equals(text(activity, R.id.cspy_malware_txt)));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.cspy_malware).getVisibility());
            assertTrue(text(activity, R.id.cspy_nb_pkts).endsWith(" new IP sessions"));
            int total = 0;
            for (String share : countries(activity))
                total += Integer.parseInt(share.replaceAll(".* (\\d+)%$", "$1"));
            assertEquals(100, total);

            try (Socket c = connect(ashburn)) {   // seen at the next poll, 20 s later
                // The longer limit covers a whole polling interval, since the new session only
                // shows up at the next poll.
                waitFor(60, () -> listed(activity, "United States"));
            }
            activity.findViewById(R.id.cspy_stop).performClick();
            // After stop, the counter no longer says " new IP sessions" but only ends with "
            // sessions".
            assertTrue(text(activity, R.id.cspy_nb_pkts).endsWith(" sessions"));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.cspy_start).getVisibility());

            openDetails(activity, "France");
            List<List<String>> details = rows(activity.findViewById(R.id.cspyd_list));
            // The header count must equal the number of detail rows listed.
            assertEquals(details.size() + " sessions", text(activity, R.id.cspyd_sessions));
            boolean malware = false;
            for (int i = 0; i < details.size(); i++) {
                List<String> row = details.get(i);   // "Application: ...", ip, label
                assertTrue(row.get(0).startsWith("Application: "));
                ListView list = activity.findViewById(R.id.cspyd_list);
                // Each row view is built straight from the adapter, so every position is checked
                // even if it is not laid out on screen, and each must carry an app logo.
                assertNotNull(((ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.sbc_ns_app_logo)).getDrawable());
                // At least one row must pair the malware address with its label; the flag only
                // collects the result, and it is checked after the loop.
                malware |= row.get(1).equals("127.0.0.2") && row.get(2).equals("test-malware-local");
                // Rows for the device's own address must report that no malware was found.
                if (row.get(1).equals("127.0.0.1"))
                    assertEquals("No malware found", row.get(2));
                // each row opens the details of its own address and threat
                ((ListView) activity.findViewById(R.id.cspyd_list)).performItemClick(null, i, i);
                idle();
                // The info fields are filled after the click, so the test waits for the IP before
                // comparing it with the row.
                waitFor(() -> text(activity, R.id.thist_info_ip).length() > 0);
                assertEquals(row.get(1), text(activity, R.id.thist_info_ip));
                assertEquals(row.get(2), text(activity, R.id.thist_info_name));
                // Goes back to the details list so the next row can be clicked.
                activity.findViewById(R.id.thist_info_back).performClick();
                idle();
            }
            assertTrue(malware);

            // another country's details keep the first list's rows its own
            ListView france = activity.findViewById(R.id.cspyd_list);
            activity.findViewById(R.id.cspyd_back).performClick();
            idle();
            openDetails(activity, "Germany");
            // The France list view is compared after Germany's details have been opened, so
            // Germany's data must not have replaced the old list's rows.
            assertEquals(details, rows(france));

            activity.findViewById(R.id.cspyd_back).performClick();
            idle();
            // The malware banner must lead to the threats history, whose first entry is the name
            // and address recorded during this run.
            activity.findViewById(R.id.cspy_malware).performClick();
            idle();
            assertTrue(shown(activity) instanceof ThreatsHistoryFragment1);
            List<String> entry = rows(activity.findViewById(R.id.thist_list)).get(0);
            assertEquals("test-malware-local", entry.get(0));
            assertEquals("127.0.0.2", entry.get(1));
        }
    }
}

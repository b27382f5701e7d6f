/*
 * UI test of the Netstat screen against real loopback sockets, together with static helpers that
 * open a drawer screen, idle the main looper, poll for a condition and read list rows as plain
 * texts. The test checks the row texts, that the list changes only on refresh, the state filter
 * spinner, the help panel, and that clicking a row opens the threat details for its destination.
 * rows and rowWith turn each adapter row into the texts of its TextViews, so assertions address
 * fields by their position in that list.
 */
package com.mibeno.checksecurityPremium;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.ThreatsHistory.ThreatHistoryDetailsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetstatTest {

    /**
     * Builds a new MainActivity each time, then clicks every drawer entry whose item equals the
     * label.
     */
    static MainActivity open(String screen) throws Exception {
        LoopbackDevice.wifi();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView nav = activity.findViewById(R.id.nav_list);
        for (int i = 0; i < nav.getCount(); i++)
            if (screen.equals(nav.getItemAtPosition(i)))
                nav.performItemClick(null, i, i);
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (at most 20 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(20, condition);
    }

    /**
     * Polls seconds × 20 times, 50 ms apart; 20 s gives 400 polls. The final assertion fails the
     * test if the condition still does not hold.
     */
    static void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns whatever fragment is currently in the content frame.
     */
    static Fragment shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The texts of each row of a list, as its adapter draws them. */
    static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getAdapter().getView(i, null, list), texts);
            rows.add(texts);
        }
        return rows;
    }

    /**
     * TextView subclasses such as buttons are collected too, and a ViewGroup is searched through
     * all of its children recursively.
     */
    private static void collect(View v, List<String> texts) {
        if (v instanceof TextView)
            texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), texts);
    }

    /**
     * Matches one whole text exactly and returns the first matching row, or -1 if there is none.
     */
    static int rowWith(ListView list, String text) {
        List<List<String>> rows = rows(list);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).contains(text))
                return i;
        return -1;
    }

    @Test
    public void netstatListsFiltersRefreshesAndOpensTheDestination() throws Exception {
        // The third Socket constructor throws if nothing accepts on loopback port 80, so the test
        // needs a listener there.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
             Socket client = new Socket("127.0.0.1", server.getLocalPort());
             Socket web = new Socket("127.0.0.1", 80)) {
            MainActivity activity = open("Netstat");
            assertEquals("Netstat", activity.getTitle().toString());
            ListView list = activity.findViewById(R.id.ns_list);
            // Row texts put the address and port on one line, separated by two spaces, a dash and
            // two spaces.
            List<String> row = rows(list).get(rowWith(list, "Src IP/Port: 127.0.0.1  -  " + client.getLocalPort()));
            assertEquals("Dst IP/Port: 127.0.0.1  -  " + server.getLocalPort(), row.get(2));
            assertEquals("ESTABLISHED", row.get(4));
            row = rows(list).get(rowWith(list, "Src IP/Port: 127.0.0.1  -  " + web.getLocalPort()));
            // The port-80 connection is shown in the IPv6 TCP table with the service name for that
            // port.
            assertEquals("IPv6 TCP - HTTP", row.get(3));

            // A connection opened after the screen was built is absent until the refresh button
            // reads the tables again.
            try (Socket later = new Socket("127.0.0.1", server.getLocalPort())) {
                assertEquals(-1, rowWith(list, "Src IP/Port: 127.0.0.1  -  " + later.getLocalPort()));
                activity.findViewById(R.id.ns_refresh).performClick();
                assertTrue(rowWith(list, "Src IP/Port: 127.0.0.1  -  " + later.getLocalPort()) >= 0);
            }

            ((Spinner) activity.findViewById(R.id.ns_status_spinner)).setSelection(2);   // LISTEN
            idle();
            // After filtering, every remaining row has the LISTEN state: the listener is still
            // there and the established client row is gone.
            for (List<String> r : rows(list))
                assertEquals("LISTEN", r.get(4));
            assertTrue(rowWith(list, "Src IP/Port: 127.0.0.1  -  " + server.getLocalPort()) >= 0);
            assertEquals(-1, rowWith(list, "Src IP/Port: 127.0.0.1  -  " + client.getLocalPort()));

            // The help button toggles between the help panel and the list.
            activity.findViewById(R.id.ns_help).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ns_sv_help).getVisibility());
            assertTrue(text(activity, R.id.ns_help_txt).startsWith("The Netstat function"));
            activity.findViewById(R.id.ns_help).performClick();
            assertEquals(View.VISIBLE, list.getVisibility());

            ((Spinner) activity.findViewById(R.id.ns_status_spinner)).setSelection(1);   // ESTABLISHED
            idle();
            int pos = rowWith(list, "Src IP/Port: 127.0.0.1  -  " + client.getLocalPort());
            // Clicking an established row opens the threat details for its destination. Those
            // details are filled asynchronously, so the test waits for the organisation field.
            list.performItemClick(null, pos, pos);
            idle();
            assertTrue(shown(activity) instanceof ThreatHistoryDetailsFragment);
            waitFor(() -> text(activity, R.id.thist_info_org).length() > 0);
            assertEquals("127.0.0.1", text(activity, R.id.thist_info_ip));
            assertEquals("AS64500 Loopback Networks", text(activity, R.id.thist_info_org));
        }
    }
}

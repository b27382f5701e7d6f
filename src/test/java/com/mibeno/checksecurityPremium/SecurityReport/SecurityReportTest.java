/*
 * Drives the Security report screen over results left by other screens: a discovery scan of
 * loopback listeners, the Misc backup questionnaire, and values written straight into ValueModule.
 * It then checks the summary texts, their background colours, each detail panel, the SANS port
 * page and the body of the mail that Send starts. report() goes through another drawer screen
 * first so the report is built again and picks up values changed since. The threshold test steps
 * speed and ping through boundary values, and the backup test adds one questionnaire answer per
 * round, keeping the earlier answers.
 */
package com.mibeno.checksecurityPremium.SecurityReport;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.Discovery.DiscoverTest;
import com.mibeno.checksecurityPremium.LoopbackDevice;
import com.mibeno.checksecurityPremium.MainActivity;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.ValueModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;

import static com.mibeno.checksecurityPremium.Screens.go;
import static com.mibeno.checksecurityPremium.Screens.open;
import static com.mibeno.checksecurityPremium.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecurityReportTest {
    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The cast assumes the view's background is a plain colour; any other drawable makes it throw.
     */
    private static int colour(MainActivity a, int id) {
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    private static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper runs the work the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the report anew, coming from another screen. */
    private static void report(MainActivity a) {
        // Leaving for another screen and coming back rebuilds the report from the current values.
        go(a, "Widget (espionage)");
        go(a, "Security report");
    }

    private static String sendMail(MainActivity a) {
        click(a, R.id.sec_send);
        // Send starts a chooser; the mail intent sits in its EXTRA_INTENT, and the body is that
        // intent's EXTRA_TEXT. Each call reads the most recently started activity.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void reportOfTheOtherScreensMailedInOrder() throws Exception {
        MainActivity a;
        try (ServerSocket s1 = new ServerSocket(5900, 5, InetAddress.getByName("127.0.0.30"));
             ServerSocket s2 = new ServerSocket(3389, 5, InetAddress.getByName("127.0.0.30"));
             ServerSocket s3 = new ServerSocket(3389, 5, InetAddress.getByName("127.0.0.31"));
             ServerSocket s4 = new ServerSocket(9100, 5, InetAddress.getByName("127.0.0.30"))) {
            a = DiscoverTest.discover();
            a.findViewById(R.id.disc_scanall).performClick();
            final View discovery = a.findViewById(R.id.disc_discovery);
            waitFor(60, () -> discovery.getVisibility() == View.VISIBLE);
        }
        go(a, "Misc");
        click(a, R.id.misc_backup);
        // Answering yes to a network solution makes the backup panel list "Dedicated device"
        // later.
        click(a, R.id.bacyes_net);
        ValueModule vm = new ValueModule();
        vm.setDownlink("40.0");
        vm.setUplink("60.00");
        vm.setAveragePing(25);
        vm.setPortscan(1); // a single port scan of the LAN router: no open port
        vm.setDevice_type(1);
        vm.setPhish(2);
        vm.setPhishUser("bob@example.org");
        go(a, "Security report");

        // All summary values come from what the earlier screens and the setters left behind.
        assertEquals("Scan Finished", text(a, R.id.sec_allscan_res));
        assertEquals("40.0 Mbps down\n60.00 Mbps up", text(a, R.id.sec_speed_txt));
        assertEquals("25 ms", text(a, R.id.sec_ping_txt));
        click(a, R.id.sec_allscan);
        click(a, R.id.sec_scanall_results);
        String devices = text(a, R.id.sec_text5);
        int dev = devices.indexOf("   127.0.0.30\n\n\nPorts open:\n");
        assertTrue(devices, dev >= 0 && dev < devices.indexOf("3389  -  ", dev) && devices.indexOf("3389  -  ", dev) < devices.indexOf("5900  -  ", dev));
        click(a, R.id.sec_scanall_topports);
        String top = text(a, R.id.sec_text51);
        // The top-ports list must include 3389 and contain no entry for port 0.
        assertTrue(top, top.contains("Port:   3389 - ") && !top.contains("Port:   0 "));
        click(a, R.id.sec_scanall_analyze);
        String analysis = text(a, R.id.sec_text6);
        assertTrue(analysis.contains("127.0.0.30 - 127.0.0.30\n"));
        assertTrue(analysis, analysis.contains("3389  5900  ") && !analysis.contains("  0  "));
        // six open ports (with the stand-ins' 80, 443 and 8080) are too many
        assertTrue(analysis, analysis.contains("127.0.0.30 - 127.0.0.30\nYou have scanned a device such as a PC, a phone, a tablet or others...\nThere are too many ports open."));
        click(a, R.id.sec_portscan);
        assertTrue(text(a, R.id.sec_text2), text(a, R.id.sec_text2).startsWith("You have scanned the router with the IP address facing your network."));
        click(a, R.id.sec_phish);
        assertTrue(text(a, R.id.sec_text4), text(a, R.id.sec_text4).contains("bob@example.org"));
        click(a, R.id.sec_backup);
        assertTrue(text(a, R.id.sec_backup_recommendation).contains("chosen the following solution:\n   -Dedicated device\n"));

        // a port number opens its SANS page
        EditText port = a.findViewById(R.id.sec_port);
        port.setText("3389");
        // Pressing Enter in the port field loads the SANS page for that port into the web view.
        port.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("https://isc.sans.edu/port.html?port=3389", shadowOf((WebView) a.findViewById(R.id.sans)).getLastLoadedUrl());
        click(a, R.id.sec_back);
        // Back returns from the web view to the report's scroll view.
        assertEquals(View.VISIBLE, a.findViewById(R.id.sec_sv).getVisibility());

        String mail = sendMail(a);
        String[] order = {"SPEED TEST", "PING TEST", "SCAN ALL DEVICES", "Top Common Ports", "Ports Analysis",
                "PORTS SCANNING TEST\n\nYou have scanned the router with the IP address facing your network.", "PHISHING TEST", "BACKUP"};
        // Each search starts at the previous match, so every section must appear after the one
        // before it in the mail.
        for (int i = 0, at = 0; i < order.length; i++)
            assertTrue(order[i], (at = mail.indexOf(order[i], at)) >= 0);
        // The first and last positions being equal means the top-ports section is written only
        // once.
        assertEquals(mail.indexOf("Top Common Ports"), mail.lastIndexOf("Top Common Ports"));
        // A second Send gives a body of the same length, so sending again does not append to the
        // earlier text.
        assertEquals(mail.length(), sendMail(a).length());
    }

    @Test
    public void speedAndPingLevelsAtTheirThresholds() throws Exception {
        LoopbackDevice.wifi();
        MainActivity a = open("Security report");
        ValueModule vm = new ValueModule();
        vm.setSpeed(100);
        // Rows hold the downlink, the expected colour and a phrase of the detail text. With speed
        // 100, colour changes between 33 and 34 (red to yellow) and between 66 and 67 (yellow to
        // green). The text changes below 30 and again at 70, and 0 counts as not tested.
        Object[][] speeds = {{"0", Color.LTGRAY, "You did not go through the speed test"}, {"29", Color.RED, "quite low"},
                {"30", Color.RED, "very good"}, {"33", Color.RED, "very good"}, {"34", Color.YELLOW, "very good"},
                {"66", Color.YELLOW, "very good"}, {"67", Color.GREEN, "very good"}, {"69", Color.GREEN, "very good"},
                {"70", Color.GREEN, "excellent"}};
        for (Object[] s : speeds) {
            vm.setDownlink((String) s[0]);
            report(a);
            assertEquals((String) s[0], s[1], colour(a, R.id.sec_speed_txt));
            click(a, R.id.sec_speed);
            assertTrue(s[0] + " " + text(a, R.id.sec_text), text(a, R.id.sec_text).contains((String) s[2]));
        }
        // A ping of −1 counts as not tested, and 0 is red with "did not go through". Green runs up
        // to 120 ms, yellow from 121 to 220, and red from 221.
        Object[][] pings = {{-1, Color.LTGRAY, "You did not go through the ping test"}, {0, Color.RED, "did not go through"},
                {120, Color.GREEN, "Excellent"}, {121, Color.YELLOW, "Medium"}, {220, Color.YELLOW, "Medium"}, {221, Color.RED, "Poor"}};
        for (Object[] p : pings) {
            vm.setAveragePing((Integer) p[0]);
            report(a);
            assertEquals(p[0] + "", p[1], colour(a, R.id.sec_ping_txt));
            click(a, R.id.sec_ping);
            assertTrue(text(a, R.id.sec_text1).contains((String) p[2]));
        }
    }

    @Test
    public void backupLevelsFromTheQuestionnaire() throws Exception {
        LoopbackDevice.wifi();
        MainActivity a = open("Security report");
        int[] yes = {R.id.bacno_what, R.id.bacyes_what, R.id.bacyes_net, R.id.bacyes_cloud, R.id.bacyes_intdisk,
                R.id.bacyes_usbdisk, R.id.bacno_cloud, R.id.bacyes_extdisk, R.id.bacno_net};
        String[] advice = {null, "You have not made any choice", "The best choice is the dedicated device",
                "The key choice is the dedicated device solution. The Cloud", "The internal disk is a pointless solution",
                "The USB disk and the Cloud are just there",
                "solution:\n   -Dedicated device\n   -USB disk\n   -Internal disk\n\nThe key choice is the dedicated device solution. The USB disk is just there",
                "You probably don't need the USB disk",
                "solution:\n   -External disk\n   -USB disk\n   -Internal disk\n\nThe choice of the external disk is a good solution but requires a strong routine or a software to facilitate schedule of the backups. The USB disk is just there"};
        for (int i = 0; i < yes.length; i++) {
            go(a, "Misc");
            click(a, R.id.misc_backup);
            click(a, yes[i]);
            go(a, "Security report");
            click(a, R.id.sec_backup);
            String rec = text(a, R.id.sec_backup_recommendation);
            // The first round answers only "no" to what to back up.
            if (i == 0) {
                // all answers "no": no advice, no backup section in the mail
                assertEquals(View.GONE, a.findViewById(R.id.sec_backup_recommendation).getVisibility());
                assertFalse(sendMail(a).contains("BACKUP"));
                continue;
            }
            assertTrue(rec, rec.contains(advice[i]));
            // The praise shows only after a solution has been chosen. In round 1 "what" is yes but
            // nothing is chosen yet, so it is absent.
            assertEquals(i > 1, rec.contains("Well done! You have thought about what to backup."));
        }
    }
}

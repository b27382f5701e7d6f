/*
 * Robolectric tests that drive the Traffic inspection and Geo espionage screens of MainActivity
 * end to end. Each test opens a screen through the navigation list, grants the VPN consent, starts
 * the requested VpnService by hand and has TunDevice exchange TCP or UDP traffic through the
 * running capture. After the service is stopped and destroyed, the tests wait for background work
 * to finish and read the lists, counters and dialogs from the views. The fields controller,
 * activity and service carry state from open() through consentAndStartService() to stop(), and
 * tearDown destroys a service that a failed test left running.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.mibeno.checksecurityPremium.GetInternetHostInfo;
import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.LoopbackDevice;
import com.mibeno.checksecurityPremium.MainActivity;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.ValueModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import tun.TunDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Traffic inspection and Geo espionage's traffic mode through the tun stand-in: the device side
 * (tun.TunDevice) talks to the echo servers on 127.0.0.x while the capture runs. Each test uses its
 * own server addresses, so that every session's lookup reaches the ipinfo stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnCaptureTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set once consent starts the service and cleared by stop(), so tearDown acts only when a test
     * ended early.
     */
    private ServiceController<? extends VpnService> service;

    private void open(String label) throws Exception {
        LoopbackDevice.wifi();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ListView nav = activity.findViewById(R.id.nav_list);
        // Clicks each entry equal to the label; with no match the current screen stays open.
        for (int i = 0; i < nav.getCount(); i++)
            if (label.equals(nav.getItemAtPosition(i)))
                nav.performItemClick(null, i, i);
        // Idling runs the work the screen switch posted before the test reads its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 600 times 50 ms, about 30 seconds, idling the main looper each round so
        // updates posted from background threads land; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The texts of a list row, joined by "|". */
    private static String row(ListView list, int position) {
        return texts(list.getAdapter().getView(position, null, list)).substring(1);
    }

    /**
     * Depth-first over the view tree: a TextView adds "|" and its text, a group joins its children
     * in order, any other view adds nothing.
     */
    private static String texts(View v) {
        if (v instanceof TextView)
            return "|" + ((TextView) v).getText();
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** The VPN consent granted, and the system starting the service the screen asks for. */
    private void consentAndStartService(Class<? extends VpnService> type) {
        // The screen asked for the consent activity with a result; handing back RESULT_OK makes it
        // start the service, which Robolectric only records.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The recorded intent builds, creates and starts the service with startId 1, as the system
        // would.
        service = Robolectric.buildService(type, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The consent as the system shows it: its activity pauses the screen (whose onPause stops the
     * service not yet started) before the result comes; then the screen shows the capture running.
     */
    private void pausedConsentAndStartService(Class<? extends VpnService> type, int startId, int stopId) {
        // Pausing first reproduces the stop the screen sends from onPause; that recorded stop is
        // consumed here so that stop() later reads the stop of the running service.
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        consentAndStartService(type);
        controller.resume();
        assertEquals(View.VISIBLE, activity.findViewById(stopId).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(startId).getVisibility());
    }

    /** Stop, and the system destroying the service the screen stops. */
    private void stop(int id) {
        // The stop click must record a stop for the running service's class; destroy runs its
        // teardown, which the test does by hand.
        click(id);
        assertEquals(service.get().getClass().getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Cleared so tearDown does not destroy it a second time.
        service = null;
    }

    /** Stop, and the list drawn. */
    private ListView stopAndList() throws InterruptedException {
        stop(R.id.pi_stop);
        ListView list = activity.findViewById(R.id.pi_list);
        // The list fills in the background after the stop; the start button showing again and a
        // first row mark it drawn.
        waitFor(() -> activity.findViewById(R.id.pi_servers_back).getVisibility() == View.VISIBLE && list.getCount() > 0);
        return list;
    }

    private static byte[] exchange(String server, int sport, String data) throws Exception {
        // Port 7 is the echo port the servers listen on; each call uses its own device port so
        // every exchange opens its own sessions.
        return TunDevice.connect(server, 7, sport).exchange(data.getBytes());
    }

    @After
    public void tearDown() {
        // stop() clears the field, so this destroys only a service still running when a test
        // ended.
        if (service != null)
            service.destroy();
    }

    @Test
    public void captureListsSessionsWithOrganisationAndRowOpensMap() throws Exception {
        open("Traffic inspection");
        // A multicast setting of 1 makes the start button show the Multicast Setting warning
        // first; its positive button goes on to the consent.
        new ValueModule().setPIMcast(1);
        click(R.id.pi_servers_back);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Multicast Setting", shadowOf(warning).getTitle().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        consentAndStartService(LocalVPNServices.class);
        // The toast names the device address the capture uses.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("following IP address: 127.0.0.1"));

        assertEquals("to 40", new String(exchange("127.0.0.40", 40001, "to 40")));
        assertEquals("to 45", new String(exchange("127.0.0.45", 40002, "to 45")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pi_load_session).getVisibility());
        assertEquals("TCP Packet count: 4\nsrc ip: 127.0.0.45\ndst ip: 127.0.0.1\nsrc port: 7\ndst port: 40002", text(R.id.pi_load_session));

        ListView list = stopAndList();
        // Rows keep capture order: each exchange gives the outgoing row, device to server, then
        // the reply row; the last column is the organisation looked up for the server address.
        assertEquals(4, list.getCount());
        assertEquals("TCP 1|127.0.0.1|127.0.0.40|src port: 40001|dst port: 7|AS64510 Capture Test Hosting", row(list, 0));
        assertEquals("TCP 2|127.0.0.40|127.0.0.1|src port: 7|dst port: 40001|AS64510 Capture Test Hosting", row(list, 1));
        assertEquals("TCP 3|127.0.0.1|127.0.0.45|src port: 40002|dst port: 7|AS64511 Capture Test Transit", row(list, 2));
        assertEquals("TCP 4|127.0.0.45|127.0.0.1|src port: 7|dst port: 40002|AS64511 Capture Test Transit", row(list, 3));

        list.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.pi_mapView)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40.4168, map[0].getCameraPosition().target.latitude, 1e-6);
        assertEquals(-3.7038, map[0].getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void analysisGroupsSessionsChecksMalwareAndOpensSpeedGuide() throws Exception {
        open("Traffic inspection");
        click(R.id.pi_servers_back);
        consentAndStartService(LocalVPNServices.class);
        // Three exchanges with two servers, which the analysis below groups by server name and by
        // address and port.
        exchange("127.0.0.22", 40011, "a");
        exchange("127.0.0.22", 40012, "b");
        exchange("127.0.0.4", 40013, "c");
        stopAndList();

        click(R.id.pi_analysis);
        ListView domains = activity.findViewById(R.id.pi_servers);
        assertEquals(2, domains.getCount());
        assertEquals("server.test\nSessions: 3", domains.getItemAtPosition(0));
        assertEquals("router.test\nSessions: 2", domains.getItemAtPosition(1));
        click(R.id.pi_sessions_list);
        assertEquals("Sessions by IP/ports", text(R.id.pi_color1));
        ListView ipports = activity.findViewById(R.id.pi_sessions);
        assertEquals(View.VISIBLE, ipports.getVisibility());
        assertEquals("127.0.0.22  -  port 7\nserver.test\nSessions: 3", ipports.getItemAtPosition(0));
        assertEquals("127.0.0.4  -  port 7\nrouter.test\nSessions: 2", ipports.getItemAtPosition(1));

        click(R.id.pi_malware);
        // The malware check runs in the background and is done once its progress bar hides; it
        // ends at 5, the sessions counted above, 3 + 2.
        waitFor(() -> activity.findViewById(R.id.pi_an_pbar).getVisibility() != View.VISIBLE);
        assertEquals(5, ((ProgressBar) activity.findViewById(R.id.pi_an_pbar)).getProgress());
        assertEquals("Malware or botnet detected in 2 session address(es)", text(R.id.pi_color));
        assertEquals("Session 4: 127.0.0.4 - botnet C&C 127.0.0.4\nSession 5: 127.0.0.4 - botnet C&C 127.0.0.4\n", text(R.id.pi_cause));

        click(R.id.pi_speedguide);
        assertEquals("Speed guide", activity.getTitle().toString());
        // The guide lists port 22; its back button returns to the analysis screen with its
        // buttons.
        assertTrue(text(R.id.sg_text).contains("22   TCP: SSH"));
        click(R.id.sg_back);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pi_malware).getVisibility());

        // The same guide also opens from the Misc screen.
        open("Misc");
        click(R.id.misc_speedguide);
        assertEquals("Speed guide", activity.getTitle().toString());
    }

    @Test
    public void tcpAndUdpExchangesCompleteThroughTheRelay() throws Exception {
        open("Traffic inspection");
        click(R.id.pi_servers_back);
        // Consent with the pause the real consent activity causes; the progress bar shows while
        // the capture runs.
        pausedConsentAndStartService(LocalVPNServices.class, R.id.pi_servers_back, R.id.pi_stop);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pi_progressbar).getVisibility());
        // A seeded Random gives the same 20000 bytes on each run, and they must come back byte for
        // byte through the relay.
        byte[] data = new byte[20000];
        new Random(1).nextBytes(data);
        assertArrayEquals(data, TunDevice.connect("127.0.0.21", 7, 40021).exchange(data));
        // A UDP datagram to another server goes through the same capture and returns its echo.
        assertArrayEquals("ping".getBytes(), TunDevice.udp("127.0.0.23", 7, 40022, "ping".getBytes()));
        stopAndList();
    }

    @Test
    public void sessionLimitEndsCaptureWithToast() throws Exception {
        open("Traffic inspection");
        // The default session limit is 100.
        assertEquals(100, new ValueModule().getPI());
        click(R.id.pi_servers_back);
        consentAndStartService(LocalVPNServices.class);
        // sessions 1 and 2: port 41000 and the server's answer; then one a port, up to 100
        for (int port = 41000; port < 41098; port++)
            TunDevice.connect("127.0.0.25", 7, port).reset();
        // Ports 41001 to 41097 add 97 sessions, 3 to 99, each connection reset after opening; this
        // bare SYN from 41098 is session 100.
        TunDevice.syn("127.0.0.25", 7, 41098);
        ListView list = activity.findViewById(R.id.pi_list);
        // Reaching the limit ends the capture by itself: the start button returns with exactly 100
        // rows, the toast gives the reason and the service stop is recorded.
        waitFor(() -> activity.findViewById(R.id.pi_servers_back).getVisibility() == View.VISIBLE && list.getCount() == 100);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Limit sessions reached."));
        assertEquals("TCP 100|127.0.0.1|127.0.0.25|src port: 41098|dst port: 7|AS64503 Example Hosting", row(list, 99));
        assertEquals(LocalVPNServices.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void geoEspionageTrafficModeSharesSessionsByCountry() throws Exception {
        open("Geo espionage");
        // as after earlier captures, which used up this mode's country lookups
        GetInternetHostInfo lookups = new GetInternetHostInfo(activity.getApplicationContext());
        for (int i = 0; i < new GlobalData().getMAXLOC(); i++)
            lookups.getIPInfo("127.0.0.12", 4);
        // With the traffic box ticked, start captures through LocalVPNServices1, checked below.
        click(R.id.cspy_cbTraffic);
        click(R.id.cspy_start);
        consentAndStartService(LocalVPNServices1.class);
        // Two TCP exchanges with servers in different countries, then one UDP exchange.
        assertEquals("hi", new String(exchange("127.0.0.24", 40031, "hi")));
        assertEquals("hi", new String(exchange("127.0.0.3", 40032, "hi")));
        assertArrayEquals("ping".getBytes(), TunDevice.udp("127.0.0.26", 7, 40033, "ping".getBytes()));
        stop(R.id.cspy_stop);
        // Done once the lookup progress bar hides and no task of the shared AsyncTask pool still
        // runs, so the views are final.
        waitFor(() -> activity.findViewById(R.id.cspy_pbar2).getVisibility() != View.VISIBLE
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);

        // 22 packets in all, 11 sessions for each of the two TCP servers, hence 50% per country.
        assertEquals("22", text(R.id.cspy_nb_pkts));
        assertEquals("2", text(R.id.cspy_country));
        ListView list = activity.findViewById(R.id.cspy_list);
        assertEquals(2, list.getCount());
        assertEquals("France|50%", row(list, 0));
        assertEquals("United States|50%", row(list, 1));
        assertEquals("Malware detected!", text(R.id.cspy_malware_txt));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cspy_malware).getVisibility());

        // Row 1 opens the details of United States with its one address and session count.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("United States", text(R.id.cspyd_country));
        assertEquals("11", text(R.id.cspyd_sessions));
        ListView ips = activity.findViewById(R.id.cspyd_list);
        assertEquals(1, ips.getCount());
        assertEquals("127.0.0.24|Sessions number: 11", row(ips, 0));

        // another country's details keep the first list's rows its own
        click(R.id.cspyd_back);
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("France", text(R.id.cspyd_country));
        assertEquals("127.0.0.3|Sessions number: 11", row(activity.findViewById(R.id.cspyd_list), 0));
        assertEquals("127.0.0.24|Sessions number: 11", row(ips, 0));

        click(R.id.cspyd_back);
        // The malware button opens the history list, whose first row names the host and the
        // address found.
        click(R.id.cspy_malware);
        ListView history = activity.findViewById(R.id.thist_list);
        assertTrue(row(history, 0).startsWith("test-botnet-host-local|127.0.0.3|"));
    }

    @Test
    public void geoEspionagePacketLimitEndsCapture() throws Exception {
        open("Geo espionage");
        click(R.id.cspy_cbTraffic);
        click(R.id.cspy_start);
        pausedConsentAndStartService(LocalVPNServices1.class, R.id.cspy_start, R.id.cspy_stop);
        // each SYN to a closed port and the RST back are two packets
        for (int port = 42000; port < 42000 + GlobalData.MAX_SpyCountry_SESSIONS / 2; port++)
            try {
                // Half of MAX_SpyCountry_SESSIONS connections give exactly that many packets, the
                // limit; nothing listens on port 9, so each connect must end in the reset, and
                // fail() catches one that gets through.
                TunDevice.connect("127.0.0.27", 9, port);
                fail();
            } catch (IOException reset) {
                assertEquals("connection reset through the tun", reset.getMessage());
            }
        // The capture ends on its own at the packet limit; the malware text and an idle AsyncTask
        // pool mark the analysis done.
        waitFor(() -> "No malware detected!".equals(text(R.id.cspy_malware_txt))
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        assertEquals(String.valueOf(GlobalData.MAX_SpyCountry_SESSIONS), text(R.id.cspy_nb_pkts));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cspy_start).getVisibility());
        assertEquals("United States|100%", row(activity.findViewById(R.id.cspy_list), 0));
        // The service stopped itself rather than through the screen's stop button.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}

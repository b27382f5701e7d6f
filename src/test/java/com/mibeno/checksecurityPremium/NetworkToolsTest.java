/*
 * Drives the Traceroute, DNS/Whois and Ping screens and their threat-detail variants through
 * MainActivity. Before each test, coarse location is granted and the network provider is given a
 * fixed last-known position, which the map screens show as "My location". Helpers set texts,
 * click, build list rows and read map markers, and they idle the main looper so posted work lands;
 * waitUntil polls for up to about a minute. Several tests reach private tasks, fields and methods
 * through ReflectionHelpers, to feed hop answers or ping lines straight in and read the figures
 * computed from them. The history file in the app's files directory shows which targets each tool
 * recorded.
 */
package com.mibeno.checksecurityPremium;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mibeno.checksecurityPremium.Activities.History;
import com.mibeno.checksecurityPremium.PingTest.PingTestFragment;
import com.mibeno.checksecurityPremium.ThreatsHistory.ThreatHistoryDetailsFragment;
import com.mibeno.checksecurityPremium.Traceroute.IPadapter_ttl_Ext;
import com.mibeno.checksecurityPremium.Traceroute.PingHost;
import com.mibeno.checksecurityPremium.Traceroute.TracerouteFragment;
import com.mibeno.checksecurityPremium.Traceroute.Traceroute_Ext_Async;
import com.mibeno.checksecurityPremium.Traceroute.Ttl_item;
import com.mibeno.checksecurityPremium.Traceroute.Ttl_item_Ext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Traceroute, DNS/Whois and Ping, from the drawer and from a threat's details, on loopback names. */
@RunWith(RobolectricTestRunner.class)
public class NetworkToolsTest {
    /**
     * Kept so that a test can recreate the activity, which open replaces with a new controller
     * each time.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Resolved when the test instance is built; each tool appends its recorded targets to this
     * file.
     */
    private final File history = new File(RuntimeEnvironment.getApplication().getFilesDir(), "history.txt");

    @Before
    public void device() throws Exception {
        LoopbackDevice.wifi();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(43.2965);
        here.setLongitude(5.3698);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 1200 polls 50 ms apart (about 60 s of sleeping), idling the main looper each time, and
     * it fails if the condition never holds.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Each call builds a new activity, leaving the earlier one alive but unused.
     */
    private void open(String screen) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitUntil(() -> new Devices().getIpwan() != null); // the start screen asks for the WAN address
        ListView nav = activity.findViewById(R.id.nav_list);
        for (int i = 0; i < nav.getCount(); i++)
            if (screen.equals(nav.getItemAtPosition(i)))
                nav.performItemClick(null, i, i);
        idle();
    }

    /**
     * Cast to TextView so that the same helper serves EditText and AutoCompleteTextView fields.
     */
    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * False for both INVISIBLE and GONE.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Row of a traceroute list: number, address, time and name, place. */
    private String[] row(int list, int position, int... ids) {
        ListView lv = activity.findViewById(list);
        View v = lv.getAdapter().getView(position, null, lv);
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++)
            texts[i] = ((TextView) v.findViewById(ids[i])).getText().toString();
        return texts;
    }

    /**
     * Passes a freshly built row view as the clicked view rather than null.
     */
    private void tap(int list, int position) {
        ListView lv = activity.findViewById(list);
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        idle();
    }

    /** "title @ lat,long [snippet]" of each marker the screen put on its map. */
    private List<String> markers(int mapView) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(mapView)).getMapAsync(m -> map[0] = m);
        idle();
        List<String> list = new ArrayList<>();
        for (MarkerOptions m : ReflectionHelpers.<List<MarkerOptions>>getField(map[0], "markers"))
            list.add(m.getTitle() + " @ " + m.getPosition().latitude + "," + m.getPosition().longitude + " [" + m.getSnippet() + "]");
        return list;
    }

    /**
     * Every adapter item is cast to String, so the suggestion adapter must hold strings.
     */
    private List<String> suggestions(int edit) {
        AutoCompleteTextView box = activity.findViewById(edit);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < box.getAdapter().getCount(); i++)
            list.add((String) box.getAdapter().getItem(i));
        return list;
    }

    /**
     * An absent file means nothing has been recorded yet, so it reads as an empty list.
     */
    private List<String> historyFile() throws Exception {
        return history.exists() ? Files.readAllLines(history.toPath()) : new ArrayList<>();
    }

    /**
     * Clearing the field first means a repeated query cannot be taken as finished because of the
     * earlier answer's text.
     */
    private void lookup(String query) throws Exception {
        type(R.id.dns_txt, "");
        type(R.id.dns_edt, query);
        click(R.id.dns_start);
        waitUntil(() -> text(R.id.dns_txt).equals(query));
    }

    @Test
    public void tracerouteListsTheHopsAndMapsThemWithTheDevice() throws Exception {
        open("Traceroute");
        type(R.id.trt_edt, "server.test");
        click(R.id.trt_start);
        waitUntil(() -> ShadowToast.showedToast("Traceroute finished"));
        // Loopback answers the first probe: the row is the end host reached at hop 1, shown as the WAN address.
        String[] hop = row(R.id.trt_list_ip, 0, R.id.trt_number, R.id.trt_ip, R.id.trt_time, R.id.trt_org);
        assertEquals("1", hop[0]);
        assertEquals("127.0.0.1 - 127.0.0.1", hop[1]);
        assertTrue(hop[2], hop[2].matches("[0-9.]+ ms\nlocalhost"));
        assertEquals("AS64500 Loopback Networks\nParis\nIle-de-France - France", hop[3]);
        // Only one row: the end host is reached at the first hop, so nothing follows it.
        assertEquals(1, ((ListView) activity.findViewById(R.id.trt_list_ip)).getAdapter().getCount());
        // The start button is shown again once the run ends.
        assertTrue(shown(R.id.trt_start));

        // Tapping a hop opens the map with a marker for that hop and one for the device, both with
        // the hop's address line as snippet.
        tap(R.id.trt_list_ip, 0);
        assertTrue(shown(R.id.trt_rlmap));
        List<String> markers = markers(R.id.trt_mapView);
        assertTrue(markers.toString(), markers.contains("Position: 1 @ 48.8566,2.3522 [127.0.0.1 - 127.0.0.1]"));
        assertTrue(markers.toString(), markers.contains("My location @ 43.2965,5.3698 [127.0.0.1 - 127.0.0.1]"));
        click(R.id.trt_mapback);
        assertFalse(shown(R.id.trt_rlmap));

        // The run recorded its target once, and a newly opened screen offers it as a suggestion.
        assertEquals(1, historyFile().size());
        open("Traceroute");
        assertEquals("[server.test]", suggestions(R.id.trt_edt).toString());
        // The screen opened in a new activity has a layout of its own, not the first activity's.
        assertEquals(activity, activity.findViewById(R.id.trt_list_ip).getContext());
    }

    /** A route as PingHost.ping_ttl answers it, one answer a hop (null: the probe failed). */
    private static PingHost route(String... answers) {
        // setCountIP stores the hop index, and ping_ttl returns answers[hop] whatever address it
        // is given. An index past the array throws, so the task has to stop at or before the last
        // answer.
        return new PingHost() {
            int hop;
            @Override public void setCountIP(int ct) { super.setCountIP(ct); hop = ct; }
            @Override public String ping_ttl(String ip) { return answers[hop]; }
        };
    }

    @Test
    public void tracerouteEndsOnlyAtTheTargetAndAtAFailedProbe() throws Exception {
        open("Traceroute");
        type(R.id.trt_edt, "server.test");
        click(R.id.trt_start);
        waitUntil(() -> ShadowToast.showedToast("Traceroute finished"));
        // The static field holds the task of the last run. doInBackground is called directly on
        // the test thread, with an empty varargs array.
        Object task = ReflectionHelpers.getStaticField(TracerouteFragment.class, "tracerouteAsync");
        ClassParameter<Object[]> none = ClassParameter.from(Object[].class, new Object[0]);
        // A hop whose address begins the target's (127.0.0.2 of 127.0.0.20) is not the target.
        ReflectionHelpers.setField(task, "pingHost", route("127.0.0.2:", "end hop"));
        ReflectionHelpers.callInstanceMethod(task, "doInBackground", none);
        // A new Ttl_item reads the hops the task just wrote, so the hop list lives in state shared
        // by all instances.
        assertFalse(new Ttl_item().getIp_ttl(0), new Ttl_item().getIp_ttl(0).contains("server.test"));
        // A hop that is the target reads as its address, three spaces, and the name in
        // parentheses.
        assertEquals("127.0.0.20   (server.test)", new Ttl_item().getIp_ttl(1));
        // A later probe that fails ends the trace as no response.
        ShadowToast.reset();
        ReflectionHelpers.setField(task, "pingHost", route("127.0.0.10:", null));
        ReflectionHelpers.callInstanceMethod(task, "doInBackground", none);
        idle();
        assertTrue(ShadowToast.showedToast("No response from end host"));

        // The same for a threat's traceroute.
        List<Ttl_item_Ext> hops = new ArrayList<>();
        // Built directly, with throwaway views, to feed the same answers to the threat-detail
        // traceroute.
        Traceroute_Ext_Async ext = new Traceroute_Ext_Async(activity, "server.test", new ListView(activity), hops,
                new IPadapter_ttl_Ext(activity, hops), new ProgressBar(activity));
        ReflectionHelpers.setField(ext, "pingHost", route("127.0.0.2:", "end hop"));
        ReflectionHelpers.callInstanceMethod(ext, "doInBackground", none);
        assertFalse(new Ttl_item_Ext().getIp_ttl_ext(0), new Ttl_item_Ext().getIp_ttl_ext(0).contains("server.test"));
        assertEquals("127.0.0.20   (server.test)", new Ttl_item_Ext().getIp_ttl_ext(1));
        ShadowToast.reset();
        ReflectionHelpers.setField(ext, "pingHost", route("127.0.0.10:", null));
        ReflectionHelpers.callInstanceMethod(ext, "doInBackground", none);
        idle();
        assertTrue(ShadowToast.showedToast("No response from end host"));

        // Resolving by ping takes the address of the header when the reply line shows it bare.
        assertEquals("127.0.0.20", new PingHost().getIPfromDNS("127.0.0.20"));
    }

    @Test
    public void threatDetailsTraceAndWhoisTheThreatsAddress() throws Exception {
        open("Traceroute");
        type(R.id.trt_edt, "server.test");
        click(R.id.trt_start);
        waitUntil(() -> ShadowToast.showedToast("Traceroute finished"));
        String time = row(R.id.trt_list_ip, 0, R.id.trt_time)[0];

        // Opened as the threat lists open it, with the arguments they pass.
        Bundle args = new Bundle();
        args.putString("ip", "127.0.0.20");
        args.putString("mal", "No malware found");
        args.putString("app", "No information");
        Fragment details = new ThreatHistoryDetailsFragment();
        details.setArguments(args);
        activity.getFragmentManager().beginTransaction().replace(R.id.content_frame, details).addToBackStack(null).commit();
        idle();
        ShadowToast.reset();

        click(R.id.thist_info_tr);
        assertEquals("Traceroute", activity.getTitle().toString());
        waitUntil(() -> ShadowToast.showedToast("Traceroute finished"));
        String[] hop = row(R.id.trt_ext_list_ip, 0, R.id.trt_ext_number, R.id.trt_ext_ip, R.id.trt_ext_time, R.id.trt_ext_org);
        assertEquals("1", hop[0]);
        // The threat's hop row shows the target address, a dash, and the address that answered.
        assertEquals("127.0.0.20 - 127.0.0.1", hop[1]);
        assertTrue(hop[2], hop[2].matches("[0-9.]+ ms\nserver.test"));
        assertEquals("AS64503 Example Hosting\nAshburn\nVirginia - United States", hop[3]);
        tap(R.id.trt_ext_list_ip, 0);
        assertTrue(shown(R.id.trt_ext_rlmap));
        List<String> markers = markers(R.id.trt_ext_mapView);
        assertTrue(markers.toString(), markers.contains("Position: 1 @ 39.0438,-77.4874 [127.0.0.20 - 127.0.0.1]"));
        assertTrue(markers.toString(), markers.contains("My location @ 43.2965,5.3698 [127.0.0.20 - 127.0.0.1]"));
        // Back from the threat's traceroute returns to the details, titled "Threats history".
        click(R.id.trt_ext_back);
        assertEquals("Threats history", activity.getTitle().toString());

        click(R.id.thist_info_whois);
        // The whois text fills in last, so waiting on it means the other fields are already set.
        waitUntil(() -> text(R.id.dns_ext_txt4).length() > 0);
        assertEquals("127.0.0.20", text(R.id.dns_ext_txt));
        assertEquals("server.test", text(R.id.dns_ext_txt1));
        assertEquals("AS64503 Example Hosting\nAshburn\nVirginia\nUnited States", text(R.id.dns_ext_txt2));
        assertTrue(text(R.id.dns_ext_txt4).contains("Domain Name: SERVER.TEST"));
        click(R.id.dns_ext_back);
        click(R.id.thist_info_back);

        // The threat's traceroute left the Traceroute screen's hops as they were.
        assertEquals("Traceroute", activity.getTitle().toString());
        // The hop time saved before is unchanged, so the threat's run wrote only to its own list.
        assertEquals(time, row(R.id.trt_list_ip, 0, R.id.trt_time)[0]);
    }

    @Test
    public void dnsWhoisResolvesNamesAndAddressesAndKeepsThemOnRecreate() throws Exception {
        open("DNS/Whois");
        lookup("hop.test");
        assertEquals("127.0.0.10", text(R.id.dns_txt1));
        assertEquals("AS64502 Example Backbone\nFrankfurt am Main\nHesse\nGermany", text(R.id.dns_txt2));
        assertTrue(text(R.id.dns_txt4).contains("Domain Name: HOP.TEST\n   Registrar: Example Registrar, Inc."));

        // Lookups before (1000 of them, the places channel 0 holds) do not freeze the answers.
        GetInternetHostInfo gih = new GetInternetHostInfo();
        for (int i = 0; i < new GlobalData().getMAXLOC(); i++)
            gih.getIPInfo("*", 0);
        lookup("127.0.0.20");
        assertEquals("server.test", text(R.id.dns_txt1));
        assertEquals("AS64503 Example Hosting\nAshburn\nVirginia\nUnited States", text(R.id.dns_txt2));
        assertTrue(text(R.id.dns_txt4).contains("Domain Name: SERVER.TEST"));

        // Recreating the activity must keep the last query and its answers on screen.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals("127.0.0.20", text(R.id.dns_txt));
        assertEquals("server.test", text(R.id.dns_txt1));
        assertEquals("AS64503 Example Hosting\nAshburn\nVirginia\nUnited States", text(R.id.dns_txt2));
        assertTrue(text(R.id.dns_txt4).contains("Domain Name: SERVER.TEST"));

        // An address with no host info shows "*" for each of the four location lines, and a repeat
        // gives the same from the cache.
        lookup("127.0.0.99");
        assertEquals("No hostname", text(R.id.dns_txt1));
        assertEquals("*\n*\n*\n*", text(R.id.dns_txt2));
        assertEquals("Unknown domain", text(R.id.dns_txt4));
        lookup("127.0.0.99"); // from the cache now, with none of the lookup before
        assertEquals("*\n*\n*\n*", text(R.id.dns_txt2));
        lookup("router.test");
        assertEquals("127.0.0.2", text(R.id.dns_txt1));
        assertEquals("No match for \"ROUTER.TEST\".\n", text(R.id.dns_txt4));
        // Each query appears once, in sorted order rather than the order it was made: the repeated
        // address is listed a single time.
        assertEquals("[127.0.0.20, 127.0.0.99, hop.test, router.test]", suggestions(R.id.dns_edt).toString());
    }

    @Test
    public void pingStreamsRepliesWithWindowFiguresMapAndPresets() throws Exception {
        open("Ping");
        type(R.id.ping_enter, "server.test");
        click(R.id.ping_start);
        assertTrue(shown(R.id.ping_stop));
        // Latency, jitter and loss stay at their placeholders until a window of replies has come
        // in.
        waitUntil(() -> !text(R.id.ping_latency).equals("-- ms")); // a window of 10 replies, one a second
        assertTrue(text(R.id.ping_delay).contains("64 bytes from 127.0.0.20: icmp_seq=10 ttl=64 time="));
        assertTrue(text(R.id.ping_latency).matches("\\d+ ms"));
        assertTrue(text(R.id.ping_dv).matches("\\d+ ms"));
        assertEquals("0 %", text(R.id.ping_loss));
        assertTrue(new ValueModule().getAveragePing() >= 0);
        // Ping markers have no snippet, so they read "[null]".
        assertTrue(markers(R.id.ping_mapview).contains("127.0.0.20 @ 39.0438,-77.4874 [null]"));
        // Starting a ping records its target once.
        assertEquals("[server.test]", historyFile().toString());
        click(R.id.ping_stop);
        assertTrue(shown(R.id.ping_start));

        // The presets: the DNS server (this machine in tests) and the router.
        click(R.id.app_dns);
        assertEquals("127.0.0.1", text(R.id.ping_enter));
        click(R.id.ping_start);
        waitUntil(() -> text(R.id.ping_delay).contains("64 bytes from 127.0.0.1: icmp_seq=1 "));
        click(R.id.ping_stop);
        click(R.id.app_rtr);
        assertEquals(LoopbackDevice.ROUTER, text(R.id.ping_enter));
        click(R.id.ping_start);
        waitUntil(() -> text(R.id.ping_delay).contains("64 bytes from 127.0.0.2: icmp_seq=1 ")
                && markers(R.id.ping_mapview).contains("127.0.0.2 @ 48.8566,2.3522 [null]")); // the WAN address's place
        click(R.id.ping_stop);
        // After stopping, the marker for the DNS preset is still on the map.
        assertTrue(markers(R.id.ping_mapview).contains("127.0.0.1 @ 37.386,-122.084 [null]"));
    }

    @Test
    public void pingLinesGiveLatencyJitterAndLoss() throws Exception {
        open("Ping");
        Fragment screen = activity.getFragmentManager().findFragmentById(R.id.content_frame);
        // Ping is an inner class, so its constructor takes the fragment as the outer instance. It
        // is built by reflection to feed lines by hand.
        Constructor<?> task = Class.forName(PingTestFragment.class.getName() + "$Ping").getDeclaredConstructor(PingTestFragment.class);
        task.setAccessible(true);
        Object ping = task.newInstance(screen);
        // A ten-slot latency array gives the window the figures are computed over.
        ReflectionHelpers.setField(screen, "latency", new int[10]);
        ReflectionHelpers.callInstanceMethod(ping, "resetLatency");
        // The header line returns -1 and each reply line returns 0.
        assertEquals(-1, (int) ReflectionHelpers.callInstanceMethod(ping, "decodePing",
                ClassParameter.from(String.class, "PING 127.0.0.20 (127.0.0.20) 56(84) bytes of data.")));
        int[] seq = {1, 2, 3, 4, 7, 8, 9, 10, 11, 12}; // 5 and 6 lost
        for (int k = 0; k < seq.length; k++) {
            // Times alternate 10.9 and 20.1 ms. They are stored as whole milliseconds, so the
            // first slot holds 10.
            String line = "64 bytes from 127.0.0.20: icmp_seq=" + seq[k] + " ttl=64 time=" + (k % 2 == 0 ? "10.9" : "20.1") + " ms";
            assertEquals(0, (int) ReflectionHelpers.callInstanceMethod(ping, "decodePing", ClassParameter.from(String.class, line)));
            // Outside the running task the test moves current_ping_lat on itself after each line.
            ReflectionHelpers.setField(screen, "current_ping_lat", k + 2);
        }
        assertEquals(10, ((int[]) ReflectionHelpers.getField(screen, "latency"))[0]);
        ReflectionHelpers.setField(screen, "numberOfPingForLoss", 12); // header, 10 replies, the line closing the window
        ReflectionHelpers.callInstanceMethod(ping, "calculateLatJitLoss");
        // The expected figures agree with: average (5×10 + 5×20) / 10 = 15; jitter 10 from each
        // step between 10 and 20; loss 2 missing out of 12, that is 16.7 %, kept as 16.
        assertEquals(15, (int) ReflectionHelpers.getField(screen, "avrg_lat"));
        assertEquals(10, (int) ReflectionHelpers.getField(screen, "jitter"));
        assertEquals(16, (int) ReflectionHelpers.getField(screen, "loss"));
    }

    @Test
    public void pingEndsItsProcessAtTheLineLimit() throws Exception {
        open("Ping");
        // Sets the ping limit to three, after which the run is expected to stop on its own.
        new ValueModule().setPing(3);
        type(R.id.ping_enter, "127.0.0.1");
        click(R.id.ping_start);
        waitUntil(() -> shown(R.id.ping_start));
        assertTrue(text(R.id.ping_delay).contains("icmp_seq=3 "));
        // Reads the Process from the static ping task to check that the run also ended the
        // external ping process.
        Process proc = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(PingTestFragment.class, "ping"), "proc");
        waitUntil(() -> !proc.isAlive());
        // A run that ended by itself lets the next start record its own target.
        type(R.id.ping_enter, "127.0.0.20");
        click(R.id.ping_start);
        waitUntil(() -> shown(R.id.ping_start));
        assertEquals("[127.0.0.1, 127.0.0.20]", historyFile().toString());
    }

    @Test
    public void pingResolvesItsNameWhileTheSerialTasksAreBusy() throws Exception {
        open("Ping");
        type(R.id.ping_enter, "hop.test");
        click(R.id.ping_start);
        click(R.id.ping_stop);
        // The next name is resolved, not taken as unknown nor as the name before, however long
        // the tasks queued before its lookup take.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { Thread.sleep(1500); } catch (InterruptedException e) { }
        });
        type(R.id.ping_enter, "server.test");
        click(R.id.ping_start);
        waitUntil(() -> text(R.id.ping_delay).contains("icmp_seq=1 "));
        click(R.id.ping_stop);
        assertTrue(text(R.id.ping_delay), text(R.id.ping_delay).contains("64 bytes from 127.0.0.20: icmp_seq=1 "));
    }

    @Test
    public void hostInfoCachesOnlyWhatTheServiceAnsweredAndReloadsEmptyFields() throws Exception {
        // Builds the host-info object on the application context and loads the country data before
        // any lookup.
        GetInternetHostInfo gih = new GetInternetHostInfo(RuntimeEnvironment.getApplication());
        gih.initCountries(); // as the app does at start, for the entries this lookup caches
        // A lookup the service answers with an error (404) caches nothing, so its next lookup asks
        // the service again.
        gih.setCountResetIndex(0);
        // The plain lookup comes first; the two "/x" lookups that follow must both return no
        // organisation rather than a cached one.
        gih.getIPInfo("127.0.0.20", 0);
        for (int i = 0; i < 2; i++) {
            gih.setCountResetIndex(0);
            gih.getIPInfo("127.0.0.20/x", 0);
            assertNull(gih.getOrg());
        }
        // A saved entry with empty fields, as writeBuffer saves an empty city or org, loads with
        // the entries after it.
        try (FileWriter w = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "configGIH.txt"))) {
            // Each line has eight semicolon-separated fields: address, name, org, city, region,
            // country, latitude and longitude. The first line has empty org, city and region.
            w.write("127.0.0.50;lan.test;;;;France;48.0;2.0\n127.0.0.51;nas.test;AS64999 Example LAN;Nantes;Pays de la Loire;France;47.2;-1.55\n");
        }
        // Reloads the saved entries from the file just written.
        gih.initBuffer();
        gih.setCountResetIndex(0);
        gih.getIPInfo("127.0.0.51", 0);
        assertEquals("Nantes", gih.getCity());
        // The entry with empty fields loads, giving an empty city and its country.
        gih.getIPInfo("127.0.0.50", 0);
        assertEquals("", gih.getCity());
        assertEquals("France", gih.getCountry());
    }

    @Test
    public void unknownHostsAndNoResponse() throws Exception {
        open("Traceroute");
        type(R.id.trt_edt, "nosuch.test");
        click(R.id.trt_start);
        waitUntil(() -> ShadowToast.showedToast("Traceroute finished"));
        assertTrue(ShadowToast.showedToast("Unknown host"));
        ShadowToast.reset();
        type(R.id.trt_edt, "noreply.test"); // 127.255.255.255: ping refuses it and prints nothing
        click(R.id.trt_start);
        waitUntil(() -> ShadowToast.showedToast("Traceroute finished"));
        assertTrue(ShadowToast.showedToast("No response from end host"));
        // No rows, and nothing recorded: targets that are unknown or do not answer are not written
        // to the history.
        assertEquals(0, ((ListView) activity.findViewById(R.id.trt_list_ip)).getAdapter().getCount());
        assertEquals(0, historyFile().size());

        open("Ping");
        type(R.id.ping_enter, "nosuch.test");
        click(R.id.ping_start);
        // An unknown ping host shows the message and gives back the start button without any run.
        assertEquals("Unknown host nosuch.test", text(R.id.ping_delay));
        assertTrue(shown(R.id.ping_start));
        assertEquals(0, historyFile().size());
        // The next start records its own target.
        type(R.id.ping_enter, "server.test");
        click(R.id.ping_start);
        click(R.id.ping_stop);
        assertEquals("[server.test]", historyFile().toString());

        // An unknown host shows no whois or organisation of the lookup before, also once reopened.
        open("DNS/Whois");
        lookup("server.test");
        lookup("nosuch.test");
        // The unknown host clears the whois text of the lookup before.
        assertEquals("Unknown host", text(R.id.dns_txt1));
        assertTrue(ShadowToast.showedToast("Unknown Host"));
        assertEquals("", text(R.id.dns_txt4));
        open("Ping");
        // A newly opened activity looks up its views in its own layout.
        assertEquals(activity, activity.findViewById(R.id.ping_enter).getContext()); // its own layout
        open("DNS/Whois");
        assertEquals("Unknown host", text(R.id.dns_txt1));
        assertEquals("", text(R.id.dns_txt2));
    }

    @Test
    public void historyFillsUpToItsLimitAndIsCleared() throws Exception {
        // The file is filled with one line fewer than the limit, so exactly one more target fits.
        int max = new GlobalData().getMAXHIST();
        try (FileWriter w = new FileWriter(history)) {
            for (int i = 1; i < max; i++)
                w.write("host" + i + ".test\n");
        }
        open("DNS/Whois");
        assertFalse(ShadowToast.showedToast("History list full. You can clear it in Settings."));
        lookup("server.test");
        // The first lookup fills the history to the limit; the next one is refused with a toast
        // and is not written.
        assertEquals(max, historyFile().size());
        assertTrue(historyFile().contains("server.test"));
        lookup("hop.test");
        assertTrue(ShadowToast.showedToast("History list full. You can clear it in Settings."));
        assertFalse(historyFile().contains("hop.test"));

        // Setting up the History activity shows a dialog whose positive button clears the history,
        // so the suggestions are empty afterwards.
        Robolectric.buildActivity(History.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        open("DNS/Whois");
        assertEquals(0, suggestions(R.id.dns_edt).size());
    }
}

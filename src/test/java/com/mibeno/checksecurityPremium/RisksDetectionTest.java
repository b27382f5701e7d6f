/*
 * Runs the Risks detection screen under Robolectric against installed test apps, usage-access
 * grants and sockets on loopback addresses, then reads the verdict columns, the recommendation
 * pages and the counters read back through ValueModule. Each test starts from the same state,
 * because fresh() runs before and after each one to clear the cached view tree and reload the host
 * list. start() returns only once a run has finished. The network verdict depends on how many of
 * the first 15 listed hosts answer, and the second test shifts that count by editing the loaded
 * list in place.
 */
package com.mibeno.checksecurityPremium;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.SecurityCheck.SecurityCheckFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static com.mibeno.checksecurityPremium.ApplicationsTest.await;
import static com.mibeno.checksecurityPremium.ApplicationsTest.click;
import static com.mibeno.checksecurityPremium.ApplicationsTest.idle;
import static com.mibeno.checksecurityPremium.ApplicationsTest.install;
import static com.mibeno.checksecurityPremium.ApplicationsTest.open;
import static com.mibeno.checksecurityPremium.ApplicationsTest.text;
import static com.mibeno.checksecurityPremium.ApplicationsTest.usageAccess;
import static com.mibeno.checksecurityPremium.ApplicationsTest.usageAccessSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RisksDetectionTest {

    /** Loads the risk-check list (web[]) from the asset as the home screen does at start-up. */
    static void loadRiskCheckList() {
        // The fragment is built outside any activity just to fill the static list; the context is
        // handed over before initWeb, which reads the asset.
        SecurityCheckFragment loader = new SecurityCheckFragment();
        loader.passContext(RuntimeEnvironment.getApplication());
        loader.initWeb();
    }

    /**
     * Returns once the recommendations button is visible, which the test takes as the end of a
     * run, so assertions after it see final results.
     */
    static void start(MainActivity activity) throws Exception {
        click(activity, R.id.malw_start);
        await(() -> activity.findViewById(R.id.malw_rec).getVisibility() == View.VISIBLE);
    }

    /**
     * Gives the resource id the background drawable was created from, so tests can compare it with
     * R.drawable ids.
     */
    static int background(MainActivity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Before
    @After
    public void fresh() {
        // the screen keeps its inflated tree and the list for the process; each test is a new process
        ReflectionHelpers.setStaticField(SecurityCheckFragment.class, "rootView", null);
        // Reloading is needed because the network test overwrites entries of web[] in place, and a
        // later test would otherwise scan the edited list.
        loadRiskCheckList();
    }

    @Test
    public void risksDetectionRunsThreeChecksRecommendsAndRunsAgain() throws Exception {
        // Two apps with different permission sets; the recommendation page below files Notes as
        // very low risk and Camera Plus as cost/spy risk.
        install("org.example.notes", "Notes", 2, "INTERNET", "VIBRATE");
        install("org.example.camera", "Camera Plus", 40, "CAMERA", "INTERNET", "RECORD_AUDIO", "ACCESS_FINE_LOCATION");
        // With usage access granted the applications check runs; the last test covers the case
        // without it.
        usageAccess(true);
        MainActivity activity = open("Risks detection");
        assertEquals("Risks detection", activity.getTitle().toString());
        // open connections to a listed malware address and a listed C&C address
        try (ServerSocket malware = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.2"));
             Socket toMalware = new Socket("127.0.0.2", malware.getLocalPort());
             ServerSocket cc = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.4"));
             Socket toCc = new Socket("127.0.0.4", cc.getLocalPort())) {
            // The connections exist only inside this block, so the run must happen here while they
            // are open; port 0 lets the system pick free ports.
            start(activity);
        }
        assertEquals("risk detected", text(activity, R.id.malw_col_risk));
        assertEquals("risk detected", text(activity, R.id.malw_col_net));
        assertEquals("Applications risks: 2 applications checked", text(activity, R.id.malw_app));
        assertEquals("risk detected", text(activity, R.id.malw_col_app)); // Camera Plus: cost/spy

        click(activity, R.id.malw_rec);
        String found = text(activity, R.id.scd_text2);
        // The double space matches the app's text as it stands.
        assertTrue(found, found.startsWith("The application has found  a potential connection to "));
        assertTrue(found, found.contains("Malware domain names:\n127.0.0.2\n") && found.contains("Botnet domain names:\n127.0.0.4\n"));
        click(activity, R.id.scd_network);
        // The same 20% as in the network test: 3 of the first 15 hosts answer.
        assertTrue(text(activity, R.id.scd_text2), text(activity, R.id.scd_text2).startsWith("A total of 20% of the malware traffic has been processed."));
        click(activity, R.id.scd_apps);
        assertTrue(text(activity, R.id.scd_text2).contains("Very low risk:    1 applications\n"));
        assertTrue(text(activity, R.id.scd_text2).contains("Cost/Spy risk:    1 applications\n"));
        click(activity, R.id.scd_misc);
        assertEquals("Misc Recommendations", text(activity, R.id.scd_title));
        assertTrue(text(activity, R.id.scd_text3).startsWith("1. Lock your devices:"));
        click(activity, R.id.scd_back);

        // Zeroing the counters first shows that the second run computes them again rather than
        // keeping the first run's values.
        ValueModule vm = new ValueModule();
        vm.setUrl(0, 0, 0);
        start(activity); // again
        assertEquals(15, vm.getUrlWebProcessed());
    }

    @Test
    public void networkVerdictTurnsOrangeAtTwentyPercentAnswered() throws Exception {
        usageAccess(true);
        MainActivity activity = open("Risks detection");
        ValueModule vm = new ValueModule();
        // The result of 3 answering hosts out of 15 is level 2, an orange column, and 12 blocked
        // (15 − 3).
        start(activity); // the first 15 hosts of the list, 3 answer (stubs/server/web.txt): 20%
        assertEquals("risk detected", text(activity, R.id.malw_col_net));
        assertEquals(R.drawable.myresultorange, background(activity, R.id.malw_col_net));
        assertEquals(2, vm.getUrlLevel());
        assertEquals(15, vm.getUrlWebProcessed());
        assertEquals(12, vm.getUrWebBlocked());
        String[] web = ReflectionHelpers.getStaticField(SecurityCheckFragment.class, "web");
        // With 2 of 15 answering (about 13%) the verdict drops to level 1 and green, and the
        // blocked count rises to 13.
        web[0] = web[15]; // one answering host less in the list the code holds: 13%
        start(activity);
        assertEquals("no risk detected", text(activity, R.id.malw_col_net));
        assertEquals(R.drawable.myresultgreen, background(activity, R.id.malw_col_net));
        assertEquals(1, vm.getUrlLevel());
        assertEquals(15, vm.getUrlWebProcessed());
        assertEquals(13, vm.getUrWebBlocked());
        // a listed host that takes the connection but never answers counts as failed
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.40"))) {
            web[1] = "127.0.0.40:" + silent.getLocalPort();
            start(activity);
        }
        assertEquals(15, vm.getUrlWebProcessed());
        // The processed count stays at 15, and the host that accepts without replying moves the
        // blocked count from 13 to 14.
        assertEquals(14, vm.getUrWebBlocked());
    }

    @Test
    public void aNewActivityGetsItsOwnScreen() throws Exception {
        open("Risks detection");
        MainActivity second = open("Risks detection"); // a new activity, as after a rotation
        // The start button's context must be the second activity, which shows the views were
        // inflated anew and not reused from the first.
        assertSame(second, second.findViewById(R.id.malw_start).getContext());
    }

    @Test
    public void usageAccessMissingAsksForItAndSkipsTheAppsCheck() throws Exception {
        install("org.example.notes", "Notes", 2, "INTERNET", "VIBRATE");
        usageAccess(false);
        usageAccessSettings();
        MainActivity activity = open("Risks detection");
        start(activity);
        AlertDialog ask = null;
        // Picks the permission dialog by its title among all shown dialogs; if it is absent, ask
        // stays null and the click below throws, failing the test.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if ("Permission for Applications Usage Stats".equals(shadowOf(d).getTitle().toString()))
                ask = (AlertDialog) d;
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the dialog must launch the system's usage-access settings screen.
        assertEquals(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Without usage access the applications column stays invisible and its recommendation page
        // says there is no information.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.malw_col_app).getVisibility());
        click(activity, R.id.malw_rec);
        click(activity, R.id.scd_apps);
        assertTrue(text(activity, R.id.scd_text2).startsWith("You have no information about the applications"));
        click(activity, R.id.scd_back);

        usageAccess(true); // granted in the settings: the next run checks the apps
        start(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.malw_col_app).getVisibility());
        assertEquals("Applications risks: 1 applications checked", text(activity, R.id.malw_app));
    }
}

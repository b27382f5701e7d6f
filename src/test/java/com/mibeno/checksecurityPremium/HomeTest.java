/*
 * Robolectric tests of the home screen and the state built at startup: the version text and its
 * two links, the lookup tables, the local, router and WAN addresses, how connectivity broadcasts
 * refresh them, and the widget help screen. home() sets up LoopbackDevice's Wi-Fi before building
 * MainActivity and then idles the main looper. homeAddresses() clears the WAN value and redoes the
 * lookup, then polls for a new result. Values are read through Devices, Malware_and_CC and other
 * objects created after or apart from startup, so these tests rely on the state being shared
 * rather than held per instance. stubs() sends a signal to a local helper server so that a WAN
 * timeout can be produced.
 */
package com.mibeno.checksecurityPremium;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.ApplicationsByRisks.AppsPermInfo;
import com.mibeno.checksecurityPremium.MACvendors.VendorMAC;
import com.mibeno.checksecurityPremium.MALwareURLandCC.Malware_and_CC;
import com.mibeno.checksecurityPremium.Malware.InitPortNumber;
import com.mibeno.checksecurityPremium.SecurityCheck.SecurityCheckFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private static void idle() {
        // Runs everything posted to the main looper, such as fragment transactions, so the next
        // assertion sees the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity home() throws Exception {
        // The network state must be in place before the activity is created.
        LoopbackDevice.wifi();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Home with its network lookup redone (it runs once per process), waiting for the WAN address. */
    private static Devices homeAddresses() throws Exception {
        Devices dev = new Devices();
        // The WAN value is cleared first so that the loop below can tell when a fresh lookup has
        // answered.
        dev.setIpwan(null, true);
        // Resetting flag_dnc to 0 lets the next home() run the lookup again.
        AppNameFragment.flag_dnc = 0;
        home();
        // Waits at most 200 × 100 ms, or 20 s. If no answer comes, the method returns with the
        // address still null and the caller's assertion fails.
        for (int i = 0; i < 200 && dev.getIpwan() == null; i++)
            Thread.sleep(100);
        return dev;
    }

    /** Pauses (-STOP) or resumes (-CONT) the stand-ins' server (scripts/stubs.sh). */
    private static void stubs(String signal) throws Exception {
        // The process id is read from target/stubs.pid and trimmed of its line end.
        String pid = new String(Files.readAllBytes(Paths.get("target/stubs.pid"))).trim();
        // kill must exit with status 0, which means the signal was delivered.
        assertEquals(0, new ProcessBuilder("kill", signal, pid).start().waitFor());
    }

    @Test
    public void homeShowsVersionAndItsTwoLinks() throws Exception {
        MainActivity activity = home();
        assertEquals("IP Security Premium", activity.getTitle().toString());
        assertTrue(((TextView) activity.findViewById(R.id.app_version)).getText().toString()
                .startsWith("Version 6.1-9-nov-2018\n(Make sure to read 'in case of issues'"));

        View store = activity.findViewById(R.id.app_webpass);
        // With nothing able to handle the store intent, the first click must start no activity.
        store.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.narb.passwordmanagement"));
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "market.app";
        handler.activityInfo.name = "market.app.Details";
        // Registering a handler for exactly this intent makes it resolvable, so the second click
        // must start it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, handler);
        store.performClick();
        // Only the data URI is compared, because the started intent is a different object from the
        // one built here.
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());

        activity.findViewById(R.id.app_widhelp).performClick();
        idle();
        assertTrue(((TextView) activity.findViewById(R.id.spyhelp_txt)).getText().toString()
                .startsWith("An IP Security widget is available"));
        activity.findViewById(R.id.spyhelp_back).performClick();
        idle();
        // Back from the help screen must restore the home layout, so its version view exists
        // again.
        assertNotNull(activity.findViewById(R.id.app_version));
    }

    @Test
    public void startUpTablesAnswerThroughFreshObjects() throws Exception {
        home();
        // The tables finish loading after home() returns, so this polls up to 100 × 100 ms until
        // getCurr_cc is non-zero.
        for (int i = 0; i < 100 && new Malware_and_CC().getCurr_cc() == 0; i++)
            Thread.sleep(100);
        assertEquals("SSH", new InitPortNumber().getTcpInfo(22));
        assertEquals("NTP", new InitPortNumber().getUdpInfo(123));
        // A port with no entry gives null rather than an empty name.
        assertNull(new InitPortNumber().getTcpInfo(2));
        VendorMAC mac = new VendorMAC();
        // decodeMAC and getVendor run on two different instances, so the vendor table cannot
        // belong to one instance.
        assertEquals("Apple, Inc.", new VendorMAC().getVendor(mac.decodeMAC("60:8b:0e:12:34:56")));
        Malware_and_CC lists = new Malware_and_CC();
        // A hit returns a positive index, which a separate instance maps back to its name; a miss,
        // as for the device address below, returns -1.
        int found = lists.searchMalware("198.51.100.10");
        assertTrue(found > 0);
        assertEquals("malware.example.com", new Malware_and_CC().getMalwareName(found));
        assertTrue(new Malware_and_CC().searchCC("203.0.113.150") > 0);
        assertEquals(-1, lists.searchMalware("127.0.0.1"));
        GetInternetHostInfo info = new GetInternetHostInfo();
        info.getIPInfo("127.0.0.20", 0);
        assertEquals("United States", info.getCountry());
        assertEquals(1000000, new AppsPermInfo().calculateRisk("CAMERA"));
        // The private static web array is read by reflection; its first and twentieth host names
        // are checked.
        String[] web = ReflectionHelpers.getStaticField(SecurityCheckFragment.class, "web");
        assertEquals("site01.riskcheck.test", web[0]);
        assertEquals("site20.riskcheck.test", web[19]);
    }

    @Test
    public void devicesHoldLocalRouterAndWanAddresses() throws Exception {
        Devices dev = homeAddresses();
        assertEquals(LoopbackDevice.DEVICE, dev.getIPlocalAppDevice());
        assertEquals(LoopbackDevice.ROUTER, dev.getIPlocalRouter());
        assertEquals("255.255.255.0", dev.getNetmasklocalRouter());
        // the WAN stand-in answers the address it sees the request come from
        assertEquals("127.0.0.1", dev.getIpwan());
    }

    @Test
    public void wanTimeoutThenNetworkChangesRefreshAddresses() throws Exception {
        Devices dev;
        // The finally block resumes the server even if the lookup throws, so later tests find it
        // answering.
        stubs("-STOP"); // the WAN service takes the request and does not answer
        try {
            dev = homeAddresses();
        } finally {
            stubs("-CONT");
        }
        // A lookup with no answer leaves the literal string "timeout" as the WAN address.
        assertEquals("timeout", dev.getIpwan());

        Context context = RuntimeEnvironment.getApplication();
        // Moves the device to another loopback address and broadcasts a connectivity change. The
        // local address follows it, but after this first change the WAN value is not looked up
        // again.
        LoopbackDevice.wifi("127.0.0.3");
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("127.0.0.3", dev.getIPlocalAppDevice());
        assertEquals("timeout", dev.getIpwan());
        // every second change looks the WAN address up again
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Polls up to 20 s until the new lookup replaces "timeout".
        for (int i = 0; i < 200 && dev.getIpwan().equals("timeout"); i++)
            Thread.sleep(100);
        assertEquals("127.0.0.1", dev.getIpwan());

        // With no active network, the next broadcast sets the local address to "timeout" and shows
        // a toast asking the user to connect.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("timeout", dev.getIPlocalAppDevice());
        assertEquals("Connect to the internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void widgetScreenHelpTabsAndBack() throws Exception {
        MainActivity activity = home();
        ListView nav = activity.findViewById(R.id.nav_list);
        // Drawer entry 16 is the widget screen.
        nav.performItemClick(null, 16, 16);
        idle();
        assertEquals("Widget (espionage)", activity.getTitle().toString());
        activity.findViewById(R.id.spy0_help).performClick();
        idle();

        TextView txt = activity.findViewById(R.id.spyhelp_txt);
        View sv = activity.findViewById(R.id.spyhelp_sv), sv1 = activity.findViewById(R.id.spyhelp_sv1);
        Button inst = activity.findViewById(R.id.spyhelp_inst), use = activity.findViewById(R.id.spyhelp_use);
        assertTrue(txt.getText().toString().startsWith("An IP Security widget is available"));
        assertEquals(View.INVISIBLE, sv1.getVisibility());

        // The install tab shows the second scroll view, hides the first and turns its own label
        // blue.
        inst.performClick();
        assertEquals(View.VISIBLE, sv1.getVisibility());
        assertEquals(View.INVISIBLE, sv.getVisibility());
        assertEquals(Color.BLUE, inst.getCurrentTextColor());
        int[] images = {R.id.spyinst_img1, R.id.spyinst_img2, R.id.spyinst_img3, R.id.spyinst_img4, R.id.spyinst_img5};
        int[] pictures = {R.drawable.wido1, R.drawable.wido2, R.drawable.wido3, R.drawable.wido4, R.drawable.wido5};
        for (int i = 0; i < 5; i++)
            assertEquals(activity.getDrawable(pictures[i]).getConstantState(),
                    ((ImageView) activity.findViewById(images[i])).getDrawable().getConstantState());
        assertTrue(((TextView) activity.findViewById(R.id.spyinst_help1)).getText().toString()
                .startsWith("\nIf you have never installed a widget"));
        assertTrue(((TextView) activity.findViewById(R.id.spyinst_help4)).getText().toString()
                .startsWith("You can click on the home button now."));

        // The usage tab swaps the views back, resets the install label to black and replaces the
        // help text.
        use.performClick();
        assertEquals(View.VISIBLE, sv.getVisibility());
        assertEquals(View.INVISIBLE, sv1.getVisibility());
        assertEquals(Color.BLACK, inst.getCurrentTextColor());
        assertTrue(txt.getText().toString().startsWith("\nThe IP Security Premium widget has four functions"));

        activity.findViewById(R.id.spyhelp_back).performClick();
        idle();
        // Back removes the help layout and returns to the widget screen with its title kept.
        assertNull(activity.findViewById(R.id.spyhelp_txt));
        assertNotNull(activity.findViewById(R.id.spy0_help));
        assertEquals("Widget (espionage)", activity.getTitle().toString());
    }
}

/*
 * Drives the Web redirect screen under Robolectric: check types a site, presses Start, waits until
 * Start is visible again and reads the listed hops as URL and answer pairs. The tests then read
 * the redirect verdict, the malware texts and the map camera's latitude. Opening the screen,
 * running the looper, polling and reading rows go through NetstatTest's static helpers. One
 * activity serves several checks in a row, so each assertion reads what the latest search left on
 * screen.
 */
package com.mibeno.checksecurityPremium;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.mibeno.checksecurityPremium.ThreatsHistory.ThreatHistoryDetailsFragment;
import com.mibeno.checksecurityPremium.WebRedirect.WebRedirectFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.mibeno.checksecurityPremium.NetstatTest.idle;
import static com.mibeno.checksecurityPremium.NetstatTest.open;
import static com.mibeno.checksecurityPremium.NetstatTest.rows;
import static com.mibeno.checksecurityPremium.NetstatTest.shown;
import static com.mibeno.checksecurityPremium.NetstatTest.text;
import static com.mibeno.checksecurityPremium.NetstatTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebRedirectTest {

    /** Types the site, presses Start and returns the hops listed once Start shows again. */
    private static List<List<String>> check(MainActivity activity, String site) throws Exception {
        ((TextView) activity.findViewById(R.id.wr_web_txt)).setText(site);
        activity.findViewById(R.id.wr_start).performClick();
        // Start must hide right after the click; if the search did not begin, the check fails here
        // instead of waiting for a Start that never went away.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.wr_start).getVisibility());
        waitFor(() -> activity.findViewById(R.id.wr_start).getVisibility() == View.VISIBLE);
        Thread.sleep(300);   // nothing more may come
        // Runs what was posted to the main looper during the pause, so the rows and texts read
        // next reflect the whole search.
        idle();
        return rows(activity.findViewById(R.id.wr_list));
    }

    private static List<String> hop(String url, String answer) {
        return Arrays.asList(url, answer);
    }

    private static LatLng camera(MainActivity activity) {
        // A one-slot array lets the lambda store the target. The callback is posted to the main
        // looper, so idle must run it before the read; a callback that never ran leaves null here.
        LatLng[] target = new LatLng[1];
        ((MapView) activity.findViewById(R.id.wr_map)).getMapAsync(map -> target[0] = map.getCameraPosition().target);
        idle();
        return target[0];
    }

    @Test
    public void webRedirectListsTheHopsMapsTheFinalHostAndChecksItsAddress() throws Exception {
        MainActivity activity = open("Web redirect");
        assertEquals("Web redirect", activity.getTitle().toString());
        // The typed site is not a row: the list starts at its first redirect target, and the last
        // hop is shown as a bare host marked as the final site.
        assertEquals(Arrays.asList(hop("http://shop.test/", "HTTP response 302 - Moved temporarily"),
                hop("https://www.shop.test/", "HTTP response 301 - Moved permanently"),
                hop("www.shop.test", "HTTP response 200 - Final Web site")), check(activity, "promo.test"));
        assertEquals("Redirection detected", text(activity, R.id.wr_redirect));
        assertEquals("No Malware", text(activity, R.id.wr_malware_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wr_ok).getVisibility());
        assertEquals(48.8566, camera(activity).latitude, 1e-6);   // 127.0.0.1 is in Paris

        assertEquals(Arrays.asList(hop("http://prizes-cdn.test/win", "HTTP response 302 - Moved temporarily"),
                hop("prizes-cdn.test", "HTTP response 200 - Final Web site")), check(activity, "free-prizes.test"));
        assertEquals("Malware found", text(activity, R.id.wr_malware_title));
        assertEquals("test-malware-local", text(activity, R.id.wr_malware_name));
        assertEquals("127.0.0.2", text(activity, R.id.wr_malware_ip));
        assertEquals(45.7640, camera(activity).latitude, 1e-6);   // 127.0.0.2 is in Lyon

        ((ListView) activity.findViewById(R.id.wr_list)).performItemClick(null, 1, 1);
        idle();
        // Tapping the second row, the final host prizes-cdn.test, opens the threat details. Their
        // fields fill in later, hence the wait on the organisation before the IP is read.
        assertTrue(shown(activity) instanceof ThreatHistoryDetailsFragment);
        waitFor(() -> text(activity, R.id.thist_info_org).length() > 0);
        assertEquals("127.0.0.2", text(activity, R.id.thist_info_ip));
    }

    @Test
    public void redirectChainRulesRelativeOrMissingLocationAndErrorAnswers() throws Exception {
        MainActivity activity = open("Web redirect");
        // a URL as the help suggests typing it: https is followed too; a search that ends before
        // the map has come still checks the host
        Object map = ReflectionHelpers.getStaticField(WebRedirectFragment.class, "googleMap");
        // googleMap is static, so the saved value goes back right after this single search and the
        // later checks map their host again.
        ReflectionHelpers.setStaticField(WebRedirectFragment.class, "googleMap", null);
        assertEquals(Collections.singletonList(hop("www.shop.test", "HTTP response 200 - Final Web site")),
                check(activity, "https://www.shop.test"));
        ReflectionHelpers.setStaticField(WebRedirectFragment.class, "googleMap", map);
        assertEquals("No redirection", text(activity, R.id.wr_redirect));
        assertEquals("No Malware", text(activity, R.id.wr_malware_title));
        // a cycle between http and https ends where a URL comes again
        assertEquals(Arrays.asList(hop("https://www.shop.test/back", "HTTP response 302 - Moved temporarily"),
                hop("http://www.shop.test/loop", "HTTP response 301 - Moved permanently")), check(activity, "www.shop.test/loop"));
        // The chain stops at the repeated URL with no Final Web site row, yet its two redirects
        // still count as detected.
        assertEquals("Redirection detected", text(activity, R.id.wr_redirect));
        // a relative Location is resolved against the page that answered; a 5xx ends the chain
        assertEquals(Collections.singletonList(hop("http://short.test/landing", "HTTP response 302 - Moved temporarily")),
                check(activity, "short.test/go"));
        // The 5xx after the resolved hop adds no row and turns the verdict into a protocol error.
        assertEquals("Protocol error", text(activity, R.id.wr_redirect));
        // a 5xx at once (no host to map) and a 3xx without Location leave Start usable
        assertEquals(Collections.emptyList(), check(activity, "down.test"));
        // check returns only once Start is visible again, so reaching this line shows Start came
        // back after a failure with no hop.
        assertEquals("Protocol error", text(activity, R.id.wr_redirect));
        // A 302 without Location is still listed, with an empty URL, and ends the chain.
        assertEquals(Collections.singletonList(hop("", "HTTP response 302 - Moved temporarily")), check(activity, "nowhere.test"));
        assertEquals("Redirection detected", text(activity, R.id.wr_redirect));
        // A 404 ends the chain as a row of its own, and its answer text has no dash, unlike the
        // redirect answers.
        assertEquals(Collections.singletonList(hop("http://gone.test", "HTTP response 404 No page found")), check(activity, "gone.test"));
        assertEquals("No page found", text(activity, R.id.wr_redirect));
    }
}

package com.mibeno.checksecurityPremium.Discovery;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mibeno.checksecurityPremium.Devices;
import com.mibeno.checksecurityPremium.LoopbackDevice;
import com.mibeno.checksecurityPremium.MainActivity;
import com.mibeno.checksecurityPremium.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import static com.mibeno.checksecurityPremium.Screens.open;
import static com.mibeno.checksecurityPremium.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
    static int row(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (label.equals(((IPitem) list.getAdapter().getItem(i)).getIPaddress()))
                return i;
        return -1;
    }

    /**
     * Sweeps the loopback LAN (the device at 127.0.0.3, so that it differs from the WAN address
     * 127.0.0.1 that the stand-in answers) until .30 to .32 have answered, then stops.
     */
    public static MainActivity discover() throws Exception {
        LoopbackDevice.wifi("127.0.0.3");
        MainActivity a = open("Discover");
        waitFor(10, () -> new Devices().getIPwanRouter() != null);
        a.findViewById(R.id.disc_discovery).performClick();
        final ListView list = a.findViewById(R.id.disc_list);
        waitFor(60, () -> row(list, "127.0.0.30") >= 0 && row(list, "127.0.0.31") >= 0 && row(list, "127.0.0.32") >= 0);
        assertTrue(((TextView) a.findViewById(R.id.disc_progress_txt)).getText().toString().startsWith("IP processed:  127.0.0."));
        a.findViewById(R.id.disc_stop).performClick();
        final View discovery = a.findViewById(R.id.disc_discovery);
        waitFor(20, () -> discovery.getVisibility() == View.VISIBLE);
        assertEquals("Discovery finished", ShadowToast.getTextOfLatestToast());
        return a;
    }

    @Test
    public void discoverScanPingAndRouterPage() throws Exception {
        try (ServerSocket s1 = new ServerSocket(9100, 5, InetAddress.getByName("127.0.0.30"));
             ServerSocket s2 = new ServerSocket(3389, 5, InetAddress.getByName("127.0.0.30"));
             ServerSocket s3 = new ServerSocket(5900, 5, InetAddress.getByName("127.0.0.30"))) {
            final MainActivity a = discover();
            ListView list = a.findViewById(R.id.disc_list);
            IPitem router = (IPitem) list.getAdapter().getItem(row(list, "127.0.0.2"));
            assertEquals(R.mipmap.ic_router_black_48dp, router.getIMGdisc());
            IPitem wan = (IPitem) list.getAdapter().getItem(row(list, "127.0.0.1"));
            assertTrue(wan.getHostname().endsWith(" - Internet side"));
            IPitem me = (IPitem) list.getAdapter().getItem(row(list, "127.0.0.3  (My device)"));
            assertEquals("02:00:00:00:00:00", me.getMac());
            IPitem phone = (IPitem) list.getAdapter().getItem(row(list, "127.0.0.32"));
            assertEquals("android-phone.test", phone.getHostname());
            assertEquals(R.mipmap.ic_tablet_android_black_48dp, phone.getIMGdisc());
            assertEquals(R.mipmap.ic_computer_black_48dp, ((IPitem) list.getAdapter().getItem(row(list, "127.0.0.30"))).getIMGdisc());

            // Scan all: each device's open ports, in ascending order
            a.findViewById(R.id.disc_scanall).performClick();
            final View discovery = a.findViewById(R.id.disc_discovery);
            waitFor(60, () -> discovery.getVisibility() == View.VISIBLE);
            assertEquals("Scan all finished: see the Security report", ShadowToast.getTextOfLatestToast());
            StoreDevDiscovery store = new StoreDevDiscovery();
            int dev = 0;
            while (!"127.0.0.30".equals(store.getIPDiscovery(dev)))
                dev++;
            String ports = "";
            for (int k = 0; k <= store.getCountPort(dev); k++) {
                if (k > 0)
                    assertTrue(store.getPort(dev, k) > store.getPort(dev, k - 1));
                ports += " " + store.getPort(dev, k);
            }
            assertTrue(ports, ports.contains(" 3389 5900") && ports.endsWith(" 9100"));

            // a device row pings that device, with a marker at the WAN address's place
            list.performItemClick(null, row(list, "127.0.0.30"), 0);
            shadowOf(Looper.getMainLooper()).idle();
            final TextView lines = a.findViewById(R.id.ping_disc_value);
            waitFor(20, () -> lines.getText().toString().contains("64 bytes from 127.0.0.30"));
            final GoogleMap[] map = new GoogleMap[1];
            ((MapView) a.findViewById(R.id.ping_disc_mapview)).getMapAsync(m -> map[0] = m);
            waitFor(10, () -> map[0] != null && !ReflectionHelpers.<List<?>>getField(map[0], "markers").isEmpty());
            MarkerOptions marker = ReflectionHelpers.<List<MarkerOptions>>getField(map[0], "markers").get(0);
            assertEquals("127.0.0.30", marker.getTitle());
            assertEquals(48.8566, marker.getPosition().latitude, 1e-4);
            a.findViewById(R.id.ping_disc_back).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // the router row opens its page; Back goes back in the page
            list = a.findViewById(R.id.disc_list);
            list.performItemClick(null, row(list, "127.0.0.2"), 0);
            shadowOf(Looper.getMainLooper()).idle();
            WebView web = a.findViewById(R.id.login_webView);
            assertEquals("http://127.0.0.2", shadowOf(web).getLastLoadedUrl());
            // the host's WebView loads nothing: its history stands for the router's pages
            shadowOf(web).pushEntryToHistory("http://127.0.0.2");
            shadowOf(web).pushEntryToHistory("http://127.0.0.2/wifi.html");
            a.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("http://127.0.0.2", web.getUrl());
            assertTrue(web.isAttachedToWindow());
            a.findViewById(R.id.login_disc_back).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, a.findViewById(R.id.disc_list).getVisibility());
            assertEquals("Discover", a.getTitle().toString());
        }
    }

    @Test
    public void aCancelledSweepRestoresTheScreen() throws Exception {
        LoopbackDevice.wifi("127.0.0.3");
        MainActivity a = open("Discover");
        waitFor(10, () -> new Devices().getIPwanRouter() != null);
        final View discovery = a.findViewById(R.id.disc_discovery);
        discovery.performClick();
        waitFor(10, () -> ((TextView) a.findViewById(R.id.disc_progress_txt)).getText().toString().startsWith("IP processed:"));
        ReflectionHelpers.<AsyncTask<?, ?, ?>>getStaticField(DiscoverFragment.class, "discoverAsync").cancel(false);
        waitFor(20, () -> discovery.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.disc_stop).getVisibility());
        assertEquals("Discovery finished", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSweepThatEndsByItselfReportsItsLastAddressesAndStoresNoStaleVendor() throws Exception {
        LoopbackDevice.wifi("127.0.0.3");
        MainActivity a = open("Discover");
        waitFor(10, () -> new Devices().getIPwanRouter() != null);
        final View discovery = a.findViewById(R.id.disc_discovery);
        discovery.performClick();
        waitFor(120, () -> discovery.getVisibility() == View.VISIBLE);
        assertEquals("Discovery finished", ShadowToast.getTextOfLatestToast());
        assertTrue(row(a.findViewById(R.id.disc_list), "127.0.0.254") >= 0);

        // A device without a MAC, found after one whose MAC gave a vendor, is stored with none.
        Object sweep = ReflectionHelpers.getStaticField(DiscoverFragment.class, "discoverAsync");
        ReflectionHelpers.setField(sweep, "vendor", "Samsung Electronics Co.,Ltd");
        int slot = ReflectionHelpers.getStaticField(DiscoverAsync.class, "istore");
        ReflectionHelpers.callInstanceMethod(sweep, "addDeviceFound", ClassParameter.from(String.class, "127.0.0.40"),
                ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "laptop.test"));
        assertEquals("127.0.0.40", new StoreDevDiscovery().getIPDiscovery(slot));
        assertEquals("", new StoreDevDiscovery().getVendorDiscovery(slot));
    }
}

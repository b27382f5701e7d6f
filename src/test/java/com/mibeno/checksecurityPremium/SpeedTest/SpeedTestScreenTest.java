package com.mibeno.checksecurityPremium.SpeedTest;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.LoopbackDevice;
import com.mibeno.checksecurityPremium.MainActivity;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.ValueModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import static com.mibeno.checksecurityPremium.Screens.open;
import static com.mibeno.checksecurityPremium.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestScreenTest {
    private static float gauge(MainActivity a, int id) {
        return ReflectionHelpers.<Float>getField(a.findViewById(id), "speed");
    }

    /** An http exchange of the app, past the request's head (null when none came). */
    private interface Answer {
        void to(String request, InputStream body, OutputStream out) throws Exception;
    }

    /**
     * Sends the app's http requests through a loopback proxy that hands each, one after the other,
     * to answer; closing it puts the direct connections back.
     */
    private static Closeable proxy(Answer answer) throws IOException {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getLocalSocketAddress()));
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket app = server.accept()) {
                    InputStream in = app.getInputStream();
                    String request = line(in);
                    for (String header = request; header != null && !header.isEmpty(); )
                        header = line(in);
                    answer.to(request, in, app.getOutputStream());
                } catch (Exception hungUp) {
                    // the app or the test ended the exchange
                }
            }
        }).start();
        return () -> {
            ProxySelector.setDefault(direct);
            server.close();
        };
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; b.append((char) c))
            if (c == -1) return b.length() == 0 ? null : b.toString();
        return b.toString().trim();
    }

    /** Answers a download with one block of size bytes, then one every ms milliseconds. */
    private static void blocks(OutputStream out, int size, int count, int ms) throws Exception {
        for (int i = 0; i < count; i++) {
            out.write(new byte[size]);
            out.flush();
            Thread.sleep(ms);
        }
    }

    @Test
    public void downloadUploadPingThenStop() throws Exception {
        LoopbackDevice.wifi();
        final MainActivity a = open("Speed test");
        final View start = a.findViewById(R.id.st_start), stop = a.findViewById(R.id.st_stop);
        a.findViewById(R.id.st_help).performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.st_speedspeedView_down).getVisibility());
        // Start with the help shown brings the gauges back
        start.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.st_speedspeedView_down).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.st_help_sv).getVisibility());
        assertEquals(View.VISIBLE, stop.getVisibility());
        waitFor(10, () -> gauge(a, R.id.st_speedspeedView_down) > 0);
        // Stop during the download, then Start again: the stopped download ends and stores nothing
        stop.performClick();
        start.performClick();
        waitFor(10, () -> gauge(a, R.id.st_speedspeedView_down) > 0);
        assertEquals(View.INVISIBLE, start.getVisibility());
        waitFor(60, () -> start.getVisibility() == View.VISIBLE);
        // 20 MB at 20 Mbit/s last 8.4 s: at most 8 one-second samples of the new download
        assertTrue(ReflectionHelpers.<Integer>getStaticField(SpeedTest.class, "iloop") <= 8);
        assertEquals(View.INVISIBLE, stop.getVisibility());
        // 20 MB at 20 Mbit/s: the average is shown (within the gauge's range, Settings' speed) and stored
        float down = Float.parseFloat(new ValueModule().getDownlink());
        assertTrue("downlink " + down, down > 15 && down < 22);
        assertEquals(Math.min(down, new ValueModule().getSpeed()), gauge(a, R.id.st_speedspeedView_down), 0.01);
        assertEquals("Mbps", ReflectionHelpers.getField(a.findViewById(R.id.st_speedspeedView_down), "unit"));
        assertTrue(gauge(a, R.id.st_speedView_up) > 0);
        assertTrue(Float.parseFloat(new ValueModule().getUplink()) > 0);
        assertEquals("Packets loss 0 %", ((TextView) a.findViewById(R.id.st_packetloss)).getText().toString());
        assertEquals(0, ((ProgressBar) a.findViewById(R.id.st_pbar)).getProgress());

        // Stop while the latency is measured: no result, Start is back
        start.performClick();
        waitFor(30, () -> gauge(a, R.id.st_speedView_up) > 0);
        stop.performClick();
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.INVISIBLE, stop.getVisibility());
        final long until = System.currentTimeMillis() + 2000;
        waitFor(5, () -> System.currentTimeMillis() > until);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals("Packets loss %", ((TextView) a.findViewById(R.id.st_packetloss)).getText().toString());

        // A download whose server hangs up: no result of the run before, no upload and no ping
        try (Closeable hangsUp = proxy((request, body, out) -> { })) {
            start.performClick();
            waitFor(10, () -> start.getVisibility() == View.VISIBLE);
        }
        assertEquals(0, gauge(a, R.id.st_speedspeedView_down), 0);
        final long later = System.currentTimeMillis() + 1000;
        waitFor(5, () -> System.currentTimeMillis() > later);
        assertEquals(View.INVISIBLE, stop.getVisibility());
        assertEquals(0, gauge(a, R.id.st_speedView_up), 0);
    }

    @Test
    public void aSlowFirstSecondThenAFileWithinASecond() throws Exception {
        LoopbackDevice.wifi();
        final MainActivity a = open("Speed test");
        final View start = a.findViewById(R.id.st_start), stop = a.findViewById(R.id.st_stop);
        final AtomicLong uploaded = new AtomicLong();
        final int[] slowFirst = {1};
        try (Closeable server = proxy((request, body, out) -> {
            if (request == null) return;
            if (request.startsWith("POST")) {
                long n = 0;
                byte[] b = new byte[65536];
                for (int r; (r = body.read(b)) != -1; )
                    n += r;
                uploaded.set(n);
                return;
            }
            int size = 2_000_000;
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + (slowFirst[0] == 1 ? 8192 * 8 + 65536 * 20 : size) + "\r\n\r\n").getBytes());
            if (slowFirst[0] == 1) {
                blocks(out, 8192, 8, 150);     // 0.44 Mbit/s for 1.2 s
                blocks(out, 65536, 20, 100);   // then 5.2 Mbit/s for 2 s
            } else {
                out.write(new byte[size]);   // all at once
            }
        })) {
            // A sample under 1 Mbps (drawn in Kbps), then faster ones: the average is in Mbps
            start.performClick();
            waitFor(30, () -> uploaded.get() > 0);
            float down = Float.parseFloat(new ValueModule().getDownlink());
            assertTrue("downlink " + down, down > 1);
            assertEquals("Mbps", ReflectionHelpers.getField(a.findViewById(R.id.st_speedspeedView_down), "unit"));
            assertEquals(down, gauge(a, R.id.st_speedspeedView_down), 0.01);
            stop.performClick();

            // The whole file within the first second: no sample, no speed rather than NaN
            slowFirst[0] = 0;
            uploaded.set(0);
            start.performClick();
            waitFor(30, () -> uploaded.get() > 0);
            stop.performClick();
            assertEquals("0.0", new ValueModule().getDownlink());
            assertEquals(0, gauge(a, R.id.st_speedspeedView_down), 0);
            // the upload went out to the host: its first chunk is 200,000 characters
            assertTrue("uploaded " + uploaded.get(), uploaded.get() >= 200000);
        }
    }

    @Test
    public void copyFileKeepsTheLines() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CopyFile copy = new CopyFile();
        copy.passContext(context);
        copy.copyFile("5MB.zip", "copy.txt");
        byte[] asset;
        try (InputStream in = context.getAssets().open("5MB.zip")) {
            asset = new byte[in.available()];
            assertEquals(asset.length, in.read(asset));
        }
        assertArrayEquals(asset, Files.readAllBytes(new File(context.getFilesDir(), "copy.txt").toPath()));
    }
}

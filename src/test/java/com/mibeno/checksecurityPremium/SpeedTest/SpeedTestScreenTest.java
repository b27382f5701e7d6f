package com.mibeno.checksecurityPremium.SpeedTest;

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
import org.robolectric.util.ReflectionHelpers;

import static com.mibeno.checksecurityPremium.Screens.open;
import static com.mibeno.checksecurityPremium.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestScreenTest {
    private static float gauge(MainActivity a, int id) {
        return ReflectionHelpers.<Float>getField(a.findViewById(id), "speed");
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
        assertEquals(View.INVISIBLE, start.getVisibility());
        waitFor(60, () -> start.getVisibility() == View.VISIBLE);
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
    }
}

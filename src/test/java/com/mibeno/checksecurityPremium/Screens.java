/* Test helpers: open a drawer screen as the user does, and wait for background work. */
package com.mibeno.checksecurityPremium;

import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class Screens {
    public static MainActivity open(String screen) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        go(a, screen);
        return a;
    }

    /** Picks a drawer entry. */
    public static void go(MainActivity a, String screen) {
        ListView nav = a.findViewById(R.id.nav_list);
        for (int i = 0; i < nav.getCount(); i++)
            if (screen.equals(nav.getItemAtPosition(i)))
                nav.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper's tasks one at a time until done() holds, for at most the given seconds
     * (idle() does not return while a task keeps posting).
     */
    public static void waitFor(int seconds, Callable<Boolean> done) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + seconds * 1000L; !done.call(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (main.isIdle())
                Thread.sleep(20);
            else
                main.runOneTask();
        }
    }
}

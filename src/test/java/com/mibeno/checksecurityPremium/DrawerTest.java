/*
 * Drives every navigation-drawer entry of a Robolectric MainActivity built on LoopbackDevice's
 * Wi-Fi state. After each click the main looper is idled so the screen change has run, and the
 * activity title must then equal the clicked label. It ends by choosing the screen already shown a
 * second time and checking that this screen still reacts to its buttons.
 */
package com.mibeno.checksecurityPremium;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    @Test
    public void everyDrawerEntryOpensItsScreen() throws Exception {
        // Installs the connected loopback Wi-Fi before the activity is built, so its creation sees
        // that network.
        LoopbackDevice.wifi();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IP Security Premium", activity.getTitle().toString());
        ListView nav = activity.findViewById(R.id.nav_list);
        // The drawer holds exactly 17 labels, each a String, and the loop below clicks each one by
        // position.
        assertEquals(17, nav.getCount());
        for (int i = 0; i < nav.getCount(); i++) {
            String label = (String) nav.getItemAtPosition(i);
            // A null view is enough here, and the id passed is simply the position.
            nav.performItemClick(null, i, i);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(label, activity.getTitle().toString());
        }
        // Choosing the screen already shown again gives a screen that answers its buttons.
        nav.performItemClick(null, 15, 15);
        // Both clicks go in before one idle, so the second selection of entry 15 is handled while
        // the first is still pending.
        nav.performItemClick(null, 15, 15);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.misc_backup).performClick();
        // The backup button must reveal its section, which proves the re-shown screen has live
        // handlers.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.misc_sv_backup).getVisibility());
    }
}

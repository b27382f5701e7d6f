/*
 * Tests MainActivity's options menu and the activities it opens: Settings, History, Crash and
 * Unix. menuIntent builds a fresh activity, fills a RoboMenu, selects the item with a given title
 * and returns the intent that this started; that intent is then used to build the target activity.
 * Settings values are checked through new ValueModule instances, so they come from shared state,
 * and the save test checks that a later MainActivity start reads the saved file back. The Unix
 * test types shell commands and polls the output view while idling the main looper.
 */
package com.mibeno.checksecurityPremium;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.Activities.Crash;
import com.mibeno.checksecurityPremium.Activities.History;
import com.mibeno.checksecurityPremium.Activities.Settings;
import com.mibeno.checksecurityPremium.Activities.Unix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Intent menuIntent(String label) {
        // Each call builds its own activity, so the intent returned is the only one it started, or
        // null when no menu title matches.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(label))
                activity.onOptionsItemSelected(menu.getItem(i));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startsWithActionBarDrawerAndMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The menu has exactly four items, with Settings first and the Unix commands item last.
        assertEquals(4, menu.size());
        assertEquals("Settings", menu.getItem(0).getTitle());
        assertEquals("Unix commands", menu.getItem(3).getTitle());
    }

    @Test
    public void settingsSavesAndIsReadBackAtNextStart() {
        Intent intent = menuIntent("Settings");
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        ((CheckBox) settings.findViewById(R.id.set_cb3)).performClick();
        EditText link = settings.findViewById(R.id.set_link_speed);
        // For each refused value a valid 1000 is accepted first. Then the refused value, 2000
        // above the limit or 0, sets the speed to 20 rather than keeping 1000, and the limit
        // message is shown in both cases.
        for (String refused : new String[]{"2000", "0"}) {
            link.setText("1000");
            link.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            assertEquals(1000, new ValueModule().getSpeed());
            link.setText(refused);
            link.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            assertEquals(20, new ValueModule().getSpeed());
            assertTrue(ShadowToast.getTextOfLatestToast().contains("cannot be greater than 1000 Mbps"));
        }
        // These fields are only typed, with no Enter, so their values reach the settings through
        // the save button alone.
        link.setText("300");
        ((EditText) settings.findViewById(R.id.set_pi_counter)).setText("5");
        ((EditText) settings.findViewById(R.id.set_ping_lines)).setText("40");
        ((EditText) settings.findViewById(R.id.set_email_edit)).setText("me@example.org");
        ((CheckBox) settings.findViewById(R.id.set_landscape)).performClick();
        ((Button) settings.findViewById(R.id.set_save)).performClick();
        assertEquals("Config saved", ShadowToast.getTextOfLatestToast());

        ValueModule vm = new ValueModule();
        // Zeroing the values in memory means the numbers read below can only come from the saved
        // settings, reloaded when MainActivity starts.
        vm.setSpeed(0);
        vm.setPing(0);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(300, vm.getSpeed());
        // The typed 5 reads back as 100, because that value is out of range, as the next test
        // shows.
        assertEquals(100, vm.getPI());
        assertEquals(40, vm.getPing());
        assertEquals("me@example.org", vm.getEmail());
        Settings again = Robolectric.buildActivity(Settings.class).setup().get();
        // Clicking the landscape box makes the reloaded orientation setting false.
        assertFalse(again.getOrientation());
        assertTrue(((CheckBox) again.findViewById(R.id.set_cb3)).isChecked());
    }

    @Test
    public void settingsRangeChecksOnEnter() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        EditText pi = settings.findViewById(R.id.set_pi_counter);
        // A value below the range is refused and the setting goes back to 100; 999 is accepted as
        // typed.
        pi.setText("5");
        pi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(100, new ValueModule().getPI());
        pi.setText("999");
        pi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(999, new ValueModule().getPI());
        // 2000 is also refused, and it resets the setting to 100 while showing the range message.
        pi.setText("2000"); // four digits fit the field and get the range message
        pi.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(100, new ValueModule().getPI());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sessions' number must be between"));
        EditText ping = settings.findViewById(R.id.set_ping_lines);
        // Non-numeric input gives the default of 250 and a "not a number" message.
        ping.setText("abc");
        ping.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(250, new ValueModule().getPing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not a number"));
        for (String refused : new String[]{"0", "3000"}) { // warned, and the default kept, not the value
            ping.setText("40");
            ping.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            assertEquals(40, new ValueModule().getPing());
            ping.setText(refused);
            ping.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            assertEquals(250, new ValueModule().getPing());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The number of ping cannot be"));
        }
    }

    @Test
    public void clearHistoryDeletesOnlyOnYes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File history = new File(context.getFilesDir(), "history.txt");
        // Creates an empty history.txt so that the file's existence can show whether it was
        // deleted.
        new FileOutputStream(history).close();
        Intent intent = menuIntent("Clear history list");
        Robolectric.buildActivity(History.class, intent).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(history.exists());
        Robolectric.buildActivity(History.class, intent).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deletion after "Yes" only happens once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(history.exists());
        assertEquals("History list cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inCaseOfIssuesShowsHelp() {
        Intent intent = menuIntent("In case of issues");
        Crash crash = Robolectric.buildActivity(Crash.class, intent).setup().get();
        // The Crash screen opened from the menu shows the help text.
        assertTrue(((TextView) crash.findViewById(R.id.crash_txt)).getText().toString().startsWith("In case of issues"));
    }

    /** Types a Unix command with Enter and waits until the view shows the expected text. */
    private static void unixRun(EditText edt, TextView txt, String cmd, String expected) throws Exception {
        edt.setText(cmd);
        edt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Polls up to 200 × 50 ms, or 10 s, idling the main looper each time so that output posted
        // by the command can reach the view. The final assertion then reports the text actually
        // shown.
        for (int i = 0; i < 200 && !txt.getText().toString().equals(expected); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, txt.getText().toString());
    }

    @Test
    public void unixRunsCommandsAndReportsErrors() throws Exception {
        Intent intent = menuIntent("Unix commands");
        Unix unix = Robolectric.buildActivity(Unix.class, intent).setup().get();
        EditText edt = unix.findViewById(R.id.unix_edt);
        TextView txt = unix.findViewById(R.id.unix_txt);
        unixRun(edt, txt, "echo hello", "hello\n");
        // An unknown command shows the fixed text "Command error..." instead of any shell output.
        unixRun(edt, txt, "nosuchcommand42", "Command error...");
        // Only standard output reaches the view, and it must still get to "done" while a large
        // amount is written to standard error.
        unixRun(edt, txt, "seq 1 100000 >&2; echo done", "done\n"); // much on standard error
        long start = System.currentTimeMillis();
        // Expecting an empty view returns as soon as the previous output is cleared. Taking under
        // 2000 ms for a 4 s sleep shows that pressing Enter did not block the screen.
        unixRun(edt, txt, "sleep 4", ""); // the screen goes on while it runs
        assertTrue("the screen waited for the command", System.currentTimeMillis() - start < 2000);
        // The next command's output must appear, so a command entered while another is running
        // still gets run.
        unixRun(edt, txt, "echo next", "next\n"); // run after it
    }
}

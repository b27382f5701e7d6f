/*
 * Robolectric tests of the Misc screen: the backup questionnaire with its saved answers and
 * Security report text, the email breach checker with its list, report dialog and file import, and
 * the web panels and speed guide. Helpers find views in the shared activity field, click them and
 * then drain the main looper so that work posted by the click has run before the next assertion. A
 * breach check is awaited through its progress bar and is then followed by the "Change Reports"
 * dialog, which each test answers before going on. Each test builds its own MainActivity, so the
 * activity field has to be set before any helper runs.
 */
package com.mibeno.checksecurityPremium;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MiscSecurityTest {
    /**
     * Set by openMisc or by the test itself. Every helper reads views through it, so calling a
     * helper first throws a NullPointerException.
     */
    private MainActivity activity;

    private void openMisc() throws Exception {
        LoopbackDevice.wifi();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        open("Misc");
    }

    /**
     * Walks every drawer entry and clicks each one whose item equals the label. The item objects
     * themselves are compared with equals, so a label only matches if the adapter holds that exact
     * string.
     */
    private void open(String screen) {
        ListView nav = activity.findViewById(R.id.nav_list);
        for (int i = 0; i < nav.getCount(); i++)
            if (screen.equals(nav.getItemAtPosition(i)))
                nav.performItemClick(null, i, i);
        // Lets the work posted by the drawer click run, so the chosen screen is in place before
        // the caller looks up its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The idle after the click is what makes handlers posted to the main looper take effect before
     * the caller asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the whole file as one string in the default charset. Tests split it on single spaces,
     * one field for each question row.
     */
    private String backupCfg() throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "backup.cfg").toPath()));
    }

    /**
     * The same field holds either an email address or, for the file import, a file name.
     */
    private void type(String s) {
        ((EditText) activity.findViewById(R.id.pw_email)).setText(s);
    }

    /** Waits (bounded) for the breach check to end: Pawned hides the progress bar. */
    private void runCheck(int button) throws Exception {
        // Polls at most 300 times, 50 ms apart (about 15 s of sleeping), idling the main looper
        // each time so results posted from background work reach the views.
        click(button);
        // If the bar never became visible, for example because the entry was refused, the loop
        // exits at once.
        for (int i = 0; i < 300 && activity.findViewById(R.id.pw_pbar).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The bar must end INVISIBLE, not GONE, for the check to count as finished.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pw_pbar).getVisibility());
    }

    /** Answers the "Change Reports" dialog shown at the end of a run. */
    private void answerReport(boolean yes) {
        // Takes the most recently shown dialog and assumes it is a platform AlertDialog; the title
        // check fails the test if some other dialog came last.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Change Reports", shadowOf(dialog).getTitle());
        dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a new row view from the adapter instead of reading on-screen children, so rows not
     * laid out can still be read. The result is the email and its breach text joined by one space.
     */
    private String row(int position) {
        ListView list = activity.findViewById(R.id.pw_list_email);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.pw_email_entry)).getText() + " " + ((TextView) row.findViewById(R.id.pw_email_breaches)).getText();
    }

    /**
     * Passes a null view, so the screen's item listener must not depend on the clicked view.
     */
    private void select(int position) {
        ((ListView) activity.findViewById(R.id.pw_list_email)).performItemClick(null, position, position);
    }

    @Test
    public void backupAnswersUpdateTheResultsAndReachTheReport() throws Exception {
        openMisc();
        click(R.id.misc_backup);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.misc_sv_backup).getVisibility());
        // Answering yes and then no for the internal disk keeps only the later answer, so
        // "Internal" is missing from the result below.
        click(R.id.bacyes_what);
        click(R.id.bacyes_net);
        click(R.id.bacyes_cloud);
        click(R.id.bacyes_intdisk);
        click(R.id.bacno_intdisk);
        // The chosen solutions appear one per line, each with a three-space indent and a dash.
        assertTrue(text(R.id.bac_result0).contains("-Dedicated device\n   -Cloud"));
        assertFalse(text(R.id.bac_result0).contains("Internal"));
        assertTrue(text(R.id.bac_result1).startsWith("Solution level: good"));
        assertEquals("Data: you know what to backup", text(R.id.bac_result2));
        // The same button toggles its help: the first click shows it and the second sets it to
        // GONE.
        click(R.id.bac_net);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bac_btn_help2).getVisibility());
        assertTrue(text(R.id.bac_btn_help2).startsWith("Dedicated device"));
        click(R.id.bac_net);
        assertEquals(View.GONE, activity.findViewById(R.id.bac_btn_help2).getVisibility());
        click(R.id.bac_back);

        // The report builds its backup recommendation from the answers saved on the Misc screen.
        open("Security report");
        click(R.id.sec_backup);
        assertTrue(text(R.id.sec_backup_recommendation).contains("You have chosen the following solution:\n   -Dedicated device\n   -Cloud\n"));
        assertTrue(text(R.id.sec_backup_recommendation).contains("Well done! You have thought about what to backup."));

        // Reopening rebuilds the questionnaire from the saved answers. The yes and no boxes of one
        // row are exclusive, so only the later internal-disk answer is checked.
        open("Misc");
        click(R.id.misc_backup);
        assertTrue(((android.widget.CheckBox) activity.findViewById(R.id.bacyes_net)).isChecked());
        assertTrue(((android.widget.CheckBox) activity.findViewById(R.id.bacno_intdisk)).isChecked());
        assertFalse(((android.widget.CheckBox) activity.findViewById(R.id.bacyes_intdisk)).isChecked());
        assertTrue(text(R.id.bac_result0).contains("-Dedicated device\n   -Cloud"));
    }

    /** Each "yes" is saved as the report reads it: device rows as the digits of its mask. */
    @Test
    public void backupCfgValueOfEachAnswer() throws Exception {
        openMisc();
        click(R.id.misc_backup);
        // The yes, no and value arrays run in parallel by row, and their order must match the
        // order of the fields in backup.cfg.
        int[] yes = {R.id.bacyes_what, R.id.bacyes_ease, R.id.bacyes_net, R.id.bacyes_intdisk, R.id.bacyes_extdisk,
                R.id.bacyes_usbdisk, R.id.bacyes_cloud, R.id.bacyes_multi, R.id.bacyes_restore, R.id.bacyes_vendors};
        int[] no = {R.id.bacno_what, R.id.bacno_ease, R.id.bacno_net, R.id.bacno_intdisk, R.id.bacno_extdisk,
                R.id.bacno_usbdisk, R.id.bacno_cloud, R.id.bacno_multi, R.id.bacno_restore, R.id.bacno_vendors};
        String[] value = {"1", "1", "1000", "1", "100", "10", "1", "1", "1", "1"};
        // Each row's yes writes its value at that row's position, and its no writes "0" there.
        // Rows before it have already been set back to "0".
        for (int row = 0; row < 10; row++) {
            click(yes[row]);
            assertEquals(value[row], backupCfg().split(" ")[row]);
            click(no[row]);
            assertEquals("0", backupCfg().split(" ")[row]);
        }
        for (int row = 0; row < 10; row++)
            click(yes[row]);
        // The whole file is the ten fields joined by single spaces, with no trailing newline,
        // since the assertion compares the entire content.
        assertEquals("1 1 1000 1 100 10 1 1 1 1", backupCfg());
        open("Security report");
        click(R.id.sec_backup);
        // Checked only after the report's backup section has been opened. In 1111 each device row
        // answered yes contributes one digit.
        ValueModule vm = new ValueModule();
        assertEquals(1111, vm.getBackupDisk());
        assertEquals(1, vm.getBackupIntDisk());
        assertEquals(1, vm.getBackupWhat());
    }

    @Test
    public void emailBreachCheck() throws Exception {
        openMisc();
        click(R.id.misc_pawned);
        type("alice@example.org");
        // Adding an entry runs the breach check at once. The row shows the breach names separated
        // by spaces.
        runCheck(R.id.pw_add_entry);
        assertEquals("alice@example.org Adobe LinkedIn", row(0));
        answerReport(true);
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser intent does, so
        // the subject and body are read from that inner intent.
        Intent mail = shadowOf(activity.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Report Compromised Emails - "));
        // The body lists each changed address followed by its breaches on an indented line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("CHANGES\n\nalice@example.org:\n   Adobe LinkedIn\n"));

        type("carol@example.org");
        runCheck(R.id.pw_add_entry);
        answerReport(false);
        assertEquals("carol@example.org Account not compromised", row(1));
        assertEquals("Good News! Your account is safe!", text(R.id.pw_breaches_status));

        // Selecting a row copies its address into the input field, which pw_go then checks again
        // on its own.
        select(0);
        assertEquals("alice@example.org", text(R.id.pw_email));
        runCheck(R.id.pw_go);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pawned1).getVisibility());
        assertEquals("You have been compromised!", text(R.id.pw_breaches_status));
        // One list row for each breach, with its title and description built from the adapter.
        ListView breaches = activity.findViewById(R.id.pw_breachlist);
        assertEquals(2, breaches.getAdapter().getCount());
        View second = breaches.getAdapter().getView(1, null, breaches);
        assertEquals("LinkedIn", ((TextView) second.findViewById(R.id.pawned_title)).getText().toString());
        assertEquals("In May 2016, LinkedIn had 164 million email addresses and passwords exposed. Originally hacked in 2012, the data remained out of sight until it was offered for sale.",
                ((TextView) second.findViewById(R.id.pawned_descr)).getText().toString());
        click(R.id.pw_back1);

        // pw_goall checks every entry again, ending with a toast and the same report dialog.
        runCheck(R.id.pw_goall);
        assertEquals("Refresh completed", ShadowToast.getTextOfLatestToast());
        answerReport(false);

        // The import reads the named file from the public Downloads directory. A line may hold
        // several addresses separated by a comma.
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        Files.write(new File(download, "emails.txt").toPath(), "bob@example.org\ncarol@example.org, alice@example.org\n".getBytes());
        type("emails.txt");
        runCheck(R.id.pw_file);
        answerReport(false);
        // Three rows, with the first address of the file on top: addresses already in the list are
        // not added twice, and the rows now follow the file's order.
        assertEquals(3, ((ListView) activity.findViewById(R.id.pw_list_email)).getAdapter().getCount());
        assertEquals("bob@example.org Dropbox", row(0));

        // Deletes the selected row. Leaving and reopening the screen rebuilds the list from what
        // was saved, so the count shows the deletion persisted.
        select(1);
        click(R.id.pw_bin);
        open("Widget (espionage)");
        open("Misc");
        assertEquals(2, ((ListView) activity.findViewById(R.id.pw_list_email)).getAdapter().getCount());
        assertEquals("alice@example.org Adobe LinkedIn", row(1));
    }

    @Test
    public void emailChecksRefuseWithTheirMessages() throws Exception {
        LoopbackDevice.wifi();
        // Nineteen entries in the "address result" line format are written before the activity is
        // built, so the screen starts with them loaded.
        String list = "";
        for (int i = 0; i < 19; i++)
            list += "user" + i + "@example.org Account not compromised\n";
        Files.write(new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "pawned_emails.txt").toPath(), list.getBytes());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        open("Misc");
        click(R.id.misc_pawned);
        // The empty string is refused with the same message as the malformed addresses.
        for (String invalid : new String[]{"", "alice", "alice@", "alice@example org"}) {
            type(invalid);
            click(R.id.pw_add_entry);
            assertEquals("Email format invalid", ShadowToast.getTextOfLatestToast());
        }
        // The duplicate check ignores case: the upper-case address matches a lower-case one
        // already in the list.
        type("USER3@example.org");
        click(R.id.pw_add_entry);
        assertEquals("Email already existing", ShadowToast.getTextOfLatestToast());
        // This twentieth entry fits; the next one is refused at the limit of 20.
        type("alice@example.org");
        runCheck(R.id.pw_add_entry);
        answerReport(false);
        type("bob@example.org");
        click(R.id.pw_add_entry);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Maximum emails count reached: 20"));

        // pw_go and pw_bin both need a selected row, and each has its own message.
        click(R.id.pw_go);
        assertEquals("Select an item in the list to check", ShadowToast.getTextOfLatestToast());
        click(R.id.pw_bin);
        assertEquals("Select an item in the list to delete", ShadowToast.getTextOfLatestToast());

        type("");
        click(R.id.pw_file);
        assertEquals("Enter the name of the file!", ShadowToast.getTextOfLatestToast());
        type("missing.txt");
        click(R.id.pw_file);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("File not found."));
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        download.mkdirs();
        // A semicolon also separates addresses. The import stops at the first invalid address and
        // names it in the toast.
        Files.write(new File(download, "bad.txt").toPath(), "bob@example.org; bob(at)example.org\n".getBytes());
        type("bad.txt");
        click(R.id.pw_file);
        assertEquals("Email format invalid: bob(at)example.org", ShadowToast.getTextOfLatestToast());
        // Twenty-one addresses in a file are refused as a whole; the list keeps its 20 loaded rows
        // in their former order.
        String many = "";
        for (int i = 0; i < 21; i++)
            many += "many" + i + "@example.org\n";
        Files.write(new File(download, "many.txt").toPath(), many.getBytes());
        type("many.txt");
        click(R.id.pw_file);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Too many entries!"));
        assertEquals("user0@example.org Account not compromised", row(0));
        assertEquals(20, ((ListView) activity.findViewById(R.id.pw_list_email)).getAdapter().getCount());
    }

    @Test
    public void sitesOpenInTheirPanelAndBackGoesBackInThem() throws Exception {
        openMisc();
        // Each triple is the opening button, its WebView and its back button, in step with the url
        // array.
        int[][] panels = {{R.id.misc_threat, R.id.tc_view, R.id.tc_back}, {R.id.misc_ms, R.id.ms_view, R.id.ms_back},
                {R.id.misc_mac, R.id.mac_view, R.id.mac_back}, {R.id.misc_read, R.id.top_view, R.id.top_back}};
        String[] urls = {"https://isc.sans.edu/", "https://www.microsoft.com/security/portal/mmpc/default.aspx",
                "https://www.macintouch.com/", "https://www.bleepingcomputer.com/"};
        for (int i = 0; i < panels.length; i++) {
            click(panels[i][0]);
            WebView web = activity.findViewById(panels[i][1]);
            assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
            // Pushing history entries gives the view something to go back to. The screen's own
            // WebViewClient is asked about a link, and it loads the link in the same view.
            shadowOf(web).pushEntryToHistory(urls[i]);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, urls[i] + "news");
            assertEquals(urls[i] + "news", shadowOf(web).getLastLoadedUrl());
            shadowOf(web).pushEntryToHistory(urls[i] + "news");
            // Back goes back one step inside the web view instead of finishing the activity.
            activity.onBackPressed();
            assertEquals(1, shadowOf(web).getGoBackInvocations());
            assertFalse(activity.isFinishing());
            // The panel's back button returns to the Misc button grid.
            click(panels[i][2]);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.misc_buttons).getVisibility());
        }
        // Both phishing buttons load into the same web view, replacing each other's page.
        click(R.id.misc_phish);
        click(R.id.phishing);
        WebView phish = activity.findViewById(R.id.phish_view);
        assertEquals("https://security.berkeley.edu/resources/phishing/phishing-examples-archive", shadowOf(phish).getLastLoadedUrl());
        click(R.id.vishing);
        assertEquals("https://www.youtube.com/watch?v=-Of7IaWzCVo", shadowOf(phish).getLastLoadedUrl());
        click(R.id.phish_back);

        // The speed guide sets its own title, and its back button restores "Misc".
        click(R.id.misc_speedguide);
        assertEquals("Speed guide", activity.getTitle().toString());
        assertTrue(text(R.id.sg_text).contains("\n31337   TCP: Back Orifice (malware)   UDP: Back Orifice (malware)\n"));
        click(R.id.sg_back);
        assertEquals("Misc", activity.getTitle().toString());
    }
}

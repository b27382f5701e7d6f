/*
 * Keeps the list of email addresses checked against the breached-account service, with the names
 * of the breaches found for each one, and draws it in the emails ListView. The list is saved in
 * the private file pawned_emails.txt, one entry a line: the address, a space, then the breach
 * names (or "Account not compromised"). A file of addresses placed in the Download folder can
 * replace the list. Every field is static: Pawned makes its own new EmailsList() and its calls
 * (updateBreach from the background thread, redraw, write, report) act on the list the fragment
 * set up through initEmailsList. Entries whose breaches changed since the list was loaded are
 * marked, so the emailed report can highlight them.
 */
package com.mibeno.checksecurityPremium.MiscSecurity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.Tools;
import com.mibeno.checksecurityPremium.ValueModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class EmailsList {

    private static final String EMAILS_FILE = "pawned_emails.txt";
    private static final String NOT_COMPROMISED = "Account not compromised";
    private static final String NOT_CHECKED = "Not checked yet";
    private static final int MAXEMAILS = new GlobalData().getMAXEMAILSLIST();

    @SuppressLint("StaticFieldLeak")
    private static Context context;
    @SuppressLint("StaticFieldLeak")
    private static ListView listemails;
    private static String email;    // address in the input field when the list was set up

    private static String[] emails = new String[MAXEMAILS];
    private static String[] breaches = new String[MAXEMAILS];
    private static boolean[] changed = new boolean[MAXEMAILS];  // breaches changed since loaded
    private static int counter = 0;

    private static PW_EmailsList_item emailsItem = new PW_EmailsList_item();
    private static EmailsAdapter emailsAdapter;

    public EmailsList() {
    }

    void initEmailsList(String email, Context ctx, ListView list) {
        EmailsList.email = email;
        context = ctx;
        listemails = list;
        emailsAdapter = new EmailsAdapter();
    }

    // Load the list saved in EMAILS_FILE (empty list if there is none)
    void readEmailsList() {
        counter = 0;
        Tools tools = new Tools();
        tools.passContext(context);
        if (tools.openFile(EMAILS_FILE) == -1)
            return;

        String line;
        while (counter < MAXEMAILS && (line = tools.readString()) != null) {
            line = line.trim();
            if (line.length() == 0)
                continue;
            int sp = line.indexOf(' ');
            if (sp < 0) {
                emails[counter] = line;
                breaches[counter] = NOT_CHECKED;
            } else {
                emails[counter] = line.substring(0, sp);
                breaches[counter] = line.substring(sp + 1).trim();
            }
            changed[counter] = false;
            counter++;
        }
        tools.closeFile();
    }

    // Draw the loaded list, with the row of the address last typed selected
    void initEmailEntries() {
        redrawListEmails(findEmail(email));
    }

    // Draw the list again and scroll to the row pos (no scroll if pos is -1)
    void redrawListEmails(int pos) {
        for (int i = 0; i < counter; i++) {
            emailsItem.setEmailEntry(emails[i], i);
            emailsItem.setBreachesEntry(breaches[i], i);
        }
        listemails.setAdapter(emailsAdapter);
        emailsAdapter.notifyDataSetChanged();
        if (pos >= 0 && pos < counter)
            listemails.setSelection(pos);
    }

    // -1 when the text is not an email address
    int checkEmailValidity(String e) {
        if (e == null || !Patterns.EMAIL_ADDRESS.matcher(e.trim()).matches())
            return -1;
        return 0;
    }

    int getEmailsCounter() {
        return counter;
    }

    // -1 when the address is already in the list
    int checkIfEmailExists(String e) {
        if (findEmail(e) >= 0)
            return -1;
        return 0;
    }

    private int findEmail(String e) {
        if (e == null)
            return -1;
        for (int i = 0; i < counter; i++)
            if (emails[i].equalsIgnoreCase(e.trim()))
                return i;
        return -1;
    }

    /*
     * Replaces the list with the addresses of Download/fileName (separated by new lines, spaces,
     * commas or semicolons). Returns "Error -1" when the file cannot be read, a text with "Email
     * format invalid" or "Error max" when the file is refused (the list is then kept), or the
     * number of addresses loaded.
     */
    String readUploadedFile(String fileName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        if (!file.isFile())
            return "Error -1";

        String[] list = new String[MAXEMAILS];
        int nb = 0;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                for (String e : line.split("[\\s,;]+")) {
                    if (e.length() == 0)
                        continue;
                    if (checkEmailValidity(e) == -1)
                        return "Email format invalid: " + e;
                    boolean dup = false;
                    for (int i = 0; i < nb; i++)
                        if (list[i].equalsIgnoreCase(e))
                            dup = true;
                    if (dup)
                        continue;
                    if (nb == MAXEMAILS)
                        return "Error max " + MAXEMAILS;
                    list[nb++] = e;
                }
            }
        } catch (IOException e) {
            return "Error -1";
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // the uploaded addresses replace the manual entries
        for (int i = 0; i < nb; i++) {
            emails[i] = list[i];
            breaches[i] = NOT_CHECKED;
            changed[i] = true;
        }
        counter = nb;
        writeEmailsList();
        redrawListEmails(-1);
        return nb + " emails loaded";
    }

    String[] getEmaiList() {
        return emails;
    }

    // -1 when the address is not in the list
    int removeEmailEntry(String e) {
        int pos = findEmail(e);
        if (pos == -1)
            return -1;
        for (int i = pos; i < counter - 1; i++) {
            emails[i] = emails[i + 1];
            breaches[i] = breaches[i + 1];
            changed[i] = changed[i + 1];
        }
        counter--;
        emails[counter] = null;
        breaches[counter] = null;
        writeEmailsList();
        redrawListEmails(-1);
        return pos;
    }

    // -1 when the list is full
    int addEmailEntry(String e, String breachTitles) {
        if (e == null || counter >= MAXEMAILS)
            return -1;
        emails[counter] = e.trim();
        breaches[counter] = breachTitles.trim();
        changed[counter] = true;
        counter++;
        redrawListEmails(counter - 1);
        return counter - 1;
    }

    void writeEmailsList() {
        String text = "";
        for (int i = 0; i < counter; i++)
            text += emails[i] + " " + breaches[i] + "\n";
        Tools tools = new Tools();
        tools.passContext(context);
        tools.writeStringFile(EMAILS_FILE, text);
    }

    // Called from the background thread of Pawned: data only, no view
    void updateBreach(int index, String breachTitles) {
        if (index < 0 || index >= counter)
            return;
        String b = (breachTitles == null) ? "" : breachTitles.trim();
        if (b.length() == 0)
            b = NOT_COMPROMISED;
        if (!b.equals(breaches[index]))
            changed[index] = true;
        breaches[index] = b;
    }

    // Email the list, the changed entries first
    void sendReportCompromisedEmails() {
        Tools tools = new Tools();
        tools.passContext(context);
        String date = tools.findDate();

        String changes = "";
        String all = "";
        for (int i = 0; i < counter; i++) {
            String entry = emails[i] + ":\n   " + breaches[i] + "\n";
            if (changed[i])
                changes += entry;
            all += entry;
        }
        if (changes.length() == 0)
            changes = "No change\n";

        String text = "                Compromised Emails Report\n" +
                "-------------------------------------------------------------\n" +
                "                  " + date + "\n\n\n" +
                "CHANGES\n\n" + changes + "\n\n" +
                "ALL ACCOUNTS\n\n" + all;

        String to = new ValueModule().getEmail();
        if (to != null && to.contains("Email not"))
            to = null;
        tools.sendEmail(to, "Report Compromised Emails - " + date, text, null);
    }

    // Rows of the emails list: address and breaches, read from PW_EmailsList_item
    private static class EmailsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return counter;
        }

        @Override
        public Object getItem(int position) {
            return emailsItem.getEmailEntry(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_pawned_email, parent, false);
            ((TextView) convertView.findViewById(R.id.pw_email_entry)).setText(emailsItem.getEmailEntry(position));
            ((TextView) convertView.findViewById(R.id.pw_email_breaches)).setText(emailsItem.getBreachesEntry(position));
            return convertView;
        }
    }
}

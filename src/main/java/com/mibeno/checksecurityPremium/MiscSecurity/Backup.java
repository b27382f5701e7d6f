/*
 * Backup questionnaire of the Misc screen: ten yes/no rows (what, ease, net, int_disk, ext_disk,
 * usb_disk, cloud, multi, restore, vendors), each with a help text, and five result lines drawn
 * from the answers. The answers are saved in the private file backup.cfg that the Security report
 * reads: one line of ten space-separated ints, row k at token k+1. A "yes" is saved as 1, except
 * for the four backup devices, saved as the digit of the report's device mask: 1000 for a
 * dedicated device (net), 100 for an external disk, 10 for a USB disk and 1 for the cloud. A "no"
 * or no answer is saved as 0, so restoreCB ticks "no" only once something has been answered.
 */
package com.mibeno.checksecurityPremium.MiscSecurity;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.Tools;

import java.util.StringTokenizer;

public class Backup {

    private static final String BACKUP_FILE = "backup.cfg";
    private static final int MAXROW = 10;
    // rows
    private static final int WHAT = 0, EASE = 1, NET = 2, INT_DISK = 3, EXT_DISK = 4, USB_DISK = 5,
            CLOUD = 6, MULTI = 7, RESTORE = 8, VENDORS = 9;
    // value saved for a "yes" on each row
    private static final int[] YES_VALUE = {1, 1, 1000, 1, 100, 10, 1, 1, 1, 1};

    private static final String[] HELP_ROW = {
            "What to backup: have you listed the data you need to backup (documents, photos, " +
                    "emails, databases, the complete disk...)? It decides the size and the frequency " +
                    "of the backups.",
            "Easy tool: does your backup application schedule the backups, support incremental " +
                    "backups and raise an alarm when a backup fails?",
            "Dedicated device: a network storage (NAS) or a backup server, usually with redundant " +
                    "disks (RAID) and its own backup application. It is the safest solution.",
            "Internal disk: a second disk or partition inside the same PC. It fails, is stolen or " +
                    "is encrypted by a ransomware together with the PC, so it is not a real backup.",
            "External disk: a disk plugged to the PC for the backups. Good capacity and speed, but " +
                    "a backup is easily missed without a tool that schedules it.",
            "USB disk: a USB key, low cost but small and slow. Only for a small part of the data.",
            "Cloud: an internet storage service (Google Drive, Dropbox, etc.). Good for small " +
                    "volumes and incremental backups, limited in capacity and speed.",
            "Multi techniques: do you keep copies on more than one kind of support, and one copy " +
                    "away from the PC?",
            "Restore: have you tested that the data can be restored from your backups?",
            "Vendors: do you know how to get help from the vendors of your backup tools and " +
                    "devices if a restore fails?"
    };

    private Context context;
    private CheckBox[] yes, no;
    private TextView[] txt_button, txt_result;
    private TextView txt_help;
    /**
     * Answer per row: 1 yes, -1 no, 0 not answered.
     */
    private int[] answer = new int[MAXROW];
    /**
     * Values of the saved line, row by row.
     */
    private int[] value = new int[MAXROW];

    public Backup() {
    }

    void passBackupData(Context context, CheckBox[] yes, CheckBox[] no, TextView[] txt_button,
                        TextView[] txt_result, TextView txt_help) {
        this.context = context;
        this.yes = yes;
        this.no = no;
        this.txt_button = txt_button;
        this.txt_result = txt_result;
        this.txt_help = txt_help;
    }

    // Tick the boxes and draw the results from the saved file
    void restoreCB() {
        int total = 0;
        answer = new int[MAXROW];
        value = new int[MAXROW];

        Tools tools = new Tools();
        tools.passContext(context);
        if (tools.openFile(BACKUP_FILE) != -1) {
            String text = tools.readBackup();
            tools.closeFile();
            if (text != null) {
                StringTokenizer st = new StringTokenizer(text, " ");
                for (int i = 0; i < MAXROW && st.hasMoreTokens(); i++) {
                    try {
                        value[i] = Integer.parseInt(st.nextToken());
                        if (value[i] > 0) {
                            answer[i] = 1;
                            total++;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // a 0 is a "no" only when the questionnaire has been answered
        for (int i = 0; i < MAXROW; i++) {
            if (answer[i] == 0 && total > 0)
                answer[i] = -1;
            yes[i].setChecked(answer[i] == 1);
            no[i].setChecked(answer[i] == -1);
        }
        showResults();
    }

    void helpInfo() {
        txt_help.setText("A backup is the only way to get your data back after a disk failure, a " +
                "theft or a ransomware attack.\n\n" +
                "Answer yes or no to each question; click on a question to get more details on it.\n" +
                "The results below the questions are updated with each answer, and the choices are " +
                "used by the Security report (Backup section) to give recommendations.\n");
    }

    void helpSubInfo(int row) {
        txt_button[row].setText(HELP_ROW[row]);
        txt_button[row].setVisibility(View.VISIBLE);
    }

    // flag: 1 yes, -1 no; yes and no of a row exclude each other
    void viewBackup(int row, int flag) {
        answer[row] = flag;
        yes[row].setChecked(flag == 1);
        no[row].setChecked(flag == -1);
        showResults();
    }

    // Save the answer of the row with the others in the line of ten values
    void saveChoicesBackup(int row) {
        value[row] = (answer[row] == 1) ? YES_VALUE[row] : 0;
        String line = "";
        for (int i = 0; i < MAXROW; i++)
            line += ((i == 0) ? "" : " ") + value[i];
        Tools tools = new Tools();
        tools.passContext(context);
        tools.writeStringFile(BACKUP_FILE, line);
    }

    private void showResults() {
        String devices = "";
        if (answer[NET] == 1) devices += "\n   -Dedicated device";
        if (answer[EXT_DISK] == 1) devices += "\n   -External disk";
        if (answer[USB_DISK] == 1) devices += "\n   -USB disk";
        if (answer[CLOUD] == 1) devices += "\n   -Cloud";
        if (answer[INT_DISK] == 1) devices += "\n   -Internal disk (not a real backup)";
        if (devices.length() == 0)
            txt_result[0].setText("Backup solution: none selected");
        else
            txt_result[0].setText("Backup solution:" + devices +
                    (answer[MULTI] == 1 ? "\n   (multi techniques)" : ""));

        String level;
        if (answer[NET] == 1)
            level = "good: a dedicated device is the safest solution";
        else if (answer[EXT_DISK] == 1)
            level = "fair: schedule the backups on the external disk";
        else if (answer[USB_DISK] == 1 || answer[CLOUD] == 1)
            level = "weak: USB disk and cloud only fit a small part of the data";
        else
            level = "poor: no backup device";
        txt_result[1].setText("Solution level: " + level);

        txt_result[2].setText(answer[WHAT] == 1 ? "Data: you know what to backup" :
                "Data: list the data you need to backup");

        txt_result[3].setText(answer[EASE] == 1 ? "Tool: your tool eases the backups" :
                "Tool: use a tool that schedules the backups and raises alarms");

        String restore;
        if (answer[RESTORE] == 1 && answer[VENDORS] == 1)
            restore = "Restore: tested, with the vendors' support";
        else if (answer[RESTORE] == 1)
            restore = "Restore: tested; know how to reach the vendors if a restore fails";
        else
            restore = "Restore: test the recovery of your data";
        txt_result[4].setText(restore);

        for (int i = 0; i < txt_result.length; i++)
            txt_result[i].setVisibility(View.VISIBLE);
    }
}

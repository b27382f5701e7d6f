/*
 * History of the hosts and IP addresses typed in the DNS, Traceroute and Ping screens, used for
 * their autocomplete lists. The entries are kept in the private file "history.txt", one per line
 * (the file the "Clear history list" menu deletes). initHistory loads the file into an array of
 * MAXHIST slots, so the callers can add the next entry in the slot after the last one and save the
 * whole list with writeHistoryWords. sortHistoryFile sorts the file itself, alphabetically.
 */
package com.mibeno.checksecurityPremium;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

public class HistoryWebIP {

    private static final String HISTORY_FILE = "history.txt";
    private Context context;
    /**
     * Kind of history asked for by the screen; every screen asks for 1, the typed hosts and IP
     * addresses, which is the only kind kept (in HISTORY_FILE).
     */
    private int historyType;
    private final int MAXHIST = new GlobalData().getMAXHIST();
    private String[] words = new String[MAXHIST];
    private int count = 0;

    public HistoryWebIP() {
    }

    public void passContextHistory(Context context, int historyType) {
        this.context = context;
        this.historyType = historyType;
    }

    // Reads the non-empty lines of the history file, at most MAXHIST of them.
    private ArrayList<String> readFile() {
        ArrayList<String> list = new ArrayList<String>();
        if (context == null || historyType != 1) return list;
        Tools tools = new Tools(context);
        if (tools.openFile(HISTORY_FILE) == -1) return list;
        String line;
        while ((line = tools.readString()) != null && list.size() < MAXHIST) {
            line = line.trim();
            if (line.length() > 0) list.add(line);
        }
        tools.closeFile();
        return list;
    }

    // Overwrites the history file with the given entries; -1 when it cannot be written.
    private int writeFile(ArrayList<String> list) {
        if (context == null || historyType != 1) return -1;
        Tools tools = new Tools(context);
        if (tools.openWriteFile(HISTORY_FILE) == -1) return -1;
        int rtn = 0;
        for (String s : list) {
            if (tools.writeString(s + "\n") == -1) rtn = -1;
        }
        tools.closeWriteFile();
        return rtn;
    }

    public void sortHistoryFile() {
        ArrayList<String> list = readFile();
        if (list.size() < 2) return;
        Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
        writeFile(list);
    }

    public void initHistory() {
        ArrayList<String> list = readFile();
        words = new String[MAXHIST];
        count = list.size();
        for (int i = 0; i < count; i++) words[i] = list.get(i);
    }

    public int getHistoryCount() {
        return count;
    }

    public String[] getHistoryWords() {
        return words;
    }

    /**
     * Saves words[0..cnt]: cnt is the count before the new entry, which the caller has put in
     * words[cnt]. Returns the new count, or -1 when the list is full or the file cannot be written.
     */
    public int writeHistoryWords(String[] hist, int cnt) {
        if (hist == null || cnt < 0 || cnt >= MAXHIST || cnt >= hist.length) return -1;
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i <= cnt; i++) {
            if (hist[i] != null && hist[i].length() > 0) list.add(hist[i]);
        }
        if (writeFile(list) == -1) return -1;
        words = new String[MAXHIST];
        for (int i = 0; i < list.size(); i++) words[i] = list.get(i);
        count = list.size();
        return count;
    }
}

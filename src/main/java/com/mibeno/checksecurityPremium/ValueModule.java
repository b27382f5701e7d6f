/*
 * Holds values that the app's screens share: network links, speed and ping figures, the port list,
 * phishing, URL-filter and backup settings, the action bar and a few strings. Every field is
 * static, so every getter and setter works on one shared copy whichever ValueModule instance is
 * used, and a fresh instance can read what another screen stored. Nothing checks ranges or call
 * order, so a getter called before its setter returns the field's initial value.
 */
package com.mibeno.checksecurityPremium;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;

import java.util.Arrays;

public class ValueModule {

    private static String[] ipaddr = new String[254];
    private static int[] ports;
    private static String uplink;
    private static String downlink;
    private static String network;
    private static int mcast;
    private static int speed;
    /**
     * Starts at -1 rather than 0, so getAveragePing returns -1 until setAveragePing has stored a
     * value.
     */
    private static int average_ping = -1;
    private static int device_type;
    private static int MAXIP = 254;
    private static int MAXPORTS = 100;
    private static String user;
    private static String phish_email;
    private static int level_phish;
    private static int level_ps;
    private static int level_url;
    private static int web_processed;
    private static int web_blocked;
    private static int disk;
    private static int intdisk;
    private static int easy;
    private static int multi;
    private static int restore;
    private static int vendor;
    private static int cb_hasbeenselected;
    private static int what;
    private static DrawerLayout drawer;
    private static ActionBar actionBar;
    private static String email;
    /**
     * Starts at 500, so getPI returns 500 until setPI stores another value.
     */
    private static int counter_pi = 500;
    private static int number_ping;
    private static String date_format;
    private static String time;
    private static int scanall_terminated;

    public void setDownlink(String downlink) {
        // Although written through this, downlink is static, so the new value is seen through
        // every instance; the same holds for the other this-qualified setters.
        this.downlink = downlink;
    }

    public String getDownlink() {
        return downlink;
    }

    public void setUplink(String uplink) {
        this.uplink = uplink;
    }

    public String getUplink() {
        return uplink;
    }

    public void setPhish(int level) {
        level_phish = level;
    }

    public int getPhish() {
        return level_phish;
    }

    public void setPhishUser(String userdata) {
        user = userdata;
    }

    public String getPhishUser() {
        return user;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int data) {
        speed = data;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String net) {
        network = net;
    }

    public String getMsg_email() {
        return phish_email;
    }

    public void setMsg_email(String msg) {
        phish_email = msg;
    }

    public int getAveragePing() {
        return average_ping;
    }

    public void setAveragePing(int ping) {
        average_ping = ping;
    }

    public void setDevice_type(int devtype) {
        device_type = devtype;
    }

    public int getDevice_type() {
        return device_type;
    }

    public void setPortscan(int data) {
        level_ps = data;
    }

    public int getPortscan() {
        return level_ps;
    }

    public void setPorts(int[] data) {
        // Reloads MAXPORTS from a new GlobalData object on each call; it does not limit how many
        // ports are stored below.
        MAXPORTS = new GlobalData().getMAXPORTS();
        // Stores a copy, so later changes to the caller's array do not reach the stored list; data
        // must be non-null, since data.length throws NullPointerException on null.
        ports = Arrays.copyOf(data, data.length);
    }

    public int[] getPorts() {
        // Returns the stored array itself, not a copy, so a caller that changes it alters the
        // shared list; null until setPorts has run.
        return ports;
    }

    public int getSizePorts() {
        // Returns 0 while no port list is stored, otherwise the stored length; for example, after
        // setPorts with five entries it returns 5.
        int maxport = 0;
        if (ports != null) {
            maxport = ports.length;
        }
        return (maxport);
    }

    public void setUrl(int level, int processed, int blocked) {
        level_url = level;
        web_processed = processed;
        web_blocked = blocked;
    }

    public int getUrlLevel() {
        return (level_url);
    }

    public int getUrlWebProcessed() {
        return (web_processed);
    }

    public int getUrWebBlocked() {
        return (web_blocked);
    }

    /**
     * Arguments are positional: data1 goes to disk, data2 to intdisk, data3 to what, then easy,
     * multi, restore, vendor and cb_hasbeenselected in that order, so callers must pass them in
     * exactly this sequence.
     */
    public void setBackupDisk(int data1, int data2, int data3, int data4, int data5, int data6, int data7, int data8) {
        disk = data1;
        intdisk = data2;
        what = data3;
        easy = data4;
        multi = data5;
        restore = data6;
        vendor = data7;
        cb_hasbeenselected = data8;
    }

    public int getBackupDisk() {
        return (disk);
    }

    public int getBackupIntDisk() {
        return (intdisk);
    }

    public int getBackupWhat() {
        return (what);
    }

    public int getBackupCB() {
        return (cb_hasbeenselected);
    }

    public void setDrawerAction(ActionBar action) {
        actionBar = action;
    }

    public ActionBar getDrawerAction() {
        return (actionBar);
    }

    public void setEmail(String data) {
        email = data;
    }

    public String getEmail() {
        return email;
    }

    public void setPI(int data) {
        counter_pi = data;
    }

    public int getPI() {
        return (counter_pi);
    }

    public void setPIMcast(int mcast) {
        this.mcast = mcast;
    }

    public int getPIMcast() {
        return (mcast);
    }

    public void setPing(int ping) {
        number_ping = ping;
    }

    public int getPing() {
        return (number_ping);
    }


    public void setDate_format(String date_format) {
        this.date_format = date_format;
    }

    public String getDate_format() {
        return (date_format);
    }

    public void setScanall_terminated(int scanall_terminated) {
        this.scanall_terminated = scanall_terminated;
    }

    public int getScanall_terminated() {
        return (scanall_terminated);
    }
}

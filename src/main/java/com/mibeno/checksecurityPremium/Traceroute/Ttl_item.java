/*
 * Stores hop fields (time text, hop number, address and organization) in static arrays of 30
 * entries indexed by hop, so all Ttl_item instances read and write the same data. Only ip_color
 * belongs to each instance.
 */
package com.mibeno.checksecurityPremium.Traceroute;

public class Ttl_item {
    private static String[] time_ttl;
    private static int[] number_ttl;
    private static String[] ip_ttl;
    private static String[] org_ttl;
    /**
     * Every accessor ignores an index of 30 or more: setters return without storing, and getters
     * return 0 or "".
     */
    private static int MAXHOP = 30; //maxhop is  fixed
    //A flag indicates the default color to the text of the IP
    private int ip_color;

    //create Arrays to store values
    static {
        // Until resetTRData runs, the string slots hold null and the hop numbers hold 0.
        time_ttl = new String[MAXHOP];
        number_ttl = new int[MAXHOP];
        ip_ttl = new String[MAXHOP];
        org_ttl = new String[MAXHOP];
    }

    /**
     * Sets all 30 slots to empty strings and 0, for every instance at once.
     */
    public void resetTRData() {
        for (int i = 0; i < MAXHOP; i++) {
            time_ttl[i] = "";
            number_ttl[i] = 0;
            ip_ttl[i] = "";
            org_ttl[i] = "";
        }
    }

    public int getNumber_ttl(int item) {
        if (item >= MAXHOP) {
            return 0;
        }
        return number_ttl[item];
    }

    public void setNumber_ttl(int number, int item) {
        if (item >= MAXHOP) {
            return;
        }
        number_ttl[item] = number;
    }


    public String getIp_ttl(int item) {
        if (item >= MAXHOP) {
            return "";
        }
        return ip_ttl[item];
    }

    public void setIp_ttl(String ip, int item) {
        if (item >= MAXHOP) {
            return;
        }
        ip_ttl[item] = ip;
    }

    public int getIp_color() {
        return ip_color;
    }

    public void setIp_color(int flag) {
        ip_color = flag;
    }

    public String getTime_ttl(int item) {
        if (item >= MAXHOP) {
            return "";
        }
        return time_ttl[item];
    }

    //indicates the time to wait for a response for each given ttl.
    public void setTime_ttl(String time, int item) {
        if (item >= MAXHOP) {
            return;
        }
        time_ttl[item] = time;
    }

    public String getOrg_ttl(int item) {
        if (item >= MAXHOP) {
            return "";
        }
        return org_ttl[item];
    }

    public void setOrg_ttl(String organisation, int item) {
        if (item >= MAXHOP) {
            return;
        }
        org_ttl[item] = organisation;
    }
}

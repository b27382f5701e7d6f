/*
 * Holds per-hop traceroute data for up to MAXHOP (30) hops: a time string, a number, an IP and an
 * organisation per hop index, plus a text colour. The four arrays are static, so every instance
 * shares one hop table, while ip_color belongs to each instance. For indexes at or above MAXHOP,
 * setters do nothing and getters return 0 or an empty string.
 */
package com.mibeno.checksecurityPremium.Traceroute;

public class Ttl_item_Ext {


    private static int MAXHOP = 30;
    private static String [] time_ttl = new String [MAXHOP];	    // all time
    private static int [] number_ttl = new int [MAXHOP];		// all number p1;p2,p3
    private static String [] ip_ttl = new String [MAXHOP];		// all ip
    private static String [] org_ttl = new String [MAXHOP];	    // all org
    private int ip_color ;		// text color

    /**
     * Call this before relying on the string getters: until then the static arrays hold null, not
     * empty strings.
     */
    public void resetTRDataExt(){
    	for (int i=0; i<MAXHOP;i++){
    		time_ttl[i] = "";
    		number_ttl[i] = 0;
    		ip_ttl[i] = "";
    		org_ttl[i] = "";
    	}
    }

    public int getNumber_ttl_ext(int item) {
    	if (item >= MAXHOP)return(0);
		
		return (number_ttl[item]);
	}

	public void setNumber_ttl_ext(int number, int item) {
		if (item >= MAXHOP)return;
		
		number_ttl[item] = number;
	}

	public String getIp_ttl_ext(int item) {
		if (item >= MAXHOP)return("");
		return (ip_ttl[item]);
	}

	public void setIp_ttl_ext(String ip, int item) {
		if (item >= MAXHOP)return;
		ip_ttl[item] = ip;
	}

    public int getIp_color_ext() {
		return ip_color;
	}

	public void setIp_color_ext(int color) {
		this.ip_color = color;
	}

	public String getTime_ttl_ext(int item) {
		if (item >= MAXHOP)return("");
		return time_ttl[item];
	}

	public void setTime_ttl_ext(String time, int item) {
		if (item >= MAXHOP)return;
		time_ttl[item] = time;
	}

	public String getOrg_ttl_ext(int item) {
		if (item >= MAXHOP)return("");
		return org_ttl[item];
	}

	public void setOrg_ttl_ext(String organisation, int item) {
		if (item >= MAXHOP)return;
		org_ttl[item] = organisation;
	}

}

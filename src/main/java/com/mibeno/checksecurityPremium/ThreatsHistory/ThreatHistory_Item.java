/*
 * Plain holder for one threat-history row: malware name, IP, date and app string, filled by the
 * fragments from parsed file lines and read by ThreatHistory_Adapter. The icon field travels with
 * the row, while the adapter resolves icons itself.
 */
package com.mibeno.checksecurityPremium.ThreatsHistory;

import android.graphics.drawable.Drawable;

class ThreatHistory_Item {
	
	private String malware;
	private String ip;
	private String date;
	private String app;
    private Drawable icon;

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    String getMalware() {
		return malware;
	}

	void setMalware(String malware) {
		this.malware = malware;
	}
	
	void setIp(String ip) {
		this.ip = ip;
	}
	
	String getIp() {
		return ip;
	}

	void setDate(String date) {
		this.date = date;
	}
	
	String getDate() {
		return date;
	}
}

/*
 * Holds one netstat row of the Geo espionage country details: the application, its uid and icon,
 * the destination IP, the number of sessions and the malware label found for that IP. SBC_details
 * fills it and SBC_NSdetails_adapter reads it.
 */
package com.mibeno.checksecurityPremium.SpyByCountry;

import android.graphics.drawable.Drawable;

import com.mibeno.checksecurityPremium.PacketInspection.SpyByCountry_item;

public class SBC_NSdetails_item extends SpyByCountry_item {

	private String app;
	private String ip;
	private int count;
	private int uid;
	private Drawable icon;
	private String malware;

	String getApp() {
		return app;
	}

	void setApp(String app) {
		this.app = app;
	}

	String getIp() {
		return ip;
	}

	void setIp(String ip) {
		this.ip = ip;
	}

	void setCount(int count) {
		this.count = count;
	}

	/**
	 * SBC_NSdetails_adapter maps a few reserved Android uids to readable names with it.
	 */
	int getUid() {
		return uid;
	}

	void setUid(int uid) {
		this.uid = uid;
	}

	Drawable getIcon() {
		return icon;
	}

	void setIcon(Drawable icon) {
		this.icon = icon;
	}

	String getMalware() {
		return malware;
	}

	void setMalware(String malware) {
		this.malware = malware;
	}
}

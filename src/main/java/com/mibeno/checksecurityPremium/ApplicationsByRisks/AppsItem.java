/*
 * Holds one row of the application list: its icon, name, package name, usage text, risk text, a
 * color int and the UsageStatsWrapper for that app.
 */
package com.mibeno.checksecurityPremium.ApplicationsByRisks;

import android.graphics.drawable.Drawable;

import com.mibeno.checksecurityPremium.Applications.UsageStatsWrapper;

/**
 * Bean like class with setters and getters. No error checking is provided.
 * Used to hold the icon, app name and usage status.
 */

class AppsItem {

	private Drawable img;
	
	private String name;
	private String pkgname;
	private String usage;
	private String risk;
	/**
	 * A plain int stored without any range or resource check; reading it before setColor gives 0.
	 */
	private int color;
	
	/**
	 * Stays null until setFin is called, so anyone reading it must handle a missing wrapper.
	 */
	private UsageStatsWrapper fin;

	AppsItem() {
		super();
	}


	Drawable getImg() {
		return img;
	}

	void setImg(Drawable img) {
		this.img = img;
	}

	String getName() {
		return name;
	}
	void setName(String name) {
		this.name = name;
	}

	String getPkgname() {
		return pkgname;
	}

	void setPkgname(String pkgname) {
		this.pkgname = pkgname;
	}
	
	String getUsage() {
		return usage;
	}


	void setUsage(String usage) {
		this.usage = usage;
	}
	
	void setColor(int color) {
		this.color = color;
	}
	int getColor() {
		return color;
	}
	
	void setFin(UsageStatsWrapper fin) {
		this.fin = fin;
	}
	
	UsageStatsWrapper getFin(){
		return fin;
	}


	void setRisk(String risk) {
		this.risk = risk;
		
	}
	
	String getRisk() {
		return risk;
	}



}

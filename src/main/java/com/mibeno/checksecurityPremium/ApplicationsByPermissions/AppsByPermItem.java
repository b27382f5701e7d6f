/*
 * Holds one permission-category row: a drawable resource id, a display name and an application
 * count that getNbapp returns as a ready-made label, so 5 becomes "Number of applications: 5".
 */
package com.mibeno.checksecurityPremium.ApplicationsByPermissions;

/**
 *  Structures and methods for permissions item
 */

class AppsByPermItem {
	private int img;
	private String name;
	private int nbapp;

	int getImg() {
		return img;	
	}
	void setImg(int img) {
		this.img = img;
	}
	String getName() {
		return name;
	}
	void setName(String name) {
		this.name = name;
	}
	void setNbapp(int nb) {
		this.nbapp = nb;
	}
	String getNbapp() {
		return "Number of applications: " + this.nbapp;
	}	
}

/*
 * Keeps per-application data in parallel static arrays indexed by application slot: name, package,
 * usage text, risk text, icon, permission names and permission types. It also keeps, for each
 * permission type, an array of application indices. Array sizes come from GlobalData when the
 * counting constructor runs; the no-argument constructor allocates nothing and reads the same
 * shared arrays. Each application is stored by calling setAppData and then setAppPerm, because
 * only setAppPerm moves nbApp to the next slot.
 */
package com.mibeno.checksecurityPremium.ApplicationsByPermissions;

import android.graphics.drawable.Drawable;

import com.mibeno.checksecurityPremium.GlobalData;

import java.util.Arrays;
import java.util.StringTokenizer;

public class AppsData {
	private static int MAXAPP;					// Total number of applications
	private static int MAXPERM;					// Total number of permissions
	private static int MAXPERMTYPE;
	private static String [] appName;			// Name that appears on Android screen
	private static String [] appPkg;			// Name of the package
	private static String [] appUsed;
	private static String [] appRisk;	
	private static String [][] appPerm;			// List of permissions for each application
	private static String [][] appPermType;
	private static int [][] pointerAppByPermType;		// Pointer apps by permission type
	private static Drawable [] appIcon;			// Icon

	/**
	 * Next free slot while loading, and the number of stored applications afterwards; every getter
	 * treats an index at or above it as absent and returns null.
	 */
	private static int nbApp;

	/**
	 * Reallocates all arrays, dropping earlier data, and starts writing at slot maxApp; passing 0
	 * starts an empty table.
	 */
	AppsData (int maxApp) {
		GlobalData gd = new GlobalData();
		MAXAPP = gd.getMAXAPPLICATIONS();
		MAXPERM = gd.getMAXPERM();
		MAXPERMTYPE = gd.getMAXPERMTYPE();		
		
		appName = new String[MAXAPP];
		appPkg = new String[MAXAPP];
		appUsed = new String[MAXAPP];
		appRisk = new String[MAXAPP];
		appIcon = new Drawable[MAXAPP];
		
		appPerm = new String[MAXAPP][MAXPERM];
		appPermType = new String[MAXAPP][MAXPERMTYPE];

		pointerAppByPermType = new int[MAXPERMTYPE][MAXAPP];
		
		nbApp = maxApp;
	}
	AppsData() {
	}	

	/**
	 * Insert name, package, usage, icon and risk for an application on the current position
	 * @param name - Name that appears on Android screen
	 * @param pkg - Name of the package
	 * @param icon - App icon
	 * @param used - Usage information
	 * @param risk - Risk information
	 */
	int setAppData(String name, String pkg, Drawable icon, String used, String risk) {

		// A full table returns -1 and writes nothing.
		if (nbApp >= MAXAPP) {
			return -1;
		}

		appName[nbApp] = name;

		appPkg[nbApp] = pkg;
		appUsed[nbApp] = used;
		appIcon[nbApp] = icon;
		appRisk[nbApp] = risk;

		return 0;
	}

	/**
	 * Insert permission for an application on a position
	 */
	int setAppPerm(String[] perm, String[] permType) {
		StringTokenizer st;
		int i;

		// Copies names until the first null entry. A non-null name at index MAXPERM or beyond
		// returns -1 before nbApp advances, so the names already written stay in that slot until
		// the next application overwrites or clears them.
		for (i = 0; i < perm.length; i++) {
			if (perm[i] != null && i >= MAXPERM) {
				return -1;
			}
			if (perm[i] == null) {
				break;
			}
			// Keep only the last part of a three-part permission name
			st = new StringTokenizer(perm[i], ".");
			// Only names with exactly three dot-separated parts are shortened to the last part:
			// "android.permission.CAMERA" becomes "CAMERA", while "a.b.c.d" is kept whole.
			if (st.countTokens() == 3) {
				st.nextToken();
				st.nextToken();
				appPerm[nbApp][i] = st.nextToken(); 

			} else {
				appPerm[nbApp][i] = perm[i];
			}


		}
		Arrays.fill(appPerm[nbApp], i, MAXPERM, null);	// drops names a rejected application left past this one's

		// Copies at most MAXPERMTYPE types and drops the rest; if MAXPERMTYPE were 10, a list of
		// 12 types would keep its first 10.
		int typeCount = permType.length;
		if (typeCount < MAXPERMTYPE) typeCount = permType.length; else typeCount = MAXPERMTYPE;

		for (i = 0; i < typeCount; i++) {
			appPermType[nbApp][i] = permType[i];
		}


		nbApp++;

		return 0;
	}

	/**
	 * Get name of an application from his position
	 * @param n - Position (Array position)
	 */
	String getAppName(int n) {
		if (n >= nbApp) {
			return null;
		}
		return appName[n]; 
	}

	/**
	 * Get App icon from his position
	 * @param n - Position (Array position)
	 */
	Drawable getAppIcon(int n) {

		if (n >= nbApp) {
			return null;
		}

		return appIcon[n]; 
	}

	/**
	 * Get package of an application from his position
	 * @param n - Position (Array position)
	 */
	String getAppPkg(int n) {
		if (n >= nbApp) {
			return null;
		}
		return appPkg[n]; 
	}

	/**
	 * Get information about usage from his position
	 * @param n - Position (Array position)
	 */
	String getAppUsed(int n) {
		if (n >= nbApp) {
			return null;
		}
		return appUsed[n]; 
	}

	/**
	 * Get information about risk from his position
	 * @param n - Position (Array position)
	 */
	String getAppRisk(int n) {
		if (n >= nbApp) {
			return null;
		}
		return appRisk[n]; 
	}


	/**
	 * Get array of permissions of an application from his position
	 * @param n - Position (Array position)
	 */
	public String[] getAppPerm(int n) {
		if (n >= nbApp) {
			return null;
		}
		return appPerm[n]; 

	}

	String[] getAppPermType(int n) {
		if (n >= nbApp) {
			return null;
		}
		return appPermType[n]; 

	}

	/**
	 * Stores the caller's array itself as row n; an n at or above MAXPERMTYPE is ignored.
	 */
	void setPointerAppByPermType(int n, int [] pointer) {
		if (n >= MAXPERMTYPE) {
			return;
		}
		pointerAppByPermType[n] = pointer;

		for (int i = 0; i < pointerAppByPermType[n].length; i++) {
			int itemp = pointerAppByPermType[n][i];
		}

		return;
	}

	/**
	 * Returns the stored row for type n, or null when n is at or above MAXPERMTYPE.
	 */
	int [] getPointerAppByPermType(int n) {			// To get the list of applications by permission type
		if (n >= MAXPERMTYPE) {
			return null;
		}

		for (int i = 0; i < pointerAppByPermType[n].length; i++) {
			int itemp = pointerAppByPermType[n][i];
		}
		return pointerAppByPermType[n]; 
	}	

	/**
	 * Get number of applications
	 */

	int getNbApp() {
		return nbApp;
	}

}

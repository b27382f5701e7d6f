/*
 * Holds one row's icon, name, last-use text and risk label; ShowAppsByPerm fills it from AppsData
 * and ShowAppsAdapter reads it to bind the row.
 */
package com.mibeno.checksecurityPremium.ApplicationsByPermissions;

import android.graphics.drawable.Drawable;

/*==================================================================
                *  Set/Get information for each installed application        *
                *  within each permission category                           *
                *================================================================*/

class ShowAppsItem {

    private Drawable img;
    private String name, pkgname, usage, risk;

    Drawable getImg() {return img;}
    void setImg(Drawable img) {this.img = img;}

    String getName() {return name;}
    void setName(String name) {this.name = name;}

    String getUsage() {return usage;}
    void setUsage(String usage) {this.usage = usage;}

    void setRisk(String risk){this.risk = risk;}

    String getRisk(){return risk;}
}

package com.mibeno.checksecurityPremium.Applications;

import android.graphics.drawable.Drawable;

/*
This object contains the objects set that are displayed by an array adapter
 */
class AppsItem {
    private Drawable img;    // icon used
    private String name;    // app name
    private String pkgname;  // package name
    private String usage;   // first part of the display on screen
    /**
     * 1, 2 or 4 from analyzeAppUsage by days since last use, or 5 when the app counts as never
     * used.
     */
    private int color;  // color for usage
    /**
     * May hold null usage stats for an app with no usage in the queried year.
     */
    private UsageStatsWrapper fin;  // usage stats object
    /**
     * One of the band labels built in onProgressUpdate, e.g. "Moderate".
     */
    private String risk;    // risk value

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

    UsageStatsWrapper getFin() {
        return fin;
    }

    void setRisk(String risk) {
        this.risk = risk;
    }

    String getRisk() {
        return risk;
    }
}

/*
 * Holds one permission row for AppsPermAdapter: the permission name shown as text and the integer
 * risk code that selects the row's colour.
 */
package com.mibeno.checksecurityPremium.Applications;

/*
Item object for the application permission panel
 */
public class AppsPermItem {
    private String name;
    private int risk;

    public String getNamePerm() {
        return name;
    }

    public void setNamePerm(String namePerm) {
        this.name = namePerm;
    }

    public int getRisk() {
        return risk;
    }

    public void setRisk(int risk) {
        this.risk = risk;
    }
}

/*
 * Holds the rows of the emails list by position: the address and the names of its breaches.
 * EmailsList fills it each time the list is drawn. The arrays are static and the constructor does
 * not clear them, so any instance (the fragment's, or one made through a new fragment object)
 * reads the rows currently shown. Positions at or above MAXEMAILSLIST are ignored and read as "".
 */
package com.mibeno.checksecurityPremium.MiscSecurity;

import com.mibeno.checksecurityPremium.GlobalData;

public class PW_EmailsList_item {
    private static final int MAXEMAILS = new GlobalData().getMAXEMAILSLIST();
    private static String[] email = new String[MAXEMAILS];
    private static String[] breaches = new String[MAXEMAILS];

    public PW_EmailsList_item() {
    } //constructor

    public void setEmailEntry(String e, int i) {
        if (i >= MAXEMAILS)
            return;
        email[i] = e;
    }

    public String getEmailEntry(int i) {
        if (i >= MAXEMAILS)
            return "";
        return email[i];
    }

    public void setBreachesEntry(String b, int i) {
        if (i >= MAXEMAILS)
            return;
        breaches[i] = b;
    }

    public String getBreachesEntry(int i) {
        if (i >= MAXEMAILS)
            return "";
        return breaches[i];
    }
}// class PW_EmailsList_item

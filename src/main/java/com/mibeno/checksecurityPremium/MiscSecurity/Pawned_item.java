/*
 * Stores breach titles and descriptions by index, ignoring writes and returning "" for indexes at
 * or above MAXBREACH. The arrays are static, so all instances share them, and each new instance
 * clears them by allocating fresh arrays.
 */
package com.mibeno.checksecurityPremium.MiscSecurity;

import com.mibeno.checksecurityPremium.GlobalData;

public class Pawned_item {
    private static String[] email, breaches;
    private static int MAXBREACHES;

    public Pawned_item() {
        MAXBREACHES = new GlobalData().getMAXBREACH();
        email = new String[MAXBREACHES];
        breaches = new String[MAXBREACHES];
    } //constructor

    public void setEmail_Pawned(String e_p, int i){
        if (i>=MAXBREACHES)
            return;
        email[i] = e_p;
    }

    public String getEmail_Pawned(int i){
        if (i>=MAXBREACHES)
            return "";
        return email[i];
    }

    public void setBreaches_Pawned(String bs_p, int i){
        if (i>=MAXBREACHES)
            return;
        breaches[i] = bs_p;
    }

    public String getBreaches_Pawned(int i){
        if (i>=MAXBREACHES)
            return "";
        return breaches[i];
    }
}// class Pawned_item

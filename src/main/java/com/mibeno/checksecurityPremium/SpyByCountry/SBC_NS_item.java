/*
 * Holds the country name and integer percentage that SBC_NS_adapter shows in one row.
 */
package com.mibeno.checksecurityPremium.SpyByCountry;

import com.mibeno.checksecurityPremium.PacketInspection.SpyByCountry_item;

public class SBC_NS_item  extends SpyByCountry_item{

    private String country;
    /**
     * Plain field with no checks on its range; the adapter shows it as given.
     */
    private int percent;

    public String getCountry() {
        return country;
    }
    public void setCountry(String country) {
        this.country = country;
    }
    public void setPercent(int n) {
        percent = n;
    }
    public int getPercent() {
        return percent;
    }
}

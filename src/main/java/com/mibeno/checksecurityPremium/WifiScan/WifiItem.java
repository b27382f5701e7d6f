/*
 * Holds one access point row of the Wi-Fi scan list: BSSID (MAC address), SSID, signal level in
 * dBm and frequency in MHz, as WifiScanFragment copies them from a ScanResult.
 */
package com.mibeno.checksecurityPremium.WifiScan;

public class WifiItem {
    private String AdresseMac;
    private String APName;
    private int ForceSignal;
    private int Frequency;

    /**
     * All fields start null or 0; WifiScanFragment fills them with the setters.
     */
    public WifiItem(){
    }

    public String getAdresseMac() {return this.AdresseMac;}

    public void setAdresseMac(String mac) {this.AdresseMac = mac;}

    public String getAPName() {return this.APName;}

    public void setAPName(String ssid) {this.APName = ssid;}

    /**
     * Signal level in dBm, a negative value such as -67.
     */
    public int getForceSignal() {return this.ForceSignal;}

    public void setForceSignal(int level) {this.ForceSignal = level;}

    public int getFrequency() {return this.Frequency;}

    public void setFrequency(int freq) {this.Frequency = freq;}
}

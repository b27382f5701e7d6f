/*
 * Sizes and file names shared by the whole app. Every getter returns a fixed bound; the static
 * fields are read directly where a constant is needed in a field initialiser.
 */
package com.mibeno.checksecurityPremium;

public class GlobalData {
    public static final String threatsHistory = "threats_history.txt";
    public static final int MAX_THREATS_HIST = 500;
    public static final int MAX_Netstat_Malware = 500;
    public static final int MAXCOUNTRY = 260;
    public static final int MAX_SpyCountry_SESSIONS = 1000;
    public static final int PROGRESS_FACTOR = 10;      // MAX_SpyCountry_SESSIONS / progress bar max 100
    public static final int MAX_Unique_IP = 500;
    public static final int MAX_Malware_IP = 10;

    public int getMAXAPPLICATIONS() { return 1000; }
    public int getMAXPERM() { return 200; }
    public int getMAXPERMTYPE() { return 12; }
    public int getMAXHOP() { return 1000; }
    public int getMAXHOPTRT() { return 30; }
    public int getMAXHIST() { return 100; }
    public int getMAXBREACH() { return 500; }
    public int getMAXEMAILSLIST() { return 20; }
    public int getMAXLOC() { return 1000; }
    public int getMAXCOUNT() { return 6; }
    public int getMAXCOUNTRY() { return MAXCOUNTRY; }
    public int getMAXBUFFER() { return 200; }
    public int getMAXINFO() { return 5; }
    public int getMAXDEVITEM() { return 1024; }
    public int getMAXPORTS() { return 100; }
}

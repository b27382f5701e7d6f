/*
 * Builds a snapshot of the device's sockets from the kernel tables /proc/net/tcp, udp, tcp6 and
 * udp6, then checks it against known malware and command-and-control addresses. getConnections
 * parses each table row into a Connection. It fills the shared connection field step by step
 * through getStatus, the address and port decoders, setApplicationInfo and the port-name helpers.
 * searchNetstatIssues scans that list and records hits in static arrays and the static counter
 * nbMalware, which getNewThreatDetected and other classes read afterwards. The calls must run in
 * that order, on an instance built with a Context, since only that constructor creates the list.
 */
package com.mibeno.checksecurityPremium.Netstat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.MALwareURLandCC.Malware_and_CC;
import com.mibeno.checksecurityPremium.Malware.InitPortNumber;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.ThreatsHistory.ThreatsHistoryFragment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

/*
*
* This class retrieves connections from kernel via /proc/net/*
*
* */

public class NetstatTools {

    private Context context;
    /**
     * The row being built by getConnections. getStatus, setApplicationInfo and the port helpers
     * all write into it, so each must run after the new Connection is created.
     */
    private Connection connection;
    private ArrayList<Connection> connections;
    /**
     * Static, so the last searchNetstatIssues results are shared by every instance and by other
     * classes in this package.
     */
    static private Drawable[] malwareIcon;
    /**
     * Reset to zero by the Context constructor and by every searchNetstatIssues call; it also
     * indexes the next free slot in the result arrays.
     */
    static int nbMalware;           // nb of potential malwares detected

    private InitPortNumber tcpInp = new InitPortNumber();
    private InitPortNumber udpInp = new InitPortNumber();

    /**
     * Indexed by the kernel's TCP state code minus one; getStatus maps codes 1 to 12 here and
     * anything else to UNKNOWN.
     */
    private final String[] states = {
            "ESTABLISHED",      // case 1:
            "SYN_SENT",         // case 2:
            "SYN_RECV",         // case 3:
            "FIN_WAIT1",        // case 4:
            "FIN_WAIT2",        // case 5:
            "TIME_WAIT",        // case 6:
            "CLOSE",            // case 7:
            "CLOSE_WAIT",       // case 8:
            "LAST_ACK",         // case 9:
            "LISTEN",           // case 10:
            "CLOSING",          // case 11:
            "UNKNOWN"           // case 12:
    };

    /**
     * Filled in parallel by searchNetstatIssues at indexes 0 to nbMalware-1, so entry n of each
     * array describes the same hit.
     */
    static String[] malwareIP;      // IP addresses connected to potential malware
    static String[] malwareApp;     // applications connected to potential malware
    static String[] malware;        // malwares

    /**
     * Leaves connections and context null, so getConnections and searchNetstatIssues need the
     * other constructor.
     */
    public NetstatTools() {
    }

    public NetstatTools(Context context) {
        connections = new ArrayList<Connection>();
        this.context = context;
        nbMalware = 0;
    }

    private String getAddress(String hex) {
        String ip = null;
        try {
            long ipLong = Long.parseLong(hex, 16);
            long ip1 = (ipLong >>> 24) | (ipLong << 24);
            long ip2 = (ipLong << 8) & 0xFF0000L;
            long ip3 = (ipLong >> 8) & 0xFF00L;
            long ip4 = ip1 | ip2 | ip3;

            long byte1 = (ip4 >> 24) & 0xff;
            long byte2 = (ip4 >> 16) & 0xff;
            long byte3 = (ip4 >> 8) & 0xff;
            long byte4 = ip4 & 0xff;

            ip = byte1 + "." + byte2 + "." + byte3 + "." + byte4;
        } catch (Exception e) {
            Log.w("NetworkLog", e.toString(), e);
            ip = "-1";
        }
        return ip;
    }

    private String getAddress6(String hex) {
        String ip = null;
        try {
            // only IPv4-mapped IPv6 addresses are converted
            String[] address6 = hex.split("0000000000000000FFFF0000");

            if (address6.length == 2) {


                long ipLong = Long.parseLong(address6[1], 16);
                long ip1 = (ipLong >>> 24) | (ipLong << 24);
                long ip2 = (ipLong << 8) & 0xFF0000L;
                long ip3 = (ipLong >> 8) & 0xFF00L;
                long ip4 = ip1 | ip2 | ip3;

                long byte1 = (ip4 >> 24) & 0xff;
                long byte2 = (ip4 >> 16) & 0xff;
                long byte3 = (ip4 >> 8) & 0xff;
                long byte4 = ip4 & 0xff;

                ip = byte1 + "." + byte2 + "." + byte3 + "." + byte4;
            } else
                ip = "-2";
        } catch (Exception e) {
            Log.w("NetworkLog", e.toString(), e);
            ip = "-1";
        }

        return ip;
    }

    /**
     * Parses a hex port, so "0050" gives 80; on failure it returns -1, which callers store as the
     * string "-1".
     */
    private int getInt16(String hex) {
        int i = -1;
        try {
            i = Integer.parseInt(hex, 16);
        } catch (Exception e) {
            Log.w("NetworkLog", e.toString(), e);
        }
        return i;
    }

    /**
     * Non-hex input throws here instead of returning a marker, and the exception ends
     * getConnections' reading of all remaining tables. For example, "0A" is 10 and sets LISTEN.
     */
    private void getStatus(String hex) {
        int i = Integer.parseInt(hex, 16);

        switch (i) {
            case 1:
                connection.status = states[0]; // ESTABLISHED
                break;
            case 2:
                connection.status = states[1]; // SYN_SENT
                break;
            case 3:
                connection.status = states[2]; // SYN_RECV
                break;
            case 4:
                connection.status = states[3]; // FIN_WAIT1
                break;
            case 5:
                connection.status = states[4]; // FIN_WAIT2
                break;
            case 6:
                connection.status = states[5]; // TIME_WAIT
                break;
            case 7:
                connection.status = states[6]; // CLOSE
                break;
            case 8:
                connection.status = states[7]; // CLOSE_WAIT
                break;
            case 9:
                connection.status = states[8]; // LAST_ACK
                break;
            case 10:
                connection.status = states[9]; // LISTEN
                break;
            case 11:
                connection.status = states[10]; // CLOSING
                break;
            case 12:
                connection.status = states[11]; // UNKNOWN
                break;
            default:
                connection.status = states[11]; // UNKNOWN
                break;
        }
    }

    /**
     * Turns connection.uid into a package or shared-user name through PackageManager. When no name
     * is found, the uid is shown as a process number. A missing icon falls back to the launcher
     * icon on API 21 and above and stays null below that.
     */
    private void setApplicationInfo () {

        String app = null;

        // retrieve application name from uid
        app = context.getPackageManager().getNameForUid(Integer.parseInt(connection.uid));
        if (app == null)
            connection.app = "Process number: " + connection.uid;
        else
            connection.app = app;

        // retrieve application's icon
        try {
            // Names that contain a colon are not looked up as package names, so no icon is fetched
            // for them.
            if (app != null && !app.contains(":"))
                connection.icon = context.getPackageManager().getApplicationIcon(app);
            else
                connection.icon = null;

            if (connection.icon == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                connection.icon = context.getDrawable(R.mipmap.ic_launcher);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                connection.icon = context.getDrawable(R.mipmap.ic_launcher);

        }

    }

    /*
    * Review TCP protocols: appends the info of the lower port to the protocol
    */
    private void setTcpPortInfo () {

        // Looks up the lower of the two ports, so spt 51234 with dpt 443 looks up 443. A known
        // name is appended as "- name" to prot, which must already hold its "IPv4 TCP " style
        // prefix.
        if (connection.spt == null)
            return;

        int sport = Integer.parseInt(connection.spt);
        String protocol;
        if (connection.dpt == null) {
            protocol = tcpInp.getTcpInfo(sport);
            if (protocol != null)
                connection.prot = connection.prot + "- " + protocol;

        } else {
            int dport = Integer.parseInt(connection.dpt);
            if (sport <= dport) {
                protocol = tcpInp.getTcpInfo(sport);
                if (protocol != null)
                    connection.prot = connection.prot + "- " + protocol;
            } else {
                protocol = tcpInp.getTcpInfo(dport);
                if (protocol != null)
                    connection.prot = connection.prot + "- " + protocol;
            }
        }
    }

    /*
    * Review UDP protocols: appends the info of the lower port to the protocol
    */
        private void setUdpPortInfo ( ) {

            // With two ports, the lower one is looked up with getUdpInfo: spt 5353 with dpt 53
            // looks up 53, and a known name is appended to prot.
            if (connection.spt == null)
                return;

            int sport = Integer.parseInt(connection.spt);
            String protocol;
            if (connection.dpt == null) {
                protocol = udpInp.getTcpInfo(sport);
                if (protocol != null)
                    connection.prot = connection.prot + "- " + protocol;

            } else {
                int dport = Integer.parseInt(connection.dpt);
                if (sport <= dport) {
                    protocol = udpInp.getUdpInfo(sport);
                    if (protocol != null)
                        connection.prot = connection.prot + "- " + protocol;
                } else {
                    protocol = udpInp.getUdpInfo(dport);
                    if (protocol != null)
                        connection.prot = connection.prot + "- " + protocol;
                }
            }
        }

    public ArrayList<Connection> getConnections() {

        // The list object is reused, so each call replaces the previous snapshot, and a caller
        // holding the returned list sees it emptied by the next call.
        connections.clear();

        try {
            String line;
            String[] temp;
            String[] s_adrs;
            String[] d_adrs;

            // IPV4 TCP
            BufferedReader br_tcp = new BufferedReader(new FileReader(
                    "/proc/net/tcp"));
            while ((line = br_tcp.readLine()) != null) {
                // The limit of 10 keeps the columns after the ninth together. Only column 1 (local
                // address:port), 2 (remote address:port), 3 (state) and 7 (uid) are read; for
                // example, "0100007F:0050" splits into address "0100007F" and port "0050".
                temp = line.trim().split("\\s+", 10);

                // The header row of each table starts with "sl".
                if (temp[0].equals("sl")) {
                    continue;
                } else {
                    connection = new Connection();
                    s_adrs = temp[1].split(":", 2);
                    d_adrs = temp[2].split(":", 2);

                    getStatus(temp[3]);

                    connection.src = getAddress(s_adrs[0]);
                    connection.spt = String.valueOf(getInt16(s_adrs[1]));
                    connection.dst = getAddress(d_adrs[0]);
                    connection.dpt = String.valueOf(getInt16(d_adrs[1]));
                    connection.uid = temp[7];

                    setApplicationInfo();    // get application info

                    // prot is set after setApplicationInfo and right before setTcpPortInfo, which
                    // appends to it.
                    connection.prot = "IPv4 TCP ";
                    setTcpPortInfo();

                    connections.add(connection);
                }

            }
            br_tcp.close();

            // IPV4 UDP
            BufferedReader br_udp = new BufferedReader(new FileReader(
                    "/proc/net/udp"));
            while ((line = br_udp.readLine()) != null) {

                temp = line.trim().split("\\s+", 10);

                if (temp[0].equals("sl")) {
                    continue;
                } else {
                    connection = new Connection();
                    s_adrs = temp[1].split(":", 2);
                    d_adrs = temp[2].split(":", 2);

                    getStatus(temp[3]);

                    connection.src = getAddress(s_adrs[0]);
                    connection.spt = String.valueOf(getInt16(s_adrs[1]));
                    connection.dst = getAddress(d_adrs[0]);
                    connection.dpt = String.valueOf(getInt16(d_adrs[1]));
                    connection.uid = temp[7];

                    setApplicationInfo();    // get application info

                    connection.prot = "IPv4 UDP ";
                    setUdpPortInfo();

                    connections.add(connection);

                }
            }
            br_udp.close();


            // IPV6 TCP
            BufferedReader br_tcp6 = new BufferedReader(new FileReader(
                    "/proc/net/tcp6"));
            while ((line = br_tcp6.readLine()) != null) {
                temp = line.trim().split("\\s+", 10);


                if (temp[0].equals("sl")) {
                    continue;
                } else {
                    connection = new Connection();
                    s_adrs = temp[1].split(":", 2);
                    d_adrs = temp[2].split(":", 2);

                    getStatus(temp[3]);

                    // IPv6 rows go through getAddress6, so only IPv4-mapped addresses become
                    // dotted text.
                    connection.src = getAddress6(s_adrs[0]);
                    connection.spt = String.valueOf(getInt16(s_adrs[1]));
                    connection.dst = getAddress6(d_adrs[0]);
                    connection.dpt = String.valueOf(getInt16(d_adrs[1]));
                    connection.uid = temp[7];

                    setApplicationInfo();    // get application info

                    connection.prot = "IPv6 TCP ";
                    setTcpPortInfo();

                    connections.add(connection);

                }
            }
            br_tcp6.close();

            // IPV6 UDP
            BufferedReader br_udp6 = new BufferedReader(new FileReader(
                    "/proc/net/udp6"));
            while ((line = br_udp6.readLine()) != null) {

                temp = line.trim().split("\\s+", 10);

                if (temp[0].equals("sl")) {
                    continue;
                } else {
                    connection = new Connection();
                    s_adrs = temp[1].split(":", 2);
                    d_adrs = temp[2].split(":", 2);

                    getStatus(temp[3]);

                    connection.src = getAddress6(s_adrs[0]);
                    connection.spt = String.valueOf(getInt16(s_adrs[1]));
                    connection.dst = getAddress6(d_adrs[0]);
                    connection.dpt = String.valueOf(getInt16(d_adrs[1]));
                    connection.uid = temp[7];

                    setApplicationInfo();    // get application info

                    connection.prot = "IPv6 UDP ";
                    setUdpPortInfo();

                    connections.add(connection);

                }
            }
            br_udp6.close();

        } catch (Exception e) {
            // Any exception, such as a missing table or a non-hex state, ends the reading here and
            // skips the remaining close calls; the rows already added are still returned.
            Log.w("NetworkLog", e.toString(), e);
        }

        return connections;
    }

    /**
     * Needs getConnections to have filled connections first. Only sockets that are established, or
     * that have no status, are checked. A destination containing a listed malware IP records the
     * IP, malware name, app and icon. Otherwise, the first C&C entry it contains records the name,
     * app and icon but leaves that malwareIP slot null. Matching is by substring.
     */
    public String[] searchNetstatIssues() {

        Malware_and_CC mc = new Malware_and_CC();

        int curr_malware = mc.getCurr_malware();        // number of current malware
        int curr_cc = mc.getCurr_cc();                  // number of current C&C urls

        // New arrays are made on every call, so earlier results are dropped; at most
        // MAX_Netstat_Malware hits fit, and the scan ends when they are full.
        malwareIP = new String[GlobalData.MAX_Netstat_Malware];   // allocate max mallware
        malware = new String[GlobalData.MAX_Netstat_Malware];
        malwareApp = new String[GlobalData.MAX_Netstat_Malware];

        malwareIcon = new Drawable[GlobalData.MAX_Netstat_Malware];

        nbMalware = 0;     // number of potential malwares detected

        String mw;    // malware

        String cc = null;        // command & control server

        boolean done = false;

        for(int i = 0 ; i < connections.size() && nbMalware < GlobalData.MAX_Netstat_Malware ; i ++) {

            String status = connections.get(i).status;

            if (status == null || status.contains("ESTABLISHED")) {

                String dst = connections.get(i).dst;

                if (dst != null) {

                    // looks for malware
                    for (int j = 0; j < curr_malware; j++) {
                        mw = mc.getMalwareIP(j);
                        if (mw != null && dst.contains(mw)) {
                            malwareIP[nbMalware] = dst;
                            malware[nbMalware] = mc.getMalware(j);
                            malwareApp[nbMalware] = connections.get(i).app;

                            malwareIcon[nbMalware] = connections.get(i).icon;

                            nbMalware++;

                            // done carries the match out of the inner loop so the C&C search is
                            // skipped for this connection; it is reset before the next one.
                            done = true;
                            break;
                        }
                    }

                    if (done) {
                        done = false;
                        continue;
                    }

                    //looks for Comand & Control server
                    for (int k = 0; k < curr_cc; k++) {
                        cc = mc.getCC(k);
                        if (cc != null && dst.contains(cc)) {
                            malware[nbMalware] = cc ;
                            malwareApp[nbMalware] = connections.get(i).app;

                            malwareIcon[nbMalware] = connections.get(i).icon;

                            nbMalware++;
                            break;
                        }
                    }
                }
            }

        }

        return malware;
    }


    // return any new threat detected by Netstat tool
    // null means no match found
    public String getNewThreatDetected() {

        // Returns the first hit IP, in detection order, that is not already in the Threats
        // History. C&C hits, which leave their IP slot null, are passed over. With an empty
        // history it returns the first hit IP, or null when there is none. Needs
        // searchNetstatIssues to have allocated malwareIP.
        int mw = nbMalware;   // mw threats given by Netstat Tool

        ThreatsHistoryFragment thf = new ThreatsHistoryFragment(context);
        thf.initMainThreatsHistory();
        int th = thf.getCountThreats();    //  threats given by Threat History

        String[] hthr = null; // Threat History IP addresses
        if (th > 0)
            hthr = thf.getMalwareIP();

        String[] nthr = malwareIP; // Netstat Tool malware addresses

        if (th == 0 && nthr[0] != null)
            return nthr[0];

        for (int i = 0;  i < mw ; i++)
        {
            boolean newThreat = nthr[i] != null;

            for (int j = 0; j < th ;j++)   // look for existing threats
            {
                // History entries end at the first null, so the later slots are never compared.
                if (hthr[j] == null)      // last threat ?
                    break;

                else if (nthr[i] != null && nthr[i].equals(hthr[j])) {     // match a threat:break;
                    newThreat = false;
                    break;
                }

            }

            if (newThreat)
                return nthr[i];     // return first new IP threat found
        }

        return null;
    }

    public int getNbMalware() { return nbMalware; }

    public String[] getMalware() { return malware; }

    public String[] getMalwareIP() { return malwareIP;  }

    /**
     * One socket row. src and dst hold dotted IPv4 text or "-1"/"-2", spt and dpt hold decimal
     * port strings, status holds a name from states, and app holds a package name or "Process
     * number: " plus the uid.
     */
    public class Connection {
        public String src;
        String spt;
        public String dst;
        String dpt;
        String prot;
        public String status;
        public String app;
        public String uid;
        public Drawable icon;
    }
}

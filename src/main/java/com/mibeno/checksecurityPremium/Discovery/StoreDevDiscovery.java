/*
 * Keeps the devices found by the last discovery (address, host label, vendor) and the open TCP
 * ports that ScanAll finds on them, so the Security report can list and analyse them later. All
 * data is static, so every new StoreDevDiscovery sees the same table. DiscoverAsync writes the
 * devices by slot index, ScanAll appends the ports of a device in ascending order, and the report
 * reads both through the getters, which return null or 0 for an unused slot.
 */
package com.mibeno.checksecurityPremium.Discovery;

import com.mibeno.checksecurityPremium.GlobalData;

public class StoreDevDiscovery {
    private static final Object lock = new Object();
    private static int MAXDEVITEM, MAXPORTS;
    private static String[] ip, host, vendor, str;
    /**
     * port[dev] holds count_port[dev] open ports, smallest first; the slot after the last one
     * stays 0.
     */
    private static int[][] port;
    private static int[] count_port;
    /**
     * Number of slots used, that is the highest index stored plus one.
     */
    private static int count_dev;

    public StoreDevDiscovery() {
        synchronized (lock) {
            if (ip == null) {
                GlobalData gd = new GlobalData();
                MAXDEVITEM = gd.getMAXDEVITEM();
                MAXPORTS = gd.getMAXPORTS();
                ip = new String[MAXDEVITEM];
                host = new String[MAXDEVITEM];
                vendor = new String[MAXDEVITEM];
                str = new String[MAXDEVITEM];
                port = new int[MAXDEVITEM][MAXPORTS];
                count_port = new int[MAXDEVITEM];
                count_dev = 0;
            }
        }
    }

    /**
     * Empties the table before a new discovery, ports included.
     */
    void initDevGlobal() {
        synchronized (lock) {
            for (int i = 0; i < MAXDEVITEM; i++) {
                ip[i] = null;
                host[i] = null;
                vendor[i] = null;
                str[i] = "";
                count_port[i] = 0;
                for (int j = 0; j < MAXPORTS; j++) port[i][j] = 0;
            }
            count_dev = 0;
        }
    }

    /**
     * Writes slot index. The icon id is not kept: the report only shows text, where an unknown
     * vendor (null) is kept as "". An index beyond MAXDEVITEM is ignored.
     */
    void storeDev(String ipaddr, String hostname, String vend, int icon, int index) {
        synchronized (lock) {
            if ((index < 0) || (index >= MAXDEVITEM)) return;
            ip[index] = ipaddr;
            host[index] = hostname;
            vendor[index] = (vend == null) ? "" : vend;
            str[index] = "";
            count_port[index] = 0;
            if (index + 1 > count_dev) count_dev = index + 1;
        }
    }

    /**
     * Appends an open port of device dev with its printable line. Ports must come in ascending
     * order; one slot is kept free so the final 0 always exists.
     */
    void addPort(int dev, int p, String line) {
        synchronized (lock) {
            if ((dev < 0) || (dev >= count_dev)) return;
            if (count_port[dev] >= MAXPORTS - 1) return;
            port[dev][count_port[dev]] = p;
            count_port[dev] = count_port[dev] + 1;
            str[dev] = str[dev] + line + "\n";
        }
    }

    /**
     * Index of the last slot used (callers loop from 0 to it inclusive); 0 when the table is empty
     * or holds a single slot.
     */
    public int getCountDiscovery() {
        synchronized (lock) {
            if (count_dev == 0) return 0;
            return count_dev - 1;
        }
    }

    public String getIPDiscovery(int i) {
        synchronized (lock) {
            if ((i < 0) || (i >= count_dev)) return null;
            return ip[i];
        }
    }

    public String getHostDiscovery(int i) {
        synchronized (lock) {
            if ((i < 0) || (i >= count_dev)) return null;
            return host[i];
        }
    }

    public String getVendorDiscovery(int i) {
        synchronized (lock) {
            if ((i < 0) || (i >= count_dev)) return null;
            return vendor[i];
        }
    }

    /**
     * Index of the last open port of device i (callers loop from 0 to it inclusive); 0 when it has
     * none (or no scan yet) or a single one.
     */
    public int getCountPort(int i) {
        synchronized (lock) {
            if ((i < 0) || (i >= count_dev) || (count_port[i] == 0)) return 0;
            return count_port[i] - 1;
        }
    }

    /**
     * Port number k of device i, or 0 past the last port.
     */
    public int getPort(int i, int k) {
        synchronized (lock) {
            if ((i < 0) || (i >= count_dev) || (k < 0) || (k >= MAXPORTS)) return 0;
            return port[i][k];
        }
    }

    /**
     * One line per open port of device i ("port  -  service"), empty when none.
     */
    public String getStr(int i) {
        synchronized (lock) {
            if ((i < 0) || (i >= count_dev) || (str[i] == null)) return "";
            return str[i];
        }
    }
}

/*
 * Two checks that DiscoverAsync runs for every address of the sweep: getHost does a reverse name
 * lookup and ping sends one echo request through the system ping command. Both are called from
 * many pool threads at once, so they keep no state, and ping gives up after about one second.
 */
package com.mibeno.checksecurityPremium.Discovery;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

class PingHostname {

    PingHostname() {
    }

    /**
     * Name of the address, or the address itself when it has no name; never null, because the
     * caller compares and lowercases the result.
     */
    String getHost(String ip) {
        if (ip == null) return "";
        try {
            String name = InetAddress.getByName(ip).getCanonicalHostName();
            if (name == null) return ip;
            return name;
        } catch (UnknownHostException e) {
            return ip;
        } catch (SecurityException e) {
            return ip;
        }
    }

    /**
     * True when one echo reply comes back within a second ("ping -c 1 -W 1"). An interrupted
     * wait, as when the sweep's pool is shut down, ends the process and gives false.
     */
    boolean ping(String ip) {
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec(new String[]{"ping", "-c", "1", "-W", "1", ip});
            return (proc.waitFor() == 0);
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            return false;
        } finally {
            if (proc != null) proc.destroy();
        }
    }
}

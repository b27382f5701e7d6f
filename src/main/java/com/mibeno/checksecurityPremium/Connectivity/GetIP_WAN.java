/*
 * Background lookup of the public (WAN) IP address, stored in the shared Devices state. The
 * address is the first line answered by an IP echo service, as in the widget's GetIP_WAN1; any
 * failure stores "timeout". While a traffic capture runs the lookup is switched off through the
 * static flag set by setGetipwanCallPossible, and Devices keeps its previous value.
 */
package com.mibeno.checksecurityPremium.Connectivity;

import android.os.AsyncTask;

import com.mibeno.checksecurityPremium.Devices;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class GetIP_WAN extends AsyncTask<String, Void, Void> {

    /**
     * Static, so a flag set on a throw-away instance is obeyed by every later lookup.
     */
    private static volatile boolean getipwanCallPossible = true;

    public GetIP_WAN() {
    }

    public void setGetipwanCallPossible(boolean possible) {
        getipwanCallPossible = possible;
    }

    @Override
    protected Void doInBackground(String... params) {
        if (!getipwanCallPossible) return null;

        String ipwan;
        try {
            URL url = new URL("http://ipv4bot.whatismyipaddress.com/");
            URLConnection urlConn = url.openConnection();
            urlConn.setConnectTimeout(2000);
            urlConn.setReadTimeout(2000);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            // The first line of the response is the public address.
            ipwan = bufferedReader.readLine();
            bufferedReader.close();
        } catch (Exception e) {
            ipwan = null;
        }
        if (ipwan == null || ipwan.trim().length() == 0) ipwan = "timeout";

        // The address seen from the internet is the router's WAN side.
        new Devices().setIpwan(ipwan.trim(), true);
        return null;
    }
}

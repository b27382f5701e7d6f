/*
 * Plain HTTP GET helper. makeServiceCall returns the whole response body as one String, or null
 * when the request fails in any way (bad URL, no network, HTTP error, timeout). It blocks, so it
 * is only called from background threads (doInBackground of the callers' tasks).
 */
package com.mibeno.checksecurityPremium;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler {

    public HttpHandler() {
    }

    public String makeServiceCall(String reqUrl) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(reqUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Some services (haveibeenpwned) refuse requests without a user agent.
            conn.setRequestProperty("User-Agent", "IP-Security-App");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            reader.close();
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}

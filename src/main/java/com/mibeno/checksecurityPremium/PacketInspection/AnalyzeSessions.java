/*
 * Groups the TCP sessions of the last Traffic inspection capture for PacketAnalysis. The domain
 * list gets one row per domain of the remote host (the last two labels of its host name, or its
 * organisation when it has no name) with its number of sessions, the other list one row per remote
 * IP and port. Sessions come from the static tables of LocalVPNServices, and host names from the
 * GetInternetHostInfo lookups that GeoSession made for the same rows.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mibeno.checksecurityPremium.Devices;
import com.mibeno.checksecurityPremium.GetInternetHostInfo;
import com.mibeno.checksecurityPremium.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

class AnalyzeSessions {

	/**
	 * Same rows as the session list: ListPIUpdate shows rows 0 to the TCP count inclusive, within
	 * the table size. Returns 0 when no capture has allocated the table yet.
	 */
	static int getRowCount(LocalVPNServices vpnServices) {
		String[][] sessions = vpnServices.getTCPSessions();
		if (sessions == null)
			return 0;
		return Math.min(vpnServices.getTCPSessionsCount() + 1, sessions.length);
	}

	void analyzeAll(Activity activity, ListView listDomains, ListView listDomainsSessions) {
		LocalVPNServices vpnServices = new LocalVPNServices();
		GetInternetHostInfo gih = new GetInternetHostInfo();
		String[][] sessions = vpnServices.getTCPSessions();
		String localip = new Devices().getIPlocalAppDevice();

		// Insertion order is kept, so rows appear in the order of their first session.
		Map<String, Integer> byDomain = new LinkedHashMap<String, Integer>();
		Map<String, Integer> byIPport = new LinkedHashMap<String, Integer>();
		Map<String, String> domainOfIPport = new LinkedHashMap<String, String>();

		int rows = getRowCount(vpnServices);
		for (int i = 0; i < rows; i++) {
			// Unused rows hold "" (or null before the first capture).
			if (sessions[i][0] == null || sessions[i][0].length() == 0 || sessions[i][1] == null)
				continue;

			// The remote end is the side that is not the device, as in GeoSession.
			String ip, port;
			if (localip != null && sessions[i][0].contains(localip)) {
				ip = sessions[i][1];
				port = sessions[i][3];
			} else {
				ip = sessions[i][0];
				port = sessions[i][2];
			}

			String domain = getDomain(gih.getHostIndex(i), sessions[i][4]);
			addCount(byDomain, domain);

			String ipport = ip + "  -  port " + port;
			addCount(byIPport, ipport);
			domainOfIPport.put(ipport, domain);
		}

		ArrayList<String> domainRows = new ArrayList<String>();
		for (Map.Entry<String, Integer> e : byDomain.entrySet())
			domainRows.add(e.getKey() + "\nSessions: " + e.getValue());

		ArrayList<String> ipportRows = new ArrayList<String>();
		for (Map.Entry<String, Integer> e : byIPport.entrySet())
			ipportRows.add(e.getKey() + "\n" + domainOfIPport.get(e.getKey()) + "\nSessions: " + e.getValue());

		listDomains.setAdapter(new ArrayAdapter<String>(activity, R.layout.listview_item_packet_analysis, domainRows));
		listDomainsSessions.setAdapter(new ArrayAdapter<String>(activity, R.layout.listview_item_packet_analysis, ipportRows));
	}

	/**
	 * "lhr25s34-in-f14.1e100.net" gives "1e100.net". Without a host name the organisation is used,
	 * e.g. "AS15169 Google LLC".
	 */
	private String getDomain(String host, String org) {
		if (host != null && host.length() != 0 && !host.equals("*")) {
			String[] labels = host.split("\\.");
			if (labels.length < 2)
				return host;
			return labels[labels.length - 2] + "." + labels[labels.length - 1];
		}
		if (org != null && org.length() != 0 && !org.equals("*"))
			return org;
		return "No domain information";
	}

	private void addCount(Map<String, Integer> counts, String key) {
		Integer n = counts.get(key);
		counts.put(key, n == null ? 1 : n + 1);
	}
}

/*
 * Shows the session list for one country picked on a previous screen, in one of two modes chosen
 * by the "type" argument. Mode 0 filters the connection list that SpyByCountryFragment exposes,
 * matching on the country name. Any other mode asks LocalVPNServices1 for the unique IPs of the
 * country at "position". onCreateView only reads the arguments; onActivityCreated finds the views
 * through the activity, fills the list and wires the buttons. Tapping a row opens
 * ThreatHistoryDetailsFragment with "ip", "mal" and "app" arguments. The item lists and adapters
 * are static, so every instance shares them and each fill replaces them.
 */
package com.mibeno.checksecurityPremium.SpyByCountry;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.Devices;
import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.MALwareURLandCC.Malware_and_CC;
import com.mibeno.checksecurityPremium.PacketInspection.LocalVPNServices1;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.ThreatsHistory.ThreatHistoryDetailsFragment;

import java.util.ArrayList;

public class SBC_details extends Fragment {

	/**
	 * Index passed as "pos". Only the non-zero mode uses it, to ask LocalVPNServices1 for the
	 * country name.
	 */
	private int position;
	private int type; // 0 NS connections, 1 LVPN service
	private Context context;
	private ListView listSessions;
	private TextView titleCountry;
	private TextView sessions;
	private ImageButton back;
	private String country;

	private static LocalVPNServices1 lvpn1;
	private static SBC_details_adapter spyAdapter;
	private static SBC_NSdetails_adapter spyNSAdapter;
	/**
	 * Rows for the non-zero mode, rebuilt from scratch on each showListSessions call.
	 */
	private static ArrayList<SBC_details_item> listCspyDetailsItem;
	private static ArrayList<SBC_NSdetails_item> listCspyNSDetailsItem;
	/**
	 * Unique IPs from LocalVPNServices1. In the non-zero mode, row clicks index into this array
	 * with the tapped position. The list holds one row per entry read from here, so that position
	 * is always within the entries used.
	 */
	private String[] ip;
	/**
	 * Holds the label computed for the last row that showListNSSession added.
	 */
	private static String threat;
	ArrayList<SpyByCountryFragment.NSConnection> connections;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The caller must set "pos", "type" and "country" in the arguments. A missing int key
		// reads as 0, which selects mode 0.
		Bundle bundle = this.getArguments();
		position = bundle.getInt("pos");
		type = bundle.getInt("type");
		country = bundle.getString("country");
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.sbc_details, null);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Views are looked up through the activity, so this must run after the fragment's layout
		// is attached. That is why it happens here and not in onCreateView.
		context = getActivity().getApplicationContext();
		initFindView();
		titleCountry.setText(country);
		showListSessions();

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getFragmentManager().popBackStack();
			}
		});

		listSessions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ThreatHistoryDetailsFragment fr = new ThreatHistoryDetailsFragment();
				Bundle bundlex = new Bundle();
				if (type == 0) { // NS
					String ipaux;
					// A "Local Area" country opens details for the device's WAN address from
					// Devices instead of the row's IP. A "No country" country opens nothing at
					// all.
					if (country.contains("Local Area"))
						ipaux = new Devices().getIpwan();
					else {
						if (country.contains("No country"))
							return;
						ipaux = listCspyNSDetailsItem.get(pos).getIp();
					}
					bundlex.putString("ip", ipaux);
					bundlex.putString("mal", listCspyNSDetailsItem.get(pos).getMalware());
					bundlex.putString("app", listCspyNSDetailsItem.get(pos).getApp());
				} else {
					// In this mode only the IP is known, so "mal" is empty and "app" is "No
					// information". ThreatHistoryDetailsFragment checks for that text before
					// opening app settings.
					bundlex.putString("ip", ip[pos]);
					bundlex.putString("mal", "");
					bundlex.putString("app", "No information");
				}
				fr.setArguments(bundlex);
				ft.replace(R.id.content_frame, fr);
				ft.addToBackStack(null);
				ft.commit();
			}
		});
	}

	private void showListSessions() {
		if (type == 0) { // NS
			// init the adapter
			showListNSSession();
		} else { // LVPN
			// A fresh LocalVPNServices1 supplies the country name, then the unique-IP count for
			// that name, then the IP and count arrays read below.
			lvpn1 = new LocalVPNServices1();

			// get the country name for position
			String countryName = lvpn1.getCountryName(position);
			// A null name falls back to "*", which is then passed to computeUniqueIP as the
			// country key.
			if (countryName == null)
				countryName = "*";

			// get unique ip number
			int count = lvpn1.computeUniqueIP(countryName);
			// -1 is the error result. The loop then reads GlobalData.MAX_Unique_IP entries from
			// both arrays.
			if (count == -1) {
				Toast toast = Toast.makeText(context, "Error unique ip array size - contact development",
						Toast.LENGTH_LONG);
				toast.show();
				count = GlobalData.MAX_Unique_IP;
			}
			listCspyDetailsItem = new ArrayList<SBC_details_item>();
			spyAdapter = new SBC_details_adapter(context, listCspyDetailsItem);

			// get unique ip
			SBC_details_item item;
			ip = lvpn1.getUniqueIP();
			int[] ipCount = lvpn1.getUniqueIPCount();
			int totalSessions = 0;
			// Adds one row per unique IP and sums their session counts. For example, counts 3, 1
			// and 5 give three rows and show 9 in the sessions view.
			for (int i = 0; i < count; i++) {
				item = new SBC_details_item();
				item.setIp(ip[i]);
				item.setCount(ipCount[i]);
				totalSessions += ipCount[i];
				listCspyDetailsItem.add(item);
			}
			listSessions.setAdapter(spyAdapter);
			spyAdapter.notifyDataSetChanged();
			sessions.setText(String.valueOf(totalSessions));
		}
	}

	private void showListNSSession() {
		int size;
		int i = 0;
		// A fresh list and adapter on each call drop the rows of any earlier country.
		listCspyNSDetailsItem = new ArrayList<SBC_NSdetails_item>();
		spyNSAdapter = new SBC_NSdetails_adapter(context, listCspyNSDetailsItem);
		SBC_NSdetails_item item;
		// A new SpyByCountryFragment instance is used only to read the connection list it returns.
		connections = new SpyByCountryFragment().getNSConnections();

		size = connections.size();

		for (int w = 0; w < size; w++) {
			// Connections without a country are skipped before the check. The match with the title
			// country is exact and case-sensitive.
			if (connections.get(w).country != null)
				if (connections.get(w).country.equals(country)) {
					item = new SBC_NSdetails_item();
					item.setApp(connections.get(w).app);
					String ipadd = connections.get(w).ip;
					item.setIp(ipadd);
					item.setCount(connections.get(w).count);
					item.setIcon(connections.get(w).icon);
					item.setUid(connections.get(w).uid);
					// search in Malware and CC
					threat = searchThreat(ipadd);
					item.setMalware(threat);
					listCspyNSDetailsItem.add(item);
					i++;
				}
		}
		listSessions.setAdapter(spyNSAdapter);
		spyNSAdapter.notifyDataSetChanged();
		// i counts matching connections, not the sum of their counts. For example, two matches
		// show "2 sessions".
		sessions.setText(String.valueOf(i) + " sessions");
	}

	/**
	 * Returns the malware name when searchMalware gives a non-negative index. Otherwise it returns
	 * the getCC entry when searchCC finds the IP, and otherwise "No malware found". The DNS button
	 * in ThreatHistoryDetailsFragment looks for "No malware" to decide whether to query the IP
	 * instead.
	 */
	private String searchThreat(String ipadd) {
		String threat = "No malware found";

		Malware_and_CC mc = new Malware_and_CC();
		int searchm = mc.searchMalware(ipadd);

		if (searchm >= 0) {
			threat = mc.getMalwareName(searchm);
		} else {
			int searchcc = mc.searchCC(ipadd);
			if (searchcc >= 0) {
				threat = mc.getCC(searchcc);
			}
		}
		return threat;
	}

	/**
	 * The IDs must belong to the sbc_details layout, already attached to the activity when this
	 * runs.
	 */
	private void initFindView() {
		back = (ImageButton) getActivity().findViewById(R.id.cspyd_back);
		titleCountry = (TextView) getActivity().findViewById(R.id.cspyd_country);
		sessions = (TextView) getActivity().findViewById(R.id.cspyd_sessions);
		listSessions = (ListView) getActivity().findViewById(R.id.cspyd_list);
	}

}

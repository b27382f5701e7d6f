/*
 * Shows details of one remote IP: address, threat label, host, organisation, country and city,
 * plus a map marker at its location. onCreateView starts the map and copies "ip", "mal" and "app"
 * from the arguments into static fields. onActivityCreated finds the views and runs
 * GetIPInformation, which fetches JSON for the IP off the UI thread and then fills the texts and
 * the map. The buttons open traceroute, netstat or DNS screens for the same IP, or the system
 * settings for the app's package. Because those three fields are static, every instance sees the
 * values of the one created last.
 */
package com.mibeno.checksecurityPremium.ThreatsHistory;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.DNS.DNSFragment_Ext;
import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.HttpHandler;
import com.mibeno.checksecurityPremium.Netstat.NetstatFragment1;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.Tools;
import com.mibeno.checksecurityPremium.Traceroute.Traceroute_Ext_Fragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreatHistoryDetailsFragment extends Fragment implements OnMapReadyCallback {

	private View view;
	private static String packageName, malware_name, malware_ip;
	private Context context;

	/**
	 * These are parallel arrays filled by initCountries: slot i holds a display name and its code
	 * from the asset file. Unused slots stay null, and the first null slot ends the code lookup.
	 */
	private String countryName[] = new String[GlobalData.MAXCOUNTRY];
	private String countryName_code[] = new String[GlobalData.MAXCOUNTRY];

	private TextView ip_t;
	private TextView geo_t;
	private TextView malw_t;
	private TextView host_t;
	private TextView org_t;
	private ProgressBar pbar;
	/**
	 * Set by getIPInfo1 on the background thread and read in onPostExecute. lat1 and long1 stay
	 * 0.0 unless the response has "loc".
	 */
	private String host1;
	private String city1;
	private String country1;
	private double lat1, long1;
	private String org1;

	private ImageButton traceroute;
	private ImageButton dns;
	private ImageButton netstat;
	private ImageButton application;
	private ImageButton back;
	/**
	 * Set in onMapReady. showMap draws only once both the map and the lookup's result are there,
	 * so whichever of the two comes last draws the marker.
	 */
	private GoogleMap googleMap;
	private boolean infoLoaded;
	private MapView mapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.threats_history_info, null);

		// map
		mapView = (MapView) view.findViewById(R.id.thist_info_mapView);
		// The MapView needs its host's lifecycle calls: onCreate here and onResume in onResume.
		mapView.onCreate(savedInstanceState);
		// The GoogleMap arrives later through onMapReady.
		mapView.getMapAsync(this);
		try {
			MapsInitializer.initialize(getActivity().getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A missing "mal" leaves malware_name null, and the DNS button treats that as no threat.
		Bundle bundle = this.getArguments();
		malware_ip = bundle.getString("ip");
		malware_name = bundle.getString("mal");
		packageName = bundle.getString("app");
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// null when the fragment was restored in the back stack and never made its view
		if (mapView != null)
			mapView.onDestroy();
		view = null;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity().getApplicationContext();
		getActivity().setTitle("Threats history");
		initFindView();

		// The root view takes focus so its key listener receives key events. A back key press is
		// consumed and other keys pass through.
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				} else {
					return false;
				}
			}
		});

		// fetch IP information
		GetIPInformation gipinformation = new GetIPInformation();
		// The texts stay empty while the progress bar shows, until onPostExecute fills them.
		gipinformation.execute();

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getFragmentManager().popBackStack();
			}
		});

		traceroute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				Traceroute_Ext_Fragment fr = new Traceroute_Ext_Fragment();
				Bundle bundlex = new Bundle();
				Log.i("SBC", malware_ip + " " + malware_name);
				bundlex.putString("ip", malware_ip);
				fr.setArguments(bundlex);
				ft.replace(R.id.content_frame, fr);
				ft.addToBackStack(null);
				ft.commit();
			}
		});

		netstat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				NetstatFragment1 fr = new NetstatFragment1();
				Bundle bundlex = new Bundle();
				Log.i("SBC netstat", malware_ip + " " + malware_name);
				bundlex.putString("ip", malware_ip);
				bundlex.putString("callfrom", "threathistory");
				fr.setArguments(bundlex);
				ft.replace(R.id.content_frame, fr);
				ft.addToBackStack(null);
				ft.commit();
			}
		});

		dns.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				DNSFragment_Ext fr = new DNSFragment_Ext();
				Bundle bundlex = new Bundle();
				// With no real threat label (null, empty, or the "No malware found" text from
				// searchThreat), the DNS screen gets the IP. Otherwise it gets the threat name.
				if (malware_name == null || malware_name.length() == 0 || malware_name.contains("No malware")) {
					Log.i("SBC", malware_ip + " " + malware_name);
					bundlex.putString("domain", malware_ip);
				} else
					bundlex.putString("domain", malware_name);
				fr.setArguments(bundlex);
				ft.replace(R.id.content_frame, fr);
				ft.addToBackStack(null);
				ft.commit();
			}
		});

		application.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPermissionSettings(getActivity());
			}
		});

	}

	private void openPermissionSettings(Activity act) {
		// A null name or one containing ':' gets a toast instead of a settings screen, since the
		// message treats such names as system processes.
		if (packageName == null || packageName.contains(":")) {
			Toast toast = Toast.makeText(context, "No settings on an Android operating system process",
					Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		// "No information" is the app value that SBC_details passes when no app is known.
		if (packageName.contains("No information")) {
			Toast toast = Toast.makeText(context, "No settings information available", Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		// Builds a "package:" URI from the name for the system app-details settings screen.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		act.startActivity(intent);
	}

	private void showInfoMap() {
		ip_t.setText(malware_ip);
		// Shown as "country / city", with "*" for any part the lookup lacked.
		geo_t.setText(country1 + " / " + city1);
		malw_t.setText(malware_name);
		host_t.setText(host1);
		org_t.setText(org1);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		showMap();
	}

	private void initFindView() {
		back = (ImageButton) getActivity().findViewById(R.id.thist_info_back);
		netstat = (ImageButton) getActivity().findViewById(R.id.thist_info_ns);
		pbar = (ProgressBar) getActivity().findViewById(R.id.thist_info_pbar);
		traceroute = (ImageButton) getActivity().findViewById(R.id.thist_info_tr);
		dns = (ImageButton) getActivity().findViewById(R.id.thist_info_whois);
		application = (ImageButton) getActivity().findViewById(R.id.thist_info_app);
		ip_t = (TextView) getActivity().findViewById(R.id.thist_info_ip);
		geo_t = (TextView) getActivity().findViewById(R.id.thist_info_country);
		malw_t = (TextView) getActivity().findViewById(R.id.thist_info_name);
		host_t = (TextView) getActivity().findViewById(R.id.thist_info_host);
		org_t = (TextView) getActivity().findViewById(R.id.thist_info_org);
	}

	void showMap() {
		// Places the marker at the parsed location and animates the camera there at zoom 10.
		// Without "loc" in the response, the marker sits at 0,0.
		if (googleMap == null || !infoLoaded)
			return;
		LatLng curPos = new LatLng(lat1, long1);
		googleMap.addMarker(new MarkerOptions().position(curPos).title(org1).snippet(malware_name));
		CameraPosition cameraPosition = new CameraPosition.Builder().target(curPos).zoom(10).build();
		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	private class GetIPInformation extends AsyncTask<Void, Void, Void> {

		public int getIPInfo1(String currentIP) {
			// The IP goes into the URL path just before "/json".
			String url = "https://ipinfo.io/" + currentIP + "/json";

			HttpHandler sh = new HttpHandler();
			String jsonStr = sh.makeServiceCall(url);

			// A null response leaves every field unchanged and still returns 0.
			if (jsonStr != null) {
				try {
					JSONObject jObj = new JSONObject(jsonStr);
					// getString throws JSONException when "ip" is absent, which skips all the
					// parsing below.
					jObj.getString("ip");
					// A "bogon" response returns -1 before any field is set. doInBackground
					// ignores the return value, so onPostExecute still draws with whatever the
					// fields hold.
					if (jObj.has("bogon")) {
						return -1;
					}
					if (jObj.has("hostname"))
						host1 = jObj.getString("hostname");
					else
						host1 = "*";

					if (jObj.has("city")) {
						city1 = jObj.getString("city");
						if (city1.length() == 0)
							city1 = "*";
					} else
						city1 = "*";

					if (jObj.has("org")) {
						org1 = jObj.getString("org");
						if (org1.length() == 0)
							org1 = "*";
					} else
						org1 = "*";

					// Maps the response's country code to a display name. The first table entry
					// whose code contains the response code wins and supplies countryName at the
					// same index. Reaching an empty slot first gives "*".
					if (jObj.has("country")) {
						country1 = jObj.getString("country");
						if (country1.length() != 0) {
							initCountries();
							for (int i = 0; i < GlobalData.MAXCOUNTRY; i++) {
								if (countryName_code[i] == null || country1 == null) {
									country1 = "*";
									break;
								}
								if (countryName_code[i].contains(country1)) {
									country1 = countryName[i];
									break;
								}
							}
						} else
							country1 = "*";
					} else
						country1 = "*";
					// loc is "lat,long": for example, "48.85,2.35" gives lat1 48.85 and long1
					// 2.35.
					if (jObj.has("loc")) {
						String loc = jObj.getString("loc");
						StringTokenizer st = new StringTokenizer(loc, ",");
						lat1 = Double.valueOf(st.nextToken());
						long1 = Double.valueOf(st.nextToken());
					}
				} catch (final JSONException e) {
					e.printStackTrace();
				}
			}
			return 0;
		}

		@Override
		protected void onPreExecute() {

			// pbar comes from initFindView, which runs before execute. It is null only when the
			// activity has no such view.
			if (pbar != null)
				pbar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The network call runs here, off the UI thread. Its results are read only after
			// onPostExecute.
			getIPInfo1(malware_ip);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// showMap runs before the texts are filled; before onMapReady it leaves the marker to it.
			infoLoaded = true;
			showMap();
			showInfoMap();
			if (pbar != null)
				pbar.setVisibility(View.INVISIBLE);
			super.onPostExecute(result);
		}

		/**
		 * Each asset line holds a name, a space and a code, and hyphens in the name become spaces.
		 * For example, "Foo-Bar XX" stores code "XX" and name "Foo Bar".
		 */
		private void initCountries() {
			Tools tools = new Tools();
			tools.passContext(context);

			// When -1 comes back the arrays stay as they were. On a fresh instance the lookup then
			// meets a null slot and uses "*".
			if (tools.openAssetFile("countries.txt") == -1) {
				return;
			}
			int i = 0;
			while (true) {
				String line = tools.readString();
				if (line == null)
					break;
				StringTokenizer st = new StringTokenizer(line, " ");
				String aux = st.nextToken();
				String code = st.nextToken();
				countryName_code[i] = code;

				StringTokenizer st1 = new StringTokenizer(aux, "-");
				countryName[i] = "";
				int w = st1.countTokens();
				// The trailing space added after the last word is trimmed below. A name with no
				// token left after splitting on "-" is kept exactly as read.
				if (st1.countTokens() != 0) {
					for (int j = 0; j < w; j++) {
						countryName[i] = countryName[i] + st1.nextToken() + " ";
					}
					countryName[i] = countryName[i].substring(0, countryName[i].length() - 1);
				} else {
					countryName[i] = aux;
				}
				i++;
			}
			// The file is closed only after the loop has read every line.
			tools.closeFile();
		}
	}
}

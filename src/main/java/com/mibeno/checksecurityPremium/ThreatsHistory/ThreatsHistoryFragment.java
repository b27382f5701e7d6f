/*
 * Shows the stored threats history as a list. initThreatsHistory opens the history file through
 * Tools, parses up to MAX_THREATS_HIST lines into four static parallel arrays, and builds
 * ThreatHistory_Item rows for a ThreatHistory_Adapter. onActivityCreated must run first, because
 * it creates tools and looks up the views that the loaders and listeners use. The help button
 * toggles between help text and the list, the bin button confirms and deletes the file, refresh
 * reloads, and tapping a row opens ThreatHistoryDetailsFragment with that row's data. The static
 * data is also exposed through getters and initMainThreatsHistory.
 */
package com.mibeno.checksecurityPremium.ThreatsHistory;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

@SuppressLint("ValidFragment")
public class ThreatsHistoryFragment extends Fragment {

	private ImageButton help;
	private ImageButton refresh;
	private ImageButton delete;
	private ListView listMalware;
	private List<ThreatHistory_Item> listMalwareItem;
	/**
	 * Number of filled slots in the four arrays. It is static, so it is shared by every instance
	 * and by callers of getCountThreats.
	 */
	private static int countThreats;
	/**
	 * Parallel arrays indexed by entry: slot i of each holds one field of the i-th parsed line,
	 * and list position i maps to slot i.
	 */
	private static String[] malwareIP = new String[GlobalData.MAX_THREATS_HIST];
	private static String[] malwareName = new String[GlobalData.MAX_THREATS_HIST];
	private static String[] malwareDate = new String[GlobalData.MAX_THREATS_HIST];
	private static String[] malwareApp = new String[GlobalData.MAX_THREATS_HIST];
	private Context context;
	private TextView txtHelp;
	private TextView msgok;
    private ImageView img_ok;
	/**
	 * True when there is nothing to show. It decides whether the "no threats" message and image
	 * come back when leaving help, and whether the bin button asks for confirmation.
	 */
	private static boolean noMalware = false;
	private ScrollView scrollView;
	private Tools tools;
	private ThreatHistory_Adapter threatHistory_adapter;


	/**
	 * Replaces the arrays with new empty ones instead of clearing them, so arrays obtained earlier
	 * from the getters keep their old contents.
	 */
	private void initThreats() {

		malwareIP = new String[GlobalData.MAX_THREATS_HIST];
		malwareName = new String[GlobalData.MAX_THREATS_HIST];
		malwareDate = new String[GlobalData.MAX_THREATS_HIST];
		malwareApp = new String[GlobalData.MAX_THREATS_HIST];

		countThreats = 0;

	}


	/**
	 * The no-argument constructor lets the framework recreate the fragment; context is then set in
	 * onActivityCreated.
	 */
	public ThreatsHistoryFragment() {

	}

	@SuppressLint("ValidFragment")
	public ThreatsHistoryFragment(Context context) {
		this.context = context;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		return inflater.inflate(R.layout.threats_history, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The application context replaces any context given to the constructor, so tools and the
		// adapter do not hold the activity.
		this.context = getActivity().getApplicationContext();
		this.tools = new Tools(context);

		getActivity().setTitle("Threats history");


		initFindView();
		initThreatsHistory();

		if (!tools.existFile(GlobalData.threatsHistory)) {
			noMalware = true;
		}

		// toggles between the help text and the threats list
		final int[] state = {0};

		// state is a one-element array so the anonymous listener can change it: 0 means the list
		// is showing and 1 means help is showing. Leaving help brings back the list, and brings
		// back the "no threats" views only when noMalware is set.
		help.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (state[0] == 0) {
					state[0] = 1;
					scrollView.setVisibility(View.VISIBLE);
					listMalware.setVisibility(View.INVISIBLE);
					msgok.setVisibility(View.INVISIBLE);
					img_ok.setVisibility(View.INVISIBLE);
					helpInfo();
				} else {
					state[0] = 0;
					scrollView.setVisibility(View.INVISIBLE);
					listMalware.setVisibility(View.VISIBLE);

					if (noMalware) {
					    msgok.setVisibility(View.VISIBLE);
                        img_ok.setVisibility(View.VISIBLE);
					}
				}

			}
		});

		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The file is checked again on each tap, since it may be gone since the last load.
				// With nothing stored, the message is shown instead of the dialog.
				if (!tools.existFile(GlobalData.threatsHistory)) {
					noMalware = true;
				}
				if (noMalware) {
					msgok.setVisibility(View.VISIBLE);
                    img_ok.setVisibility(View.VISIBLE);
				} else {
					alertHistory();
				}

			}
		});

		refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				initThreatsHistory();
			}
		});

		listMalware.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				// The row position indexes the static arrays directly. This matches the adapter
				// because rows were added in array order.
				Fragment detailsScr = new ThreatHistoryDetailsFragment();
				Bundle data = new Bundle();
				data.putString("ip", malwareIP[position]);
				data.putString("mal", malwareName[position]);
				data.putString("app", malwareApp[position]);
				detailsScr.setArguments(data);
				fragmentTransaction.replace(R.id.content_frame, detailsScr);
				// Adding to the back stack lets Back return to this list.
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();

			}

		});
	}


	// Re-initialize the threats history list
	public void initThreatsHistory() {
		// The count is reset but the arrays are overwritten in place, so slots past the new count
		// can still hold entries from a longer earlier load.
		countThreats = 0;
		msgok.setVisibility(View.INVISIBLE);
        img_ok.setVisibility(View.INVISIBLE);

		// openFile returning -1 is treated as an empty history: the message is shown and the
		// current list is emptied.
		int status = tools.openFile(GlobalData.threatsHistory);

		if (status == -1) {
            listMalware.setAdapter(null);
            msgok.setVisibility(View.VISIBLE);
            img_ok.setVisibility(View.VISIBLE);
			noMalware = true;
			return;
		}
		noMalware = false;

		String ipLine;

		StringTokenizer st;

		while ((ipLine = tools.readString()) != null) {

			// Each line is split on spaces into name, IP, date and an optional app. A line "A B C
			// D" fills all four fields, "A B C" leaves the app null, and "A B" is skipped.
			st = new StringTokenizer(ipLine, " ");
			if (st.countTokens() < 3) continue;

			malwareName[countThreats] = st.nextToken();
			malwareIP[countThreats] = st.nextToken();
			malwareDate[countThreats] = st.nextToken();
			malwareApp[countThreats] = st.hasMoreTokens() ? st.nextToken() : null;
			countThreats++;

			// Stops at MAX_THREATS_HIST entries so the next write stays inside the arrays; any
			// further lines are ignored.
			if (countThreats >= GlobalData.MAX_THREATS_HIST) break;
		}

		tools.closeFile();

        // A file with no usable lines shows the same message as a missing file but leaves
        // noMalware false.
        if (countThreats == 0) {
            listMalware.setAdapter(null);
            msgok.setVisibility(View.VISIBLE);
            img_ok.setVisibility(View.VISIBLE);
            return;
        }

		listMalware.setVisibility(View.VISIBLE);

		// A new list and adapter are built on each load. The adapter reads the list by reference,
		// so filling it after construction and before setAdapter is enough.
		listMalwareItem = new ArrayList<>();

		threatHistory_adapter = new ThreatHistory_Adapter(context, listMalwareItem);

		for (int i = 0; i < countThreats; i++) {

			ThreatHistory_Item threatHistory_item = new ThreatHistory_Item();
			threatHistory_item.setMalware(malwareName[i]);
			threatHistory_item.setIp(malwareIP[i]);
			threatHistory_item.setDate(malwareDate[i]);
			threatHistory_item.setApp(malwareApp[i]);

			listMalwareItem.add(threatHistory_item);
		}

		listMalware.setAdapter(threatHistory_adapter);
		threatHistory_adapter.notifyDataSetChanged();
	}


	/**
	 * Loads the same arrays and count as initThreatsHistory without touching any views, for
	 * callers that only need the data through the getters. It relies on the context field, so that
	 * must already be set by the constructor or by onActivityCreated.
	 */
	public void initMainThreatsHistory() {
		countThreats = 0;

		Tools tool = new Tools(context);

		int status = tool.openFile(GlobalData.threatsHistory);

		if (status == -1) {
			return;
		}

		String ipLine;

		StringTokenizer st;

		while ((ipLine = tool.readString()) != null) {

			st = new StringTokenizer(ipLine, " ");
			if (st.countTokens() < 3) continue;

			malwareName[countThreats] = st.nextToken();
			malwareIP[countThreats] = st.nextToken();
			malwareDate[countThreats] = st.nextToken();
			malwareApp[countThreats] = st.hasMoreTokens() ? st.nextToken() : null;
			countThreats++;

			if (countThreats >= GlobalData.MAX_THREATS_HIST) break;
		}

		tool.closeFile();

	}

	/**
	 * The getters return the static arrays themselves, not copies. Slots at or beyond
	 * getCountThreats are null or left over from earlier loads.
	 */
	public String[] getMalwareIP() {
		return ThreatsHistoryFragment.malwareIP;
	}

	public String[] getMalwareName() {
		return ThreatsHistoryFragment.malwareName;
	}

	public String[] getMalwareDate() {
		return ThreatsHistoryFragment.malwareDate;
	}

	public String[] getMalwareApp() {
		return ThreatsHistoryFragment.malwareApp;
	}

	public int getCountThreats() {
		return ThreatsHistoryFragment.countThreats;
	}


	// Confirmation for threats history deletion

	private void alertHistory() {
		new AlertDialog.Builder(getActivity())
				.setTitle("Reset Threats History")
				.setMessage("This will remove all the threats history data.Are you sure?")
				.setPositiveButton("yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// On confirmation the file is deleted, the shown list is emptied through
						// the adapter, the message is shown and the static arrays are replaced.
						// The list is only touched if a load has built it.
						tools.deleteFile(GlobalData.threatsHistory);
						noMalware = true;
						if (listMalwareItem != null) {
							listMalwareItem.clear();
							threatHistory_adapter.notifyDataSetChanged();
						}
                        msgok.setVisibility(View.VISIBLE);
                        img_ok.setVisibility(View.VISIBLE);
						initThreats();
					}
				})
				.setNegativeButton("no", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				})
				.setIcon(R.drawable.ic_alert2)
				.show();

	}


	/**
	 * Fills the help text view each time the help panel is opened.
	 */
	private void helpInfo() {
		String help = "Threat history records all the threats discovered by IP " +
				"Security on your device by inspecting the communications. Threats recorded are the " +
				"ones found by the function Threats detection and the widget with threat detection on." +
				"\n\n" +

				"Threats history displays the list of threats found with the following information:\n" +
				"   o Domain name\n" +
				"   o IP address\n" +
				"   o Date of detection: the function only keeps the last dates when the threats were found.\n" +
				"\n" +

				"To get detailled information, simply click on an entry of the list. You will see the following information on the threat detected:\n" +
				"   o IP address (the ip address is selectable to run other functions like traceroute, whois, ...)\n" +
				"   o The country and city where the malicious server is hosted\n" +
				"   o The hostname of the server's IP address\n" +
				"   o The organisation: the Autonomous System and name of the owner of the IP address.\n" +
				"\n" +

				"A map is shown with the location of the server.\n" +
				"Not all the information is known on the threat's server. If the information is missing a * is displayed. If the latitude/longitude are missing the function is using 0 as latitude and longitude (sea location to the west of Africa).\n" +
				"\n" +

				"The bin button is used to reset the threats history and the refresh button to refresh the list while you are in the Threats history function.\n" +
				"\n" +

				"Caveat:\n" +
				"An easy way to test this function is to run the Risk detection function. " +
				"The network protection tests the communication safely to some malicious sites to test if your " +
				"firewall and other security devices are doing a proper job. During two minutes threats coming from " +
				"Risk detection can be found.\n" +
				"\n";


		txtHelp.setText(help);
	}


	/**
	 * Looks the views up through the activity, so this only works once the fragment's layout is
	 * attached, which is why onActivityCreated calls it. The refresh and delete buttons are bound
	 * to the thist_back and thist_status_spinner ids.
	 */
	private void initFindView() {

		help = getActivity().findViewById(R.id.thist_help);
		refresh = getActivity().findViewById(R.id.thist_back);
		delete = getActivity().findViewById(R.id.thist_status_spinner);
		listMalware = getActivity().findViewById(R.id.thist_list);
		txtHelp = getActivity().findViewById(R.id.thist_help_txt);
		msgok = getActivity().findViewById(R.id.thist_msg);
        img_ok = getActivity().findViewById(R.id.thist_ok);
		scrollView = getActivity().findViewById(R.id.thist_sv_help);

	}

}

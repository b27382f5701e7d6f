/*
 * A read-only variant of the threats history screen. It loads the same history file into its own
 * static parallel arrays, lists them with ThreatHistory_Adapter, opens
 * ThreatHistoryDetailsFragment for a tapped row, and pops the back stack from its back button.
 * onActivityCreated creates tools and finds the views before loading, so it has to run before
 * initThreatsHistory can be called. It offers no help, refresh or delete.
 */
package com.mibeno.checksecurityPremium.ThreatsHistory;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ThreatsHistoryFragment1 extends Fragment {

	private ImageButton back;
	private ListView listMalware;
	/**
	 * This static count and these arrays belong to this class and are separate from those of
	 * ThreatsHistoryFragment.
	 */
	private static int countThreats;
	private static String[] malwareIP = new String[GlobalData.MAX_THREATS_HIST];
	private static String[] malwareName = new String[GlobalData.MAX_THREATS_HIST];
	private static String[] malwareDate = new String[GlobalData.MAX_THREATS_HIST];
	private static String[] malwareApp = new String[GlobalData.MAX_THREATS_HIST];
	private Context context;
	private TextView msgok;
    private ImageView img_ok;
	@SuppressWarnings("FieldCanBeLocal")
	private Tools tools;



	/**
	 * Fresh arrays mean no entry from an earlier load survives a reload.
	 */
	private void initThreats() {

		malwareIP = new String[GlobalData.MAX_THREATS_HIST];
		malwareName = new String[GlobalData.MAX_THREATS_HIST];
		malwareDate = new String[GlobalData.MAX_THREATS_HIST];
		malwareApp = new String[GlobalData.MAX_THREATS_HIST];

		countThreats = 0;

	}



	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		return inflater.inflate(R.layout.threats_history1, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.context = getActivity().getApplicationContext();
		this.tools = new Tools(context);

		getActivity().setTitle("Threats history");


		initFindView();
		initThreatsHistory();


		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pops this fragment off the activity's back stack, returning to whichever screen
				// added it.
				getActivity().getFragmentManager().popBackStack();
			}
		});

		listMalware.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				Fragment detailsScr = new ThreatHistoryDetailsFragment();
				Bundle data = new Bundle();
				// The row position indexes the arrays directly, since rows were added in array
				// order.
				data.putString("ip", malwareIP[position]);
				data.putString("mal", malwareName[position]);
				data.putString("app", malwareApp[position]);
				detailsScr.setArguments(data);
				fragmentTransaction.replace(R.id.content_frame, detailsScr);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();

			}

		});
	}


	// Re-initialize the threats history list
	public void initThreatsHistory() {
		countThreats = 0;
		// Runs on every load, so a shorter file leaves no stale slots behind.
		initThreats();
		msgok.setVisibility(View.INVISIBLE);
        img_ok.setVisibility(View.INVISIBLE);

		int status = tools.openFile(GlobalData.threatsHistory);

		// -1 from openFile means no file: the "no threats" message is shown and the list is left
		// as it was.
		if (status == -1) {
            msgok.setVisibility(View.VISIBLE);
            img_ok.setVisibility(View.VISIBLE);
			return;
		}


		String ipLine;

		StringTokenizer st;

		while ((ipLine = tools.readString()) != null) {

			st = new StringTokenizer(ipLine, " ");
			// Lines are split on spaces: fewer than three words are skipped, the first three give
			// name, IP and date, and an optional fourth gives the app.
			if (st.countTokens() < 3) continue;

			malwareName[countThreats] = st.nextToken();
			malwareIP[countThreats] = st.nextToken();
			malwareDate[countThreats] = st.nextToken();
			malwareApp[countThreats] = st.hasMoreTokens() ? st.nextToken() : null;
			countThreats++;

			// Stops once all MAX_THREATS_HIST slots are filled, ignoring any later lines.
			if (countThreats >= GlobalData.MAX_THREATS_HIST) break;
		}

		tools.closeFile();

        if (countThreats == 0) {
            msgok.setVisibility(View.VISIBLE);
            img_ok.setVisibility(View.VISIBLE);
			return;
		}

		listMalware.setVisibility(View.VISIBLE);

		// The list and adapter are local; the adapter keeps the list by reference in its
		// field.
		List<ThreatHistory_Item> listMalwareItem = new ArrayList<>();

        ThreatHistory_Adapter threatHistory_adapter = new ThreatHistory_Adapter(context, listMalwareItem);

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
	 * Only the views this layout uses are looked up, and they must exist in threats_history1.
	 */
	private void initFindView() {

		listMalware = getActivity().findViewById(R.id.thist_list);
		msgok = getActivity().findViewById(R.id.thist_msg);
        img_ok = getActivity().findViewById(R.id.thist_ok);
		back = getActivity().findViewById(R.id.thist_back);

	}

}

/*
 * Shows the results of a finished traffic capture. When the activity is ready, AnalyzeSessions
 * fills two list views: one of sessions grouped by domain and one of sessions by IP and port.
 * Buttons then switch which list is visible, run a malware check and open the speed guide. The
 * back button pops this screen off the fragment back stack. All views are looked up through the
 * hosting activity, so this layout must already be attached when onActivityCreated runs.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

public class PacketAnalysis extends Fragment {
	
	private ListView listDomains;
	private ListView listDomainsSessions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The layout is inflated with a null parent, so any layout parameters on its root element
		// are ignored by the container.
		return inflater.inflate(R.layout.packet_inspect_analysis, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// These lookups go through the activity, not the fragment's own view. They work because
		// onActivityCreated runs after the view returned by onCreateView has been attached.
		listDomains = (ListView)getActivity().findViewById(R.id.pi_servers);
		listDomainsSessions = (ListView)getActivity().findViewById(R.id.pi_sessions);
		
		AnalyzeSessions an = new AnalyzeSessions();
		// Both lists are filled once, before any button is wired. The toggle buttons below only
		// change visibility and never reload data.
		an.analyzeAll(getActivity(),listDomains,listDomainsSessions);
		
		final ProgressBar pbar = (ProgressBar)getActivity().findViewById(R.id.pi_an_pbar);

		final TextView txt_list= (TextView)getActivity().findViewById(R.id.pi_color1);
		final TextView txt_malw= (TextView)getActivity().findViewById(R.id.pi_color);
	
		ImageButton back = (ImageButton)getActivity().findViewById(R.id.pi_inspect_anal_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // With a null name and flags 0, only the top back-stack entry is popped, and it is
		        // popped synchronously. That returns to the fragment that pushed this one.
		        getActivity().getFragmentManager().popBackStackImmediate (null, 0);
			}	
		});
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        getActivity().getFragmentManager().popBackStackImmediate (null, 0);
			}	
		});
		
		ImageButton domain_button = (ImageButton)getActivity().findViewById(R.id.pi_domains);
		domain_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each list button makes its own list VISIBLE and the other INVISIBLE, so both
				// keep their layout space. The shared caption is relabelled to match.
				listDomains.setVisibility(View.VISIBLE);
				listDomainsSessions.setVisibility(View.INVISIBLE);
				txt_list.setText("Sessions by Domain");
				txt_list.setVisibility(View.VISIBLE);
			}	
		});
		
		ImageButton domainSession_button = (ImageButton)getActivity().findViewById(R.id.pi_sessions_list);
		domainSession_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listDomains.setVisibility(View.INVISIBLE);
				listDomainsSessions.setVisibility(View.VISIBLE);
				txt_list.setText("Sessions by IP/ports");
				txt_list.setVisibility(View.VISIBLE);
			}	
		});
		
		final ScrollView sv_cause = (ScrollView)getActivity().findViewById(R.id.pi_sv_cause);
		final TextView txt_cause = (TextView)getActivity().findViewById(R.id.pi_cause);
		ImageButton malware = (ImageButton)getActivity().findViewById(R.id.pi_malware);
		malware.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
				// A new MalwareBotnetFree is built on every click from the progress bar, cause
				// scroll view and text view it is given. It is then started with execute().
				MalwareBotnetFree malw = new MalwareBotnetFree(pbar,sv_cause,txt_cause,txt_malw);
				malw.execute();	
			}	
		});
		
		ImageButton speedguide = (ImageButton)getActivity().findViewById(R.id.pi_speedguide);
		speedguide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.content_frame, new SpeedGuideFragment());
				// Adding to the back stack lets the speed guide's back navigation return to this
				// analysis screen.
				transaction.addToBackStack(null);
				transaction.commit();
			}	
		});
	}
}

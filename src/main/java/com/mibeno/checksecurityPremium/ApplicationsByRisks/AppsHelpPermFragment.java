/*
 * Shows the explanation and priority for the single permission name passed in the "perm" argument,
 * looked up by index in the three parallel arrays from AppsPermInfo. onActivityCreated must find
 * the views and load the arrays before switchData runs, because setData writes into both.
 */
package com.mibeno.checksecurityPremium.ApplicationsByRisks;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

public class AppsHelpPermFragment extends Fragment {

	private String perm;
	private TextView texplain;
	private TextView tprio;
	private TextView thelp;
	private ImageButton back;
	
	private String permission[];
	private String explanation[];
	private String priority[];
	
	private static int MAXPERM=114;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		// Requires an argument bundle that holds "perm"; the value is read before inflating and
		// used later as the search key.
		perm = getArguments().getString("perm");
		return inflater.inflate(R.layout.app_permhelp_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initFindView();
		initData();
	
		thelp.setText(perm);
		
		switchData();
	
		
		//BACK FUNCTION HIDE  FRAGMENT HELP
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Pops the top back-stack entry at once, returning to the screen that opened this
				// help.
				getActivity().getFragmentManager().popBackStackImmediate(null, 0);

			}
		});	
	}
	
	
	private void setData(int i) {
		
		texplain.setText(explanation[i]);
		tprio.setText(priority[i]);
	}
	
	private void initFindView() {
		back = (ImageButton) getActivity().findViewById(R.id.apph_back);
		texplain = (TextView) getActivity().findViewById(R.id.apph_explain);
		tprio = (TextView) getActivity().findViewById(R.id.apph_prio);
		thelp = (TextView) getActivity().findViewById(R.id.apph_perm);
	}
	
	private void switchData() {
		// A linear search by index: all three arrays must hold at least MAXPERM entries, and entry
		// i in each one describes the same permission.
		for(int i=0;i<MAXPERM; i++) {
			// If the data was not loaded, the explanation and priority views keep their layout
			// text.
			if (permission == null) return;
			if (permission[i] == null) continue;
			if(perm.equals(permission[i])) {
				setData(i);
				return;
			}
		}
		
		// No match: fall back to the last entry
		int i = MAXPERM -1;
		setData(i);
	}
	
	private void initData() {
				
		AppsPermInfo appi = new AppsPermInfo();
		
		permission = appi.getPermission();
		explanation = appi.getExplanation();
		priority = appi.getPriority();
	}
	
}

/*
 * Detail screen that runs a display-only DNS and WHOIS lookup for a domain passed in its arguments
 * and offers a back button. onCreateView reads the query, onActivityCreated binds the views and
 * starts DNSAsync_Ext with them, and back pops this fragment off the back stack.
 */
package com.mibeno.checksecurityPremium.DNS;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

public class DNSFragment_Ext extends Fragment
{

    private TextView txt_whois,dns_ext_txt,dns_ext_txt1,dns_ext_txt2;
    private ImageButton back;
    private String ip_host;
    private Context context;
    private ProgressBar pbar;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    	// The fragment must be created with an arguments bundle holding "domain"; without one
    	// getArguments returns null and this line throws.
    	ip_host = getArguments().getString("domain");

    	View view = inflater.inflate(R.layout.dns_ext, container, false);
       return view;
    }
    
    	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		context = getActivity().getApplicationContext();
		getActivity().setTitle("DNS/Whois");
		initFindView();
		DNSAsync_Ext dns_async = new DNSAsync_Ext(context,dns_ext_txt,dns_ext_txt1,dns_ext_txt2,txt_whois,pbar);
		// Plain execute, so the task goes through AsyncTask's default executor; the progress bar
		// stays up until it finishes.
		dns_async.execute(ip_host);

		back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				getActivity().getFragmentManager().popBackStack();

			}
		});

	}

    private void initFindView()
    {
    	
    	   // Looked up through the activity, so the layout must already be attached when this
    	   // runs.
    	   back = (ImageButton) getActivity().findViewById(R.id.dns_ext_back);
    	   dns_ext_txt = (TextView)getActivity(). findViewById(R.id.dns_ext_txt);
   	       dns_ext_txt1 = (TextView)getActivity(). findViewById(R.id.dns_ext_txt1);
   	       dns_ext_txt2 = (TextView)getActivity(). findViewById(R.id.dns_ext_txt2);
   	       txt_whois = (TextView)getActivity(). findViewById(R.id.dns_ext_txt4);
    	   pbar = (ProgressBar)getActivity().findViewById(R.id.dns_ext_pbar);
    	   
    }
    
 
    
}

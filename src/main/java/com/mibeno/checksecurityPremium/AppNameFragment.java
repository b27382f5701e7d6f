/*
 * Builds the start screen and does one-time setup for the whole process. onCreateView inflates the
 * layout and, on the first creation only, queries the WAN address, local IP and Wi-Fi info,
 * storing the local IP in the shared Devices state. onActivityCreated then starts network-change
 * monitoring, fills the version text and wires two links. On the first run only, it also loads MAC
 * vendor, port, security, malware, country and app-permission data. The static flags flag_dnc and
 * istart outlive fragment instances, so a recreated fragment, after a rotation or back navigation,
 * skips both one-time blocks.
 */
package com.mibeno.checksecurityPremium;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.Activities.Settings;
import com.mibeno.checksecurityPremium.ApplicationsByRisks.AppsPermInfo;
import com.mibeno.checksecurityPremium.Connectivity.GetInfoWan;
import com.mibeno.checksecurityPremium.MACvendors.VendorMAC;
import com.mibeno.checksecurityPremium.MALwareURLandCC.Malware_and_CC;
import com.mibeno.checksecurityPremium.Malware.InitPortNumber;
import com.mibeno.checksecurityPremium.SecurityCheck.SecurityCheckFragment;
import com.mibeno.checksecurityPremium.Spy.SpyHelp;
import com.mibeno.checksecurityPremium.WifiScan.IsWifiConnected;

// **************************************************************************************************************************
// Initialization of the program globals and detection of network changes
// **************************************************************************************************************************
public class AppNameFragment extends Fragment
{
	/**
	 * Set to 1 once the data loading in onActivityCreated has finished; being static, it stays set
	 * for every later instance of this fragment in the same process.
	 */
	static int istart = 0;
	/**
	 * The same once-only guard, for the network lookup in onCreateView.
	 */
	static int flag_dnc = 0;
	/**
	 * Devices keeps its values in static fields, so writing through this instance changes the data
	 * every other Devices object reads.
	 */
	Devices dev = new Devices();
	String versionName;
	/**
	 * Application context assigned in onActivityCreated; it is still null while onCreateView runs,
	 * which is why that method uses its own local context.
	 */
	Context context;
	View rootview;
	IsWifiConnected isWifiConnected = new IsWifiConnected();
	GetInfoWan giw;
	Button rateme, vote, getUpdate;
	TextView update, click, click1;
	ProgressBar pbar;
	GetVersionApp versionApp;
	Button btn_check;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		// attachToRoot is false because the framework itself adds the returned view to container.
		rootview = inflater.inflate(R.layout.app_name, container,false);
		Context appContext = getActivity().getApplicationContext();
		isWifiConnected.setContext(appContext);

		// ######################################################
		// check status of the wifi network and getInfoWan
		// ######################################################

		if(flag_dnc == 0) {
			// Runs on the first onCreateView only: fetches the WAN address, saves the local IP
			// into the shared Devices state, then reads Wi-Fi info; setting flag_dnc afterwards
			// prevents a repeat.
			giw = new GetInfoWan();
			giw.passContext(appContext, getActivity());
			giw.getWanIpAddress();
			dev.setIPlocalAppDevice(giw.getLocalIpAddress());
			giw.getWifiInfo();
			flag_dnc = 1;
		}
		
		return rootview;
	}
	
	private static Settings settings;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// onActivityCreated runs after onCreateView, so from here on the context field is
		// available to the click listeners and to alertVote.
		context = getActivity().getApplicationContext();
        getActivity().setTitle("IP Security Premium");
        
        // The context must be passed before networkChangeDetection, because that call registers
        // the receiver on it; the receiver then keeps the shared local IP current as connectivity
        // changes.
        DetectNetworkChange netChg = new DetectNetworkChange();
        netChg.networkChange_passContext(context);		
        netChg.networkChangeDetection(0);

        
		// -----------------------------------------------------------------
		// Adding a message
		// -----------------------------------------------------------------
		versionName = "6.1-9-nov-2018";
		// The appended note starts with a line break, so the app_version view shows the version on
		// one line and the note beneath it.
		versionName += "\n(Make sure to read 'in case of issues' in the settings action bar\nportrait/landscape is now in Settings)";
		
		// Looking views up through the activity works here because the fragment's view is already
		// attached when onActivityCreated runs.
		final TextView appver = (TextView)getActivity().findViewById(R.id.app_version);

		String version = "Version " + versionName;
		
	    click = (TextView)getActivity().findViewById(R.id.app_webpass);
	    click1 = (TextView)getActivity().findViewById(R.id.app_widhelp);
	    click.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	String uri = "market://details?id=com.narb.passwordmanagement";
            	Uri webpage = Uri.parse(uri);
                Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
            	// The store page is opened only when some installed app can handle the market URI;
            	// without this check startActivity would throw ActivityNotFoundException on a
            	// device with no store app.
            	if (context.getPackageManager().queryIntentActivities(myIntent, 0).size() > 0) 
                getActivity().startActivity(myIntent);
            }
        });
	    
	    
	    click1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Swaps SpyHelp into content_frame; addToBackStack lets the Back key return to
                // this screen instead of leaving the activity.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, new SpyHelp());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
	    
	    appver.setText(version);

		// -----------------------------------------------------------------
		// Initialize MAC addresses and ports to be scanned for Malwares
		// -----------------------------------------------------------------
	    if(istart == 0) {
			// Runs once per process and loads MAC vendors, TCP and UDP malware port lists,
			// security web data, malware and country data, host countries and high-risk app
			// permissions.
			VendorMAC mac = new VendorMAC();
			mac.passContext(context);
			mac.openFileMAC();
	
			// Malware ports
			InitPortNumber portnumber = new InitPortNumber();
			portnumber.initPortFile(context);
			portnumber.initUDPPortFile(context);
	
			// Security Tools
			SecurityCheckFragment secch = new SecurityCheckFragment();
			secch.passContext(context);
			secch.initWeb();
	
			// Data base ; malware, countries
			Malware_and_CC secmw = new Malware_and_CC();
			secmw.passContextforMalware(context);
			Malware_and_CC.ReadFilesMalware resfm = new Malware_and_CC.ReadFilesMalware();
			resfm.execute();
	
			// Host countries
			GetInternetHostInfo getinfohost = new GetInternetHostInfo();
			getinfohost.passGihContext(context);
			getinfohost.initCountries();
	
			// Apps permission - high risk
			AppsPermInfo appsperminfo = new AppsPermInfo();
			appsperminfo.initData();
			// The flag is set only after every loader has returned, so an exception in any of them
			// leaves istart at 0 and the whole block runs again on the next creation.
			istart = 1; // Done once, no need to redo
	    }
	}
	////////////////////////// End of onActivityCreated //////////////////////////

	// ***********************************************************************
	// Vote
	// ***********************************************************************
	private void alertVote()
	{
		// Asks whether the user will take a feedback survey; yes builds an email asking the user
		// to rate each function from 1 to 4 and rank wanted features from 1 to 10, then hands it
		// to Tools.sendEmail; no only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String MESSAGE = "We would like to hear about your experience with IP Tools and Security "
				+ "to make it even better in the future. It will take at most 5 minutes "
				+ "of your time.\nIf you accept, click on yes.\n";

		String TITLE = "Your input matters to us";
		builder.setTitle(TITLE)
				.setMessage(MESSAGE)

				.setPositiveButton("yes",new DialogInterface.OnClickListener() 
				{
							public void onClick(DialogInterface dialog,int whichButton) 
							{
								// Reads the context field, so this dialog may only be shown after
								// onActivityCreated has assigned it.
								Tools tls = new Tools(context);
								String[]recipient={"support@feedback.example"};
								String subject="IP Tools and Security - new features input";
								String eml = "Thank you for taking the time to provide feedback!\n\nFirst we'd like to hear about the functions you use the most. Give a value for each function:\n   "
									+ "     4: very much used\n        3: sometimes used\n        2: rarely used"
									+ "\n        1: never used\n\n   Discover\n   IP connectivity\n   Speed test\n   Ping\n   Traceroute\n   DNS"
									+ "\n   Applications\n   Threat Detection\n   Malware - Traffic\n   Malware - TCP sessions\n   Malware web sites test\n   Phishing education"
									+ "\n   Misc securty tools"
									+ "\n   Security Summary";
								eml += "\n\nFinally, what features would you like to see next? Rank the features by order of importance (make sure to prioritize - by giving a rank 1 to 10"
									+ " with 1 being the most important):\n\n   -Better Security Summary\n   -Schedule Security Summary sent by email\n   -Identification of the malware (name, risk, etc..)"
									+ "\n   -Widget"
									+ "\n   -Traps management"
									+ "\n   -Log management"
									+ "\n   -Interface to a security product (name?)"
									+ "\n   -IP calculator"
									+ "\n   -History on the devices discovered; which ones are not there anymore?"
									+ "\n   -IPv6"
									+ "\n   -Other - please describe: ";
								
								eml += "\n\nThank you very much!\n\nThe IP Tools and Security Dev team!";

								// Only the first entry of recipient is passed; the last argument
								// is null.
								tls.sendEmail(recipient[0],subject,eml,null);
							}
				})
				.setNegativeButton("no",new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog,int whichButton) 
					{
						// Do nothing
					}
				})
				.setIcon(R.drawable.ic_alert2)
				.show();
	}
	
	@Override
	public void onResume()
	{
		// Only delegates; the one-time setup is not repeated here, so returning to the screen does
		// not refresh the network data.
		super.onResume();
	}
	
};

/*
 * Starts and stops a local VPN-based traffic capture and lists the captured sessions. Pressing
 * Start checks the Android version, the local address and the multicast setting, then hands the
 * views and a fresh session list to LocalVPNServices. It asks for VPN consent and starts the
 * service. Stop halts the run and the service and reveals the list. Tapping a row opens PacketMap
 * for that position, and the analysis button opens PacketAnalysis. The root view, progress
 * overlay, help state and stop flag are static, so they outlive and are shared by every instance
 * of this fragment.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.Connectivity.GetInfoWan;
import com.mibeno.checksecurityPremium.Devices;
import com.mibeno.checksecurityPremium.GetInternetHostInfo;
import com.mibeno.checksecurityPremium.PingTest.PingTestUtilities;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.ValueModule;
import com.mibeno.checksecurityPremium.WifiScan.IsWifiConnected;

import java.util.ArrayList;
import java.util.List;

public class PacketInspectionFragment extends Fragment{
	

	private Context context;
	private ListView listSession;
	private List<PacIns_item> sessionItemList;
	private PacIns_adaptater session_adaptater;
	/**
	 * One LocalVPNServices object is created per fragment instance. It receives the views and list
	 * through passContextandInfo and is told to stop through stopRun and stopSelf. The running
	 * service itself is started and stopped by Intent.
	 */
	LocalVPNServices vpnServices = new LocalVPNServices();
	/**
	 * Request code that ties the consent activity started by VpnService.prepare back to
	 * onActivityResult.
	 */
	private static final int VPN_REQUEST_CODE = 0x0F;
	private ImageButton analysis;
	private ImageButton start;
	private ImageButton stop;
	private ImageButton help;
	private TextView txt_load;
	private TextView help_txt;
	/**
	 * The inflated layout is static, so a recreated fragment reuses the same view tree instead of
	 * inflating a new one.
	 */
	private static View view;

	private static RelativeLayout pbar;
	private static ScrollView sv_help;
	/**
	 * Help toggle state: 0 means the help panel is hidden and 1 means it is shown. It is static,
	 * so it survives fragment recreation.
	 */
	private static int ihelp;
	/**
	 * Set to 1 when Stop is pressed and cleared by resetStop_clicked. Other classes in the package
	 * read it through getStop_clicked.
	 */
	private static int stop_clicked=0;
	IsWifiConnected isWifiConnected = new IsWifiConnected();
	private GetInternetHostInfo gih = new GetInternetHostInfo();
	private Devices dev = new Devices();
	private GetInfoWan giw = new GetInfoWan();
	private PingTestUtilities ptu = new PingTestUtilities();
	private String iploc;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// A view can only have one parent. The cached view is therefore removed from its old
		// container before it is returned for the new one.
		if (view != null) {
			if (view.getParent() != null)
				((ViewGroup) view.getParent()).removeView(view);
			return view;
		}
		view = inflater.inflate(R.layout.packet_inspect, null);
		
		return view;
	}

	@Override
	public void onResume() {		
		super.onResume();
	}

	@Override
	public void onPause() {
		
		Log.i("VPN", "on pause stop  "+vpnServices);
		// Leaving the screen always ends the capture: the service is stopped and the buttons go
		// back to their idle state. start and stop are dereferenced without a null check here,
		// unlike in onDestroy.
		if(vpnServices!=null ){
			stopVPN();
			start.setVisibility(View.VISIBLE);
			stop.setVisibility(View.INVISIBLE);
			if(pbar!=null)pbar.setVisibility(View.INVISIBLE);
			
		}
		if(vpnServices!=null )vpnServices.stopSelf();
		super.onPause();
	}

	@Override
	public void onDestroy() {
    	// Clears the flag that Start sets to 1, then calls getWanIpAddress before the VPN is
    	// stopped.
    	giw.dontdoGetWanIpAddress(0);
    	giw.getWanIpAddress();
		Log.i("VPN", "on destroy stop  "+vpnServices);
		if(vpnServices!=null ){
			stopVPN();
			if(start!=null)start.setVisibility(View.VISIBLE);
			if(stop!=null)stop.setVisibility(View.INVISIBLE);
			if(pbar!=null)pbar.setVisibility(View.INVISIBLE);
		}
		if(vpnServices!=null )vpnServices.stopSelf();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		
		super.onLowMemory();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		context = getActivity().getApplicationContext();
		getActivity().setTitle("Traffic inspection");
		
		initFindView();
		isWifiConnected.setContext(context);
		
		final ValueModule vm = new ValueModule();


		
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				iploc = dev.getIPlocalAppDevice();
				// At SDK 18 or lower, the user must confirm in a warning dialog, which starts
				// capture itself on "yes". The null and address checks below are skipped on that
				// path.
				if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					alertVersionTooLow();
				}
				else if((iploc!=null) && !(iploc.equals("timeout"))){
					
					// The local address is used as the VPN tunnel address, so a value that is not
					// an IP address aborts the start and restores the idle buttons.
					if (ptu.isIPAddress(iploc)==false){
						pbar.setVisibility(View.INVISIBLE);
						start.setVisibility(View.VISIBLE);
						stop.setVisibility(View.INVISIBLE);
						Toast.makeText(getActivity(), "Tunnel address for VpnServices is incorrect: "+iploc+". You can contact the dev team (Settings) if you don'tunderstand.",Toast.LENGTH_LONG).show();
						return;
					}
					else if(vm.getPIMcast()==1){
						alertItemMcast();
					}
					else{
						sv_help.setVisibility(View.INVISIBLE);
						ihelp=0;
						giw.dontdoGetWanIpAddress(1);
				    	gih.setCountResetIndex(2);
						// Every start gets a new list and adapter. Sessions from an earlier run
						// are therefore not shown once the service is given the new ones.
						sessionItemList = new ArrayList<PacIns_item>();
						session_adaptater = new PacIns_adaptater(context, sessionItemList);       
						
						vpnServices.passContextandInfo(context,getActivity(), listSession, sessionItemList, session_adaptater,pbar,start,stop,txt_load);
						vpnServices.resetTCPSessionsCount();
						vpnServices.resetUDPSessionsCount();
						pbar.setVisibility(View.VISIBLE);
						txt_load.setVisibility(View.VISIBLE);
						listSession.setVisibility(View.INVISIBLE);
						// prepare returns an Intent only when the user has not yet granted VPN
						// consent. In that case, consent is asked for and onActivityResult starts
						// the service. A null result means consent already exists, so the result
						// handler is called directly with RESULT_OK.
						Intent vpnIntent = VpnService.prepare(getActivity());
						if (vpnIntent != null)
						{
							startActivityForResult(vpnIntent, VPN_REQUEST_CODE);
							Log.i("VPN", "Sarted - vpnintent not null ");
						}
						else
						{
						    onActivityResult(VPN_REQUEST_CODE, Activity.RESULT_OK, null);
						    Log.i("VPN", "Sarted");
						}
						// The buttons switch to the running state right away, even while the
						// consent dialog may still be open.
						start.setVisibility(View.INVISIBLE);
						stop.setVisibility(View.VISIBLE);
					}
				}
				else {
					Toast.makeText(context, "No internet connection",Toast.LENGTH_LONG).show();
				}
			}
		});
		
		stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txt_load.setVisibility(View.INVISIBLE);
				giw.dontdoGetWanIpAddress(0);
				// stopRun is called on the shared object before the service is stopped, and
				// stop_clicked records that the user ended the run.
				stop_clicked=1;
				vpnServices.stopRun();
				stopVPN();
				
				// With zero TCP sessions, the method returns early. The progress overlay stays
				// visible and the list stays hidden.
				if(vpnServices.getTCPSessionsCount()==0)
				{
					return;
				}
				listSession.setVisibility(View.VISIBLE);
				pbar.setVisibility(View.INVISIBLE);
			}
		});
		
		help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press flips ihelp. On show, the help text is set and the list is hidden. On
				// hide, GONE gives the list back the help panel's space.
				if(ihelp==0){
					ihelp=1;
		        	sv_help.setVisibility(View.VISIBLE);
		        	listSession.setVisibility(View.INVISIBLE);
		        	helpInfo();
				}
				else{
					ihelp=0;
		        	sv_help.setVisibility(View.GONE);
		        	listSession.setVisibility(View.VISIBLE);
				}
			}
		});
		
		listSession.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, 
					int position, long id) {

				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				
				PacketMap pktMap = new PacketMap();
				Bundle bundle = new Bundle();
				// Only the row position is passed. PacketMap uses it to look up coordinates, so
				// positions must match the order of the captured sessions.
				bundle.putInt("pos", position);
				pktMap.setArguments(bundle);
				
				transaction.replace(R.id.content_frame, pktMap);
				transaction.addToBackStack(null);

				// Commit the transaction
				transaction.commit();
			}
		});
		
		analysis.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				
				transaction.replace(R.id.content_frame, new PacketAnalysis());
				transaction.addToBackStack(null);

				// Commit the transaction
				transaction.commit();
			}
		});
	}

	
	 /**
	  * Package-private reset of the shared stop flag. It also hides the progress overlay and help
	  * panel and resets the help toggle, null-checking views that may not have been found yet.
	  */
	 void resetStop_clicked(){
		stop_clicked=0;
		if(pbar!=null)pbar.setVisibility(View.INVISIBLE);
		if(sv_help!=null)sv_help.setVisibility(View.INVISIBLE);
		ihelp=0;
	}
	 
	int getStop_clicked(){
		return stop_clicked;
	}
	
	
	@Override
	public void onActivityResult(int request, int result, Intent data)
	{
		super.onActivityResult(request, result, data);
		// The service starts only for this request code and only when the user accepted. A refused
		// consent leaves no service running. The consent activity paused this screen, and onPause
		// put the buttons and the overlay back to idle, so they show the capture again.
		if (request == VPN_REQUEST_CODE && result == Activity.RESULT_OK)
		{
			getActivity().startService(new Intent(context, LocalVPNServices.class));
			start.setVisibility(View.INVISIBLE);
			stop.setVisibility(View.VISIBLE);
			pbar.setVisibility(View.VISIBLE);
		}
	}

	private void stopVPN(){
		
		// Without an attached activity or a context from onActivityCreated, no stop Intent is
		// sent.
		if (getActivity()!=null && context!=null)getActivity().stopService(new Intent(context, LocalVPNServices.class));
		else return;
	}
	
	/**
	 * Asks before capturing when multicast capture is enabled. On "yes" it starts capture the same
	 * way as Start, except that the list is shown at once and the session counts are not reset.
	 * "no" closes the dialog with the idle buttons unchanged.
	 */
	private void alertItemMcast(){
		
		new AlertDialog.Builder(getActivity())
		.setTitle("Multicast Setting")
		.setMessage("Your setting is configured to capture the multicast packets.\nThis can potentially fill very rapidly the packets captured list and can take a long time to update the list.\nDo you want to continue?")
		 .setPositiveButton("yes", new DialogInterface.OnClickListener() {
		     @Override
		     public void onClick(DialogInterface dialog, int whichButton) {

		    	 	gih.setCountResetIndex(2);
		    	 	sessionItemList = new ArrayList<PacIns_item>();
		 			session_adaptater = new PacIns_adaptater(context, sessionItemList);
		 			vpnServices.passContextandInfo(context,getActivity(), listSession, sessionItemList, session_adaptater, pbar,start,stop,txt_load);
					
					pbar.setVisibility(View.VISIBLE);
					txt_load.setVisibility(View.VISIBLE);
					listSession.setVisibility(View.VISIBLE);
					Intent vpnIntent = VpnService.prepare(getActivity());
					if (vpnIntent != null)
					    startActivityForResult(vpnIntent, VPN_REQUEST_CODE);
					else
					    onActivityResult(VPN_REQUEST_CODE, Activity.RESULT_OK, null);
					Log.i("VPN", "Sarted");
					start.setVisibility(View.INVISIBLE);
					stop.setVisibility(View.VISIBLE);
		     }})
		 
		 .setNegativeButton("no", new DialogInterface.OnClickListener() {
		     @Override
		     public void onClick(DialogInterface dialog, int whichButton) {
		    	 	
		     }})
		     
		     .setIcon(R.drawable.ic_alert2).show();
	}
	/**
	 * Warning dialog for SDK 18 and below. Its "yes" path is the same start sequence as the
	 * multicast dialog.
	 */
	private void alertVersionTooLow(){
		
		new AlertDialog.Builder(getActivity())
		.setTitle("Android Version "+android.os.Build.VERSION.RELEASE)
		.setMessage("You are running an old version of Android which might have issues with the VPNSevices.\nBe aware that the application could crash.\n\nDo you want to continue?")
		 .setPositiveButton("yes", new DialogInterface.OnClickListener() {
		     @Override
		     public void onClick(DialogInterface dialog, int whichButton) {

		    	 	sessionItemList = new ArrayList<PacIns_item>();
		 			session_adaptater = new PacIns_adaptater(context, sessionItemList);
		 			vpnServices.passContextandInfo(context,getActivity(), listSession, sessionItemList, session_adaptater, pbar,start,stop,txt_load);
					
					pbar.setVisibility(View.VISIBLE);
					listSession.setVisibility(View.VISIBLE);
					Intent vpnIntent = VpnService.prepare(getActivity());
					if (vpnIntent != null)
					    startActivityForResult(vpnIntent, VPN_REQUEST_CODE);
					else
					    onActivityResult(VPN_REQUEST_CODE, Activity.RESULT_OK, null);
					Log.i("VPN", "Sarted");
					start.setVisibility(View.INVISIBLE);
					stop.setVisibility(View.VISIBLE);
		     }})
		 
		 .setNegativeButton("no", new DialogInterface.OnClickListener() {
		     @Override
		     public void onClick(DialogInterface dialog, int whichButton) {
		    	 	
		     }})
		     
		     .setIcon(R.drawable.ic_alert2).show();
	}
	
	private void helpInfo(){
		
		   help_txt.setText("Packet Inspection uses the VpnServices API to capture the traffic. You will be prompted the first time if you accept the VPN service. Respond yes if you want to Packet Inspection to work.\n"
		  + "When you click on Start a lock appears on the top notification bar.\n"
		  + "For the duration of the test the application captures sessions represented by source/destination IP addresses and source/destination ports.\n"
		  + "When you click on stop, Packet Inspection builds the list of the sessions with the internet host and geographical information.\n"
		  + "If you click on the list items you get a google map where the destination IP is located.\n\n"
		  + "VERY IMPORTANT:\n"
		  + "If you need to stop for an abnormal reason the application and if you have a LOCK in the top action bar, it means that the VPN is still active. (If no LOCK is there you are fine.)\n"
		  + "In case the lock sign is there you need to stop the VPN:\n"
		  + "1. Go in Settings\n"
		  + "2. Select More (Settings)\n"
		  + "3. Select VPN: you should see IP Security Premium\n"
		  + "4. Select the app and then disconnect\n");

	}
	
	/**
	 * Views are looked up through the activity and stored in fields, some of them static. Later
	 * handlers rely on them, so this must run before any listener is set. The Start button is the
	 * view whose id is pi_servers_back.
	 */
	private void initFindView(){
		help = (ImageButton)getActivity().findViewById(R.id.pi_help);
		start = (ImageButton)getActivity().findViewById(R.id.pi_servers_back);
		stop = (ImageButton)getActivity().findViewById(R.id.pi_stop);
		analysis = (ImageButton)getActivity().findViewById(R.id.pi_analysis);
		listSession = (ListView)getActivity().findViewById(R.id.pi_list);
		
		sv_help = (ScrollView)getActivity().findViewById(R.id.pi_SV_help);
		pbar = (RelativeLayout)getActivity().findViewById(R.id.pi_progressbar);
		txt_load = (TextView)getActivity().findViewById(R.id.pi_load_session);
		help_txt = (TextView)getActivity().findViewById(R.id.pi_help_text);
	}
}

/*
 * Builds a security summary screen that turns stored test results into coloured badges, expandable
 * explanations and a text report that the user can send. onActivityCreated binds the views, reads
 * the connection type and fills the badges through setResultInfo. It then seeds the static
 * results_reports array with "nada" placeholders and wires a tap listener on each toggle button.
 * Each score method writes both a visible TextView and its own slot in results_reports. The
 * scan-all path combines discovery data from StoreDevDiscovery with the port-scan wording by
 * setting lev_allscan and devtype before calling scorePortscan(2), which then only fills
 * msg_analysis. The send button runs every scorer, copies the slots into Results and hands off to
 * SendReport.
 */
package com.mibeno.checksecurityPremium.SecurityReport;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.Devices;
import com.mibeno.checksecurityPremium.Discovery.ScanAll;
import com.mibeno.checksecurityPremium.Discovery.StoreDevDiscovery;
import com.mibeno.checksecurityPremium.Malware.InitPortNumber;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.Tools;
import com.mibeno.checksecurityPremium.ValueModule;

import java.util.StringTokenizer;

public class SecurityReportFagment extends Fragment {
	/**
	 * Holds the inflated layout; the widgets themselves are looked up through the activity in
	 * initFindView, which works only once this view is attached.
	 */
	View rootView = null;
	Context context;
	
	//view
	private ImageButton help, send;
	private TextView sec_help_txt;
	private Button btn_speed, ping, portscan, allscan, phish, backup, url;
		private TextView txt, txt1, txt2, txt21, txt3, txt4, txt5, tspeed, tping, txt_dev, tportinfo, allscan_res;
		private TextView txt51, txt6;
		private Button scanall_results, scanall_topports, scanall_analysis;
	private EditText edt_port;
	private WebView webView;
	private ScrollView sv;
	private Button back;
	private View sec_view, sec_view0, sec_view1, sec_view2, sec_view3, sec_view4;
	
	/**
	 * Sizes both res and the level array in setResultInfo: index 0 is the port scan badge, 1 the
	 * malware web sites badge, 2 the phishing badge. Changing it needs matching view bindings and
	 * ValueModule getters.
	 */
	private int MODULE = 3;
	private TextView res[] = new TextView[MODULE];
	
	//instance tool class
	ValueModule vm = new ValueModule();
	/**
	 * Discovery data read by scoreAllscan, scoreAllscan_get and scoreAllScan_Analysis; their loops
	 * take getCountDiscovery as the last index and run from 0 to it inclusive.
	 */
	StoreDevDiscovery store = new StoreDevDiscovery();
	
	/**
	 * rate is written only by setResultInfo, from the downlink compared with the configured speed,
	 * and read by scoreSpeed. Being static, it survives a new fragment instance; while it is 0,
	 * scoreSpeed reports the test as not done.
	 */
	static int rate, MAX_REPORTS=7;//one for each function
	/**
	 * Starts from ValueModule, but scoreAllScan_Analysis overwrites it for every discovered
	 * device; scorePortscan(1) takes the scanned device's type from ValueModule again.
	 */
	int devtype;
	int lev, lev_portscan, lev_allscan;//0=pending, 1=success, 2=middle, 3=unsafe
	/**
	 * Finish state from ScanAll: the code labels 0 as not started and 10 as ongoing, and treats
	 * any other value as finished. scoreAllScan_Analysis does nothing while it is 0.
	 */
	private int started_allscan;
	int speed;
	/**
	 * Device list without its report header, kept so the finished branch of scoreAllscan can
	 * redisplay it in txt21.
	 */
	private static String finish_report6;
	/**
	 * Set to the wording for one device by scorePortscan(2), then extended with that device's port
	 * numbers in scoreAllScan_Analysis.
	 */
	String conn_type, msg_analysis;
	/**
	 * Stays -1 until the first call that sees a finished scan; nothing in this class sets it back,
	 * and because it is static that first-finish step runs once per loaded class.
	 */
	static int first_is_finished=-1;
	/**
	 * Slots: 0 speed, 1 ping, 2 port scan, 3 malware web sites, 4 phishing, 5 backup, 6 scan all
	 * devices. It is static, so the text persists across fragment instances.
	 */
	static String [] results_reports = new String[MAX_REPORTS];
	
	/**
	 * Receives the slot count and the final report strings, both from the send handler and
	 * directly from scoreAllscan_get for slot 6.
	 */
	Results results = new Results();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the framework attaches the returned view to the container
		// itself.
		rootView = inflater.inflate(R.layout.security_report, container, false);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // The application context is used for connectivity, toasts, the backup file through Tools,
	    // and SendReport.
	    context = getActivity().getApplicationContext();

	    // Anonymous listeners can only capture final locals, so each flag is a one-element array
	    // whose content can change; 0 means the section is hidden and 1 means it is shown. The
	    // flags live only as long as this call's listeners.
	    final int[] iflag_speed = {0}, iflag_ping = {0}, iflag_portscan = {0}, iflag_allscan = {0}, iflag_url = {0};
    	final int[] iflag_phish = {0};
    	
    	getActivity().setTitle("Security report");
		
		// Must run before setResultInfo and before any listener is set, because every later step
		// writes to these view fields.
		initFindView();//init the find views
		
		speed = vm.getSpeed();
		devtype = vm.getDevice_type();
		
		//find the type of connection
		ConnectivityManager cm = (ConnectivityManager) context
		        .getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// With no active network, conn_type stays null. setResultInfo then returns after the
		// scan-all label, and scoreSpeed and scorePing fall through to their mobile wording.
		if (activeNetwork != null) conn_type = activeNetwork.getTypeName();
		
		// Needs both the bound views and conn_type, which is why it runs after the two steps
		// above.
		setResultInfo();
		
		//initialise the reports: "nada" means the test has not been done
		results.setResultsMax(MAX_REPORTS);
		// Every slot except the last starts as "nada", which the send handler turns into an empty
		// string. Slot 6 starts empty because scoreAllscan_get always rebuilds it from scratch.
		for (int i=0; i< MAX_REPORTS-1; i++) results_reports[i] = "nada";
		results_reports[MAX_REPORTS-1] = "";
		
		final int[] ihelp = {0};
		final int[] iscanall_results = {0}, iscanall_topports = {0}, iscanall_analysis = {0};
	    
		help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// helpInfo refills the text each time the help panel is opened.
				if (ihelp[0] == 0) {
					ihelp[0] = 1;
					sec_help_txt.setVisibility(View.VISIBLE);
					helpInfo();
				} else {
					ihelp[0] = 0;
					sec_help_txt.setVisibility(View.GONE);
				}
			}
		});	
	    
	    //tap the menu item to trigger the function to send the results
	    send.setOnClickListener(new Button.OnClickListener(){
	    	public void onClick(View v) {
	    		//get the results (*_report)
	        	scoreAll();
	        	scoreAllScan_Analysis();
	        	
	        	//get the results up to now
	        	for (int i=0; i< MAX_REPORTS; i++) {
	    			// The check uses contains rather than equals, so any slot whose text includes
	    			// "nada" is sent as empty.
	    			if (results_reports[i].contains("nada")) results.setResults(i, "");
	    			else results.setResults(i, results_reports[i]);
	    		}
	        	
	        	//state machine
	        	tportinfo.setVisibility(View.GONE);
	        	edt_port.setVisibility(View.GONE);
	        	hideAllScan();
	        	iflag_allscan[0]=0;
	        	
	        	//send the report
	        	SendReport r = new SendReport();
	        	r.init(context);
	        	r.sendReport();	        	
	    	}
	    });
	    
	    //tap the button to display the Speed test result
	    btn_speed.setOnClickListener(new Button.OnClickListener(){
	    	public void onClick(View v) {
	    		// Same toggle as the other sections: the first tap shows the text and recomputes
	    		// it, the next tap hides it and clears the flag.
	    		if (iflag_speed[0]==0) {
	    			txt.setVisibility(View.VISIBLE);
	        		scoreSpeed();	    			
	        		iflag_speed[0] ++;
	    		}
	    		else {
	    			txt.setVisibility(View.GONE);
	        		iflag_speed[0] = 0;
	    		}
	    	}
	    });
	    
	    //tap the button to display the Ping test result
	    ping.setOnClickListener(new Button.OnClickListener(){
	    	public void onClick(View v) {
	    		if (iflag_ping[0]==0) {
	    			txt1.setVisibility(View.VISIBLE);
	        		scorePing();	    			
	        		iflag_ping[0] ++;
	    		}
	    		else {
	    			txt1.setVisibility(View.GONE);
	        		iflag_ping[0] = 0;
	    		}
	    	}
	    });
	    
	    //tap the button to display the Ports scan test result
	    portscan.setOnClickListener(new Button.OnClickListener(){
	    	public void onClick(View v) {
	    		if (iflag_portscan[0]==0) {
	    			txt2.setVisibility(View.VISIBLE);
	    			// Refreshes lev_portscan before scoring; scorePortscan(1) also re-reads the
	    			// same ValueModule level into lev.
	    			lev_portscan = vm.getPortscan();
	    			scorePortscan(1);
	    			iflag_portscan[0] ++;
	    		}
	    		else {
	    			// When collapsing, refreshes the scan-all status label with the same mapping
	    			// as setResultInfo, so a scan that finished in the meantime is shown.
	    			ScanAll sa = new ScanAll();//check the finish
	            	started_allscan = sa.getFinish();
		    		if (started_allscan == 0) {
						allscan_res.setText("Scan not started");
						allscan_res.setBackgroundColor(Color.LTGRAY);
					} else if (started_allscan == 10) {
						allscan_res.setText("Scan on going");
						allscan_res.setBackgroundColor(Color.YELLOW);
					} else {
						allscan_res.setText("Scan Finished");
						allscan_res.setBackgroundColor(Color.GREEN);
					}
	    			txt2.setVisibility(View.GONE);
	    			iflag_portscan[0] = 0;
	    		}
	    	}
	    });
	    
	    //tap the button to display the Scan All test result
	    allscan.setOnClickListener(new Button.OnClickListener(){
	    	public void onClick(View v) {
	    		if (iflag_allscan[0]==0) {
	        		// scoreAllscan decides on its own whether to reveal the sub-buttons. The flag
	        		// flips even when discovery is empty and nothing is shown.
	        		scoreAllscan();
	        		iflag_allscan[0] ++;
	    		}
	    		else {//hide all scanall menu items
	    			tportinfo.setVisibility(View.GONE);
	        		edt_port.setVisibility(View.GONE);
	        		hideAllScan();
	        		// Collapsing also hides the three detail texts, so the panel reopens with them
	        		// closed.
	        		hideTextScanAll();
	    			iflag_allscan[0]=0;
	    		}
	    	}
	    });
	    
	    // Each of the three scan-all sub-buttons toggles one detail text with its own flag.
	    scanall_results.setOnClickListener(new Button.OnClickListener(){
	    	public void onClick(View v) {
	    		if (iscanall_results[0]==0) {
	        		iscanall_results[0] ++;
	        		txt21.setVisibility(View.VISIBLE);
	    		}
	    		else {
	        		iscanall_results[0] = 0;
	        		txt21.setVisibility(View.GONE);	        		
	    		}
	    	}
	    });
	    
	    scanall_topports.setOnClickListener(new Button.OnClickListener(){
	    	public void onClick(View v) {
	    		if (iscanall_topports[0]==0) {
	        		iscanall_topports[0] ++;
	        		txt51.setVisibility(View.VISIBLE);
	    		}
	    		else {
	        		iscanall_topports[0] = 0;
	        		txt51.setVisibility(View.GONE);	        		
	    		}
	    	}
	    });
	    
	    scanall_analysis.setOnClickListener(new Button.OnClickListener(){
	    	public void onClick(View v) {
	    		if (iscanall_analysis[0]==0) {
	        		iscanall_analysis[0] ++;
	        		txt6.setVisibility(View.VISIBLE);
	        		// Recomputed on every opening because discovery data can change while a scan
	        		// is running.
	        		scoreAllScan_Analysis();
	    		}
	    		else {
	        		iscanall_analysis[0] = 0;
	        		txt6.setVisibility(View.GONE);	        		
	    		}
	    	}
	    });
	    
	    //get the port to display port info
	    edt_port.setOnKeyListener(new View.OnKeyListener() {
	    	public boolean onKey(View v, int keyCode, KeyEvent event) {
	    	    // Only an Enter key press is handled; every other key event returns false
	    	    // untouched.
	    	    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
	    	    	hideKeyboard();	    	    	
	    	    	String edittext = edt_port.getText().toString();
	    	        // The pattern also accepts a minus sign and decimals, so "-5" fails the range
	    	        // check below. The cast truncates, so "80.9" looks up port 80.
	    	        if (edittext.matches("-?\\d+(\\.\\d+)?")) {//checks value is a number
	    	        	double d = Double.parseDouble(edt_port.getText().toString());
	    	        	if ((d < 1) || (d > 65534)) Toast.makeText(context, "A port value must be comprised between 1 and 65534", Toast.LENGTH_LONG).show();
	    	        	else {
	    	        		int port = (int) d;
	    	        		showWeb(port);
	    	        	}
	    	        }
	    	        // Returning false lets the default key handling continue after the lookup.
	    	        return false;
	    	    }
	    	    return false;
	    	}
		});
	    
	    //back button when the browser is displayed
	    back.setOnClickListener(new Button.OnClickListener(){
	    	public void onClick(View v) {
	        	// INVISIBLE rather than GONE keeps the WebView's layout space while the scroll
	        	// view comes back.
	        	webView.setVisibility(View.INVISIBLE);
	        	back.setVisibility(View.INVISIBLE);
	        	sv.setVisibility(View.VISIBLE);
	    	}
	    });
	    
	    //tap the button to display the URL test result
	    url.setOnClickListener(new Button.OnClickListener(){
	    	public void onClick(View v) {
	    		if (iflag_url[0]==0) {
	    			txt3.setVisibility(View.VISIBLE);
	        		scoreURL();
	        		iflag_url[0] ++;
	    		}
	    		else {
	    			txt3.setVisibility(View.GONE);
	        		iflag_url[0] = 0;
	    		}
	    	}
	    });
	    
	    //tap the button to display the Phishing test result
	    phish.setOnClickListener(new Button.OnClickListener(){
	    	public void onClick(View v) {
	    		if (iflag_phish[0]==0) {
	    			txt4.setVisibility(View.VISIBLE);
	    			scorePhish();
	        		iflag_phish[0] ++;
	    		}
	    		else {
	    			txt4.setVisibility(View.GONE);
	        		iflag_phish[0] = 0;
	    		}
	    	}
	    });
	    
	    //tap the button to display the Backup test result
	    backup.setOnClickListener(new Button.OnClickListener(){
	    	public void onClick(View v) {
	    		// Backup has no toggle: every tap recomputes, and scoreBackup shows txt5 whenever
	    		// an answer exists.
	    		scoreBackup();
	    	}
	    });
	    
	}//end of onActivityCreated
	
	/**
	 * Runs each scorer for its side effect on results_reports and hides the text each one fills,
	 * so sending a report does not expand the screen. scoreBackup can make txt5 visible, which is
	 * why txt5 is hidden after it.
	 */
	private void scoreAll() { 
		scoreSpeed();
    	txt.setVisibility(View.GONE);
    	
    	scorePing();
    	txt1.setVisibility(View.GONE);
    	
    	// Same two steps as the port scan button, so the report uses the current ValueModule
    	// level.
    	lev_portscan = vm.getPortscan();
    	scorePortscan(1);
    	txt2.setVisibility(View.GONE);
    	
    	scoreURL();
    	txt3.setVisibility(View.GONE);
    	
    	scorePhish();
    	txt4.setVisibility(View.GONE);
    	
    	scoreBackup();
    	txt5.setVisibility(View.GONE);
    	
    	// May reveal the scan-all sub-buttons; the send handler hides them again right after
    	// scoreAll returns.
    	scoreAllscan();
    	txt21.setVisibility(View.GONE);		
	}
	
	/**
	 * Fills the summary badges (scan-all status, speed, ping and the three level badges) from
	 * ValueModule. It writes no report slot, but it sets the static rate that scoreSpeed reads.
	 */
	private void setResultInfo() {
		//control the state of the scanall
		ScanAll sa = new ScanAll();//check the finish
    	started_allscan = sa.getFinish();
    	if (started_allscan == 0) {
			allscan_res.setText("Scan not started");
			allscan_res.setBackgroundColor(Color.LTGRAY);
		} else if (started_allscan == 10) {
			allscan_res.setText("Scan on going");
			allscan_res.setBackgroundColor(Color.YELLOW);
		} else {
			allscan_res.setText("Scan Finished");
			allscan_res.setBackgroundColor(Color.GREEN);
		}
		
		//speed test
		String spd = "";
		// A fresh local ValueModule hides the field of the same name for the rest of this method.
		ValueModule vm = new ValueModule();
		String down = vm.getDownlink();
		String up = vm.getUplink();
		
		// Without a connection type, the speed, ping and level badges keep their layout defaults;
		// only the scan-all label above is set.
		if (conn_type == null) return;
		if (conn_type.contains("WIFI")) {//set the speed rate
			// On WiFi the text is built so that its first space-separated token is the downlink
			// number, which the colouring step below parses.
			if ((down == null) && (up == null)) {
				spd = "0 Mbps down\n0 Mbps up";
			} else if (up == null) {
				spd = vm.getDownlink() + " Mbps down\n0 Mbps up";
			} else {
				spd = vm.getDownlink() + " Mbps down\n" + vm.getUplink() + " Mbps up";	
			}
		} else if (conn_type.contains("MOBILE")) {//set the type of mobile connection: 3G, 4G, ...
			spd = conn_type;
		}
		tspeed.setText(spd);
		
		if (conn_type.contains("WIFI")) {
			// Display a colored background according to the percentage of the speed test
			StringTokenizer st = new StringTokenizer(spd, " ");
			String sdown;
			sdown = st.nextToken();
			Float iDown;
			try {
				iDown = Float.valueOf(sdown);
			} catch(NumberFormatException e) {
				// A token that is not a number ends the method, so the ping and level badges stay
				// unset. This happens, for example, when the downlink is null but the uplink is
				// not, because the text then starts with "null".
				return;
			}
			int iSpeed = vm.getSpeed();
			// Example: downlink 25 with configured speed 100 gives rate 25, shown red; 50 gives
			// yellow; 80 gives green. In float arithmetic a speed of 0 gives NaN for a 0 downlink,
			// which casts to 0 and shows grey, and Infinity for a positive downlink, which casts
			// to Integer.MAX_VALUE and shows green.
			rate = (int) (iDown/iSpeed*100);
			if (rate == 0) tspeed.setBackgroundColor(Color.LTGRAY);
			else if (rate <= 33) tspeed.setBackgroundColor(Color.RED);
			else if (rate <= 66) tspeed.setBackgroundColor(Color.YELLOW);
			else tspeed.setBackgroundColor(Color.GREEN);
		} else tspeed.setBackgroundColor(Color.GREEN);
		
		// Display the ping result
		int iGoodlowping, iGoodhighping;
		// WiFi is green up to 120 ms and yellow up to 220 ms; other connections use 220 and 520.
		// For example, 150 ms is yellow on WiFi but green on mobile.
		if (conn_type.contains("WIFI")) {
			iGoodlowping = 120;
			iGoodhighping = 220;
		} else {
			iGoodlowping = 220;
			iGoodhighping = 520;
		}
		
		long lPing = vm.getAveragePing();
		String spng = String.valueOf(lPing);
		// -1 means the ping test was not run, and 0 means it failed, which gets a red badge below.
		if (lPing == -1) tping.setText("-- ms");
		else tping.setText(spng + " ms");
		
		if (lPing == -1) tping.setBackgroundColor(Color.LTGRAY);
		else if (lPing == 0) tping.setBackgroundColor(Color.RED);
		else if (lPing <= iGoodlowping) tping.setBackgroundColor(Color.GREEN);
		else if (lPing <= iGoodhighping) tping.setBackgroundColor(Color.YELLOW);
		else if (lPing > iGoodhighping) tping.setBackgroundColor(Color.RED);
		
		// Display the results in grey, green, yellow or red according to the level of each test
		int[] levai = new int[MODULE];
		levai[0] = vm.getPortscan();
		levai[1] = vm.getUrlLevel();
		levai[2] = vm.getPhish();
		
		// For index 0, the text goes to txt_dev, which initFindView binds to the same view id as
		// res[0]. The port scan badge therefore shows the device type, while the other two show
		// counts or detection text.
		for (int i=0; i<MODULE; i++) {
			if (levai[i] == 0) {
				res[i].setBackgroundColor(Color.LTGRAY);//grey
				if (i==0) txt_dev.setText("no device");
				if (i==1) res[i].setText("no malware web\nsites tested");
				else if (i==2) res[i].setText("no emails");
			} else if (levai[i] == 1) {
				res[i].setBackgroundColor(Color.GREEN);
				if (i==0) {
					if (devtype == 0) txt_dev.setText("device scanned");
					else if (devtype == 1) txt_dev.setText("router LAN");
					else txt_dev.setText("router WAN");
				} else if (i==1) res[i].setText("malware sites\n" + vm.getUrlWebProcessed() + " out/" + vm.getUrWebBlocked() + " blocked");
				else if (i==2) res[i].setText("no emails");
			} else if (levai[i] == 2) {
				res[i].setBackgroundColor(Color.YELLOW);
				if (i==0) {
					if (devtype == 0) txt_dev.setText("device scanned");
					else if (devtype == 1) txt_dev.setText("router LAN");
					else txt_dev.setText("router WAN");
				} else if (i==1) res[i].setText("malware sites\n" + vm.getUrlWebProcessed() + " out/" + vm.getUrWebBlocked() + " blocked");
				else if (i==2) res[i].setText("detected"); 
			} else {
				res[i].setBackgroundColor(Color.RED);
				if (i==0) {
					if (devtype == 0) txt_dev.setText("device scanned");
					else if (devtype == 1) txt_dev.setText("router LAN");
					else txt_dev.setText("router WAN");
				} else if (i==1) res[i].setText("malware sites\n" + vm.getUrlWebProcessed() + " out/" + vm.getUrWebBlocked() + " blocked");
				else if (i==2) res[i].setText("detected");
			}
		}
	}
	
	//Speed test
	private void scoreSpeed() {
		// Relies on rate having been set by setResultInfo. The bands here (30 and 70) differ from
		// the badge bands (33 and 66): rate 31 gets the "very good" text under a red badge.
		if (conn_type != null && conn_type.contains("WIFI")) {
			if (rate == 0) {
				txt.setText("You did not go through the speed test");
				results_reports[0] = "nada";
			} else if (rate < 30) {
				txt.setText("The downlink speed is: " + vm.getDownlink() + " Mbps which corresponds to " + rate + "% of the total bandwidth ("
						   +  "if the settings have correctly been set).\nThis bandwidth is quite low and could be due to two factors:\n" 
						   +  "   o A low CPU device\n   o The time of the day which could correspond to busy hours");
				results_reports[0] = "SPEED TEST\n\nThe downlink speed is: " + vm.getDownlink() + " Mbps which corresponds to " + rate + "% of the total bandwidth ("
						   +  "if the settings have correctly been set).\nThis bandwidth is quite low and could be due to two factors:\n" 
						   +  "   o A low CPU device\n   o The time of the day which could correspond to busy hours.\n\n\n";
			} else if (rate < 70){
				txt.setText("The downlink speed is: " + vm.getDownlink() + " Mbps which corresponds to " + rate + "% of the total bandwidth ("
						   +  "if the settings have correctly been set).\nThis bandwidth is very good");
				results_reports[0] = "SPEED TEST\n\nThe downlink speed is: " + vm.getDownlink() + " Mbps which corresponds to " + rate + "% of the total bandwidth ("
						   +  "if the settings have correctly been set).\nThis bandwidth is very good.\n\n\n";
			} else {
				txt.setText("The downlink speed is: " + vm.getDownlink() + " Mbps which corresponds to " + rate + "% of the total bandwidth ("
						   +  "if the settings have correctly been set).\nThis bandwidth is excellent");
				results_reports[0] = "SPEED TEST\n\nThe downlink speed is: " + vm.getDownlink() + " Mbps which corresponds to " + rate + "% of the total bandwidth ("
						   +  "if the settings have correctly been set).\nThis bandwidth is excellent.\n\n\n";
			}	
		} else {
			txt.setText("The connection's type is MOBILE (3G/4G). It varies a lot depending  on the location and if the network is busy or not.");
			results_reports[0] = "SPEED TEST\n\nThe connection's type is MOBILE (3G/4G). It varies a lot depending  on the location and if the network is busy or not.\n\n\n";
		}  
	}
	
	//Ping test
	private void scorePing() {
		int evaluation = vm.getAveragePing();
		
		if (evaluation == -1) {
			txt1.setText("You did not go through the ping test\n");
			results_reports[1] = "nada";
		} else if (conn_type != null && conn_type.contains("WIFI")) {
			if (evaluation == 0) {
				txt1.setText("The ping request did not go through.\nTry another device.\n");
				results_reports[1] = "PING TEST\n\nThe ping request did not go through.\nTry another device.\n";
			} else if (evaluation > 0 && evaluation <= 120) {
				txt1.setText("Excellent response time. Average:  " + evaluation + " ms\nIf the ping is lower than 120 ms, it is considered as an excellent response time"); 
				results_reports[1] = "PING TEST\n\nExcellent response time. Average:  " + evaluation + " ms\nIf the ping is lower than 120 ms, it is considered as an excellent response time.\n";
			}
			else if (evaluation > 120 && evaluation <= 220) {
				txt1.setText("Medium response time. Average:  " + evaluation + " ms\nIf the ping is greater than 120 ms and lower than 220 ms, it is considered as a medium response time");
				results_reports[1] = "PING TEST\n\nMedium response time. Average:  " + evaluation + " ms\nIf the ping is greater than 120 ms and lower than 220 ms, it is considered as a medium response time.\n";
			}
			else {
				txt1.setText("Poor response time. Average:  " + evaluation + " ms\nIf the ping is greater than 220 ms, it is considered as a poor response time");
				results_reports[1] = "PING TEST\n\nPoor response time. Average:  " + evaluation + " ms\nIf the ping is greater than 220 ms, it is considered as a poor response time.\n";
			}
		} else {
			if (evaluation == 0) {
				txt1.setText("The ping request did not go through.\nTry another device.\n");
				results_reports[1] = "PING TEST\n\nThe ping request did not go through.\nTry another device.\n";
			} else {
				txt1.setText("The connection's type is MOBILE (3G/4G). It varies a lot depending  on the location and if the network is busy or not.");
				results_reports[1] = "PING TEST\n\nThe connection's type is MOBILE (3G/4G). It varies a lot depending  on the location and if the network is busy or not.\n";
			}
		}
	}//end of function
	
	//Ports scan test and security report
	private void scorePortscan(int iport) {
		InitPortNumber ipn = new InitPortNumber();
		
		// A nonzero entry in the ports array counts as an open port; when getTcpInfo returns null,
		// the line is labelled "Unreserved".
		int size = vm.getSizePorts();
		int []ports_to_open = new int[size];
		int []ports = vm.getPorts();
		String str = "";
		
		if (iport == 1) { lev = vm.getPortscan(); devtype = vm.getDevice_type(); }
		else lev = lev_allscan;
		
		// A nonzero level with a devtype outside 0 to 2 matches no branch, so txt2 and slot 2 keep
		// their earlier text.
		if (lev==0) {
			txt2.setText("You did not go through the Ports Scanning test");
			results_reports[2] = "nada";
		}
		else if (devtype == 2){//WAN router
			if(lev==1) {
				if (iport == 2) msg_analysis = "You have scanned the router with the IP address facing the internet.\nNo ports are open. The router is very safe from internet attacks.\n\n";
				else {
					txt2.setText("You have scanned the router with the IP address facing the internet.\nNo ports are open. The router is very safe from internet attacks");
					results_reports[2] = "\nPORTS SCANNING TEST\n\nYou have scanned the router with the IP address facing the internet.\nNo ports are open. The router is very safe from internet attacks.\n\n\n";
				}
			} else if(lev==2){
				for (int i=0; i<size; i++) {
					if (ports[i] != 0) {//port open
						String info = ipn.getTcpInfo(ports[i]);
						String ipnull = "Unreserved";
						if (info == null) {
							info = ipnull;
						}
						str = str + ports[i] + "  -  " + info + "\n";
					}
				}
				// In the iport 2 path, msg_analysis gets only the wording; scoreAllScan_Analysis
				// appends the port numbers from the store.
				if (iport == 2) msg_analysis = "You have scanned the router with the IP address facing the internet.\nThe router is open to some ports from the internet. The risk is medium however you should review the open ports.\nIf the ports 80 and 443 are open and you don't have web services like a web serser or a security server (camera), you might consider closing the port(s).\nThe following ports are open:\n";
				else {
					txt2.setText("You have scanned the router with the IP address facing the internet.\nThe router is open to some ports from the internet. The risk is medium however you should review the open ports.\n\nThe following ports are open:\n" + str);
					results_reports[2] = "\nPORTS SCANNING TEST\n\nYou have scanned the router with the IP address facing the internet.\nThe router is open to some ports from the internet. The risk is medium however you should review the open ports.\n\nThe following ports are open:\n" + str + "\n\n\n";
				}
			} else {
				for (int i=0; i<size; i++) {
					if (ports[i] != 0) {//port open
						String info = ipn.getTcpInfo(ports[i]);
						String ipnull = "Unreserved";
						if (info == null) {
							info = ipnull;
						}
						str = str + ports[i] + "  -  " + info + "\n";
					}
				}
				if (iport == 2) msg_analysis = "You have scanned the router with the IP address facing the internet.\nThere are too many ports open. You need to review the router's config.\n\nThe following ports are open:\n";
				else {
					txt2.setText("You have scanned the router with the IP address facing the internet.\nThere are too many ports open. You need to review the router's config.\n\nThe following ports are open:\n" + str);
					results_reports[2] = "\nPORTS SCANNING TEST\n\n" + "   You have scanned the router with the IP address facing the internet.\n" +
										"There are too many ports open. You need to review the router's config.\n\nThe following ports are open:\n" + str + "\n\n\n";
				}
			}
		} else if (devtype == 1) {//LAN router
			if(lev==1) {
				if (iport == 2) msg_analysis = "You have scanned the router with the IP address facing your network.\nNo ports are open. The router has no open ports which protects itself from attacks to the configuration.\n\n";
				else {
					txt2.setText("You have scanned the router with the IP address facing your network.\nNo ports are open. The router has no open ports which protects itself from attacks to the configuration.");
					results_reports[2] = "PORTS SCANNING TEST\n\nYou have scanned the router with the IP address facing your network.\nNo ports are open. The router has no open ports which protects itself from attacks to the configuration.\n\n\n";
				}
			} else if(lev==2){
				for (int i=0; i<size; i++) {
					if (ports[i] != 0) {//port open
						String info = ipn.getTcpInfo(ports[i]);
						String ipnull = "Unreserved";
						if (info == null) {
							info = ipnull;
						}
						str = str + ports[i] + "  -  " + info + "\n";
					}
				}
				if (iport == 2) msg_analysis = "You have scanned the router with the IP address facing your network.\nThe device is open to some ports. It could be a risk  of the configuration.\n\nThe following ports are open:\n";
				else {
					txt2.setText("You have scanned the router with the IP address facing your network.\nThe device is open to some ports. It could be a risk  of the configuration.\n\nThe following ports are open:\n" + str);
				results_reports[2] = "\nPORTS SCANNING TEST\n\nYou have scanned the router with the IP address facing your network.\nThe device is open to some ports. It could be a risk  of the configuration.\n\nThe following ports are open:\n" + str + "\n\n\n";
				}
			}		
			else {
				for (int i=0; i<size; i++) {
					if (ports[i] != 0) {//port open
						String info = ipn.getTcpInfo(ports[i]);
						String ipnull = "Unreserved";
						if (info == null) {
							info = ipnull;
						}
						str = str + ports[i] + "  -  " + info + "\n";
					}
				}
				if (iport == 2) msg_analysis = "You have scanned the router with the IP address facing your network.\nThere are too many ports open. You need to review the device's'config.\n\nThe following ports are open:\n";
				else {
					txt2.setText("You have scanned the router with the IP address facing your network.\nThere are too many ports open. You need to review the device's'config.\n\nThe following ports are open:\n" + str);
					results_reports[2] = "\nPORTS SCANNING TEST\n\nYou have scanned the router with the IP address facing your network.\nThere are too many ports open. You need to review the device's'config.\n\nThe following ports are open:\n" + str + "\n\n\n";
				}
			}		
		} else if (devtype == 0) { //Workstation, mobile and others
			if(lev==1) {
				if (iport == 2) msg_analysis = "You have scanned a device such as a PC, a phone, a tablet or others...\nNo ports are open. It reflects the behavior of an Android or iOS (Apple) device.\n\n";
				else {
					txt2.setText("You have scanned a device such as a PC, a phone, a tablet or others...\nNo ports are open. It reflects the behavior of an Android or iOS (Apple) device.");
					results_reports[2] = "\nPORTS SCANNING TEST\n\nYou have scanned a device such as a PC, a phone, a tablet or others...\nNo ports are open. It reflects the behavior of an Android or iOS (Apple) device.\n\n\n";
				}
			} else if(lev==2){
				for (int i=0; i<size; i++) {
					if (ports[i] != 0) {//port open
						String info = ipn.getTcpInfo(ports[i]);
						String ipnull = "Unreserved";
						if (info == null) {
							info = ipnull;
						}
						str = str + ports[i] + "  -  " + info + "\n";
					}
				}
				if (iport == 2) msg_analysis = "You have scanned a device such as a PC, a phone, a tablet or others...\nThe device has some open ports. It is probably a Windows or Linux operating system.\n\nThe following ports are open:\n";
				else {
					 txt2.setText("You have scanned a device such as a PC, a phone, a tablet or others...\nThe device has some open ports. It is probably a Windows or Linux operating system.\n\nThe following ports are open:\n" + str);
					results_reports[2] = "\nPORTS SCANNING TEST\n\nYou have scanned a device such as a PC, a phone, a tablet or others...\nThe device has some open ports. It is probably a Windows or Linux operating system." +
										"\n\nThe following ports are open:\n" + str + "\n\n\n";
				}
			}
			else {
				for (int i=0; i<size; i++) {
					if (ports[i] != 0) {//port open
						String info = ipn.getTcpInfo(ports[i]);
						String ipnull = "Unreserved";
						if (info == null) info = ipnull;
						str = str + ports[i] + "  -  " + info + "\n";
					}
				}
				if (iport == 2) msg_analysis = "You have scanned a device such as a PC, a phone, a tablet or others...\nThere are too many ports open. You need to review the device's'config.\n\nThe following ports are open:\n\n";
				else {
					txt2.setText("You have scanned a device such as a PC, a phone, a tablet or others...\nThere are too many ports open. You need to review the device's'config.\n\nThe following ports are open:\n\n" + str);
					results_reports[2] = "\nPORTS SCANNING TEST\n\nYou have scanned a device such as a PC, a phone, a tablet or others...\nThere are too many ports open. You need to review the device's'config.\n\nThe following ports are open:\n\n" + str + "\n\n\n";
				}
			}		
		}
	}//end of function
	
	//Scan all test
	private void scoreAllscan() {
		// Refreshes the scan-all label and, once a scan has started, rebuilds the device list in
		// txt21 and slot 6 and hands txt51 to AnalisysTCPPorts.
		ScanAll sa = new ScanAll();//check the finish
		AnalisysTCPPorts atp = new AnalisysTCPPorts();
		int endi = store.getCountDiscovery();
		
		// With no discovered devices, only the label changes; slot 6 and the sub-buttons are left
		// as they are.
		if (endi == 0) {
			allscan_res.setText("Empty Discover");
			allscan_res.setBackgroundColor(Color.YELLOW);
		} else {
			started_allscan = sa.getFinish();
	    	if (started_allscan == 0) {
				allscan_res.setText("Scan not started");
				allscan_res.setBackgroundColor(Color.LTGRAY);
			} else if (started_allscan == 10) {
				allscan_res.setText("Scan on going");
				allscan_res.setBackgroundColor(Color.YELLOW);
				// While the scan runs, the port lookup field and the sub-buttons are shown and the
				// list is rebuilt, so partial data can be read.
				tportinfo.setVisibility(View.VISIBLE);
				edt_port.setVisibility(View.VISIBLE);
				showAllScan();
			if (started_allscan==10) results_reports[6] = "Data is evolving until finished\n";
			else results_reports[6] = "";
			scoreAllscan_get(endi);
			// runAnalysis is handed txt51, the text behind the top ports button.
			atp.runAnalysis(txt51);
			scoreAllScan_Analysis();
			} else {
				// On the first finished call anywhere in the process, slot 6 is cleared and
				// rebuilt before the view shows finish_report6.
				if (first_is_finished==-1) {//only do this at the first finish call
					first_is_finished = 1;
					results_reports[6] = "";
					scoreAllscan_get(endi);
				}
				tportinfo.setVisibility(View.VISIBLE);
				edt_port.setVisibility(View.VISIBLE);
				txt21.setText(finish_report6);//display the value when finished
				showAllScan();
				allscan_res.setText("Scan Finished");
				allscan_res.setBackgroundColor(Color.GREEN);
				// Rebuilt again on every finished call, which overwrites txt21 and finish_report6
				// with the current store data.
				scoreAllscan_get(endi);
				atp.runAnalysis(txt51);
			}
		}
	}
	
	/**
	 * Builds a numbered block per device, such as "1. host   ip", then the vendor, then the open
	 * ports, updating txt21 inside the loop so the list grows on screen. The finished text is kept
	 * without its header in finish_report6, given a header in slot 6, and pushed straight into
	 * Results slot 6.
	 */
	private void scoreAllscan_get(int endi) {
		int j = 0;
		String vendor, host, paddress, head, stri;
		results_reports[6] = "";
		for (int i=0; i<=endi; i++) {	
			j=i+1;
			host = store.getHostDiscovery(i);
			paddress = store.getIPDiscovery(i);
			vendor = store.getVendorDiscovery(i) + "\n" + "\n";
			head = j + ". " + host + "   " + paddress + "\n" + vendor;
			// A device without a first port gets "No Ports Open" instead of a port list.
			if (store.getPort(i, 0) == 0) stri = head + "No Ports Open\n\n";
			else stri = head + "Ports open:\n" + store.getStr(i)+ "\n";
				
			//set the header of each device in blue and bold
			SpannableStringBuilder ssb = new SpannableStringBuilder(stri);
			// The span range covers the numbered line and the vendor lines, which together make up
			// the head string.
			ssb.setSpan(new ForegroundColorSpan(Color.BLUE), 0, head.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, head.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			
			results_reports[6] = results_reports[6] + ssb;
			txt21.setText(results_reports[6]);
		}
		
		//keep the value to display when finished
		finish_report6 = results_reports[6];
		
		//set the final string to send
		results_reports[6] = "\n\n\nSCAN ALL DEVICES\n\n" + results_reports[6];
		
		//set the last row to send
		results.setResults(6, results_reports[6]);
	}
	
	//URL test
	private void scoreURL() {
		// Zero processed sites means the test was not taken; this check also keeps the division
		// below from running with a zero divisor.
		int urlgp = vm.getUrlWebProcessed();
		if (urlgp == 0) {
			txt3.setText("You did not go through the Malware Web Sites test");
			results_reports[3] = "nada";
		} else {
			int urlbg = vm.getUrWebBlocked();
			// Example: 20 processed and 15 blocked gives 75% blocked, so tt is 25. The integer
			// cast truncates: 1 blocked of 3 gives 33, so tt is 67.
			int tt = 100 - (int) ((float) urlbg/urlgp*100.0f);
			// A level outside 1 to 3 matches no branch, leaving txt3 and slot 3 as they were.
			int ilev = vm.getUrlLevel();
			if (ilev==1) {
				txt3.setText("The percentage of web sites processed is of " +  tt + "% (web processed " + urlgp + " - web blocked " + urlbg + 
						     ") which is acceptable. Until 30% of the traffic is processed the risk is limited. ");
				results_reports[3] = "MALWARE WEB SITES TEST\n\nThe percentage of web sites processed is of " +  tt + "% (web processed " + urlgp + " - web blocked " + urlbg + 
					     ") which is acceptable. Until 30% of the traffic is processed the risk is limited.\n\n\n";
			} else if (ilev==2) {
				txt3.setText("The percentage of web sites processed is of " +  tt + "% (web processed " + urlgp + " - web blocked " + urlbg + 
						") which starts to be high. Your firewall is not performing well enough. You should consider adding a solution to protect your users.");
				results_reports[3] = "MALWARE WEB SITES TEST\n\nThe percentage of web sites processed is of " +  tt + "% (web processed " + urlgp + " - web blocked " + urlbg + 
							") which starts to be high. Your firewall is not performing well enough. You should consider adding a solution to protect your users.\n\n\n";
			} else if (ilev==3) {
				txt3.setText("The percentage of web sites processed is of " +  tt + "% (web processed " + urlgp + " - web blocked " + urlbg + 
						") which is high. Your firewall is not performing well enough. You need to consider adding a solution to protect your users.");
				results_reports[3] = "MALWARE WEB SITES TEST\n\nThe percentage of web sites processed is of " +  tt + "% (web processed " + urlgp + " - web blocked " + urlbg + 
							") which is high. Your firewall is not performing well enough. You need to consider adding a solution to protect your users.\n\n\n";
			}
		}
	}
	
	//Phishing email test
	private void scorePhish() {
		int ilev = vm.getPhish();
		if (ilev == 0) {
			txt4.setText("You did not go through the Phishing test");
			results_reports[4] = "nada";
		}else if (ilev == 1) {
			txt4.setText("No phishing emails detected.");
			results_reports[4] = "PHISHING TEST\n\nNo phishing emails detected.\n\n\n";
		}else if (ilev >= 2) {
			String plist = vm.getPhishUser();
			txt4.setText("Phishing email was responded by the following users:\n" + plist);
			results_reports[4] = "PHISHING TEST\n\nPhishing email was responded by the following users:\n" + plist + "\n\n\n";
		}
	}
	
	//Backup test
	private void scoreBackup() {
		// Turns the backup questionnaire into a list of chosen solutions plus advice, shown in
		// txt5 and stored in slot 5.
		String choicem = "";
		int intdisk=0;
		
		// The file is read first so ValueModule holds the current answers; a missing file is
		// created with zeros instead.
		readBackupConfigFile();
		if (vm.getBackupCB() == 0)  results_reports[5] = "nada";
		else {//At least one question has been answered			
			//each digit of the mask is a choice: dedicated device, external disk, USB disk, cloud
			int mask = vm.getBackupDisk();
			if (mask ==1111) choicem = "\n   -Dedicated device\n   -External disk\n   -USB disk\n   -Cloud";
			else if (mask ==1110) choicem = "\n   -Dedicated device\n   -External disk\n   -USB disk";
			else if (mask ==1101) choicem = "\n   -Dedicated device\n   -External disk\n   -Cloud";
			else if (mask ==1100) choicem = "\n   -Dedicated device\n   -External disk";
			
			else if (mask ==1011) choicem = "\n   -Dedicated device\n   -USB disk\n   -Cloud";
			else if (mask ==1010) choicem = "\n   -Dedicated device\n   -USB disk";
			else if (mask ==1001) choicem = "\n   -Dedicated device\n   -Cloud";
			else if (mask ==1000) choicem = "\n   -Dedicated device";

			else if (mask ==111) choicem = "\n   -External disk\n   -USB disk\n   -Cloud";
			else if (mask ==110) choicem = "\n   -External disk\n   -USB disk";
			else if (mask ==101) choicem = "\n   -External disk\n   -Cloud";
			else if (mask ==100) choicem = "\n   -External disk";
			
			else if (mask ==11) choicem = "\n   -USB disk\n   -Cloud";
			else if (mask ==10) choicem = "\n   -USB disk";
			else if (mask ==1) choicem = "\n   -Cloud";
			
			// The internal disk is a separate flag, appended after the mask choices and given its
			// own advice line.
			intdisk = vm.getBackupIntDisk();
			if (intdisk == 1) { choicem += "\n   -Internal disk"; }
			
			// Used unchanged for any mask without an advice branch, including 0.
			String advice = "You have not made any choice for the backup solutions.";
			if (mask ==1111) advice = "You're probably using too many solutions! Moreover, you probably know what you are doing. Make sure that your dedicated device has a type of resilient technology such as RAID disks.";
			else if (mask ==1110) advice = "You made a good choice. You probably don't need the USB disk, only if you have to do punctual limited backups. Make sure that your dedicated device has a type of resilient technology such as RAID disks.";
			else if (mask ==1101) advice = "You made a good choice. The Cloud is probably just needed for a small part of your data Make sure that your dedicated device has a type of resilient technology such as RAID disks.";
			else if (mask ==1100) advice = "You made a good choice. A recommendation is to use a software to schedule thebackups on the external disk. Make sure that your dedicated device has a type of resilient technology such as RAID disks.";
			
			else if (mask ==1011) advice = "The key choice is the dedicated device solution. The USB disk and the Cloud are just there to backup a small portion of your data or data that stays slightly unchanged over time. Make sure that your dedicated device has a type of resilient technology such as RAID disks.";
			else if (mask ==1010) advice = "The key choice is the dedicated device solution. The USB disk is just there to backup a small portion of your data. Make sure that your dedicated device has a type of resilient technology such as RAID disks.";
			else if (mask ==1001) advice = "The key choice is the dedicated device solution. The Cloud is just there to backup a small portion of your data. Make sure that your dedicated device has a type of resilient technology such as RAID disks.";
			else if (mask ==1000) advice = "The best choice is the dedicated device solution. You could have a second solution like an external disk to do complete backup on a weekly basis. Make sure that your dedicated device has a type of resilient technology such as RAID disks.";

			else if (mask ==111) advice = "The choice of the external disk is a good solution but requires a strong routine or a software to facilitate schedule of the backups. The USB disk and the Cloud are just there to backup a small portion of your data.";
			else if (mask ==110) advice = "The choice of the external disk is a good solution but requires a strong routine or a software to facilitate schedule of the backups. The USB disk is just there to backup a small portion of your data.";
			else if (mask ==101) advice = "The choice of the external disk is a good solution but requires a strong routine or a software to facilitate schedule of the backups. The Cloud is just there to backup a small portion of your data.";
			else if (mask ==100) advice = "The choice of the external disk is a good solution but requires a strong routine or a software to facilitate schedule of the backups.";
			
			else if (mask ==11) advice = "The USB disk and the Cloud are just there to backup a small portion of your data. It is recommended to invest on a more proficient solution such as a dedicated device.";
			else if (mask ==10) advice = "The USB disk is just there to backup a small portion of your data. It is recommended to invest on a more proficient solution such as a dedicated device.";
			else if (mask ==1) advice = "The Cloud alone cannot be sufficient as a backup solution due to the limited capacity and lower performance than a local solution. It is recommended to invest on a more proficient solution such as a dedicated device.";
			
			if (intdisk == 1) advice += "\nThe internal disk is a pointless solution because of its dependency on your PC";
			
			txt5.setVisibility(View.VISIBLE);
			// With a mask of 0 (for instance when only the internal disk was ticked), txt5 shows
			// only the advice and the slot holds just the "BACKUP" header.
			if (mask > 0) {
				String first = "Firstly, to do a safe backup, you need to use the following techniques in this order:\n" +
						"   -Dedicated device: usually such a solution comes with redundant disk(s) and an application to manage the backup(s).\n" +
						"   -External disk: this solution comes second in the list due to its capacity and its speed. The risk is to miss a backup if no automatic tool is used.\n" +
						"   -USB disk: the USB disk is a low cost solution due to its low capacity and low speed. The risk, similar to the external disk, is to miss a backup.\n" +
						"   -Cloud: there are many services, like amazon or dropbox, which allow you to backup data on the internet. It is a good solution for incremental backup for low volume.\n" +
						"   -Multi techniques: it is always good practice to mix the solutions.\n" + 
						"   -Internal disk: a pointless solution because of its dependency on your PC\n\n\n" +
						"SELECTION and RECOMMENDATIONS:\n\n" +
						"1. Backup Solution\n" +
						"You have chosen the following solution:" + choicem + "\n\n" + advice;
				
				first += "\n\n" + "2. Process to backup your data\n";
				int iwhat = vm.getBackupWhat();//1 if the user has thought about what to backup
				String what = "It is the second, if not the first, most important thing to understand what data to backup.\n" + 
						      "A strategy is to backup the complete disk. In this case you need a disk twice as large as your PC drive(s). You can backup the complete disk. Alternatively, you may select more precisely what you want to backup.";
				// getBackupWhat returning 1 only prepends praise; the guidance text follows either
				// way.
				if (iwhat == 1) what = "Well done! You have thought about what to backup.\n" + what;
				what +=   "\n\n";

				txt5.setText(first + what +
						   "Next, you need to think about the easiness of the tool to manage the backups:\n" +
						   "   -how to setup the schedule of the backup\n" +
						   "   -support for incremental backups so that you optimize the time for the task\n" +
						   "   -alarms in case the backup goes wrong\n" +
						   "   -the recovery process\n\n" +
						   "It is very important to test the recovery as well as to work with the different vendors if you are struggling to restore the critical data for your application(s).");	
				results_reports[5] = "BACKUP\n\n" + first + what + 
						   "Next, you need to think about the easiness of the tool to manage the backups:\n" +
						   "   -how to setup the schedule of the backup\n" +
						   "   -support for incremental backups so that you optimize the time for the task\n" +
						   "   -alarms in case the backup goes wrong\n" +
						   "   -the recovery process\n\n" +
						   "It is very important to test the recovery as well as to work with the different vendors if you are struggling to restore the critical data for your application(s).";

			} else {txt5.setText(advice); results_reports[5] = "BACKUP\n\n";}
		}// end of Else	
	}
	/**
	 * Reads ten space-separated integers from backup.cfg into ValueModule. A missing file is
	 * created holding ten zeros and marks slot 5 "nada" without updating ValueModule. Fewer than
	 * ten tokens or a non-integer token throws, and nothing here catches it.
	 */
	private void readBackupConfigFile() {
		Tools tools = new Tools(); 
		tools.passContext(context);
		if (tools.openFile("backup.cfg") == -1) {
			tools.writeStringFile("backup.cfg", "0 0 0 0 0 0 0 0 0 0");
			results_reports[5] = "nada";
		} else {
			// The earlier openFile call served only as the existence test in the condition; the
			// file is opened again before it is read.
			tools.openFile("backup.cfg");
			String text = tools.readBackup();
				
			StringTokenizer st = new StringTokenizer(text," ");
			int cb1 = Integer.parseInt(st.nextToken());
			int cb2 = Integer.parseInt(st.nextToken());
			int cb3 = Integer.parseInt(st.nextToken());
			int cb4 = Integer.parseInt(st.nextToken());
			int cb5 = Integer.parseInt(st.nextToken());
			int cb6 = Integer.parseInt(st.nextToken());
			int cb7 = Integer.parseInt(st.nextToken());
			int cb8 = Integer.parseInt(st.nextToken());
			int cb9 = Integer.parseInt(st.nextToken());
			int cb10 = Integer.parseInt(st.nextToken());
			
			// partial sums answers 3, 5, 6 and 7 and is passed with several single answers and the
			// total. A total of 0 marks the slot "nada", but setBackupDisk still runs.
			int partial = cb3+cb5+cb6+cb7;
			int total = cb1+cb2+cb3+cb4+cb5+cb6+cb7+cb8+cb9+cb10;
			if (total == 0) results_reports[5] = "nada";
			ValueModule vm = new ValueModule();
			vm.setBackupDisk(partial, cb4, cb1, cb2, cb8, cb9, cb10, total);
			// closeFile is reached only on the read path; the create path does not call it.
			tools.closeFile();
		}		
	}
	
	//html requests to the SANS site
	private void showWeb(int port) {//https://isc.sans.edu/port.html?port=39
		// Builds the port lookup address from the number, then swaps the scroll view for the
		// WebView and shows the back button that undoes the swap.
		String portPage = "https://isc.sans.edu/port.html?port="+port;
		webView.setVisibility(View.VISIBLE);
	    sv.setVisibility(View.INVISIBLE);
	    back.setVisibility(View.VISIBLE);
    	webView.loadUrl(portPage);
	}
	
	//analysis of the information
	private void scoreAllScan_Analysis() {
		int j=0;
		int iport;
		Devices d = new Devices();
		String paddress, sl, host, lstr="";
		
		// Depends on started_allscan having been set by setResultInfo or scoreAllscan; while it is
		// 0, txt6 is left untouched.
		if (started_allscan == 0) return;
		
		int endi = store.getCountDiscovery();
		// The device type comes from comparing each address with the WAN and local router
		// addresses from Devices.
		String wanip = d.getIPwanRouter();
		String routerip = d.getIPlocalRouter();
		String ret="";
		for (int i=0; i<=endi; i++) {	
			paddress = store.getIPDiscovery(i);
			host = store.getHostDiscovery(i);
			j=i+1;
			lstr = j + ". " + paddress + " - " + host + "\n";
			ret = ret + lstr;
			// A null address stops the whole analysis before setPortsAnalysis, so txt6 keeps only
			// the devices already processed.
			if (paddress == null) return; 
			else if (paddress.equals(routerip)) devtype = 1;
    		else if (paddress.equals(wanip)) devtype = 2;
    		else devtype = 0;
			
			// Port count picks the level: 0 ports gives 1, 3 ports gives 2, 8 ports gives 3.
			int pin = store.getCountPort(i);//index of the last port
			if (store.getPort(i, 0) == 0) lev_allscan = 1;
			else if (pin < 5) lev_allscan = 2;
			else lev_allscan = 3;
			// Resets msg_analysis to this device's wording; it must run before the port numbers
			// are appended.
			scorePortscan(2);
			
			if (lev_allscan > 1) {
				// The index runs from 0 to pin inclusive, reading pin + 1 entries through getPort.
				for (int ii=0; ii<=pin; ii++) {
					iport = store.getPort(i, ii);
					sl = iport + "  ";
					msg_analysis = msg_analysis + sl;
				}
				msg_analysis = msg_analysis + "\n\n";
			}
			
			// ret accumulates across devices, and txt6 is refreshed on every pass so it shows the
			// growing analysis.
			ret = ret + msg_analysis;
			txt6.setText(ret);
		}
		// A new Results instance receives the analysis text.
		Results r = new Results();
		r.setPortsAnalysis(ret);
	}
	
	/**
	 * Fills the help panel with a fixed description of each section.
	 */
	private void helpInfo() {
		String helpi = "The Security Summary gives a global view on the functions with added details. You need to click on the names of the functions to read the details.\n\n" + 
				 	   "   o Speed: the Speed test gives a report of the percentage of the downlink compared to the theoretical full bandwidth\n" +
				 	   "   o Ping: the ping test reports each echo request/reply time to show the time variation\n" + 
					   "   o Ports scan: the ports scan allows detection of a service which will" +
					   "most likely be unauthorized, for example a web or a database (SQL) server. One of the most important ports scan is the one which controls the access of your local network through the internet, for " +
					   "example the router view on the IP address facing the internet\n" + 
					   "   o Malware web sites: malware sites access proves that the measures are not in place to prevent the users being infected from malware\n" + 
					   "   o Phishing: the phishing test gives the list of the users who have made the mistake of clicking on the content of the phishing email\n" + 
					   "   o Backup: the backup questionnaire controls if the appropriate measures have been put in place to protect your critical data";
		sec_help_txt.setText(helpi);
	}
	/**
	 * Uses the port field's window token, so it closes the keyboard opened for the port lookup.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(edt_port.getWindowToken(), 0);
	}
	/**
	 * Shows the scan-all separators and the three sub-buttons; hideAllScan undoes exactly this
	 * set.
	 */
	private void showAllScan() {
		sec_view.setVisibility(View.VISIBLE);
		sec_view0.setVisibility(View.VISIBLE);
		sec_view1.setVisibility(View.VISIBLE);
		sec_view2.setVisibility(View.VISIBLE);
		sec_view3.setVisibility(View.VISIBLE);
		sec_view4.setVisibility(View.VISIBLE);
		scanall_results.setVisibility(View.VISIBLE);
		scanall_topports.setVisibility(View.VISIBLE);
		scanall_analysis.setVisibility(View.VISIBLE);
	}
	private void hideAllScan() {
		sec_view.setVisibility(View.GONE);
		sec_view0.setVisibility(View.GONE);
		sec_view1.setVisibility(View.GONE);
		sec_view2.setVisibility(View.GONE);
		sec_view3.setVisibility(View.GONE);
		sec_view4.setVisibility(View.GONE);
		scanall_results.setVisibility(View.GONE);
		scanall_topports.setVisibility(View.GONE);
		scanall_analysis.setVisibility(View.GONE);
	}
	/**
	 * Hides only the three detail texts and leaves their buttons as they are.
	 */
	private void hideTextScanAll() {
		txt21.setVisibility(View.GONE);
		txt51.setVisibility(View.GONE);
		txt6.setVisibility(View.GONE);
	}
    /**
     * Looks up every widget through the activity, which works because onActivityCreated runs after
     * the view from onCreateView is attached. It must run before anything touches the view fields.
     */
    private void initFindView() {
    	help = (ImageButton) getActivity().findViewById(R.id.sec_help);
    	send = (ImageButton) getActivity().findViewById(R.id.sec_send);
    	sec_help_txt = (TextView) getActivity().findViewById(R.id.sec_help_text);
		btn_speed = (Button) getActivity().findViewById(R.id.sec_speed);
		ping = (Button) getActivity().findViewById(R.id.sec_ping);
		portscan = (Button) getActivity().findViewById(R.id.sec_portscan);
		allscan = (Button) getActivity().findViewById(R.id.sec_allscan);
		url = (Button) getActivity().findViewById(R.id.sec_url);
		phish = (Button) getActivity().findViewById(R.id.sec_phish);
		backup =(Button) getActivity().findViewById(R.id.sec_backup);
		txt = (TextView) getActivity().findViewById(R.id.sec_text);
		txt1 = (TextView) getActivity().findViewById(R.id.sec_text1);
		txt2 = (TextView) getActivity().findViewById(R.id.sec_text2);
		// txt21 is bound to sec_text5 and holds the scan-all device list.
		txt21 = (TextView) getActivity().findViewById(R.id.sec_text5);
		txt3 = (TextView) getActivity().findViewById(R.id.sec_text3);
		txt4 = (TextView) getActivity().findViewById(R.id.sec_text4);
		txt5 = (TextView) getActivity().findViewById(R.id.sec_backup_recommendation);
		
		//scan_all
		scanall_results = (Button) getActivity().findViewById(R.id.sec_scanall_results);
		txt51 = (TextView) getActivity().findViewById(R.id.sec_text51);
		scanall_topports =(Button) getActivity().findViewById(R.id.sec_scanall_topports);
		txt6 = (TextView) getActivity().findViewById(R.id.sec_text6);
		scanall_analysis =(Button) getActivity().findViewById(R.id.sec_scanall_analyze);
		
		tspeed = (TextView) getActivity().findViewById(R.id.sec_speed_txt);
		tping = (TextView) getActivity().findViewById(R.id.sec_ping_txt);
		res[0] = (TextView) getActivity().findViewById(R.id.sec_portscan_res);
		res[1] = (TextView) getActivity().findViewById(R.id.sec_url_res);
		res[2] = (TextView) getActivity().findViewById(R.id.sec_phish_res);
		// Same id as res[0], so the device-type text and the port scan badge share one view.
		txt_dev = (TextView) getActivity().findViewById(R.id.sec_portscan_res);
		
		allscan_res = (TextView) getActivity().findViewById(R.id.sec_allscan_res);
		
		tportinfo = (TextView) getActivity().findViewById(R.id.sec_portinfo);
		edt_port = (EditText) getActivity().findViewById(R.id.sec_port);
		
		sec_view = getActivity().findViewById(R.id.sec_view);
		sec_view0 = getActivity().findViewById(R.id.sec_view0);
		sec_view1 = getActivity().findViewById(R.id.sec_view1);
		sec_view2 = getActivity().findViewById(R.id.sec_view2);
		sec_view3 = getActivity().findViewById(R.id.sec_view3);
		sec_view4 = getActivity().findViewById(R.id.sec_view4);
		
		webView = (WebView) getActivity().findViewById(R.id.sans);
		sv = (ScrollView) getActivity().findViewById(R.id.sec_sv);
		back = (Button) getActivity().findViewById(R.id.sec_back);
    }
}

/*
 * Runs a traceroute on a background AsyncTask and fills a shared hop list for the UI. passInfo
 * must be called before execute to supply the views, list, adapter and history state. onPreExecute
 * clears the old results. doInBackground resolves the target and probes hops with TTL 1, 2, and so
 * on, until the target answers, a hop matches it or MAXHOPTRT is reached. For each hop it measures
 * the round-trip time, looks up hostname and geolocation, fills the shared ttl_item and publishes
 * progress. onPostExecute restores the buttons and, on success, saves the target to history.
 * stopLoop clears running, which the loop checks between steps.
 */
package com.mibeno.checksecurityPremium.Traceroute;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.Devices;
import com.mibeno.checksecurityPremium.GetInternetHostInfo;
import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.HistoryWebIP;
import com.mibeno.checksecurityPremium.PingTest.PingTestUtilities;
import com.mibeno.checksecurityPremium.WifiScan.IsWifiConnected;

import java.util.ArrayList;
import java.util.List;

class TracerouteAsync extends AsyncTask<Object, String, Boolean> {
	
	private Context context;
	private String ip_target;
	private HistoryWebIP hwi;
	private ListView list_ttl;
	private IPadapter_ttl iPadapter_ttl;
	private ImageButton start,stop;
	private ProgressBar progressBar;
	private TextView txt_prog;
		
	private String[]hist_list;
	private ArrayList<String>history;
		
	private int flag_unk_host = 0;
	private String hostname = null;
	private String org = null;
	private String city = null;
	private String region = null;
	private String country = null;
	private String ipwan = null;
	
	private GetInternetHostInfo gih = new GetInternetHostInfo();
	private PingHost pingHost = new PingHost(0);
	private Ttl_item ttl_item = new Ttl_item();
	private PingTestUtilities ptu = new PingTestUtilities();
	/**
	 * Hop limit, loaded from GlobalData by passInfo.
	 */
	private static int MAXHOPTRT; 
	private List<Ttl_item>list_ttlitem;
	private Boolean running = true;
	/**
	 * Last hop index reached; -1 until a traced run finishes its loop.
	 */
	private static int counter_hop_list = -1;
	/**
	 * Set to 1 when a hop's address matches the target, which ends the loop after that row is
	 * added.
	 */
	private int finish = 0;
	/**
	 * Set at hop 0 on Wi-Fi so that geoInfo1 looks up the WAN address and shows it beside the hop
	 * address.
	 */
	private int first = 0;
	private Devices dev = new Devices();
	private int iloop;
	/**
	 * Number of filled history slots; it is static, so it is shared across tasks.
	 */
	private static int cnt;
	
	// **************************************************************
	private void initGlobalVariable() {
    	MAXHOPTRT = new GlobalData().getMAXHOPTRT();   	
    }
	
	void passInfo(Context ctx, String ip_target, ImageButton start, ImageButton stop, ListView list_ttl,
			List<Ttl_item>list_ttlitem, IPadapter_ttl iPadapter_ttl,  
			ProgressBar pBar, TextView txt_prog, String[] hl, int cnt,  ArrayList<String> history, HistoryWebIP hwi)  {
		
		this.context = ctx;
		this.ip_target = ip_target;
		this.start = start;
		this.stop = stop;
		this.list_ttl = list_ttl;
		this.list_ttlitem = list_ttlitem;
		this.iPadapter_ttl = iPadapter_ttl;
		this.progressBar = pBar;
		this.txt_prog = txt_prog;
		this.hist_list = new String[hl.length];
		this.hist_list = hl;
		TracerouteAsync.cnt = cnt;
		this.history = history;
		this.hwi = hwi;
		initGlobalVariable();
		
	}
	
		@Override
		protected Boolean doInBackground(Object... arg) {
			IsWifiConnected iwc = new IsWifiConnected();
			iwc.setContext(context);
						
			ipwan = dev.getIpwan();
			// Index 0 makes the first probe use TTL 1.
			pingHost.setCountIP(0);
		
		//1- In case where ip_target = DNS		
			String ip = ip_target;
			String ip_str = null;
			
			//get IP from DNS
			if (!ptu.isIPAddress(ip)) {
				ip_str = ptu.getIP_DNS(ip_target);	
				// If resolution fails, the "unknown" toast is shown and false is returned, so
				// nothing goes to history.
				if (ip_str==null || (ip_str.length() ==0)) {
					publishProgress("unknown");
					return false;				
				}
			} else
				ip_str = ip;
			
		//2- ping the first ip
			String ping_line = pingHost.ping_ttl(ip_str);
			if (!running) {
				pingHost.stopPing();	return false;
			}
			if (ping_line == null || (ping_line.contains("No response"))) {
				publishProgress("noresponse");
				return false;
			} else { //first ping       
        
        //2.1-local IP 
        boolean local_ip = ptu.isIPLocal(this.ip_target);
        
        // A local target gets a single row built from the WAN lookup, and returns false, so no
        // history entry is written.
        if (local_ip) {
	        geoInfo(this.ip_target,1); //ip
	        
	          publishProgress(String.valueOf(0));
	          return false;
	      } 
    	              
    	for (iloop = 0; iloop < MAXHOPTRT; iloop++){

  			if (!running) {
  				pingHost.stopPing();	break;
  			}          
  			
  			pingHost.setCountIP(iloop); 
				// Iteration 0 reuses the probe already made above instead of pinging again.
				if (iloop !=0)
					ping_line = pingHost.ping_ttl(ip_str); //compute ip
				
  			if (!running) {
  				pingHost.stopPing();	break;
  			} 			
				// The last allowed iteration is forced to the end hop; with MAXHOPTRT 30,
				// iteration 29 reports the target.
				if (iloop == MAXHOPTRT-1) {
		        ping_line = "end hop";
		    }
				//2.2 - end hop (ping = 64 bytes)	 	
				if (ping_line != null && ping_line.contains("end hop")) {	
					// An answer at TTL 1 shows the WAN address as the hop.
					if (iloop ==0) {
							ip_str = ipwan;   
					}
					
					if (ip_str == null) {
						publishProgress("noresponse"); 
					} else {
						geoInfo(ip_str,10);	        	
	        	publishProgress(String.valueOf(iloop)); 
					}
					break;
				} 
			
				//2.3-no response
				if (ping_line == null || ping_line.contains("No response")) {
					publishProgress("noresponse");
		      
		      break;
	      }							
				//2.3 - compute RTT (without "end hop")
				if (!running) {
					pingHost.stopPing();	break;
				}
				
				ping_line = ping_line.replace(":","");
				if (ptu.isIPAddress(ping_line)) {
					pingHost.ping_ttl_rtt(ping_line);
				}
				//2.4-if (me) ip_target=origin then finished end hop and add line			
				
				if (ip_str.equals(ping_line)) finish=1; //any hop
 				else if ((iloop == 0) && iwc.connectWifi()) first = 1; //first hop
				
 				//2.5  -Geolocation for current hop
				if (ping_line.contains("*")) {
					if (iloop < MAXHOPTRT-1) {          		
	         	ttl_item.setNumber_ttl(iloop+1, iloop);//
	         	ttl_item.setIp_ttl("*", iloop);//
	         	ttl_item.setOrg_ttl("*", iloop);//
	           gih.getIPInfo("*", 1); //dummy call
					} else {
						geoInfo1(ip_str);
					}
        } else {
        	geoInfo1(ping_line);//ip						
      	}     		        		         		           
				// The same ttl_item object is appended each time; its setters store values per
				// index, and the adapter reads them by position.
				list_ttlitem.add(ttl_item);
        
        // The hop index is published; onProgressUpdate treats any non-keyword value as a refresh
        // request.
        publishProgress(String.valueOf(iloop));  
        
        if (finish == 1) { 
        	finish = 0;
        	break;
        }
    	}     
			counter_hop_list = iloop;   
    }      
		return true;
	}

	
	/* onPreExecute(), this is invoked on the UI thread before the task is executed. 
        This is to prepare the user interface.*/
	@Override
    protected void onPreExecute() {
		// Clears stored hop data and the row list before the new run, so the adapter starts empty.
		ttl_item.resetTRData();
		
		list_ttl.setVisibility(View.INVISIBLE);
		list_ttl.setAdapter(iPadapter_ttl);
		list_ttlitem.clear();
		iPadapter_ttl.notifyDataSetChanged();
		
		start.setVisibility(View.INVISIBLE);
    stop.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
    new GetInternetHostInfo().setCountReset(1);
			
	}

/*onProgressUpdate(), invoked on the UI thread after a call to publishProgress(Progress...). 
The timing of the execution is undefined. This method is used to display any form of progress 
in the user interface while the background computation is still executing.	*/
	@Override
  protected void onProgressUpdate(String... values) {
		list_ttl.setVisibility(View.VISIBLE);
      
    // After a stop, the child ping processes are destroyed and the stopping text is shown.
    if (!running) {
  		pingHost.stopPing();
  		txt_prog.setVisibility(View.VISIBLE);
  		return;
  	}
    // Keywords are matched with contains; a numeric hop index falls through to refresh the list
    // and scroll to iloop.
    if (values[0].contains("noresponse")) {
    	Toast.makeText(context, "No response from end host", Toast.LENGTH_LONG).show();
    	return;
    	
    }else if (values[0].contains("unknown")) {
    	Toast.makeText(context, "Unknown host", Toast.LENGTH_LONG).show();
    	list_ttl.setVisibility(View.INVISIBLE);
    	return;
    }else if (values[0].contains("progress")) {
    	txt_prog.setVisibility(View.VISIBLE);
    	return;
    }
    
    iPadapter_ttl.notifyDataSetChanged();
    list_ttl.setSelection(iloop);
  }

 
	/* onPostExecute(), invoked on the UI thread after the background computation finishes. 
        The result of the background computation is passed to this step as a parameter. */
	@Override
  protected void onPostExecute(Boolean result) {
		
		 start.setVisibility(View.VISIBLE);
	    stop.setVisibility(View.INVISIBLE);
	   	progressBar.setVisibility(View.INVISIBLE);
    
    txt_prog.setVisibility(View.INVISIBLE);
    
    iPadapter_ttl.notifyDataSetChanged();
		
    if (flag_unk_host == 0) {
    	Toast.makeText(context, "Traceroute finished", Toast.LENGTH_SHORT).show();	
    } else flag_unk_host = 0;		

	
  // Manage History
    
    if (!(hwi == null)) {
    	// History is saved only when doInBackground returned true, that is, after the hop loop
    	// ran.
    	if (result)	manageHistory();
    }
  } //onPostExecute(...
	
	/**
	 * Ignores a target already among the first cnt entries, otherwise writes it at slot cnt if
	 * there is room. For example, with cnt 3 and 10 slots, the target goes to index 3 and cnt
	 * becomes 4. If the write returns -1, only the "full" toast is shown and the in-memory history
	 * is left unchanged.
	 */
	private void manageHistory() {
	// Check for Duplicate
        for (int i=0; i<cnt;i++) {
      	 	if (hist_list[i].equals(ip_target)) { 
      		 Log.i("HIST", "equals" + " " + hist_list[i]);
	   	 			return;	   	 			
	       } 
       }
	
	//SIZE for ip history
       if (cnt <= hist_list.length-1) { 
        	hist_list[cnt] = ip_target;
        	if (hwi.writeHistoryWords(hist_list,cnt)==-1) {
        		Toast.makeText(context, 
   						"History list full. You can clear it in Settings.", Toast.LENGTH_LONG).show();
        		return;
        		}
        	history.add(ip_target);        
           ++cnt;	   
    }
		
}


/**
 * Builds the final row. Option 1 looks up the WAN address (local target); option 10 labels the row
 * with the target. It appends to list_ttlitem itself, because the loop's end-hop path breaks
 * before its own add.
 */
private void geoInfo(String ip, int option) {
	
	pingHost.ping_ttl_rtt(ip);//get time rtt	
	if (option==1) {
		gih.getIPInfo(ipwan,1); //wanip
	 	hostname = ptu.getHostname(ipwan);
	} else {
		gih.getIPInfo(ip,1);	 	
		hostname = ptu.getHostname(ip);
	}
	
	// The RTT stored by ping_ttl_rtt is read back, and the hostname is appended below it on a new
	// line.
	String t = ttl_item.getTime_ttl(iloop);
		if (hostname != null && (hostname.length() >0)) 
			ttl_item.setTime_ttl(t + "\n" + hostname, iloop);//hostname
     	
	city = gih.getCity();
	// Missing geolocation fields are shown as "*".
	if (city == null) city ="*";
  region = gih.getRegion();
  if (region == null) region ="*";
  country = gih.getCountry();
  if (country == null) country ="*";
  org = gih.getOrg();
  if (org == null)  org ="*";
	
	String s = org + "\n" + city + "\n" + region+" - "+country;
		
	ttl_item.setNumber_ttl(iloop+1, iloop);
	// At hop 0 the address is shown together with the WAN address.
	if (iloop==0) ttl_item.setIp_ttl(ip +" - "+ipwan, iloop);	
	else if (option ==10) ttl_item.setIp_ttl(ip + "   (" + ip_target + ")", iloop);
	  else ttl_item.setIp_ttl(ip, iloop);
	ttl_item.setOrg_ttl(s, iloop);
	list_ttlitem.add(ttl_item);
}

/**
 * Fills the current hop row but does not append it; the loop does that. When first is set, the WAN
 * address is looked up and shown, and first is cleared so only one hop is affected.
 */
private void geoInfo1(String ip) {
	if (first ==0) {
		gih.getIPInfo(ip,1);	
		hostname = ptu.getHostname(ip);
	} else {
		gih.getIPInfo(ipwan,1); //wanip
		hostname = ptu.getHostname(ipwan);
	
	}
      
	String t = ttl_item.getTime_ttl(iloop);
	if (hostname != null && (hostname.length() >0)) 
		ttl_item.setTime_ttl(t + "\n" + hostname, iloop);//hostname
	
	//ip info
	city = gih.getCity();
	if (city == null) city ="*";
	region = gih.getRegion();
	if (region == null) region ="*";
	country = gih.getCountry();
	if (country == null) country ="*";
	org = gih.getOrg();
	if (org == null)  org ="*";
	   
  String s = org + "\n" + city + "\n" + region+" - "+country;	
	
	ttl_item.setNumber_ttl(iloop+1, iloop);
	if (finish == 0) {
		if (first ==0)
			ttl_item.setIp_ttl(ip, iloop);
		else {first =0;
			ttl_item.setIp_ttl(ip +" - "+ipwan, iloop);
		}
	} else	ttl_item.setIp_ttl(ip + " - "+ip_target, iloop);
	
	ttl_item.setOrg_ttl(s, iloop);
}


/**
 * Called from the UI thread; publishing "progress" makes the stopping text visible while the loop
 * notices that running is false.
 */
void stopLoop() {
	running = false;
	publishProgress("progress"); 
	Log.i("TTL1 stopLoop" ,"running: "+running);
}

int getCounter_hop_list() {
	return counter_hop_list;
}




}

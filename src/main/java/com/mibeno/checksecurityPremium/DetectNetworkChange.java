/*
 * Listens for connectivity broadcasts and keeps the local IP in the shared Devices state current.
 * networkChange_passContext must be called first, to store the context and reset the counter.
 * networkChangeDetection then builds a GetInfoWan and registers a receiver on that context. On
 * each broadcast the receiver checks the connection and, when offline, writes "timeout" as the
 * local IP and shows "Connect to the internet". Otherwise it refreshes the WAN address on every
 * second broadcast and the local IP on every one.
 */
package com.mibeno.checksecurityPremium;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.Connectivity.GetInfoWan;
import com.mibeno.checksecurityPremium.WifiScan.IsWifiConnected;

// **************************************************************************************************************************
// Detect network changes and refresh the WAN and local IP addresses
// **************************************************************************************************************************
public class DetectNetworkChange {
    
    Context context;
    GetInfoWan giw = new GetInfoWan(); // get ipwan and local lan
    Devices dev = new Devices();
    String ipwan;
    /**
     * Static, so the count is shared by every receiver this class has registered.
     */
    static int flag_call_gwi;
    
    // flag_call_gwi counts the received broadcasts; the WAN address is refreshed on every second one
    public void networkChange_passContext(Context context) {
    	this.context = context;
    	flag_call_gwi = 0;
    	}
    
    public void networkChangeDetection(int flag_networkChange_i) {
    	// Replaces the instance from the field initializer with one bound to the stored context,
    	// which is passed for both arguments.
    	giw = new GetInfoWan();
    	giw.passContext(context,context);
    	
    	BroadcastReceiver broadcastReceiver = new BroadcastReceiver(){
    		// This method is called when the BroadcastReceiver is receiving an Intent broadcast.
    		@Override
    		public void onReceive(Context context, Intent intent) 
    		{
    			String action = intent.getAction();
    			IsWifiConnected iswifi = new IsWifiConnected();
    			iswifi.setContext(context);
    			// When offline, the local IP becomes the marker "timeout", the user is asked to
    			// connect and the method returns at once, so the counter does not advance.
    			if(!iswifi.checkConnection())
    			{
    				ipwan = "timeout";
    				dev.setIPlocalAppDevice(ipwan);
    				Toast.makeText(context, "Connect to the internet", Toast.LENGTH_LONG).show();
    				return;
    			}
    			if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
    			{
    				// Trace from 0: the first broadcast only raises the counter to 1; the second
    				// sees 1, refreshes the WAN and local IP and sets -1, and the increment below
    				// brings it back to 0, so refreshes fall on broadcasts 2, 4, 6 and so on.
    				if(flag_call_gwi == 1)
    				{ 
	    	    		if(iswifi.checkConnection() || iswifi.checkConnection()) 
	    	    		{
	    	    		} 
	    	    		
	    	    		else 
	    	    		{
	    	        		Toast.makeText(context, "Connect to the internet", Toast.LENGTH_LONG).show();
	    	        		return;
	    	    		} 

	    	    		giw.getWanIpAddress();
	    	    		dev.setIPlocalAppDevice(giw.getLocalIpAddress());
	    	    		flag_call_gwi = -1;
    				}
    				
    			  flag_call_gwi++;
    			} 
    			
    			else if(action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
    			{
    				if(flag_call_gwi == 1)
    				{
	    	    		giw.getWanIpAddress();
	    	    		flag_call_gwi = -1;
    				}
    				
    		    	flag_call_gwi++;
    				
    				NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        			if (netInfo.getType() == ConnectivityManager.TYPE_WIFI ) 
        			{
        				WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);		
        				wifiManager.getConnectionInfo();
        			}
    			}

    			// Reached by every broadcast that passed the connection check, so the local IP is
    			// refreshed even when the WAN lookup was skipped.
    			dev.setIPlocalAppDevice(giw.getLocalIpAddress());
    		}//End onReceive
    	};
    	
		//Register BroadcastReceiver for connectivity changes
		IntentFilter intentFilter = new IntentFilter();
		// Only CONNECTIVITY_ACTION is added to the filter, so onReceive is triggered by
		// connectivity changes.
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); // network connectivity changement
        context.registerReceiver(broadcastReceiver, intentFilter);
	}
}

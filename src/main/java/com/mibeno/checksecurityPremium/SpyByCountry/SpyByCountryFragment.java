/*
 * Shows which countries the device's network sessions go to, in one of two modes: traffic capture
 * through the LocalVPNServices1 VPN service, or repeated polling of the socket table through
 * NetstatTools. In polling mode a Timer fires every periodicity milliseconds for one hour. On each
 * tick getNetstatInfo folds the established connections into finalListConnection, and
 * computeNetstatResult maps each IP to a country and builds the country and percent arrays.
 * ComputeCountryAsync then fills the list on the UI thread and checks every IP against the malware
 * and C&C lists. Views and results live in static fields, so the retained view and the static
 * AsyncTask share one state. isSBCStarted locks the mode checkboxes while a run is active.
 */
package com.mibeno.checksecurityPremium.SpyByCountry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.Connectivity.GetIP_WAN;
import com.mibeno.checksecurityPremium.Devices;
import com.mibeno.checksecurityPremium.GetInternetHostInfo;
import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.MALwareURLandCC.Malware_and_CC;
import com.mibeno.checksecurityPremium.Netstat.NetstatTools;
import com.mibeno.checksecurityPremium.PacketInspection.LocalVPNServices1;
import com.mibeno.checksecurityPremium.PacketInspection.SpyByCountry_item;
import com.mibeno.checksecurityPremium.PingTest.PingTestUtilities;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.ThreatsHistory.ThreatsHistoryFragment1;
import com.mibeno.checksecurityPremium.Tools;
import com.mibeno.checksecurityPremium.WifiScan.IsWifiConnected;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SpyByCountryFragment extends Fragment  {

    /**
     * Set in onActivityCreated to the application context; startTraffic, startNetstat, stopVPN and
     * the static ComputeCountryAsync all read it from here.
     */
    private static Context context;
    /**
     * The inflated layout, kept across fragment re-creations so onCreateView can hand back the
     * same view tree instead of inflating again.
     */
    private static View view;
    /**
     * Request code that ties the VPN consent dialog started in startTraffic to the check in
     * onActivityResult.
     */
    private static final int VPN_REQUEST_CODE = 0x0F;
    /**
     * Local address of the device, read when traffic mode starts; the VPN is prepared only when it
     * parses as an IP address.
     */
    private String iploc;

    private LocalVPNServices1 vpnServices;
	/**
	 * Its call flag is cleared while traffic capture runs and set back to true on Stop and in
	 * onDestroy.
	 */
	private GetIP_WAN infoWan = new GetIP_WAN();

    private static SpyByCountry_item spyItem = new SpyByCountry_item();

    private static Spinner spinner;
    private View separation;
    /**
     * Last NSConnection built by getNetstatInfo; the Start listener treats a non-null value as a
     * sign that an earlier polling run left results behind.
     */
    private		static NSConnection finalConnections;
    /**
     * True from Start until Stop or the end of the hour; the checkbox listeners return early while
     * it is set, so the mode cannot change during a run.
     */
    private static boolean isSBCStarted;
    /**
     * country and percent are parallel arrays, first indexed like finalListConnection, then
     * compacted by onProgressUpdate so that index i matches list row i, which the item click
     * listener relies on.
     */
    private static String[] country;
    /**
     * Session count per index, filled and summed per country by computeNetstatResult, which sizes
     * it to the connections of each tick.
     */
    private static int[] countByCountry;
    private static int[]  percent;
    /**
     * Number of distinct destination IP and uid pairs seen since the run started.
     */
    private static int countSessions;
    /**
     * 0 while the results are shown, 1 while the help text is shown; the help button flips it.
     */
    private static int ihelp;
    /**
     * Milliseconds between polls; getPosSpinner sets it from the spinner just before the timer is
     * scheduled.
     */
    private static int periodicity = 30*1000;
    private IsWifiConnected isWifiConnected = new IsWifiConnected();

    private static ImageButton help, start, stop, malware_btn;
    private static ProgressBar pbar1, pbar2;

    private static CheckBox cbTraffic, cbNetstat;

    private Devices dev = new Devices();
    private PingTestUtilities pingTestUtilities = new PingTestUtilities();

    private static TextView title1,title2,title3,
                            help_txt,numberOfPackets, numberOfCountries,
                            malware_txt, spinner_title;

    private static ScrollView sv_help;
    private static SBC_NS_adapter spyAdapter;

    private static ArrayList<SBC_NS_item> listCspyItem;

    private  static ListView listSession;

    private static ImageView malware_ok;

    private static Timer timer;

    private NetstatTools netstat;

    /**
     * Bound to the main looper so code on the Timer thread can post view updates through runOnUI.
     */
    private static  Handler UIHandler = new Handler(Looper.getMainLooper());

    public static void runOnUI(Runnable runnable) {
        UIHandler.post(runnable);
    }

    /**
     * Connections gathered over the whole polling run; startNetstat replaces it with a new empty
     * list.
     */
    private static ArrayList<NSConnection>  finalListConnection;

    /**
     * Raw result of the latest netstat.getConnections call.
     */
    private ArrayList<NetstatTools.Connection> connections;

    ArrayList<NSConnection> getNSConnections(){
        return finalListConnection;
        }
	    
	    
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container,
				Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
		    
	    	// A retained view may still hang under the previous container, and a View can have
	    	// only one parent, so it is detached before being returned.
	    	if (view != null) {
	            if (view.getParent() != null)
	                ((ViewGroup) view.getParent()).removeView(view);
	            return view;
		    }
		    
	    	// Inflated with a null root so it is not attached here; the caller's container
	    	// attaches the returned view.
	    	view = inflater.inflate(R.layout.spy_by_country, null);

			// Keeps this fragment instance across configuration changes, so the running timer and
			// the VPN references survive the activity being re-created.
			setRetainInstance(true);

		    return view;
		    
		}
		
		@Override
		public void onPause() {
			// Only traffic capture is stopped on pause; a polling timer is left running.
			if (cbTraffic.isChecked()) {

                if (vpnServices != null)
                    vpnServices.stopRun1();

				stopVPN();

                start.setVisibility(View.VISIBLE);
                stop.setVisibility(View.INVISIBLE);
			}
			super.onPause();
		}

		@Override
		public void onDestroy() {
			// Lets WAN address lookups run again, since startTraffic turned them off.
			infoWan.setGetipwanCallPossible(true);
			// A polling run ends with the screen, as Stop ends it.
			if (isSBCStarted && cbNetstat.isChecked())
				stop.performClick();
			if (vpnServices!=null) {
                stopVPN();

                if (start != null) {
                    start.setVisibility(View.VISIBLE);
                }
                if (stop != null) {
                    stop.setVisibility(View.INVISIBLE);
                }

                vpnServices.stopSelf();
                vpnServices.stopRun1();
            }
			super.onDestroy();
		}
		
		public void onLowMemory() {
			super.onLowMemory();
		}
		
		@Override
		public void onResume() {
			super.onResume();
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Stored in a static field because the static ComputeCountryAsync needs it.
			context = getActivity().getApplicationContext();
			getActivity().setTitle("Geo espionage");

		    // Must run before the listeners below, which all use the static view fields it fills.
		    initFindView();
		    
		    // Label positions map to intervals in getPosSpinner; selection 2 makes 40 seconds the
		    // default.
		    String[] items = {"20 sec", "30 sec", "40 sec", "60 sec", "120 sec"};
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
		            R.layout.spinner_item, items);
		    
		    spinner.setAdapter(adapter);
		    spinner.setSelection(2);
		    
			cbTraffic.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The two checkboxes act as a radio pair: ticking one unticks the other.
					// Traffic mode hides the interval spinner because the interval is used only
					// for polling.
					if (isSBCStarted)
						return;
					
					cbNetstat.setChecked(false);
					cbTraffic.setChecked(true);
					spinner.setVisibility(View.GONE);
					spinner_title.setVisibility(View.GONE);
				}
			});
			
			cbNetstat.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// Ignored during a run; choosing polling shows the interval spinner again.
					if (isSBCStarted)
						return;
					
					cbTraffic.setChecked(false);
					cbNetstat.setChecked(true);
					spinner.setVisibility(View.VISIBLE);
					spinner_title.setVisibility(View.VISIBLE);
				}
			});
		    
		    start.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// Set first, so the mode checkboxes are locked for the whole run.
					isSBCStarted = true;
					
					if (cbTraffic.isChecked())
						startTraffic();
					else {
						
						// Clears results from an earlier polling run before new data is gathered.
						if (connections != null) {
							connections.clear();
						}
						if (finalConnections != null) {
							finalListConnection.clear();
						}
						
						startNetstat();
					}
					
					// Resets the progress bar and both counters, then swaps Start for Stop and
					// hides the mode controls until Stop.
					pbar1.setProgress(0);

					numberOfCountries.setText("0");
					numberOfPackets.setText("0");

					stop.setVisibility(View.VISIBLE);
					start.setVisibility(View.INVISIBLE);
					
					spinner.setVisibility(View.GONE);
					spinner_title.setVisibility(View.GONE);
					cbNetstat.setVisibility(View.INVISIBLE);
					cbTraffic.setVisibility(View.INVISIBLE);
				}
			});
		    
		    stop.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Traffic mode stops the VPN and allows WAN lookups again; polling mode
					// cancels the timer and shows the final session total.
					if (cbTraffic.isChecked()) {

						if (vpnServices != null)
							vpnServices.stopRun();

						stopVPN();

						infoWan.setGetipwanCallPossible(true);
					}
					else {
						stopNetstatTimer();

						numberOfPackets.setText(String.valueOf(countSessions)+" sessions");
					}

					stop.setVisibility(View.INVISIBLE);
					start.setVisibility(View.VISIBLE);
					
					cbNetstat.setVisibility(View.VISIBLE);
					cbTraffic.setVisibility(View.VISIBLE);
					
					// The interval spinner comes back only when polling mode is selected.
					if (cbNetstat.isChecked()) {
						spinner.setVisibility(View.VISIBLE);
						spinner_title.setVisibility(View.VISIBLE);
					}

					isSBCStarted = false;
				}
			});
		    
		    help.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// First press shows the help text over the results; the next press restores
					// the results.
					if (ihelp == 0) {
						ihelp = 1;
						hideScreen();
						helpInfo();
					}
					else {
						ihelp = 0;
						showScreen();
					}
				}
			});
		    
		    listSession.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos,
						long id) {
					
					// Opens SBC_details for the tapped row, passing its position, the mode (0 for
					// polling, 1 for traffic) and that row's country from the compacted country
					// array in polling mode, from the row itself in traffic mode.
					FragmentManager fragmentManager = getFragmentManager();
		            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();		        
		            SBC_details details = new SBC_details();
                    Bundle bundle = new Bundle();
                    bundle.putInt("pos", pos);
                    if (cbNetstat.isChecked())
                    	bundle.putInt("type", 0);
                    else
                        bundle.putInt("type", 1);

                    bundle.putString("country", cbNetstat.isChecked() ? country[pos] : ((SBC_NS_item) parent.getItemAtPosition(pos)).getCountry());

			        details.setArguments(bundle);
			        fragmentTransaction.replace(R.id.content_frame, details);

                    // Put on the back stack so Back returns to this screen.
                    fragmentTransaction.addToBackStack(null);
		            fragmentTransaction.commit();
				}		    	
		    });
		    
		    // Opens the threats history screen, which lists the entries ComputeCountryAsync
		    // appends to the threats file.
		    malware_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
			    	FragmentManager fragmentManager = getFragmentManager();
		            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		            ThreatsHistoryFragment1 threats = new ThreatsHistoryFragment1();
			        fragmentTransaction.replace(R.id.content_frame, threats);
                    fragmentTransaction.addToBackStack(null);
		            fragmentTransaction.commit();
				}
		    });

		    
		}

    /**
     * A cancelled Timer cannot be rescheduled, so startNetstat always creates a new one.
     */
    public void stopNetstatTimer() {
        if (timer != null)
            timer.cancel();
    }

    /**
     * Builds the VPN helper with the views it updates, turns off WAN address lookups and reads the
     * local IP. It then either warns and stops (old SDK, no connection, address that is not an IP)
     * or asks for VPN consent.
     */
    private void startTraffic() {

            vpnServices = new LocalVPNServices1(context, getActivity(),
                    start,
                    stop,
                    pbar1,
                    pbar2,
                    listSession,
                    numberOfPackets,
                    numberOfCountries,
                    malware_ok,
                    malware_btn,
                    malware_txt);

            isWifiConnected.setContext(context);
            infoWan.setGetipwanCallPossible(false);

            iploc = dev.getIPlocalAppDevice();

        // On SDK 18 or lower only the warning dialog appears; no capture is started.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            alertVersionTooLow();
        }
        else if (iploc == null || iploc.equals("timeout")) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_LONG).show();
        } else if (!pingTestUtilities.isIPAddress(iploc)) {
            // Puts Start back, since the Start listener had already swapped the buttons.
            start.setVisibility(View.VISIBLE);
            stop.setVisibility(View.INVISIBLE);

            Toast.makeText(getActivity(), "Tunnel address for VpnServices is incorrect: " + iploc + ". You can contact the dev team (Settings) if you don" + "'t" +
                    "understand.", Toast.LENGTH_LONG).show();
        } else {

            sv_help.setVisibility(View.INVISIBLE);
            ihelp = 0;
            pbar1.setProgress(0);
            // prepare returns null when consent was already given, and an Intent for the system
            // consent dialog otherwise. The null case calls onActivityResult directly with
            // RESULT_OK, so both paths start the service in the same way.
            Intent vpnIntent = VpnService.prepare(getActivity());
            malware_btn.setVisibility(View.INVISIBLE);
            malware_ok.setVisibility(View.INVISIBLE);
            malware_txt.setVisibility(View.INVISIBLE);

            if (vpnIntent != null)
                startActivityForResult(vpnIntent, VPN_REQUEST_CODE);
            else
                onActivityResult(VPN_REQUEST_CODE, Activity.RESULT_OK, null);

            start.setVisibility(View.INVISIBLE);
            stop.setVisibility(View.VISIBLE);

        }
    }
	    
	/**
	 * Resets all per-run state and schedules the hourly poll. numberOfTime is the number of ticks
	 * in one hour: 40 s gives 3 600 000 / 40 000 = 90 ticks, and 120 s gives 30.
	 */
	private void startNetstat() {
		
		netstat = new NetstatTools(context);
		finalListConnection = new ArrayList<NSConnection>();

        countByCountry = new int[GlobalData.MAXCOUNTRY + 2];
	    countSessions = 0;
	    listCspyItem = new ArrayList<SBC_NS_item>();
	    spyAdapter = new SBC_NS_adapter(context, listCspyItem);
	    getPosSpinner();
	    
	    final int numberOfTime = (60*60*1000)/periodicity;
	    
	    pbar1.setMax(numberOfTime);
	    
		timer = new Timer();
		// Fixed-rate schedule with no delay: the first tick runs at once on the Timer thread, then
		// one every periodicity ms.
		timer.scheduleAtFixedRate(new TimerTask() {
			
			// Tick counter; tick 0 loads the first snapshot, later ticks merge into it.
			int cnt = 0;
			
			@Override
			public void run() {
				
				// After numberOfTime ticks the controls are restored on the UI thread and this
				// task is cancelled, so the Timer runs it no more.
				if (cnt == numberOfTime) {

                    runOnUI(new Runnable() {
						public void run() {

                            spinner.setVisibility(View.VISIBLE);
                            spinner_title.setVisibility(View.VISIBLE);

                            stop.setVisibility(View.INVISIBLE);
                            start.setVisibility(View.VISIBLE);

                            cbNetstat.setVisibility(View.VISIBLE);
                            cbTraffic.setVisibility(View.VISIBLE);

                            numberOfPackets.setText(String.valueOf(countSessions)+" new IP sessions");

                            isSBCStarted = false;
						}
					});

					cancel();
					return;
				}
				
					// Polling and country lookups run on the Timer thread; only the text update is
					// posted to the UI thread.
					getNetstatInfo(cnt);
					computeNetstatResult();

					runOnUI(new Runnable() {
						public void run() {
						numberOfPackets.setText(String.valueOf(countSessions)+" new IP sessions");						
						}
					});
					
					cnt++;
					pbar1.setProgress(cnt);
			}
		}, 0, periodicity);

		// Also runs once right after scheduling, on whatever finalListConnection holds at that
		// moment, which may still be empty.
		computeNetstatResult();
		
		spinner.setVisibility(View.VISIBLE);
		spinner_title.setVisibility(View.VISIBLE);
	}
	    
	/**
	 * Takes a netstat snapshot, keeps established connections, folds repeated destination and uid
	 * pairs into one entry with a count, then merges the result into finalListConnection.
	 */
	private void getNetstatInfo(int cnt) {
	    
		if (connections != null) {
			connections.clear();
		}

		connections = netstat.getConnections();
		
	    final int conSize=connections.size();

	    String dst[] = new String[conSize];
	    String app[] = new String[conSize];
	    int    uid[] = new int[conSize];
	    int    count[] = new int[conSize];
        Drawable icon[] = new Drawable[conSize];

	    // Only connections with a destination other than "-1" or "-2", a uid and an ESTABLISHED
	    // status are kept; every other slot stays null in dst.
	    for (int i=0; i < conSize; i++)
	    	if (connections.get(i).dst != null
                    && !connections.get(i).dst.equals("-1")
                    && !connections.get(i).dst.equals("-2")
                    && connections.get(i).uid != null
                    && connections.get(i).status.contains("ESTABLISHED")) {
	    			dst[i] = connections.get(i).dst;
		    		uid[i] = Integer.parseInt(connections.get(i).uid);
                    }

	    // Later entries with the same destination and uid are added to the first one's count and
	    // nulled. For example, matching sockets at indices 0, 2 and 5 give count[0] = 3, with
	    // dst[2] and dst[5] set to null.
	    for (int i=0; i < conSize; i++) {
		    	
	    	if (dst[i] != null && !dst[i].equals("-1") && !dst[i].equals("-2")) {
                app[i] = connections.get(i).app;
                icon[i] = connections.get(i).icon;

                count[i] = 1;

			    for (int j = i + 1; j < conSize; j++) {

				    if (dst[i].equals(dst[j]) && uid[i] == uid[j]) {
					    count[i]++; //count session for each IP
					    dst[j] = null;
				    }
                }
		    }

	    }

	    // Number of entries left after filtering and folding.
	    int elemNotNull = 0;
	    for (int i=0; i < conSize; i++)
	    	if (dst[i] != null)
	    		elemNotNull++;

        int sizeGlobalConnection = finalListConnection.size();

        // First tick: every remaining entry is added with its snapshot count, and the session
        // total is the list size.
        if (cnt == 0) {
            for (int i=0; i < conSize; i++) {
                if (dst[i] != null) {
                    finalConnections = new NSConnection();
                    finalConnections.ip = dst[i];
                    finalConnections.app = app[i];
                    finalConnections.uid = uid[i];
                    finalConnections.icon = icon[i];
                    finalConnections.count = count[i];
                    finalListConnection.add(finalConnections);
                }
            }
            countSessions = finalListConnection.size();
        }
        else {

                // Later ticks walk every remaining entry. A pair already in the list gains
                // one per tick, whatever its snapshot count. A new pair is appended with its
                // snapshot count and adds one session. elemIsFound is reset after each index.
                boolean elemIsFound = false;
                for (int i = 0; i < conSize; i++) {

                        if (dst[i] != null) {

                                for (int j = 0; j < sizeGlobalConnection; j++) {

                                        if (finalListConnection.get(j).ip.equals(dst[i])
                                                && finalListConnection.get(j).uid == uid[i]) {

                                                int connectionCount = finalListConnection.get(j).count;
                                                connectionCount++;
                                                finalListConnection.get(j).setCount(connectionCount); //update
                                                elemIsFound = true;
                                        }
                                }

                                if (!elemIsFound) {
                                    finalConnections = new NSConnection();
                                    finalConnections.ip = dst[i];
                                    finalConnections.app = app[i];
                                    finalConnections.uid = uid[i];
                                    finalConnections.icon = icon[i];
                                    finalConnections.count = count[i];

                                    finalListConnection.add(finalConnections);
                                    countSessions++;
                            }
                            else
                                elemIsFound = false;
			}

		}

    }

    sizeGlobalConnection = finalListConnection.size();
	}
	    
	/**
	 * Looks up a country for every collected IP, merges equal countries and their counts, works
	 * out each country's percentage, then starts ComputeCountryAsync to show them.
	 */
	private void computeNetstatResult() {
		
		final int conSize=finalListConnection.size();
		// Built here and handed to the fields on the UI thread below, where ComputeCountryAsync
		// compacts them, so a later tick never swaps or fills them in the middle of that.
		final String[] country = new String[conSize];
        final int[] percent = new int[conSize];
        countByCountry = new int[conSize];

		GetInternetHostInfo hostInfo = new GetInternetHostInfo(context);
		hostInfo.setCountResetIndex(5);
		Devices devices = new Devices();
		
	    for (int i=0; i < conSize; i++) {
	    	
	    	String ip = finalListConnection.get(i).ip;
            // The country comes from the lookup done here; each lookup is a separate getIPInfo
            // call per IP.
            hostInfo.getIPInfo(ip, 5);
	    	country[i] = hostInfo.getCountry();

			if (country[i] == null || country[i].equals("*")) {
                if (!ip.equals(devices.getIPlocalRouter()) && !ip.equals("0.0.0.0")) {
                    countByCountry[i] = finalListConnection.get(i).count;
                    country[i] = "No country information";
                    countByCountry[i] = finalListConnection.get(i).count;
                    finalListConnection.get(i).setCountry(country[i]);
                }
                else {
                    countByCountry[i] = finalListConnection.get(i).count;
                    country[i] = "Local Area Network sessions";
                    countByCountry[i] = finalListConnection.get(i).count;
                    finalListConnection.get(i).setCountry(country[i]);
                }
	    	}
            else { //obtain country of IP address
                countByCountry[i] = finalListConnection.get(i).count;
				finalListConnection.get(i).setCountry(country[i]);
	    	}

	    }
	    
	    // The first occurrence of a country takes the counts of later equal ones, which are
	    // nulled. For example, countries A, B, A with counts 2, 1, 3 become A = 5 and B = 1, with
	    // index 2 set to null.
	    for (int i=0; i < conSize - 1; i++) {
	    	
	    	if (country[i] != null)
		    	for (int j = i + 1; j < conSize; j++) {
		    		
		    		if (country[i].equals(country[j])) {
		    			country[j] = null;
		    			countByCountry[i] = countByCountry[i] + countByCountry[j];
		    		}
		    	}
	    }

	    // Sum over the surviving countries only, so merged entries are not counted twice.
	    int countTotal = 0;
	    
	    for (int i=0; i < conSize; i++) {
	    	
	    	if (country[i] != null)
		    	countTotal += countByCountry[i];
	    }

	    for (int i=0; i < conSize; i++) {
	    	if (country[i] != null) { //compute percent

                // Integer truncation drops fractions: with counts 5 and 1, 5/6 gives 83 and 1/6
                // gives 16, a total of 99.
                percent[i] = (int) (((float) countByCountry[i] / (float) countTotal) * 100);
            }
	    }

	    runOnUI(new Runnable() {
	        public void run() {
	            SpyByCountryFragment.country = country;
	            SpyByCountryFragment.percent = percent;
	        }
	    });

	    //load the listview with countries, background activity
	    ComputeCountryAsync computeCountry = new ComputeCountryAsync();
	    // doInBackground only calls publishProgress, so the list work in onProgressUpdate runs on
	    // the UI thread.
	    computeCountry.execute();

	}
	    
	/**
	 * Static, so it reaches the list, arrays and views only through the static fields of the
	 * fragment.
	 */
	private static class ComputeCountryAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            publishProgress();
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Void... unused) {

            // Empties the list, then moves the non-null countries and their percentages to the
            // front of the arrays, so index i is list row i.
            int countryN = 0;

            if (listCspyItem != null && spyAdapter != null) {
                listCspyItem.clear();
                spyAdapter.notifyDataSetChanged();
            }

            // The arrays hold the connections of the tick that built them; later ticks may have
            // added more to finalListConnection since.
            int len = country.length;

            for (int i=0; i< len; i++) { //remove "null" country
                if (country[i] != null) {
                    country[countryN] = country[i];
                    percent[countryN] = percent[i];

                    countryN++;
                }

            }

            int percentRef = 0;

		    for (int i=0; i < countryN; i++) {
					
					if (country[i] != null) {

						SBC_NS_item item = new SBC_NS_item();
						item.setCountry(country[i]);

                        // The last row gets 100 minus the rows before it, so truncation does not
                        // leave the total short: with 83 and 16 the last becomes 17. A zero share
                        // is then shown as 1, so such rows can push the total above 100.
                        if (i == countryN - 1) //compensate if needed
                            percent[i] = 100 - percentRef;

                        if (percent[i] == 0)
                            percent[i] = 1; //set to 1 instead of 0

                        item.setPercent(percent[i]);

						listCspyItem.add(item);
						listSession.setAdapter(spyAdapter);

                        percentRef = percentRef + percent[i];

					}
				}
				spyAdapter.notifyDataSetChanged();
        }
        
        /**
         * Runs on the UI thread after the list is filled. Every IP is checked against the malware
         * list first and the C&C list second. A hit appends the threat's name, the IP and the date
         * to the threats history file and switches the indicator to the detected state.
         */
        @Override
        protected void onPostExecute(Void unused) {

            boolean isAnyMalware = false;

            Malware_and_CC malwareCC = new Malware_and_CC();
            Tools tools = new Tools(context);

            for (int i=0; i < finalListConnection.size(); i++) {

                String ip = finalListConnection.get(i).ip;
                int found;
                if ((found = malwareCC.searchMalware(ip)) > 0) { // found one in blacklist
                    tools.appendToFile(GlobalData.threatsHistory, malwareCC.getMalwareName(found) + " " + ip + " " + tools.findDate() + "\n");
                    isAnyMalware = true;
                } else if ((found = malwareCC.searchCC(ip)) > 0) { // found one in blacklist
                    tools.appendToFile(GlobalData.threatsHistory, malwareCC.getCC(found) + " " + ip + " " + tools.findDate() + "\n");
                    isAnyMalware = true;
                }
            }

            if (isAnyMalware) {
                malware_ok.setVisibility(View.INVISIBLE);
                malware_btn.setVisibility(View.VISIBLE);
                malware_txt.setVisibility(View.VISIBLE);
                malware_txt.setText("Malware detected!");
            }
            else {
                malware_btn.setVisibility(View.INVISIBLE);
                malware_ok.setVisibility(View.VISIBLE);
                malware_txt.setVisibility(View.VISIBLE);
                malware_txt.setText("No malware detected!");
            }

            // Hides the second progress bar once the check is done.
            pbar2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One destination IP per app uid. count starts at the socket count of the snapshot that found
     * it and then grows by one per later tick. country is set by computeNetstatResult.
     */
    class NSConnection {
        String ip;
        String app;
        int uid;
        Drawable icon;
        int count;
        String country;

        public void setCount(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }
    }
	
	/**
	 * Starts the capture service only for the VPN request with RESULT_OK; if consent is refused,
	 * nothing is started. The consent activity paused this screen, and onPause put Start back, so
	 * Stop is shown again.
	 */
	public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
         
        if (request == VPN_REQUEST_CODE && result == Activity.RESULT_OK) {
            getActivity().startService(new Intent(context, LocalVPNServices1.class));
            start.setVisibility(View.INVISIBLE);
            stop.setVisibility(View.VISIBLE);
    	}
	}

    /**
     * Returns early when the fragment has no activity or the context was never set. Otherwise it
     * stops the VPN service and runs a new GetIP_WAN task; the local variable hides the field, so
     * the field's instance is not the one executed.
     */
    private void stopVPN() {

        if (getActivity() == null || context == null)
            return;

        Intent vpn = new Intent(context, LocalVPNServices1.class);
        getActivity().stopService(vpn);
        GetIP_WAN infoWan = new GetIP_WAN();
        infoWan.execute();
    }


    /**
     * Maps the spinner position to an interval in ms; any other position, such as no selection,
     * falls back to 30 seconds.
     */
    private void getPosSpinner() {
		int pos = spinner.getSelectedItemPosition();
		switch (pos) {
			case 0: periodicity = 20*1000; break;
			case 1: periodicity = 30*1000; break;
			case 2: periodicity = 40*1000; break;
			case 3: periodicity = 60*1000; break;
			case 4: periodicity = 120*1000; break;
			
			default: periodicity = 30*1000;
		}
	}

	/**
	 * Warning dialog only; its OK button just dismisses it and does not change any state.
	 */
	private void alertVersionTooLow() {

	    AlertDialog.Builder alert_box_sv = new AlertDialog.Builder(getActivity());
        alert_box_sv.setTitle("Android Version " + Build.VERSION.RELEASE)
                .setMessage("You are running an old version of Android which might have issues with the VPNSevices.\n" +
                        "Be aware that the application could crash.\n\n")
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(R.drawable.ic_alert2)
                .show();

    }

	/**
	 * Shows the help scroll view and hides the result widgets; showScreen reverses exactly these
	 * changes.
	 */
	private void hideScreen() {
		sv_help.setVisibility(View.VISIBLE);
		title1.setVisibility(View.INVISIBLE);
		title2.setVisibility(View.INVISIBLE);
		separation.setVisibility(View.INVISIBLE);
		pbar1.setVisibility(View.INVISIBLE);
		numberOfPackets.setVisibility(View.INVISIBLE);
		listSession.setVisibility(View.INVISIBLE);
	}
	
	private void showScreen() {
		sv_help.setVisibility(View.INVISIBLE);
		title1.setVisibility(View.VISIBLE);
		title2.setVisibility(View.VISIBLE);
		separation.setVisibility(View.VISIBLE);
		pbar1.setVisibility(View.VISIBLE);
		numberOfPackets.setVisibility(View.VISIBLE);
		listSession.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Fills the help text that hideScreen has just made visible.
	 */
	private void helpInfo() {
		help_txt.setText("The Geo Espionage function uses Packet Inspection "
						+ "to monitor the traffic for a longer duration to "
						+ "detect from/to which county the taffic is coming/going.\n"
                        + "It uses the VpnServices API to capture the traffic. You will be prompted the first time if you accept the VPN service. "
						+ "Respond yes if you want to monitor the traffic.\n"
                        + "When you click on Start a lock appears on the top notification bar.\n"
                        + "\n"
                        + "If you want to get the details of the traffic for a country simply click on the country of the list.\n"
                        + "\n"
                        + "IMPORTANT:\n"
                        + "a. Moving to a different function or to a different application will stop the traffic monitoring. "
                        + "If the lock screen is enabled (if not, you should enable it!) in case your system moves to lock screen, due to inactivity, it will stop the monitoring function. "
                        + "So simply touch the screen from time to time to avoid the lock.\n"
                        + "\n"
                        + "b. If you need to stop for an abnormal reason the application and if you have a LOCK in the top action bar, it means that the VPN is still active. "
                        + "(If no LOCK is there you are fine.)\n"
                        + "In case the lock sign is there you need to stop the VPN:\n"
                        + "1. Go in Settings\n"
                        + "2. Select More (Settings)\n"
                        + "3. Select VPN: you should see IP Security Premium\n"
                        + "4. Select the app and then disconnect\n");
	}

	/**
	 * Looks the views up through the activity rather than the fragment's own view, which works
	 * because onActivityCreated runs after the layout is attached. Polling mode starts ticked.
	 */
	private void initFindView() {
		help = (ImageButton) getActivity().findViewById(R.id.cspy_help);
		sv_help = (ScrollView) getActivity().findViewById(R.id.cspy_sv);
		help_txt = (TextView) getActivity().findViewById(R.id.cspy_txthelp);
		
		title1 = (TextView) getActivity().findViewById(R.id.cspy_capture_title);
		title2 = (TextView) getActivity().findViewById(R.id.cspy_identified_title);
		title3 = (TextView) getActivity().findViewById(R.id.cspy_country_title);
		separation = getActivity().findViewById(R.id.view);
		
		start = (ImageButton) getActivity().findViewById(R.id.cspy_start);
		stop = (ImageButton) getActivity().findViewById(R.id.cspy_stop);
		listSession = (ListView) getActivity().findViewById(R.id.cspy_list);
		pbar1 = (ProgressBar) getActivity().findViewById(R.id.cspy_pbar1);
		pbar2 = (ProgressBar) getActivity().findViewById(R.id.cspy_pbar2);
		numberOfPackets = (TextView) getActivity().findViewById(R.id.cspy_nb_pkts);
		numberOfCountries = (TextView) getActivity().findViewById(R.id.cspy_country);
		
	    cbTraffic = (CheckBox) getActivity().findViewById(R.id.cspy_cbTraffic);
		cbTraffic.setChecked(false);
	    cbNetstat = (CheckBox) getActivity().findViewById(R.id.cspy_cbNetstat);
		cbNetstat.setChecked(true);
			
		malware_btn = (ImageButton) getActivity().findViewById(R.id.cspy_malware);
		malware_ok =  (ImageView) getActivity().findViewById(R.id.cspy_malware_ok);
		malware_txt =  (TextView) getActivity().findViewById(R.id.cspy_malware_txt);

        spinner_title = (TextView) getActivity().findViewById(R.id.cspy_title_spinner);
		spinner = (Spinner) getActivity().findViewById(R.id.cspy_spinner);
	}

}

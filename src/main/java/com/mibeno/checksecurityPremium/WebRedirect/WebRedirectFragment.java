/*
 * Runs the web redirect check screen: the user enters a hostname or IP, RedirectSearch follows
 * HTTP redirects on a background thread and lists each hop, then DrawMap resolves the final host,
 * marks it on a Google map and checks it against the malware and command-and-control lists. Almost
 * all state is in static fields (views, input, current site, ip, msg, item list), so it outlives
 * fragment re-creation and is shared by both tasks and the UI callbacks. initFindView must have
 * found the views in onActivityCreated before any click handler or task touches them.
 */
package com.mibeno.checksecurityPremium.WebRedirect;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.GetInternetHostInfo;
import com.mibeno.checksecurityPremium.MALwareURLandCC.Malware_and_CC;
import com.mibeno.checksecurityPremium.PingTest.PingTestUtilities;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.ThreatsHistory.ThreatHistoryDetailsFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class WebRedirectFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Cleared by failed lookups, timeouts, 4xx answers and some IO errors; onPostExecute starts
     * DrawMap only while it stays true.
     */
    private static boolean isWebsiteOk = true;
    private static View view;
    private static List<WR_Item> wr_itemList ;
    private static WR_Adapter wrAdapter ;
    /**
     * website is the URL being followed, site the host of the latest hop, ip the address used for
     * the map and the details screen, msg the status text for the next list row.
     */
    private static String help_wr, ip, site, website, msg ;  
    private static TextView txt_help, redirect, malw_t1, malw_t2, malw_name, malw_title, malw_ip;
    private static ImageButton help, start;
    private static ListView listView;
    private Context context;
    private static ProgressBar pbar ;
    private static ScrollView svhelp ;
    private static ImageView malw_ok;
    private static AutoCompleteTextView wr_edt;
    private static GoogleMap googleMap;
    private static MapView	mapView ;
    private static double latitude, longitude;
    /**
     * Shared by both tasks for isIPAddress, getHostname and getIP_DNS.
     */
    private static PingTestUtilities ptu = new PingTestUtilities();

	
	public WebRedirectFragment(){
	}
	
	@Override
	public void onPause() {		
		super.onPause();		
	}	

	@Override
	public void onResume() {		
		super.onResume();		
		// MapView needs the lifecycle forwarded; mapView is set in onCreateView, which runs before
		// onResume.
		mapView.onResume();
	}	
	
	@Override
	public void onDestroy(){		
		super.onDestroy();	
	}
	
	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onMapReady(GoogleMap mMap) {
        // Kept for DrawMap, which can only place markers after this callback has delivered the
        // map.
        googleMap = mMap;        
	
	}	
	
	 @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
    	// Inflate the layout for this fragment    	
		if (view != null) {
	        // A view cached by an earlier onCreateView is reused; it must first be detached from
	        // its old parent, since a view that has a parent cannot be added to the new container.
	        if (view.getParent() != null)
	            ((ViewGroup)view.getParent()).removeView(view);
	        return view;
	    }

        view = inflater.inflate(R.layout.web_redirect, container, false);
        
        mapView = (MapView) view.findViewById(R.id.wr_map);
        // onCreate must receive the saved state before getMapAsync; onMapReady arrives later on
        // the UI thread.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
		
		try {		    
		    // A failure is only logged, so the screen still opens, just without a usable map.
		    MapsInitializer.initialize(getActivity().getApplicationContext());
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return view;
	
    }
	
    
    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);

         context = getActivity().getApplicationContext();
         getActivity().setTitle("Web redirect");
         
         initFindView();


		// One-element array so the anonymous listener can flip it; 0 means the result list is
		// showing, 1 means help is showing.
		final int ihelp[] = {0};
         help.setOnClickListener(new View.OnClickListener() {

             public void onClick(View v) {

                 if ( ihelp[0] == 0 ) {
                     ihelp[0] =1 ;
                     svhelp.setVisibility(View.VISIBLE);
                     listView.setVisibility(View.INVISIBLE);
                     redirect.setVisibility(View.INVISIBLE);
                     helpInfo();
                 }
                 else {
                     ihelp[0] =0;
                     listView.setVisibility(View.VISIBLE);
                     redirect.setVisibility(View.VISIBLE);
                     svhelp.setVisibility(View.INVISIBLE);
                 }
             }
         } );
         

         wr_edt.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable editable) {
				// Keeps website in step with the field so the start button can test it for
				// emptiness.
				website = editable.toString();
				
			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before,
					int count) {
				
			}
        	 
         });


         start.setOnClickListener(new View.OnClickListener() {

             public void onClick(View v) {

                if ((website == null) || (website.length() == 0))
             		Toast.makeText(context,"Enter an IP address or a hostname", Toast.LENGTH_LONG).show();
             	else {
             		
             		hideMalwareView();

 				        // Re-reads the field and strips every space, writing the result back so
 				        // the field shows what is queried; for example "amazon .com" becomes
 				        // "amazon.com".
 				        website = wr_edt.getText().toString();
 				        if (website.contains(" ")) {      //contain a space ? so remove it
 				        	website = website.replace(" ", "");
 				        	wr_edt.setText(website);
 				        }
 				        hideKeyboard(wr_edt);
					
					// site must be null here: a 200 answer fills it from website only when no
					// redirect has already set it.
					site = null;
				
					// A new task per press; onPreExecute hides the start button so it cannot be
					// pressed again until a result path shows it.
					new RedirectSearch(context).execute(); 

		    		
             	}
             }
         } ); 
         
        
         listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
         {


 			@Override
 			public void onItemClick(AdapterView<?> parent, View itemView, int position,
 					long id) {
 				
 		        // ip stays null until a lookup succeeds; after DrawMap finds a malware or C&C
 		        // match it holds the address from that list instead.
 		        if (ip== null )return;                 

 		        FragmentTransaction  fragmentTransaction = getFragmentManager().beginTransaction();
 		        ThreatHistoryDetailsFragment threatH = new ThreatHistoryDetailsFragment();         
 		   		Bundle data = new Bundle();
 		   		// Every row opens the same details screen for the current ip, whichever row was
 		   		// tapped; "mal" and "app" carry fixed values.
 		   		data.putString("ip", ip);      	
 		   		data.putString("mal", "");
 		   		data.putString("app", "No information");                          		
 		   		threatH.setArguments(data);
 		   		fragmentTransaction.replace(R.id.content_frame, threatH);
 		   		// On the back stack, so Back returns here and onCreateView hands back the cached
 		   		// view.
 		   		fragmentTransaction.addToBackStack(null);
 		   		fragmentTransaction.commit();
 				
 			}

         });
         
    }



	/**
	 * Second stage, started from RedirectSearch.onPostExecute: resolves site (the host of the
	 * final URL) to an address, fetches its location, then does all view work in onProgressUpdate
	 * on the UI thread.
	 */
	class DrawMap extends AsyncTask<Void,Void, Void>
	{
		private Context context ;
		
		DrawMap(Context aContext){
			this.context = aContext ;
		}

		@Override
		protected Void doInBackground(Void... params) {

			ip = ptu.getIP_DNS(site);
			// Without an address nothing is published, so the map and the malware check are
			// skipped; onPostExecute still shows the start button.
			if (ip == null)return null;			

			GetInternetHostInfo gih = new GetInternetHostInfo(context);
			gih.getLocInfo(ip);
			latitude = gih.getIp_lat(); 
			longitude = gih.getIp_long();

			// Hands over to the UI thread; ip, latitude and longitude travel through static
			// fields, not as progress values.
			publishProgress();
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			
			
			drawMap();
			Malware_and_CC mcc = new Malware_and_CC() ;
			// A positive result counts as a match and is used as the key for the name and address
			// lookups; otherwise the same ip is checked against the command-and-control list.
			int malware = mcc.searchMalware(ip);
			if (malware > 0){
	   			showMalwareView();
	   			String host = mcc.getMalwareName(malware);
	   			// ip becomes the listed address, which a later list item click passes to the
	   			// details screen.
	   			ip = mcc.getMalwareIP(malware);
				malw_name.setText(host);
				malw_ip.setText(ip);
	   			malw_title.setText("Malware found");
			}
			else {
				int cc = mcc.searchCC(ip);
				if (cc > 0){
		   			showMalwareView();
		   			ip = mcc.getCC(cc);
					malw_name.setText("botnet - Command & Control");
					malw_ip.setText(ip);
		   			malw_title.setText("Malware found");
				}
				else {
					// Only the OK icon is shown; hideMalwareView already hid the detail fields
					// when the search began.
					malw_ok.setVisibility(View.VISIBLE);
					malw_title.setText("No Malware");
				}
			}				
			
       		start.setVisibility(View.VISIBLE);
			
		}

		@Override
		protected void onPostExecute(Void unused) {
			start.setVisibility(View.VISIBLE);
		}
		
		/**
		 * draw map marker
		 */
		
		private void drawMap(){
			// 1000 marks missing coordinates
			if ((latitude == 1000 ) || (longitude == 1000) ) {
				latitude = longitude = 0;    // for 0,0
			}

			LatLng ip_loc = new LatLng(latitude,longitude);

	         // Markers from earlier searches stay on the map; each is titled with the current ip,
	         // and the camera jumps there at zoom 10 without animation.
	         // The map arrives in onMapReady; a search that ends before it draws no marker.
	         if (googleMap == null) return;
	         googleMap.addMarker(new MarkerOptions().position(ip_loc).title(ip));
	         CameraPosition cameraPosition = new CameraPosition.Builder()
	             .target(ip_loc ) // Sets the center position of the map
	             .zoom(10)                   // Sets the zoom
	             .build();                   // Creates a CameraPosition from the builder
	     googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
			
		}

	}

    

  //***********************************************************
  // REDIRECTION SEARCH THREAD
  //***********************************************************
	
  class RedirectSearch extends AsyncTask<Void, String, Void>{

    	private Context context ;
    	/**
    	 * Once a 3xx answer is seen, it keeps a later 200 from turning the status green and, below
    	 * API 20, keeps an IO error from being reported.
    	 */
    	private Boolean redirectionFound = false;
    	
    	RedirectSearch(Context aContext){
    		this.context = aContext ;
    	}

		@Override
		protected Void doInBackground(Void... params) {			
			
			
			// A fresh list and adapter each search; the adapter is attached to the ListView only
			// when the first row is published.
			wr_itemList = new ArrayList<WR_Item>();
			wrAdapter = new WR_Adapter(context, wr_itemList);		

			isWebsiteOk = true ;
			ip = null;
			// An IP input is mapped back to a hostname and ip stays null; a hostname input is
			// resolved so ip holds its address. Either lookup failing ends the search with the
			// toast branch below.
			if (ptu.isIPAddress(website)){
				website = ptu.getHostname(website);
				if (website == null){
					isWebsiteOk = false;
				  	publishProgress("Unknown web server");				
				   	return null;
				}
			}
			else {			 		
				ip = ptu.getIP_DNS(website); 
				if (ip == null ) {
					isWebsiteOk = false;
				  	publishProgress("Unknown web server");				
				   	return null;
				}		 		
			}			
					
			
			
			//*************** start search tracking
			
			startSearchRedirection();
			

			return null;
		}

		
		@Override
		protected void onPreExecute() {			
			redirect.setBackgroundResource(R.drawable.mybutton_gray);
			redirect.setText("") ;	
	   		start.setVisibility(View.INVISIBLE);
			pbar.setVisibility(View.VISIBLE);
			
		}
		
		
		 @Override
		 protected void onProgressUpdate(String...values) {
			 // Dispatches on the progress value: add, add1 and add2 append a row built from the
			 // URL and message published with it (the worker may be at a later hop by now); any
			 // other string is an error shown as a toast, which also shows start again. After add,
			 // start is shown again by DrawMap instead.
			 if (values[0] == null) return ;
		
			 if (values[0].equals("add")) {
		         // Green only on a direct hit; after a redirect the orange status set by add1
		         // stays.
		         if (redirectionFound == false) {
		        	redirect.setBackgroundResource(R.drawable.mybutton_green);
		        	redirect.setText("No redirection") ;
		         }
		         
		         WR_Item wri = new WR_Item();
		         // The final row shows only the host name, while redirect and 4xx rows show the
		         // full URL in website.
		         wri.setUrl(values[1]);
		         wri.setMessage(values[2]);
				 wr_itemList.add(wri);            	    		    
				 listView.setAdapter(wrAdapter);   
				 wrAdapter.notifyDataSetChanged();	
			 } else {
			 if (values[0].equals("add1")){
		    	redirect.setBackgroundResource(R.drawable.mybutton_orange);
		        redirect.setText("Redirection detected") ;
		         WR_Item wri = new WR_Item();
		         wri.setUrl(values[1]);
		         wri.setMessage(values[2]);
				 wr_itemList.add(wri);            	    
				 listView.setAdapter(wrAdapter);   
				 wrAdapter.notifyDataSetChanged();				 
			 } else {
			 if (values[0].equals("add2")){
				redirect.setBackgroundResource(R.drawable.mybutton_gray);
			    redirect.setText("No page found") ;
			    WR_Item wri = new WR_Item();
			    wri.setUrl(values[1]);
			    wri.setMessage(values[2]);
				wr_itemList.add(wri);            	    
				listView.setAdapter(wrAdapter);   
				wrAdapter.notifyDataSetChanged();		 
				start.setVisibility(View.VISIBLE);					 
			 } else {
				 Toast.makeText(context, values[0], Toast.LENGTH_LONG).show();
				 start.setVisibility(View.VISIBLE);		
			     }
		     }
			 }
		 }
		
		 @Override
		 protected void onPostExecute(Void param) {
			 
			 // Skips the map after failed lookups, timeouts, 4xx pages and IO errors from API 20
			 // up; the progress bar is hidden in every case.
			 if (isWebsiteOk){
				 // create the asynctask to Draw the host location in google map				 
				 new DrawMap(context).execute(); 
			 }
		 	 pbar.setVisibility(View.INVISIBLE);			
		 }
		
	/**
	 *    Search http or https redirection	
	 */
	private void startSearchRedirection(){
		
		// first verify if the host has http or https prefix
		if (((website.contains("http://") == false)) && (website.contains("https://") == false))
			website = "http://" + website; 
					
		// A URL met a second time closes a redirect cycle, so the chain ends there.
		Set<String> seen = new HashSet<String>();
		while (website != null && seen.add(website)) {			
			HttpURLConnection httpurl;
			int code;
		
			try {
				httpurl = (HttpURLConnection) new URL(website).openConnection(); 				
				// Every 3xx is followed by hand below, so that each hop is listed.
				httpurl.setInstanceFollowRedirects(false);
				// 4000 ms bounds only the connect phase; no read timeout is set.
				httpurl.setConnectTimeout(4000);
				code = httpurl.getResponseCode();
    		} catch (MalformedURLException ex) {
    	      publishProgress("Malformed URL");
    		  return;
    		} catch (SocketTimeoutException ex){
    			isWebsiteOk = false;
    	 	    publishProgress("No response - Verify the URL entered");		    
    	 	    return;
    		} catch (ProtocolException pex){
    			publishProgress("Protocol error");
    	        return;    		  
    		}
    		catch (IOException e) {
    			// From API 20 on, any IO error is reported as an unknown server and blocks the
    			// map; on older releases it is reported only when no redirect has been seen yet,
    			// otherwise the rows already listed stand and the map is still drawn.
    			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ){   
    				publishProgress("Unknown web server - Verify the URL entered");
    				isWebsiteOk = false;
    			}
    			else {
    				if (redirectionFound == false){
    		 			publishProgress("Communication error - Verify the URL entered");
    		 			isWebsiteOk = false;
    		 		}
    			}
    	        return;
    		} catch (Exception e) {
    			 publishProgress("Error");
    			 return;  
    		}

			if ((code >= 200) && (code < 300)) {
				if (site==null)site = extractWebName(website);  
				msg = "HTTP response " + code + " - Final Web site"; 
				publishProgress("add", site, msg);
				break;
			}

			if ((code >= 300) && (code < 400)) {
				// Codes with no named case, such as 300 or 304, get only the number.
				switch (code) {
				case 301:	msg = "HTTP response " + code + " - Moved permanently"; 
							break;
				case 302:	msg = "HTTP response " + code + " - Moved temporarily"; 
							break;
				case 303:	msg = "HTTP response " + code + " - Other"; 
							break;
            	case 305:	msg = "HTTP response " + code + " - Use proxy";
            				break;
          	    case 307:	msg = "HTTP response " + code + " - Temporary redirect";
			                break;
            	case 308:	msg = "HTTP response " + code + " - Permanent redirect";
            				break;
		        default:   	msg = "HTTP response " + code; 
							break;
				} // end switch 

				redirectionFound = true ;
				String location =  httpurl.getHeaderField("Location");
				// A relative Location is resolved against the URL that answered; a missing one
				// ends the chain.
				try {
					website = location == null ? null : new URL(new URL(website), location).toString();
				} catch (MalformedURLException ex) {
					publishProgress("Malformed URL");
					return;
				}
				// site now names the host the redirect points to, so the 2xx branch will keep it.
				site = extractWebName(website); 
				publishProgress("add1", website, msg);
				continue;
			}
				
			// With isWebsiteOk false, onPostExecute skips the map and the malware check for 4xx
			// pages.
			if ((code > 399) && (code < 500)) {
				// web page not found
				isWebsiteOk = false;
				msg = "HTTP response " + code + " No page found"; 
				publishProgress("add2", website, msg);							
			}
			else {
				// views may only be touched on the UI thread
				redirect.post(new Runnable() {
					@Override
					public void run() {
						redirect.setBackgroundResource(R.drawable.mybutton_gray);
						redirect.setText("Protocol error");
					}
				});
			}
			// Every non-3xx outcome ends here; for 5xx or other codes isWebsiteOk stays true, so
			// DrawMap still runs.
			break;
				
		} // end while
		
		
	}
    

  }  // end RedirectSearch class


  
  
  
  //***********************************************************
  //        UTILITIES     	
  //***********************************************************
  
  /**
   *  extract web site name from the complete url
   */
  private String extractWebName(String aURL) {
	  String token ;
	  if (aURL == null) return null;
	  StringTokenizer st = new StringTokenizer(aURL, "//");
	  st.nextToken();
	  token = st.nextToken();		  
	  if (token == null) return null;
	  if (token.contains("/") == true){
		  	st = new StringTokenizer(token, "/");				
	    	return st.nextToken();
	  }
	  else return token;
  }


	/**
	 * HideMalwareView
	 */
	private void hideMalwareView() {
		
		malw_ok.setVisibility(View.INVISIBLE);
		malw_t1.setVisibility(View.INVISIBLE);
		malw_t2.setVisibility(View.INVISIBLE);		
		malw_name.setVisibility(View.INVISIBLE);
		malw_ip.setVisibility(View.INVISIBLE);
		malw_title.setText("Malware");
		
	}
		  
	/**
	 * DisplayMalwareView
	 */
	private void showMalwareView() {
		
		// Shows the name and address fields that a match then fills in.
		malw_ok.setVisibility(View.INVISIBLE);
		malw_t1.setVisibility(View.VISIBLE);
		malw_t2.setVisibility(View.VISIBLE);		
		malw_name.setVisibility(View.VISIBLE);
		malw_ip.setVisibility(View.VISIBLE);
		malw_title.setText("Malware found");
		
	}


  
	/**
	 * HelpInfo
	 */
  
	private void  helpInfo(){
		
		// help_wr is set by initFindView, which must have run first.
		txt_help.setText(help_wr);
		
	}
	  
	  /**
  * Hide Keyboard
  */
	  
	private void hideKeyboard(EditText edT){

		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); 
		// The window token ties the request to the window that holds the field; flags are 0.
		imm.hideSoftInputFromWindow(edT.getWindowToken(), 0);  
		
	  }

  
  /**
   * Looks views up through the activity, not the fragment's view, so it works only once the layout
   * from onCreateView is attached, which is why onActivityCreated calls it.
   */
  private void initFindView(){
  
         help_wr = "Web redirection is a way to trace the route that http takes to "
         		+ "reach the target web server destination.\n\n"
         		+ "Try the following example; enter:\n"
         		+ "https://www.amazon.com\n\n"
         		+ "You should have the following result: No redirection and HTTP 200 - Final web "
         		+ "site. That means that the protocol reached directly the amazon web server.\n\n"
         		+ "Now enter simply:\namazon.com\n\n"
         		+ "You should have the following result: Redirection detected and HTTP response 301 - Moved permanently. That means that the protocol informed you that your next hop is https://amazon.com\n\nThis is a standard process to secure the communication or to find a server geographically closer to you.\n\n"
                + "But now imagine that you access a vulnerable web page (for example through a phishing attack) that redirects you to a malicious server.\n\n"
                + "Web redirection allows you to check if the final web site is a malicious site.\n\n"
                + "If you select an item in the list you will get access to more information on the final destination.\n\n";  
          
         svhelp = (ScrollView) getActivity().findViewById(R.id.wr_sv);
         help = (ImageButton) getActivity().findViewById(R.id.wr_help);
         start = (ImageButton) getActivity().findViewById(R.id.wr_start);         
         listView = (ListView) getActivity().findViewById(R.id.wr_list);
         txt_help = (TextView) getActivity().findViewById(R.id.wr_help_txt); 
         redirect = (TextView) getActivity().findViewById(R.id.wr_redirect); 
	     wr_edt	 = (AutoCompleteTextView) getActivity().findViewById(R.id.wr_web_txt);  
	     malw_title = (TextView) getActivity().findViewById(R.id.wr_malware_title);
	     malw_t1 = (TextView) getActivity().findViewById(R.id.wr_malw1);
	     malw_t2 = (TextView) getActivity().findViewById(R.id.wr_malw2);
	     malw_name = (TextView) getActivity().findViewById(R.id.wr_malware_name);
	     malw_ip = (TextView) getActivity().findViewById(R.id.wr_malware_ip);
	     malw_ok = (ImageView) getActivity().findViewById(R.id.wr_ok);
	     pbar = (ProgressBar) getActivity().findViewById(R.id.wr_pbar);
		
  }
}

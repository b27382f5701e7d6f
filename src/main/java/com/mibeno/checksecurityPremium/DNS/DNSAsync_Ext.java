/*
 * Runs the same lookup as DNSAsync but only displays the results, showing a progress bar while it
 * works and keeping no history. The constructor takes the views and the bar, and execute takes the
 * query. onPreExecute shows the bar, and doInBackground resolves the name or address and fetches
 * location data and a WHOIS reply into static strings. publishProgress then puts those strings on
 * screen, and onPostExecute hides the bar whether or not the lookup succeeded.
 */
package com.mibeno.checksecurityPremium.DNS;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.GetInternetHostInfo;
import com.mibeno.checksecurityPremium.PingTest.PingTestUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.StringTokenizer;

class DNSAsync_Ext extends AsyncTask<String, String, Boolean> 
{
	/**
	 * Static like DNSAsync's fields but a separate set, so the two tasks never overwrite each
	 * other's results.
	 */
	private static String txt,txt1,txt2,twhois;
	private TextView ttxt;
	private TextView ttxt1;
	private TextView ttxt2;
	private TextView ttwhois;
	private ProgressBar pbar ;
	private Context context;
	private GetInternetHostInfo gih  = new GetInternetHostInfo();

	
	DNSAsync_Ext(Context context,TextView ttxt,TextView ttxt1,TextView ttxt2,TextView ttwhois,ProgressBar pbar)
	{
		this.context = context;
		this.ttxt = ttxt;
		this.ttxt1 = ttxt1;
		this.ttxt2 = ttxt2;
		this.ttwhois = ttwhois;
		this.pbar = pbar;
		
		
	}
	
	
	
    protected Boolean doInBackground(String... args) {
    	
    	PingTestUtilities ptu = new PingTestUtilities();
    	String domain;
    	boolean ip_addr;
    	txt = args[0];
    	gih.setCountResetIndex(0);

    	ip_addr = false;
    	if (ptu.isIPAddress(txt) == true)
    	{
			txt1 = ptu.getHostname(txt);
			domain = txt1;
			// When the reverse lookup hands back an address rather than a name, WHOIS is skipped
			// because no domain can be cut from it.
			ip_addr = ptu.isIPAddress(domain);
			if (txt1 == null) txt1 = "No hostname";
			
			gih.getIPInfo(txt,0);
    	}
		else	// we received an hostname
    	{
    		domain = txt;	
    		txt1 = ptu.getIP_DNS(txt);
    		if (txt1==null || txt1.length()==0)
    		{
    			txt1 = "Unknown host";
    			publishProgress("noip");
    			// Early exit after the "noip" update; onPostExecute still runs and hides the
    			// progress bar.
    			return false;
    		}
    		gih.getIPInfo(txt1,0);
    	}
    	 
    	String city = gih.getCity();
		if(city == null) city = "*";
		String region = gih.getRegion();
		if(region == null) region = "*";
		String country = gih.getCountry();
		if(country == null) country = "*";
		
		txt2 = gih.getOrg();
		if(txt2 == null) txt2 = "*";
		
		txt2 = txt2 + "\n"+city+"\n"+region+"\n"+country;

			// extract domain
		if (domain == null || ip_addr == true)	
			twhois = null;
		else
		{
			// Keeps the last two dot-separated labels, e.g. "a.b.example.org" becomes
			// "example.org"; shorter names are used as they are.
			StringTokenizer st = new StringTokenizer(domain,".");
			int  cnt = st.countTokens();
			if (cnt > 2)
			{
				while (cnt != 2)
				{
					st.nextToken();
					cnt--;
				}
				String t = st.nextToken();
				t = t+"."+st.nextToken();
				domain = t;
			}
    		twhois = consultWhois(domain);
    	}
		
		publishProgress();
		return true;
    }
    
    protected void onPreExecute()
    {
    	pbar.setVisibility(View.VISIBLE);
    }
    
    protected void onProgressUpdate (String...args)
    {
    	super.onProgressUpdate(args);
    	
    	if (args.length > 0 && "noip".equals(args[0]))
    	{
    		Toast.makeText(context, "Unknown Host", Toast.LENGTH_LONG).show();
        	ttxt.setText(txt);
        	ttxt1.setText(txt1);
        	ttxt2.setText("");
    	}
    	else
    	{
    		ttxt.setText(txt);
    		ttxt1.setText(txt1);
    		ttxt2.setText(txt2);

    		// Covers both a skipped WHOIS and a null reply.
    		if (twhois == null) twhois = "Unknown domain";
    		ttwhois.setText(twhois);

    	}
    	
    }
    
    protected void onPostExecute(Boolean done)
    {  	
    	// Runs after success and failure alike, so the bar never stays visible.
    	pbar.setVisibility(View.INVISIBLE);
    }
    
    
  private String consultWhois(String domain)
	{
	   StringBuilder sb = new StringBuilder();
		Socket s;
		Writer out;
		BufferedReader in;

		String tline,ret_str;


		try {
			// WHOIS on TCP port 43: send the query line ended by CRLF and read until the server
			// closes; on IOException the partial or empty text is returned.
			s = new Socket("whois.internic.net",43);
			out = new OutputStreamWriter(s.getOutputStream());
			out.write("="+domain+"\r\n");
			out.flush();
			in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			while ((tline = in.readLine()) != null)
			{
				sb.append(tline);
				sb.append("\n");

			}

		} catch (IOException e) {

		}
		ret_str = sb.toString();

		return ret_str;

	}
  
    private String consultWhoisApnic(String domain)
	{
	   StringBuilder sb = new StringBuilder();
		Socket s;
		Writer out;
		BufferedReader in;

		String tline,ret_str;

		try {
			s = new Socket("whois.internic.net",43);
			out = new OutputStreamWriter(s.getOutputStream());
			out.write("="+domain+"\r\n");
			out.flush();
			in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			while ((tline = in.readLine()) != null)
			{
				sb.append(tline);
				sb.append("\n");

			}

		} catch (IOException e) {

		}
		ret_str = sb.toString();

		return ret_str;
	}

String getDns()
{
	return txt;
}

String getWhois()
{
	if (twhois != null)
		return twhois;
	else return null;
}

}

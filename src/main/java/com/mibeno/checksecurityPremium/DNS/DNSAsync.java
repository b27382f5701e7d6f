/*
 * Looks up a hostname or IP address in the background, fills four text views with the lookup
 * result, organisation and location data and a WHOIS reply, and then records the query in the
 * history. The caller first hands over the views, history array, count and HistoryWebIP through
 * passDNSInfo, then executes the task with the query as its only argument. doInBackground fills
 * static strings, publishProgress pushes them to the views on the UI thread, and onPostExecute
 * adds the query to the history only after a successful lookup. Because the results are static, a
 * fresh instance can read them back after the screen is rebuilt.
 */
package com.mibeno.checksecurityPremium.DNS;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.GetInternetHostInfo;
import com.mibeno.checksecurityPremium.HistoryWebIP;
import com.mibeno.checksecurityPremium.PingTest.PingTestUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.StringTokenizer;

class DNSAsync extends AsyncTask<String, String, Boolean> 
{
	/**
	 * Static so a new instance's getters return the last run's results: txt is the query, txt1 the
	 * resolved name or address, txt2 the organisation and location block, twhois the WHOIS reply.
	 */
	private static String txt,txt1,txt2,twhois;
	private TextView ttxt;
	private TextView ttxt1;
	private TextView ttxt2;
	private TextView ttwhois;
	private String [] hist_list;
	private static int cnt;
	private ArrayList<String> history;
	private HistoryWebIP hwi;
	private Context context;
	private GetInternetHostInfo gih = new GetInternetHostInfo();

	
	 /**
	  * Must be called before execute, because doInBackground and manageHistory use these
	  * references; cnt is how many leading entries of list_history are in use.
	  */
	 void passDNSInfo (Context context,TextView ttxt,TextView ttxt1,TextView ttxt2,TextView ttwhois,
			String [] list_history, 
			int cnt,
			ArrayList<String> history,HistoryWebIP hwi)
	{
		this.context = context;
		this.ttxt = ttxt;
		this.ttxt1 = ttxt1;
		this.ttxt2 = ttxt2;
		this.ttwhois = ttwhois;
		
		hist_list = new String[list_history.length];
		hist_list = list_history;
		this.cnt = cnt;
		this.history = history;
		this.hwi = hwi;

	}
	
    protected Boolean doInBackground(String... args) 
    {
    	PingTestUtilities ptu = new PingTestUtilities();
    	String domain;
    	txt = args[0];
    	gih.setCountResetIndex(0);


    	if (ptu.isIPAddress(txt) == true)
    	{
			txt1 = ptu.getHostname(txt);
			// domain keeps the raw reverse result, so a failed reverse lookup leaves it null and
			// WHOIS is skipped below.
			domain = txt1;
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
    			// The "noip" tag makes onProgressUpdate show the error toast; returning false
    			// keeps the failed query out of the history.
    			publishProgress("noip");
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
		if (domain != null)
		{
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
    	else
    	{
    		twhois = null;
    	}
		
		publishProgress();
		return true;
    }
    
    protected void onPreExecute()
    {
    	
    }
    protected void onProgressUpdate (String...args)
    {
    	super.onProgressUpdate(args);
    	
    	if (args.length > 0 && "noip".equals(args[0]))
    	{
    		Toast.makeText(context, "Unknown Host", Toast.LENGTH_LONG).show();
        	ttxt.setText(txt);
        	ttxt1.setText(txt1);
        	txt2 = null;
        	ttxt2.setText("");
        	twhois = null;
        	ttwhois.setText("");
    	}
    	else
    	{
    		ttxt.setText(txt);
    		ttxt1.setText(txt1);
    		ttxt2.setText(txt2);

    		// A null reply, from a failed reverse lookup, is shown as "Unknown domain".
    		if (twhois == null) twhois = "Unknown domain";
    		ttwhois.setText(twhois);

    	}
    	
    }
    
    protected void onPostExecute(Boolean done)
    {  	
    	if (done)
    	{
    		// add dns name to history file and list
    		manageHistory();
    	}
    }
    
    
   private String consultWhois(String domain)
	{
	   StringBuilder sb = new StringBuilder();
		Socket s;
		Writer out;
		BufferedReader in;

		String tline,ret_str;

		try {
			// WHOIS query on TCP port 43: one request line ended by CRLF, then every reply line
			// until the server closes the stream; an IOException ends the read and the text
			// collected so far, possibly empty, is returned.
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

private  void manageHistory()
{
	int i;
	// Scans the used slots and stops early at an empty slot or at an exact match of the query.
	for (i = 0; i < cnt; i++)
	{
		if (hist_list[i] == null) break;
		if (hist_list[i].equals(txt)) break;
	}
	
	// Example: with cnt 3 and slots "a","b","c", query "d" runs the loop to i == 3 and goes into
	// slot 3; query "b" stops at i == 1 and nothing is added.
	if (i == cnt)
	{
		if (cnt <= hist_list.length-1)
		{
			hist_list[cnt] = txt;
			// The count passed is the one before this entry; on -1 the in-memory list and count
			// stay unchanged.
			int rtn_value = hwi.writeHistoryWords(hist_list, cnt);
			if (rtn_value ==  -1)
			{
				Toast.makeText(context, "History list full. You can clear it in Settings.", Toast.LENGTH_LONG).show();
				return;

			}
			history.add(txt);
			cnt++;
	
		}
	}
}
String getDns()
{
	return txt;
}

String getDns1()
{
	if (txt1 != null)
		return txt1;
	else return null;
}

String getDns2()
{
	if (txt2 != null)
		return txt2;
	else return null;
}

String getWhois()
{
	if (twhois != null)
		return twhois;
	else return null;
}


}

/*
 * Runs the system ping command as a child process and parses its text output to support a
 * traceroute. ping_ttl sends one probe with a limited TTL and returns the address of the replying
 * hop; ping_ttl_rtt measures the round-trip time to an address; getIPfromDNS resolves a name by
 * pinging it. Times are stored in Ttl_item or Ttl_item_Ext, chosen by the static callType, at the
 * static index count_ip. Both values are shared by every instance and must be set before a probe.
 * stopPing destroys whichever child processes exist.
 */
package com.mibeno.checksecurityPremium.Traceroute;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class PingHost {

	Ttl_item ttl_item = new Ttl_item();
	Ttl_item_Ext ttl_item_ext = new Ttl_item_Ext();
	Process proc = null;
	Process proc2 = null;
	Process proc1 = null;
	
	/**
	 * 0 selects Ttl_item for stored times; any other value selects Ttl_item_Ext.
	 */
	private static int callType;
	/**
	 * Hop index used both for the probe TTL and as the slot where times are written.
	 */
	static int count_ip;
	
	
	public PingHost(){}
	
	public PingHost(int ct){
		PingHost.callType = ct;
	}
	
	public void setCountIP(int ct){
		PingHost.count_ip = ct;
	}
	
	public void stopPing() {
		Thread.interrupted();
		if (proc!= null) proc.destroy();
		if (proc1 != null) proc1.destroy();
		if (proc2 != null) proc2.destroy();
	}
	
	public String ping_ttl(String ip) { 
		
		String line_ip = null;
		Runtime runtime = Runtime.getRuntime();
		// The TTL is count_ip + 1, so index 0 probes the first router; for example, count_ip 2
		// gives "-t 3".
		String command = "ping -c 1  -t " + (count_ip + 1) + " "+ ip ;
		try
		{ 
			proc = runtime.exec(command);
			proc.getOutputStream().close();
			
			InputStream is = proc.getInputStream();
       InputStreamReader isr = new InputStreamReader(is);
       BufferedReader br = new BufferedReader(isr);

       String line1;
       try 
       { 
       // The first output line is the PING header; the second carries either the reply or the
       // router's TTL-exceeded report.
       br.readLine();
       line1 = br.readLine();
  				  
       	if ((line1 ==null)){
       		line_ip = "No response from end device";
       	} else if ((line1.length() ==0)){
       		line_ip = "*";
       	} else if (line1.contains("64 bytes")){
       		decodeLine(line1);
       		line_ip = "end hop";	
       	} else {
       		StringTokenizer st = new StringTokenizer(line1," ");
       		st.nextToken();  
       		line_ip = st.nextToken(); 
       	}
       	     									
		}	catch (IOException e) {e.printStackTrace(); return line_ip;}
       
       try{ 	is.close(); isr.close(); br.close();}
       catch (IOException e) {e.printStackTrace();}
       		       	
		} catch (IOException e) 
		{ e.printStackTrace();}
		return line_ip;
	}

	
public void ping_ttl_rtt(String ip) { 
		
		Runtime runtime = Runtime.getRuntime();
		String command = "ping -c 1  " + ip ;
		try
		{ 
			
			proc1 = runtime.exec(command);
			proc1.getOutputStream().close();
			
			InputStream is = proc1.getInputStream();
       InputStreamReader isr = new InputStreamReader(is);
       BufferedReader br = new BufferedReader(isr);


       String line1;
       try 
       {
       	br.readLine();
       	line1= br.readLine();
       	
       	// With no second line, no time is recorded for this hop.
       	if (line1 ==null) return;   	
	 				
       	// An empty or "Packet filtered" line stores a placeholder delay instead of a number.
       	if (line1.contains("Packet filtered") || (line1.length()==0)) {
       		if (callType ==0)
       			ttl_item.setTime_ttl("Delay - Packet filtered", count_ip);
       		else
       			ttl_item_ext.setTime_ttl_ext("Delay - Packet filtered", count_ip);
       		
       		return;
       		} else if (line1.contains("64 bytes")) {
       			decodeTime(line1);
       			return;
       		}else {
        		// Any other reply stores "- ms" as the time.
        		if (callType ==0)
        			ttl_item.setTime_ttl("- ms", count_ip);
        		else
        			ttl_item_ext.setTime_ttl_ext("- ms", count_ip);
        	
        		return;
       		}        		
       } catch (IOException e) {e.printStackTrace();}
       
       try{ 	is.close(); isr.close(); br.close();}
       catch (IOException e) {e.printStackTrace();}
		       
   		       	
		} catch (IOException e) 
		{ e.printStackTrace();}
		return;
	}

	public String getIPfromDNS(String dns) { 
		
		String line_ip = null;
		Runtime runtime = Runtime.getRuntime();
		String command = "ping -c 1 " + dns;
		try
		{ 
			proc2 = runtime.exec(command);
			proc2.getOutputStream().close();
			
			InputStream is = proc2.getInputStream();
       InputStreamReader isr = new InputStreamReader(is);
       BufferedReader br = new BufferedReader(isr);

       String line;
       // The first line with a parenthesised address, the PING header, gives line_ip; later lines,
       // whose reply may show the address without parentheses, leave it.
       while ((line = br.readLine())!=null){
       		if (line.contains("unknown")){
       			return "unknown";
       		}
       		if (line_ip == null) line_ip = decodeLine(line);
       	
       		// The first reply line ends the scan and also stores its time through decodeTime.
       		if (line.contains("64 bytes")) {
       			decodeTime(line);
       			return line_ip;
       		}
       }
       
       is.close(); isr.close(); br.close();
		    	       		       	
		} catch (IOException e) 
		{ e.printStackTrace();}
		return line_ip;
	}
	
	
private String decodeLine(String line) { 
		
		int start = 0, stop = 0;
		for (int j=0;j<line.length();j++){
			if (line.charAt(j)=='(')
				start = j;		
			if(line.charAt(j)==')'){
				stop = j;
				break;
			}		
		}
		
		String ip = null;
		// Zero also means "not found", so a '(' at index 0 counts as missing and null is returned.
		if (!((start == 0)||(stop==0))){
			ip = line.substring(start+1, stop);
		}
		
		return ip;
	}

//decode ip from line (without alfa)
private String decodeLine0(String line) { 
	
	String s,p;			
	StringTokenizer st = new StringTokenizer(line," ");
	st.nextToken();  // ping
	s = st.nextToken(); //ip
	p = st.nextToken();  // ip
	if (!p.contains(s))
		s="*";
	return s;
}
	
	private void decodeTime(String ping_line) { 
		
		String time1=null;			
		StringTokenizer st = new StringTokenizer(ping_line," ");
		String t1 = null;
		
		int t_count = st.countTokens();
		Log.i("TTL1", "decodeTime start: " + count_ip + "   line: " + ping_line);

	// Stops at the first token containing "time"; if none does, t1 is left as the last token.
	for (int i=0;i<t_count;i++){
		
		t1 = st.nextToken();
		if (t1.contains("time")){
	    	break;
	    }				
		}
	// The value starts after '=', so "time=12.3" gives "12.3"; with no '=', start stays 0 and the
	// whole token is kept.
	int start=0;
	for (int j=0;j<t1.length();j++){
		if (t1.charAt(j)=='='){
			start = j+1;
			break;
		} 
	}
	
	time1 = t1.substring(start,t1.length());

	if (callType==0)
		ttl_item.setTime_ttl(time1+" ms", count_ip);
	else
		ttl_item_ext.setTime_ttl_ext(time1+" ms", count_ip);
	
	Log.i("TTL1", "decodeTime end - time: " + ttl_item.getTime_ttl(count_ip));

	} 

}

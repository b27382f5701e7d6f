/*
 * Finds TCP port numbers that two discovered devices have in common and turns them into a readable
 * report. runAnalysis sizes the static arrays from the GlobalData limits, initAnalysis resets
 * them, and findTopPorts compares every pair of devices from StoreDevDiscovery. Each shared port
 * is recorded only the first time it is seen, and the text lists each port with its InitPortNumber
 * description and the two devices' IPs and hosts. That text is shown in the TextView and passed to
 * Results. Because the arrays are static, runAnalysis must run before getAnalysisCnt.
 */
package com.mibeno.checksecurityPremium.SecurityReport;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.Discovery.StoreDevDiscovery;
import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.Malware.InitPortNumber;

public class AnalisysTCPPorts 
{
	private static int MAXDEVITEM,MAXPORTS;
	private StoreDevDiscovery store = new StoreDevDiscovery();
	/**
	 * Static, so every instance of this class reads and writes the same results.
	 */
	private static String ip[],host[],vendor[],comment[][];
	/**
	 * Each used row of ip_position holds the port in column 0 and the two device indexes in
	 * columns 1 and 2, while ports_treated lists the ports already recorded so that none is
	 * reported twice.
	 */
	private static int port[][],ip_position[][],ports_treated[];
	/**
	 * Holds the number of used ip_position columns for each recorded entry: 3 when filled, 0
	 * otherwise.
	 */
	private static int cnt[];
	private TextView text51;
	
	void runAnalysis(TextView txt51)
	{
		text51 = txt51;
		GlobalData gd = new GlobalData();
		MAXDEVITEM = gd.getMAXDEVITEM();
		MAXPORTS = gd.getMAXPORTS();
		ip = new String[MAXDEVITEM];
		ip_position = new int[MAXDEVITEM][MAXPORTS];
		ports_treated = new int[MAXPORTS];
		host = new String[MAXDEVITEM];
		vendor = new String[MAXDEVITEM];
		port = new int[MAXDEVITEM][MAXPORTS];
		comment = new String[MAXDEVITEM][MAXPORTS];
		cnt = new int[MAXDEVITEM];
		
		initAnalysis();
		findTopPorts();
	}
	
	
	private void initAnalysis()
	{
		for(int i=0; i<MAXDEVITEM; i++)
		{
			cnt[i] = 0;
			ip[i] = "";
			host[i] = "";
			for(int j=0; j<MAXPORTS; j++)
			{
				port[i][j] = 0;
				ip_position[i][j] = 0;
				comment[i][j] = "";
			}
		}
		for(int i=0; i<MAXPORTS; i++)
			ports_treated[i] = 0;
	}
	
	
	// Finds ports shared by pairs of discovered devices and lists them with their IPs and hosts
	private void findTopPorts()
	{
		int cnt_discovery = store.getCountDiscovery();
		// cnt_t is the index of the last recorded port, so -1 means none has been recorded yet.
		int cnt_port=0, cnt_port_chk=0, cnt_t=-1;
		boolean found = false;

		for(int i_count=0; i_count < cnt_discovery; i_count++)
		{
			// Get IP and Host and number of Ports
			ip[i_count] = store.getIPDiscovery(i_count);
			host[i_count] = store.getHostDiscovery(i_count);
			vendor[i_count] = store.getVendorDiscovery(i_count);
			cnt_port = store.getCountPort(i_count);

			for (int aC=i_count+1; aC<=cnt_discovery; aC++)
			{
				// Get IP and Host and number of Ports
				ip[aC] = store.getIPDiscovery(aC);
				host[aC] = store.getHostDiscovery(aC);
				vendor[aC] = store.getVendorDiscovery(aC);
				cnt_port_chk = store.getCountPort(aC);
				
				for(int a=0; a<=cnt_port; a++)
				{
					int port_chk = store.getPort(i_count, a);
					// A port of 0 in the first slot means the device has no open ports, so there
					// is nothing to compare.
					if(a==0 && port_chk==0)
						break;
					found = false;
					// Sets found when another device pair has already recorded this port, so each
					// port shows up only once however many pairs share it.
					for(int u=0; u<=cnt_t; u++)
					{
						if(port_chk == ports_treated[u])
						{
							found = true;
						}
					}
					if(!found)
					{
						for(int i=0; i<=cnt_port_chk; i++)
						{
							int port_match = store.getPort(aC, i);
							// Stopping as soon as a larger port appears assumes the second
							// device's ports are stored in ascending order.
							if(port_match > port_chk)
								break;
							if(port_chk == port_match)
							{
								cnt_t++;
								ports_treated[cnt_t] = port_chk;
								ip_position[cnt_t][0] = port_chk;
								ip_position[cnt_t][1] = i_count;
								ip_position[cnt_t][2] = aC;
								cnt[cnt_t] = 3;
								// Ends the search through the second device after its first match.
								i=cnt_port_chk;
							}
						}
					}
				}
			}
		}
		InitPortNumber ipn = new InitPortNumber();
		String port_info;
		String analysis="";
		// For example, port 80 shared by devices 0 and 2 gives the line "1. Port:   80 - " plus
		// its description, followed by the IP of device 0 and the IP of device 2.
		for(int a=0; a<=cnt_t; a++)
		{
			port_info = ipn.getTcpInfo(ip_position[a][0]);
			if(port_info==null)
				port_info = "Unreserved port";
			String line = (a+1) + ". Port:   " + ip_position[a][0] + " - " + port_info + "\n";
			SpannableStringBuilder str = new SpannableStringBuilder(line);
			str.setSpan(new ForegroundColorSpan(Color.BLUE), 0, line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			str.setSpan(new StyleSpan(Typeface.BOLD), 0, line.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			analysis = analysis + line;
			for(int h=1; h<cnt[a]; h++)
			{
				String get_ip = store.getIPDiscovery(ip_position[a][h]);
				analysis = analysis + get_ip + "\n";
				String get_host = store.getHostDiscovery(ip_position[a][h]);
				if(get_host!=null)
				{
					// A host name is printed only when it differs from the IP; otherwise a blank
					// line separates the entries, and a null host adds nothing after the IP.
					if(!get_host.contains(get_ip))
						analysis = analysis + get_host + "\n\n";
					else
						analysis = analysis + "\n";
				}
			}
			text51.setText(analysis);
		}
		// Results keeps the text in a static field, so a fresh instance is enough to hand it over.
		Results res = new Results();
		res.setTopTCPCommon(analysis);
	}

	
	public int getAnalysisCnt(int get)
	{
		// Returns 3 for a recorded port entry and 0 for an unused slot.
		return cnt[get];
	}
}

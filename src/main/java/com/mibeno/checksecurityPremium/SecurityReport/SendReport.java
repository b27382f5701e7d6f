/*
 * Builds a dated plain-text report from the shared Results sections and sends it by email. init
 * must run first to store the context and the report count, then sendReport gets the date from
 * Tools, formats the body and passes it to Tools.sendEmail.
 */
package com.mibeno.checksecurityPremium.SecurityReport;

import android.content.Context;

import com.mibeno.checksecurityPremium.Tools;
import com.mibeno.checksecurityPremium.ValueModule;

import java.util.StringTokenizer;

public class SendReport 
{
	String date, report, text;
	int MAXREPORTS;
	ValueModule vm = new ValueModule();
	Context context;
	String content;
	Results results = new Results();	
	
		
	public void init(Context con)
	{
		context = con;
		MAXREPORTS = results.getMAXREPORT();
	}
	
	public void sendReport()
	{
		Tools tool = new Tools();
		tool.passContext(context);
		date = tool.findDate();
		String fileName = "report-" + date + ".tmp";
		formatFile();
		
		String email = vm.getEmail();
		
		if(email!=null)
		{
			// A stored value containing "Email not" means no address is set, and it is treated the
			// same as null.
			if(email.contains("Email not"))
				email=null;
		}
		
		if(email!=null)
		{			
			tool.sendEmail(email, "Report Network Protection - " + date, text, null);
		}
		else
			tool.sendEmail(null, "Report Network Protection - " + date, text, null);
		
	}
	
	
	private void formatFile()
	{
		// The date must have at least four dash-separated parts (year, month, day, time), or
		// nextToken throws.
		StringTokenizer st = new StringTokenizer(date, "-");
		String year = st.nextToken();
		String month = st.nextToken();
		String day = st.nextToken();
		String time = st.nextToken();

		text = "                Network Protection Report\n-------------------------------------------------------------\n                  " + month + "/" + day + "/" + year + " (" + time + ")\n\n\n";		
		// The last index is skipped, and section 6 is placed right after section 1; with
		// MAXREPORTS 7 the order is 0, 1, 6, 2, 3, 4, 5.
		for(int t=0; t<MAXREPORTS-1; t++)
		{
			report = results.getResults(t);
			if(report!=null)
				text = text + report;			
			
			if(t==1)
			{
				report = results.getResults(6);
				if(report!=null)
					text = text + report;
			}
		}
	}
}

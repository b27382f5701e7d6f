/*
 * Holds the report sections in static fields so that every Results instance shares them.
 * setResultsMax must be called first to allocate the array that setResults fills by index. Section
 * 6 also gets the common-ports and ports-analysis texts appended, but only once ScanAll reports a
 * nonzero finish value.
 */
package com.mibeno.checksecurityPremium.SecurityReport;

import com.mibeno.checksecurityPremium.Discovery.ScanAll;

class Results 
{
	private static String[] Results;
	private static String common_tcp, ports_analysis;
	private static int MAXREPORT;
	
	void setResultsMax(int max)
	{
		MAXREPORT = max;
		Results = new String[MAXREPORT];
	}
	
	
	int getMAXREPORT()
	{
		return MAXREPORT;
	}
	
	
	void setResults(int cnt, String results)
	{
		Results[cnt] = results;
	}
	
	
	String getResults(int cnt)
	{
		if(cnt==6)
		{
			ScanAll sa = new ScanAll();
			if(sa.getFinish()!=0)
			{
				return Results[cnt] + "\n          Top Common Ports\n    -------------------------------------------\n\n" + common_tcp + "\n" +
					"           Ports Analysis\n    -----------------------------------\n\n" + ports_analysis;
			}
		}
		return Results[cnt];
	}
	
	
	void setTopTCPCommon(String analysis)
	{
		common_tcp = analysis;
	}
	
	void setPortsAnalysis(String analysis)
	{
		ports_analysis = analysis;
	}
	
}

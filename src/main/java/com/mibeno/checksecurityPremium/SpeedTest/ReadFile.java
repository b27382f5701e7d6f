/*
 * Reads a text asset line by line through static streams, so all instances share one open file.
 * Call passContext, then openFile, then readFile until it returns null. That null return also
 * closes the streams.
 */
package com.mibeno.checksecurityPremium.SpeedTest;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ReadFile 
{
	static InputStream fIn;
	static InputStreamReader isr;
	static BufferedReader input;
	Context context;	
	

	public void passContext(Context con)
	{
		context = con;
	}

	public void openFile(String fin)
	{
		try
		{
			fIn = context.getResources().getAssets().open(fin, AssetManager.ACCESS_UNKNOWN);
			isr = new InputStreamReader(fIn);
	        input = new BufferedReader(isr);
		}
		catch(Exception e)
		{
			e.getMessage();
		}	
	}

	
	public String readFile()
	{
		String line = null;
		try {
			line = input.readLine();
			// At end of stream the streams are closed and null is returned, which tells the caller
			// to stop.
			if(line==null)
				closeFile();
			else
			{
				// Lines are truncated to 1024 characters
				int l = line.length();
				// For example, a 1500-character line comes back as its first 1024 characters,
				// while shorter lines come back unchanged.
				if(l>1024)
					l=1024;
				line = line.substring(0,l);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return line;
	}
	
	private void closeFile()
	{
		try {
			fIn.close();
			isr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

}

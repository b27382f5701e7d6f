/*
 * Copies a text asset into the app's private files directory one line at a time. passContext must
 * be called first. Any existing file with the target name is deleted, then opened again in
 * MODE_PRIVATE.
 */
package com.mibeno.checksecurityPremium.SpeedTest;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CopyFile 
{
	Context context;
	InputStream fIn;
	File fi;
	InputStreamReader isr;
	BufferedReader input = null;
	FileOutputStream fos = null;
	
	
	public void passContext(Context con)
	{
		context = con;
	}
	
	
	public void copyFile(String fin, String fout)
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

		String filesDir = context.getFilesDir().getAbsolutePath();
		fi = new File(filesDir, fout);
		if(fi.exists())
			fi.delete();
		try {
			fos = context.openFileOutput(fout, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
        String line;
		try {
			// readLine drops line terminators, so write puts a "\n" back after each line.
			while ((line = input.readLine()) != null)
			{
				// getBytes encodes with the platform default charset.
				fos.write((line + "\n").getBytes());
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// Each group of close calls has its own try block, so a failure in one group does not stop
		// the later ones.
		try {
			fIn.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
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

/*
 * Rewrites the Threats History file so that it holds this run's netstat hits first, followed by
 * the older entries whose IP was not hit again. It reads the static results left by
 * NetstatTools.searchNetstatIssues and the history through ThreatsHistoryFragment. It then deletes
 * the file and appends line by line, each line holding the name, IP, date and app separated by
 * spaces.
 */
package com.mibeno.checksecurityPremium.Netstat;

import android.content.Context;
import android.util.Log;

import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.ThreatsHistory.ThreatsHistoryFragment;
import com.mibeno.checksecurityPremium.Tools;

/*
*
* This class rewrites the Threats History file with the threats found by Netstat Tool.
*
* */

public class NetstatUpdateThreatsFile {
    private Context context;

    public NetstatUpdateThreatsFile(Context c) {

        this.context = c;
    }

    // update Threat History : merge existing list with NetstatTool issue list
    public void updateThreatFile() {
        Tools tools = new Tools(context);

        int mw = NetstatTools.nbMalware;             // mw threats given by Netstat Tool

        // With no hits, the file is left untouched.
        if (mw== 0)       // no threat
            return;

        ThreatsHistoryFragment thf = new ThreatsHistoryFragment(context);
        thf.initMainThreatsHistory();
        int th = thf.getCountThreats();    //  threats given by Threat History

        String[] thip = null;   // ip address
        String[] thn = null;    // threat name
        String[] thd = null;    // threat date
        String[] tha = null;    // threat app

        // The history is read into these arrays before the file is deleted below; in the other
        // order it would be lost.
        if (th > 0) {
            thip = thf.getMalwareIP();
            thn  = thf.getMalwareName();
            thd  = thf.getMalwareDate();
            tha  = thf.getMalwareApp();
        }

        tools.deleteFile(GlobalData.threatsHistory);

        // These are the static arrays themselves, so nulling duplicates below also changes
        // NetstatTools.malwareIP for later readers.
        String[] nthip = NetstatTools.malwareIP;       // Netstat Tool malware addresses
        String[] nthn  = NetstatTools.malware;
        String[] ntha  = NetstatTools.malwareApp;      // Netstat appli

        int i, j;

        String nd = tools.findDate();         // new date
        String str;
        boolean newThreat = true;

        // update threat history list with new threats from Netstat
        for (i = 0 ; i < mw ; i++)
        {
            for (j = i+1;  j < mw ; j++){   // remove duplicates
                if (nthip[i] == null)
                    break;
                if (nthip[j] != null && nthip[i].equals(nthip[j]))
                    nthip[j] = null;
            }
            if (nthip[i] != null)
            {
                str = nthn[i] + " " + nthip[i] + " " + nd + " " + ntha[i] + "\n";
                tools.appendToFile(GlobalData.threatsHistory, str);
                Log.i("NETAPP", "updateThreatFile - appendtofile: " + nthn[i] + " " + nthip[i] + " " + nd + " " + ntha[i]);
            }

        }

        // collect existing threats from Threat History
        for (i = 0 ; i < th; i++)
        {
            // An old entry is dropped when its IP matches any of this run's hits, since the line
            // written above already records it with today's date.
            for (j = 0; j < mw ; j++)
                if (thip[i] != null && thip[i].equals(nthip[j]))
                {
                    newThreat = false;      // threat already detected: skip this threat
                    break;
                }

                if (newThreat) {
                    str = thn[i] + " " + thip[i] + " " + thd[i] + " " + tha[i] + "\n";
                    tools.appendToFile(GlobalData.threatsHistory, str);
                    Log.i("NETAPP", "updateThreatFile - appendtofile: " + str);
                }
                else
                    newThreat = true;
        }

    }

    }

/*
 * Background task that checks whether a newer build of the app is published. doInBackground reads
 * the software version text from the app's Google Play page with Jsoup, and onPostExecute compares
 * it with the installed version to toggle the passed-in views. passContext must run before
 * execute, because every step reads the static fields it sets.
 */
package com.mibeno.checksecurityPremium;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.jsoup.Jsoup;

public class GetUpdateApp extends AsyncTask<Void, String, String>
{
    private static  String currentVersion;
    private static Context context;
    private static Button btn_check;
    private static ProgressBar pbar;
    private static TextView txt;
    private static Button btn;

    public GetUpdateApp() { }

    public void passContext(Context this_context, String this_currentVersion, Button this_btn_check, ProgressBar this_pbar, TextView this_txt, Button this_btn)
    {
        context = this_context;
        currentVersion = this_currentVersion;
        btn_check = this_btn_check;
        pbar = this_pbar;
        txt = this_txt;
        btn = this_btn;
    }

    @Override
    protected String doInBackground(Void... voids)
    {
        String newVersion = null;

        try
        {
            // Uses a 30-second timeout; when no div matches, first() returns null and the
            // resulting NullPointerException is caught below, giving null.
            newVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=" + context.getPackageName())
                    .timeout(30000)
                    .get()
                    .select("div[itemprop=softwareVersion]")
                    .first()
                    .ownText();

            return newVersion;
        }
        catch (Exception e)
        {

            return newVersion;
        }
    }


    @Override
    protected void onPreExecute()
    {
        pbar.setVisibility(View.VISIBLE);
        txt.setVisibility(View.GONE);
    }

    @Override
    protected void onPostExecute(String onlineVersion)
    {
        super.onPostExecute(onlineVersion);

        pbar.setVisibility(View.INVISIBLE);

        // A null or empty result only hides the progress bar, so txt stays hidden from
        // onPreExecute.
        if (onlineVersion != null && !onlineVersion.isEmpty())
        {
            // Any difference in the text counts as an update, an older store version included.
            if (!currentVersion.equals(onlineVersion))
            {
                txt.setVisibility(View.VISIBLE);
                btn.setVisibility(View.VISIBLE);
                btn_check.setVisibility(View.INVISIBLE);
            }
            else
            {
                txt.setVisibility(View.VISIBLE);
                txt.setText("The application is up-to-date");
                btn.setVisibility(View.INVISIBLE);
            }
        }
    }

}

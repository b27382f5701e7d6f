/*
 * Activity-bound form of the update check. A background Jsoup request reads the version shown on
 * the app's Google Play page. On the UI thread, a result that differs from currentVersion shows
 * the update button, while a matching one shows an up-to-date message. The activity and all views
 * come from passContext, which must precede execute because the static fields are read without
 * null checks.
 */
package com.mibeno.checksecurityPremium;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.jsoup.Jsoup;

public class GetVersionApp extends AsyncTask<Void, String, String>
{
    private static Activity activity;
    private static String currentVersion;
    private static Button btn_check;
    private static ProgressBar pbar;
    private static TextView txt;
    private static Button btn;
    private static Button rateme;

    public GetVersionApp() { }

    /**
     * The fields are static, so the latest call applies to every instance.
     */
    public void passContext(Activity this_activity, String this_currentVersion, Button this_btn_check, ProgressBar this_pbar, TextView this_txt, Button this_rateme, Button this_btn)
    {
        activity = this_activity;
        currentVersion = this_currentVersion;
        btn_check = this_btn_check;
        pbar = this_pbar;
        txt = this_txt;
        rateme = this_rateme;
        btn = this_btn;
    }

    @Override
    protected String doInBackground(Void... voids)
    {
        String newVersion = null;

        try
        {
            // The page request times out after 30 seconds; a missing version div makes first()
            // return null, and the catch then returns null.
            newVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=" + activity.getPackageName())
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

        // With no version text, only the progress bar changes, and txt stays hidden as
        // onPreExecute left it.
        if (onlineVersion != null && !onlineVersion.isEmpty())
        {
            // Plain string inequality decides, so any mismatch, even an older store version,
            // offers the update button.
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

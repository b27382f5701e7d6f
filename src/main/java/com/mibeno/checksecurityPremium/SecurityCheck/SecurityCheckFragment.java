/*
 * Runs a three-part device risk check and shows a colored verdict for each part, then can open a
 * recommendations screen. Tapping start shows the relevant alerts, resets the shared counters and
 * progress bars, and launches MalwareProtection and the inner NetworkProtection task side by side.
 * NetworkProtection sends HTTP GET requests to hosts that initWeb decrypted from an asset list,
 * counts which ones answer, and turns that ratio into a percentage and a color for col2. When
 * usage-stats access is available it then starts ApplicationsProtection. Views, counters and the
 * host list are all static, so every instance shares them and they outlive view recreation;
 * initWeb must fill web before a check starts.
 */
package com.mibeno.checksecurityPremium.SecurityCheck;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.CryptoFiles;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.ValueModule;
import com.mibeno.checksecurityPremium.WifiScan.IsWifiConnected;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class SecurityCheckFragment extends Fragment {

    private static ImageButton help, start;
    private static ProgressBar pstart, pbar1, pbar2, pbar3;
    private static ScrollView sv_help;
    private static ConstraintLayout co_view;
    private static TextView col1, col2, col3, text1, text2, text3, text_help;
    private static Button recommend;
    /**
     * Counters shared with the background task: ic1 counts hosts that failed or returned no body,
     * icount_pass_get counts hosts that returned at least one line, istart_stop is the loop index,
     * icount is the host count, and prog is the next pbar2 value.
     */
    private static int ic1, icount_pass_get, istart_stop, icount, two_runs, prog;
    private static Context context;
    /**
     * Guards against a second start while a run is active; it is set to 1 on start and cleared
     * only by resetStart or a fresh inflation in onCreateView.
     */
    private static int iflag_start = 0;
    private static int perm_app; // -2 -> no SDK 21, -1 -> no perm app, 0 and GT -> perm app to be used
    /**
     * Share of tried hosts that answered, from 0 to 100; it drives col2's verdict and goes to the
     * recommendations screen as an int.
     */
    private static float percent;
    private static NetworkProtection NetworkProtection;
    private static int MAXURL = 100; // max of URL in malware_url_encrypt.txt file
    /**
     * Filled from index 0 by initWeb; NetworkProtection reads only the first 15 slots, so the list
     * must hold at least that many entries.
     */
    private static String web[] = new String[MAXURL];
    /**
     * Kept static so onCreateView can hand back the same inflated tree, with its results still
     * visible, when the fragment is shown again in the same activity; a new activity (after a
     * rotation, say) inflates its own.
     */
    private static View rootView;
    private static Activity activity;

    public SecurityCheckFragment() {
    }

    /**
     * Sets the shared static context that initWeb uses to reach the assets, so it must be called
     * first on an instance whose onActivityCreated has not run.
     */
    public void passContext(Context context) {
        SecurityCheckFragment.context = context;
    }

    /**
     * Reads malware_url_encrypt.txt line by line, decrypts each line with CryptoFiles and stores
     * the result in web, leaving icount as the number of entries stored.
     */
    public void initWeb() {

        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;

        //#open file from asset
        try {
            is = context.getResources().getAssets().open("malware_url_encrypt.txt", AssetManager.ACCESS_UNKNOWN);
            isr = new InputStreamReader(is);
            reader = new BufferedReader(isr);
        }
        catch (Exception e) {
            // The open failure is swallowed and reader stays null, so nothing is loaded, web keeps
            // its old contents and icount stays 0.
            e.getMessage();
        }

        //!Decrypt!
        CryptoFiles c = new CryptoFiles("CRYPTO_KEY_PLACEHOLDER");
        String str;
        // icount restarts at 0 so each call overwrites web from the start rather than appending.
        icount = 0;

        if (reader != null) {
            try {
                while ((str = reader.readLine()) != null) {
                    //rem empty lines = -1 -> don't add to array
                    if (str.equals("-1")) continue;
                    // Lines equal to "-1" were skipped above and never use an array slot, so for
                    // example the lines "a", "-1", "b" fill web[0] and web[1] only.
                    web[icount] = c.decryptString(str);
                    icount++;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Closes all three layers separately because any of them may still be null if the open
        // step failed part way.
        try { //#clean memory
            if (is != null) {
                is.close();
            }
            if (isr != null) {
                isr.close();
            }
            if (reader != null) {
                reader.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // A View can have only one parent, so the cached tree is detached from its old container
        // before it is returned for reuse.
        if (rootView != null && activity == getActivity()) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
            return rootView;
        }

        rootView = inflater.inflate(R.layout.security_check, container, false);
        activity = this.getActivity();
        // The double-click guard is cleared only when a new tree is inflated, not when a cached
        // one is reused.
        iflag_start = 0;

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The application context is stored instead of the activity so that the static field and
        // the async tasks do not keep an activity alive.
        context = getActivity().getApplicationContext();

        getActivity().setTitle("Risks detection");

        // Must run here, not in onCreateView, because it looks views up through the activity,
        // which finds them only once the fragment's tree is attached.
        initFindView();

        IsWifiConnected iswifi = new IsWifiConnected();
        iswifi.setContext(context);

        // One-element array so the anonymous listener can flip the help toggle; 0 means results
        // are shown and 1 means help is shown.
        final int ihelp[] ={0};
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ihelp[0] == 0) {
                    ihelp[0] = 1;
                    sv_help.setVisibility(View.VISIBLE);
                    co_view.setVisibility(View.INVISIBLE);
                    helpInfo();
                }
                else {
                    ihelp[0] = 0;
                    sv_help.setVisibility(View.INVISIBLE);
                    co_view.setVisibility(View.VISIBLE);
                }
            }
        });

        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Once set, later taps return immediately until the run ends (resetStart).
                if (iflag_start == 1) // to prevent to double click
                    return;
                else
                    iflag_start = 1;

                //rem: only 5.0 need special permission for app usage
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    // perm_app records why the application check is skipped: -2 for a platform
                    // below 21, -1 when usage access is not granted; other values let
                    // NetworkProtection chain into ApplicationsProtection.
                    alertSdk();
                    perm_app = -2;
                }
                else if (!checkForPermission()) {
                    //alert perm usage-apps
                    alertPerm();
                    perm_app = -1;
                }
                else perm_app = 0;

                // This alert is shown on every run, because the network check deliberately
                // contacts listed hosts and may trigger the app's own threat detection.
                alertRunGeneratesThreatDetect();

                istart_stop = 0;
                icount_pass_get = 0;
                ic1 = 0;

                //#reset
                ihelp[0] = 0;
                pstart.setVisibility(View.VISIBLE);

                // A new task is created for every run because an AsyncTask instance can be
                // executed only once.
                NetworkProtection = new NetworkProtection();

                col1.setVisibility(View.INVISIBLE);
                col2.setVisibility(View.INVISIBLE);
                col3.setVisibility(View.INVISIBLE);

                pbar1.setProgress(0);
                pbar2.setProgress(0);
                pbar3.setProgress(0);

                recommend.setVisibility(View.INVISIBLE);

                // The malware check updates its own text, bar and verdict view (text1, pbar1,
                // col1), separate from the network check's pbar2 and col2.
                MalwareProtection malw_p = new MalwareProtection(context, text1, pbar1, col1);
                malw_p.execute();

                // On platforms 11 and later, execute() queues tasks on the shared serial executor,
                // so the thread pool lets the network check run alongside MalwareProtection
                // instead of waiting for it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    NetworkProtection.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    NetworkProtection.execute();
                }
            }
        });

        recommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //pass result
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                ProtectionRecommendations prot_rec = new ProtectionRecommendations();
                //bundle passing value to recommendation
                Bundle args = new Bundle();
                // The percentage is truncated, so 79.9 is passed as 79; the keys "percent" and
                // "perm" must match what ProtectionRecommendations reads.
                args.putInt("percent", (int) percent);
                args.putInt("perm", perm_app);
                prot_rec.setArguments(args);
                transaction.replace(R.id.content_frame, prot_rec);

                // Commit the transaction and add to the back stack so the user can navigate back
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
    }

    /**
     * Clears the double-click guard so that start is accepted again.
     */
    void resetStart() {
        iflag_start = 0;
    }

    private void helpInfo() {

        text_help.setText("The Security check is a function that provides a high level view of the risks " +
                "that users face when they face a mobile phone, a tablet, Android " +
                "embedded in an automobile or a TV.\n\n" +
                "Security check covers:\n" +
                "   o Threats: virus, botnets, spyware, ransomware, phishing, etc.\n" +
                "   o Network\n" +
                "   o Applications\n\n" +
                "The threat test verifies that the device has not established with a malicious server " +
                "without the user being aware of that connection. " +
                "The main risks are espionage and money based.\n\n" +
                "The network test allows if there are mobile or LAN measures that potect you against " +
                "the malicious activities. Those measures can consist of firewalls, anti-virus gateways, " +
                "Intrusion Prevention System, etc.\n\n" +
                "All start from the applications so it is key to stay on top of the applications and " +
                "services that are installed on your device.\n\n");

    }

    /**
     * Background network check: it tries an HTTP GET on each host in web, sorts each one as
     * answered or failed, and on completion grades the result and optionally starts the
     * application check.
     */
    private class NetworkProtection extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            // Fixes the host count at 15, overwriting the count initWeb left, so only web[0] to
            // web[14] are tried.
            icount = 15;
            istart_stop = 0;

            URL url = null;
            BufferedReader br = null;
            String line;

            // The loop stops early if the task is cancelled; a host that is skipped still advances
            // the index but adds to neither counter.
            while (istart_stop < icount && !(isCancelled())) {

                if (isCancelled())
                    return null;

                // these hosts are skipped
                if (web[istart_stop].contains("app4com.codecheckgroup") ||
                        web[istart_stop].contains("aolmailing.com")) {
                    istart_stop++;
                    continue;
                }
                try {
                    Log.i("WID", web[istart_stop]);
                    // The decrypted entries hold bare host names, so the scheme is added here.
                    url = new URL("http://"+web[istart_stop]);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // Each step checks for null because a failure in an earlier step leaves
                // urlConnection null and the remaining steps must then do nothing.
                HttpURLConnection urlConnection = null;
                if (url != null) {
                    try {
                        urlConnection = (HttpURLConnection) url.openConnection();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (urlConnection != null) {
                    try {
                        urlConnection.setRequestMethod("GET");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (urlConnection != null) {
                    //2500ms
                    urlConnection.setConnectTimeout(2500);
                    urlConnection.setReadTimeout(2500);
                }

                if (urlConnection != null) {
                    try {
                        urlConnection.connect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Reading the body is what decides the outcome: getInputStream throws IOException
                // on a refused connection, a timeout or an HTTP error status, and that lands in
                // the failure branch below.
                try {
                    if (urlConnection != null) {
                        br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    }

                    if (br != null) {
                        // A host counts as answered only if at least one line of body comes back;
                        // an empty body counts as a failure.
                        if ((line = br.readLine()) != null) {
                            icount_pass_get++;
                        } else {
                            ic1++;
                            if (istart_stop <= icount)
                                publishProgress();
                        }
                        br.close();
                    }

                    // Each host tried moves the bar at least one step, and an empty body moves it
                    // twice, because it also publishes in the branch above.
                    if (istart_stop <= icount)
                        publishProgress(); //progress bar

                } catch (IOException e) {
                    // Connection, timeout and HTTP-status failures all count as unanswered hosts.
                    ic1++;
                    if (istart_stop <= icount)
                        publishProgress();
                    e.printStackTrace();
                }
                istart_stop++;
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The bar restarts from 0 on every run, because prog is static and would otherwise
            // carry over from the last run.
            prog = 0;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread, so it may touch pbar2; each publish moves the bar forward by
            // exactly one.
            pbar2.setProgress(prog++);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Grades the result before the bar is forced to its final value and before deciding
            // whether to chain.
            stopUrl();

            pbar2.setProgress(50);

            // With no usage access or an old platform the run ends here: the spinner is hidden and
            // recommendations become available. Otherwise ApplicationsProtection receives the
            // spinner and the button so it can end the run itself.
            if(perm_app < 0) {
                pstart.setVisibility(View.INVISIBLE);
                recommend.setVisibility(View.VISIBLE);
                resetStart();
            }
            else {
                ApplicationsProtection app_p = new ApplicationsProtection(text3, pbar3, col3, recommend, pstart, activity);
                app_p.execute();
            }
        }
        @Override
        protected void onCancelled(){
            start.setVisibility(View.VISIBLE);
            super.onCancelled();
        }
        /**
         * Shows start again and grades the run. For example, 12 answered and 3 failed gives 100 -
         * 3/15*100 = 80, which is orange at level 3; 2 answered and 13 failed gives 13.3, which is
         * green at level 1.
         */
        void stopUrl() {

            start.setVisibility(View.VISIBLE);
            cancel(true);

            //show orange or green result
            percent = 100 - (((float)ic1/(float)(icount_pass_get+ic1)) * 100);

            //store data of url result
            ValueModule vm = new ValueModule();
            // The verdict has three levels: 50 or more is level 3 and 20 up to 50 is level 2, both
            // orange with "risk detected"; below 20 is level 1, green. ValueModule stores the
            // level together with the hosts tried and the failed ones.
            if (percent >= 50) {
                vm.setUrl(3, icount_pass_get + ic1, ic1);
                col2.setBackgroundResource(R.drawable.myresultorange);
                col2.setText("risk detected");
            }
            else if (percent >= 20 && percent < 50) {
                vm.setUrl(2, icount_pass_get + ic1, ic1);
                col2.setText("risk detected");
                col2.setBackgroundResource(R.drawable.myresultorange);
            }
            else {
                vm.setUrl(1, icount_pass_get + ic1, ic1);
                col2.setText("no risk detected");
                col2.setBackgroundResource(R.drawable.myresultgreen);
            }
            col2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Explains how to grant usage access; "yes" opens the system settings screen, and "no" only
     * closes the dialog, so perm_app stays -1 for this run.
     */
    private void alertPerm() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Permission for Applications Usage Stats")
                .setMessage("To get information about the applications installed you " +
                        "need the usage access permission.\n" +
                        "You have 2 ways to allow this permission:\n" +
                        "   1. Manual setting:\n" +
                        "       Click on NO and go to settings\n" +
                        "       settings->security->Apps with usage access\n" +
                        "   2. Click on YES\n" +
                        "Then select IP Security and click on the Off button.\n" +
                        "To get back to IP Security click two times on the back button.\nAre you ready?")
                .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        openSettings();
                    }
                })
                .setNegativeButton("no", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(R.drawable.ic_alert2)
                .show();
    }

    /**
     * Opens the usage-access settings screen when some activity can handle it; otherwise it tells
     * the user the manual path in a long toast.
     */
    private void openSettings(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
            if(intent == null)
                return;

            // Checked first because startActivity throws if no activity handles the intent, which
            // is possible on some builds.
            if (canPerformIntent(context, intent))
                startActivity(intent);
            else {
                Toast.makeText(context, "Your android version does not allow to go to settings " +
                        "from the applications. You need to go manually to:\n" +
                        "settings->security->Apps with usage access", Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(context, "Your android version does not allow to go to settings " +
                    "from the applications. You need to go manually to:\n" +
                    "settings->security->Apps with usage access", Toast.LENGTH_LONG).show();
        }
    }

    private void alertSdk() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Application risk test unsupported")
                .setMessage("We deeply apologize but your current Android version does not support " +
                        "the UsageStats API. You are currently running Android version " +
                        Build.VERSION.RELEASE + " and a minimum of Android version 5 " +
                        "is required.\n\nYou will get all the other tests information.")
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(R.drawable.ic_alert2)
                .show();
    }

    private void alertRunGeneratesThreatDetect() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Network Detection Risk")
                .setMessage("If you have Threat detection active or if you use the widget " +
                        "in threat detection mode, you will probably get an alert.\n" +
                        "\nThis is because the Network protection check simulates " +
                        "bad traffic that the Malware risk check will react on." +
                        "\n\nYou will find the new identified threats in the:\n" +
                        "Threats history function\n" )
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(R.drawable.ic_alert2)
                .show();
    }

    /**
     * True when at least one activity resolves the intent with MATCH_DEFAULT_ONLY, the same match
     * startActivity uses for implicit intents.
     */
    private static boolean canPerformIntent(Context context, Intent intent) {

        PackageManager mgr = context.getPackageManager();
        List<ResolveInfo> list = mgr.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Reads the app-op for usage stats for this app's own uid and package; only MODE_ALLOWED
     * counts as granted, so the default and ignored modes both return false. It is only called on
     * platforms 21 and later.
     */
    @SuppressLint("InlinedApi")
    private boolean checkForPermission() {
        AppOpsManager appOps = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getActivity().getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Binds every static view field from the activity's hierarchy; the listeners and both async
     * tasks rely on these references being set before start is tapped.
     */
    private void initFindView() {
        help = (ImageButton) getActivity().findViewById(R.id.malw_help);
        start = (ImageButton) getActivity().findViewById(R.id.malw_start);
        pstart = (ProgressBar) getActivity().findViewById(R.id.malw_pbar7);
        pbar1 = (ProgressBar) getActivity().findViewById(R.id.malw_pbar1);
        pbar2 = (ProgressBar) getActivity().findViewById(R.id.malw_pbar2);
        pbar3 = (ProgressBar) getActivity().findViewById(R.id.malw_pbar3);

        sv_help = (ScrollView) getActivity().findViewById(R.id.malw_sv_help);
        co_view = (ConstraintLayout) getActivity().findViewById(R.id.malw_co_view);

        col1 = (TextView) getActivity().findViewById(R.id.malw_col_risk);
        col2 = (TextView) getActivity().findViewById(R.id.malw_col_net);
        col3 = (TextView) getActivity().findViewById(R.id.malw_col_app);

        text1 = (TextView) getActivity().findViewById(R.id.malw_risk);
        text2 = (TextView) getActivity().findViewById(R.id.malw_net);
        text3 = (TextView) getActivity().findViewById(R.id.malw_app);
        text_help = (TextView) getActivity().findViewById(R.id.malw_help_txt);

        recommend = (Button) getActivity().findViewById(R.id.malw_rec);
    }
}

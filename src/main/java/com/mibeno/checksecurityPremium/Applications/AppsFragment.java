/*
 * Shows the installed applications with their usage and risk, based on usage statistics that need
 * the usage access permission and Android 5 or later. onActivityCreated checks the version and the
 * permission, builds a ListApp around the list view and progress bar, and starts an AppsGetInfo
 * task. The spinner starts further tasks for a chosen risk filter. A list click opens
 * AppsDetailsInfoFragment with the index that ListApp maps the row to. The send button emails the
 * text that setStrEmail stored. All state is static, so the root view, flags and views persist
 * across instances of this fragment.
 */
package com.mibeno.checksecurityPremium.Applications;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.Tools;
import com.mibeno.checksecurityPremium.ValueModule;

import java.util.List;

public class AppsFragment extends Fragment {

    private static ImageButton help, send;
    private static ProgressBar pbar;
    private static Spinner spinner;
    private static ListView list_apps;
    private static ScrollView sv_help;
    private static TextView txt_help;
    private static UsageStatsManager usageStatsManager;
    /**
     * str_email stays null until setStrEmail supplies the list text; email is the address read
     * from ValueModule.
     */
    private static String str_email = null, email;
    /**
     * Used only to map a clicked row to an application index; the list itself is loaded through
     * AppsGetInfo tasks.
     */
    private static ListApp listApp = new ListApp();
    private static ListApp applications;
    private static Context context;
    private static View rootView;
    /**
     * itemSelectedInList suppresses one spinner callback after a list click;
     * SecurityAppsHasStarted makes the first load run once for as long as the static field lives.
     */
    private static Boolean itemSelectedInList = false, SecurityAppsHasStarted = false;

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on each resume, so the prompt reappears if the user returns from settings
        // without granting usage access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!checkForPermission()) {
                alertPerm();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The cached root view is reused; it is first detached from its previous parent, since
        // Android throws if a view that already has a parent is added to another one.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } else {
// Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.app_fragment, container,
                    false);
        }
        return rootView;

    }

    /**
     * Stores the text the send button emails; until it is called the button only shows a toast.
     */
    void setStrEmail(String str) {
        str_email = str;
        return ;
    }
    @SuppressLint("WrongConstant")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is kept in a static field, so it does not hold a reference to a
        // particular activity.
        context = getActivity().getApplicationContext();

        // pbar is static and may still refer to a bar from an earlier instance, so it is hidden
        // before initFindView looks it up again.
        if (pbar != null) {
            pbar.setVisibility(View.INVISIBLE);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            alertSdk();
        } else {
            ValueModule vm = new ValueModule();
            email = vm.getEmail();

            initFindView();
            // "usagestats" is the value of Context.USAGE_STATS_SERVICE, which is why the
            // WrongConstant lint warning is suppressed.
            usageStatsManager =
                    (UsageStatsManager) getActivity().getSystemService("usagestats");
            applications = new ListApp(getActivity(), usageStatsManager,
                    list_apps, pbar);

            // A one-element array lets the anonymous click listener toggle this value, since a
            // captured local must be effectively final.
            final int[] ihelp = {0}; // help button
            // Index 0 is a prompt; the other entries map to filter numbers one lower, so "All" is
            // 0 and "Security risk" is 7.
            String[] items = new String[]{"Risk level?", "All", "Very low", "Low",
                    "Moderate", "High", "Very high", "Cost/spy risk", "Security risk"};
            ArrayAdapter adapter = new ArrayAdapter<>(context,
                    R.layout.spinner_item, items);
            spinner.setAdapter(adapter);

            // Without permission the user is prompted and nothing loads; with it, the first load
            // uses filter 0, the "All" entry.
            if (!checkForPermission()) {
                alertPerm();
            } else if (!SecurityAppsHasStarted) {
                SecurityAppsHasStarted = true;
                ListApp.AppsGetInfo appsGetInfo = new ListApp.AppsGetInfo(0);
                appsGetInfo.execute();
            }

// OnClickListener for help button
            help.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The same button toggles between the help text and the list, and helpInfo
                    // fills the text each time it is shown.
                    if (ihelp[0] == 0) {
                        ihelp[0] = 1;
                        sv_help.setVisibility(View.VISIBLE);
                        list_apps.setVisibility(View.INVISIBLE);
                        helpInfo();
                    } else {
                        ihelp[0] = 0;
                        sv_help.setVisibility(View.GONE);
                        list_apps.setVisibility(View.VISIBLE);
                    }
                }
            });

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                           int position, long id) {
                    // After a list click this callback is skipped once and the flag is cleared, so
                    // the current filter is not reloaded.
                    if (!itemSelectedInList) {
                        int pos = spinner.getSelectedItemPosition();
                        if (!checkForPermission()) {
                            alertPerm();
                        } else {
                            // Spinner index 3 ("Low") gives filter 2, while index 0, the prompt,
                            // gives -1 and starts no task.
                            if (--pos >= 0) { // pos=0 for Risk level
                                ListApp.AppsGetInfo appsGetInfo = new ListApp.AppsGetInfo(pos);
                                appsGetInfo.execute();
                            }
                        }
                    } else {
                        itemSelectedInList = false;
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                // do nothing
                }
            });

            send.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Tools tools = new Tools();
                    if (str_email == null) {
                        Toast.makeText(context, "Application list not available", Toast.LENGTH_LONG).show();
                    } else {
                        // The stored placeholder text counts as no address, so sendEmail receives
                        // null as the recipient.
                        if (email == null || email.equals("Email not set")) {
                            email = null;
                        }
                        tools.sendEmail(email, "Application list - " +
                                        tools.findSimpleDate(), str_email,
                                null);
                    }
                }
            });

            list_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    // Maps the displayed row to an application index; -1 means the application has
                    // no usage statistics.
                    int pos = listApp.getApp(position);
                    if (pos == -1) {
                        Toast.makeText(context,
                                "This application has never been used so there is no" +
                                        " usage statistics available.", Toast.LENGTH_LONG).show();
                    }
// Display application details
                    itemSelectedInList = true; // this prevents the onItemSelected
// to be triggered
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    AppsDetailsInfoFragment adif = new AppsDetailsInfoFragment();
                    Bundle args = new Bundle();
                    args.putInt("pos",pos);
                    adif.setArguments(args);
                    ft.replace(R.id.content_frame, adif);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
        }
    }

    /**
     * Asks the user to grant usage access; "yes" opens the usage access settings, and "no" just
     * dismisses the dialog.
     */
    private void alertPerm() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Permission for Applications Usage Stats")
                .setMessage("To get information about the applications installed you need the usage access permission.\nYou have 2 ways to allow this permission:\n   1. Manual setting:\n       Click on NO and go to settings\n       settings" +
                        "->security->Apps with usage access\n   2. Click on YES\n" +
                        "Then select IP Security and click on the Off button.\nTo get back to IP Security click two times on the back button.\nAre you ready?")
                .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openSettings();
                    }
                })
                .setNegativeButton("no", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(R.drawable.ic_alert2)
                .show();
    }

    /**
     * Shown instead of loading anything when the device runs below Android 5, since usage
     * statistics are unavailable there.
     */
    private void alertSdk() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Unsupported Version")
                .setMessage("We deeply apologize but your current Android " +
                        "version does not support the UsageStats API. You are " +
                        "currently running Android version " + Build.VERSION.RELEASE +
                        " and a minimum of Android version 5 is required.")
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setIcon(R.drawable.ic_alert2)
                .show();
    }

    /**
     * Opens the usage access settings screen when an activity can handle it, and otherwise tells
     * the user the manual path.
     */
    private void openSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent i = new
                    Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            if (i != null) {
                if (canPerformIntent(context, i))
                    startActivity(i);
                else
                    Toast.makeText(context,
                            "Your android version does not allow to go to settings from the applications. You need to go manually to:\n" +
                                    "settings->security->Apps with usage access", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context,
                    "Your android version does not allow to go to settings from the applications. You need to go manually to:\n" +
                            "settings->security->Apps with usage access", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when at least one activity resolves the intent with the default category, so
     * startActivity will not fail for lack of a handler.
     */
    private static boolean canPerformIntent(Context context, Intent intent) {
        PackageManager mgr = context.getPackageManager();
        List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 0);
    }

    @SuppressLint("InlinedApi")
    private boolean checkForPermission() {
        AppOpsManager appOps = (AppOpsManager) getActivity().getSystemService(
                Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getActivity().getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * The numbered colors in this legend follow the codes 1 to 5 that AppsAdapter turns into row
     * colors.
     */
    private void helpInfo() {
        txt_help
                .setText("When it comes to security, it all boils down to the applications. "
                        + "If you see malicious traffic detected on IP Tools and Security, it will come from a process running on your device.\n\n"
                        + "Some security vendors use a rudimentary application inspection technique.\n"
                        + "They look for data files in the folder where the application has been installed and search for malicious URLs.\n"
                        + "The first URL found, they present to the user their finding: a malicious application.\n\n"
                        + "There are two fundamentals issues with this approach:\n"
                        + "   1. It presents a wrong assessment: for example IP Tools and Security will be considered as a malicious application because we manage dozens of thousands URLs of fraudulent sites to detect malicious attacks. It is an easy path for the security vendor to present some results to the user but it is false.\n"
                        + "   2. Hackers know those naive techniques so they workaround them by hiding or encrypting the data they use.\n\n"
                        + "This is why monitoring the traffic for threat detections is important. It is also important to assess the permissions allowed to applications.\n\n"
                        + "An application that has access to your contacts, calendar, photos etc. is by nature unsafe unless it is a well known application for which you know that the vendor takes security very seriously.\n"
                        + "You should also be concerned by applications having the permissions to place a phone call, to send SMS/MMS, record audio etc. without leaving fingerprints.\n\n"
                        + "From Android version 7 and beyond (unless you have a rooted device) Android prevents, for security reasons, applications from doing advanced checks such as associating IP traffic with processes.\n\n"
                        + "It is important to keep the applications (and services) to a minimum. This module will help you to understand which applications you can uninstall and the permissions allowed.\n\n"
                        + "The color code associated with the applications' list corresponds to the last time the application was used:\n"
                        + "     1. Green: less than 7 days\n"
                        + "     2. Yellow: less than a month\n"
                        + "     3. Orange: less than 3 months\n"
                        + "     4. Red: more than 3 months\n"
                        + "     5. Gray: never used this year or last year\n");
    }

    /**
     * Looked up through the activity, so this must run after the fragment's view is attached; the
     * results replace the shared static references.
     */
    private void initFindView() {
        help = (ImageButton) getActivity().findViewById(R.id.apps_help);
        send = (ImageButton) getActivity().findViewById(R.id.apps_send);
        list_apps = (ListView) getActivity().findViewById(R.id.apps_list);
        pbar = (ProgressBar) getActivity().findViewById(R.id.apps_pbar);
        sv_help = (ScrollView) getActivity()
                .findViewById(R.id.apps_svhelp);
        txt_help = (TextView) getActivity()
                .findViewById(R.id.apps_help_text);
        spinner = (Spinner) getActivity().findViewById(R.id.apps_spin);
    }

}

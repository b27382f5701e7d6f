/*
 * Shows installed applications filtered by a risk level chosen in a spinner, using the usage-stats
 * service on Android 5 and later. onActivityCreated wires everything: it looks up the views,
 * builds a ListApp around the UsageStatsManager, list and progress bar, and starts a background
 * AppsGetInfo load. Each later spinner choice re-runs that load with another risk index, but only
 * after usage access is confirmed. Tapping a row swaps in AppsDetailsInfoFragment, and the send
 * button mails the text handed in through setStrEmail. Views and state live in static fields, so
 * every instance of this fragment shares them and they outlive a single instance.
 */
package com.mibeno.checksecurityPremium.ApplicationsByRisks;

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
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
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

public class AppsFragment extends Fragment {

    private static UsageStatsManager usageStatsManager;
    private static ListApp applications;
    /**
     * A separate, statically created ListApp used only to map list row positions to app indexes,
     * while applications is rebuilt on every onActivityCreated.
     */
    private static ListApp listApp = new ListApp();
    /**
     * Stays null until setStrEmail supplies text, and the send button refuses to mail anything
     * while it is null.
     */
    private static String str_email;
    private static String email;
    /**
     * Set by onRequestPermissionsResult: 100 when the permission is granted, 1 when it is denied.
     */
    private static int istart;
    /**
     * Cached across instances so that devices below API 26 reuse the same inflated layout.
     */
    private static View rootView;
    private static Context context;

    private static ImageButton help;
    private static ImageButton send;
    private static ProgressBar pbar;
    private static ScrollView sv_help;
    private static TextView txt_help;
    private static Spinner spinner;
    private static ListView list_apps;

    /**
     * When true, the next spinner selection callback is swallowed once and the flag is reset.
     */
    private static Boolean itemSelectedInList = false;
    /**
     * Static, so the initial load runs only once per process, not once per fragment creation.
     */
    private static Boolean securityAppsHasStarted = false;

    @Override
    public void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Below API 26 the earlier view is reused, but it must first be detached from its old
        // parent, because a View can have only one parent and adding it again would throw. From 26
        // on, a fresh view is inflated each time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (rootView != null) {
                if (rootView.getParent() != null)
                    ((ViewGroup) rootView.getParent()).removeView(rootView);

                return rootView;
            }
        }

        rootView = inflater.inflate(R.layout.app_fragment, container, false);

        return rootView;
    }

    @Override
    @SuppressLint("WrongConstant")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is kept in a static field instead of the activity, and is used
        // for toasts and the spinner adapter.
        context = getActivity().getApplicationContext();
        // pbar still refers to the previous instance's progress bar here, since initFindView has
        // not run yet, and it is null on the very first creation.
        if (pbar != null) {
            pbar.setVisibility(View.INVISIBLE);
        }

        // Below API 21 only the alert is shown and no listeners are attached, so the screen stays
        // inert.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            alertSdk();
            return;
        }

        @SuppressLint("StaticFieldLeak") ValueModule vm = new ValueModule();
        email = vm.getEmail();

        getActivity().setTitle("Apps by risks");
        // This must run before the ListApp constructor and the listeners below, because they read
        // spinner, list_apps and pbar.
        initFindView();

        usageStatsManager = (UsageStatsManager) getActivity().getSystemService(Context.USAGE_STATS_SERVICE);
        applications = new ListApp(getActivity(), usageStatsManager, list_apps, pbar);

        // A one-element array lets the anonymous listener change a local that must be effectively
        // final: 0 means the list is shown, 1 means help is shown. It resets to 0 on every
        // onActivityCreated.
        final int helpState[] = {0};

        //Populating spinner (risks)
        String risks[] = {"Risk level?", "All", "Very low", "Low", "Moderate", "High", "Very high", "Cost/spy risk", "Security risk"};

        // Spinner positions run one ahead of the load index: position 0 is the prompt, "All" at 1
        // becomes index 0, and "Security risk" at 8 becomes index 7.
        ArrayAdapter<String> spinArrayAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, risks);
        spinner.setAdapter(spinArrayAdapter);

        // The first load uses index 0, the same as choosing "All"; later creations rely on the
        // spinner callback instead.
        if (!securityAppsHasStarted) {
            securityAppsHasStarted = true;
            new ListApp.AppsGetInfo(0).execute();
        }


        help.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (helpState[0] == 0) {
                    helpState[0] = 1;
                    sv_help.setVisibility(View.VISIBLE);
                    list_apps.setVisibility(View.INVISIBLE);
                    helpInfo();
                } else {
                    helpState[0] = 0;
                    sv_help.setVisibility(View.GONE);
                    list_apps.setVisibility(View.VISIBLE);

                }
            }
        });

        //SELECT RISK (spinner)
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {
                // Set just before the details fragment opens, so the first selection callback
                // after returning does not trigger a permission check or a reload.
                if (itemSelectedInList) {
                    itemSelectedInList = false;
                    return;
                }
                int item = spinner.getSelectedItemPosition();
                // Checked on every selection, including the prompt; without usage access a dialog
                // explains how to grant it and nothing is loaded.
                if (!checkForPermission()) {
                    alertPerm();
                    return;
                }
                // For example, selecting "High" at position 5 loads index 4, while the prompt at
                // position 0 gives -1 and returns.
                item--;
                if (item < 0) return;
                new ListApp.AppsGetInfo(item).execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });


        //SEND EMAIL
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Tools tool = new Tools();

                // Guards against sending before any list text has been supplied through
                // setStrEmail.
                if (str_email == null) {
                    Toast.makeText(context, "Application list not available", Toast.LENGTH_LONG).show();
                    return;
                }

                // The placeholder "Email not set" is treated like a missing address, so sendEmail
                // receives null as the recipient.
                if (email == null || email.equals("Email not set")) email = null;
                tool.sendEmail(email, "Application list - " + tool.findSimpleDate(), str_email, null);
            }
        });

        //ENTER DETAILS OF USAGE STATS
        list_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {


                // A result of -1 only shows the toast; the details fragment still opens and
                // receives -1 as "pos".
                int app = listApp.getApp(position);
                if (app == -1) {
                    Toast.makeText(context, "This application has never been used so there is no usage statistics available.", Toast.LENGTH_LONG).show();
                }
                itemSelectedInList = true;
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Fragment fragment = new AppsDetailsInfoFragment();
                Bundle args = new Bundle();
                args.putInt("pos", app);
                fragment.setArguments(args);

                transaction.replace(R.id.content_frame, fragment);
                // Adding to the back stack lets the back button return to this list.
                transaction.addToBackStack(null);

                // Commit the transaction
                transaction.commit();

            }
        });


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 100 is handled; any other code leaves istart unchanged.
        if (requestCode != 100) {
            return;
        }
        // An empty grantResults, as when the request is cancelled, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            istart = 100;
        } else {
            istart = 1;
        }
    }


    private void alertPerm() {

        // "yes" opens the usage access settings screen, and "no" just closes the dialog.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity()).setTitle("Permission for Applications Usage Stats").
                setMessage("To get information about the applications installed you need the usage access permission.\n" +

                        "You have 2 ways to allow this permission:\n" +
                        "   1. Manual setting:\n" +
                        "       Click on NO and go to settings\n" +
                        "       settings->security->Apps with usage access\n" +
                        "   2. Click on YES\n" +
                        "Then select IP Security and click on the Off button.\n" +
                        "To get back to IP Security click two times on the back button.\n" +
                        "Are you ready?")
                .setPositiveButton("yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openSettings();
                    }
                })
                .setNegativeButton("no", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(R.drawable.ic_alert2);

        alertDialog.show();

    }

    private void alertSdk() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity()).setTitle("Unsupported Version").
                setMessage("We deeply apologize but your current Android version does not support the UsageStats API. You are currently running Android version " + Build.VERSION.RELEASE + " and a minimum of Android version 5 is required.")
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(R.drawable.ic_alert2);

        alertDialog.show();

    }

    private void openSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            if (intent == null) return;

            // Some devices have no activity for this action, so the intent is checked before
            // starting it to avoid an ActivityNotFoundException, with a toast giving the manual
            // path instead.
            if (canPerformIntent(getActivity(), intent)) {
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), "Your android version does not allow to go to settings from the applications. You need to go manually to:\nsettings->security->Apps with usage access", Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(getActivity(), "Your android version does not allow to go to settings from the applications. You need to go manually to:\nsettings->security->Apps with usage access", Toast.LENGTH_LONG).show();
        }


    }

    private static boolean canPerformIntent(Context context, Intent intent) {
        if (context == null) return false;
        // True when at least one activity resolves the intent with the default category; a null
        // context gives false.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    @SuppressLint("InlinedApi")
    private boolean checkForPermission() {
        AppOpsManager appOps = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getActivity().getPackageName());
        // Only MODE_ALLOWED counts as granted, so MODE_DEFAULT and MODE_IGNORED both return false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Writes a static field, so the value is shared by every instance and survives the fragment
     * being recreated.
     */
    void setStrEmail(String str_email) {
        AppsFragment.str_email = str_email;
    }

    private void helpInfo() {

        txt_help.setText(
                "When it comes to security, it all boils down to the applications. " +
                        "If you see malicious traffic detected on IP Tools and Security, it will come from a process running on your device.\n\n" +
                        "So it is important to assess the permissions allowed to applications.\n\n" +

                        "An application that has access to your contacts, calendar, photos etc. is by nature unsafe " +
                        "unless it is a well known application for which you know that the vendor takes security very seriously.\n" +
                        "You should also be concerned by applications having the permissions to place a phone call, to send SMS/MMS, " +
                        "record audio etc. without leaving fingerprints.\n\n" +

                        "From Android version 7 and beyond (unless you have a rooted device) Android prevents, for security reasons, " +
                        "applications from doing advanced checks such as associating IP traffic with processes.\n\n" +

                        "It is important to keep the applications (and services) to a minimum. " +
                        "This module will help you to understand which applications you can uninstall and the permissions allowed.\n\n" +

                        "The color code associated with the applications' list corresponds to the last time the application was used:\n" +
                        "     1. Green: less than 7 days\n" +
                        "     2. Yellow: less than a month\n" +
                        "     3. Orange: less than 3 months\n" +
                        "     4. Red: more than 3 months\n" +
                        "     5. Gray: never used this year or last year\n");


    }

    private void initFindView() {

        // The views are found through the activity rather than rootView, which works because by
        // onActivityCreated the layout is attached to the activity's hierarchy.
        help = getActivity().findViewById(R.id.apps_help);
        send = getActivity().findViewById(R.id.apps_send);

        list_apps = getActivity().findViewById(R.id.apps_list);
        pbar = getActivity().findViewById(R.id.apps_pbar);

        sv_help = getActivity().findViewById(R.id.apps_svhelp);
        txt_help = getActivity().findViewById(R.id.apps_help_text);

        spinner = getActivity().findViewById(R.id.apps_spin);

    }
}

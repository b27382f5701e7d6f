/*
 * Shows how many installed applications fall under each permission category, once the app holds
 * usage access. onActivityCreated drives everything: it rejects releases below Lollipop, checks
 * usage access through AppOpsManager, looks up the views, and, when access is granted, starts a
 * ListAppByPerm with the list view and progress bar to fill the list. The help button switches
 * between the help text and the list, refresh runs the load again, and tapping a row opens
 * ShowAppsByPerm for that position. All view references and flags are static, so they outlive a
 * single fragment instance and are shared by every instance.
 */
package com.mibeno.checksecurityPremium.ApplicationsByPermissions;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.R;

import java.util.List;

/**
 *  Applications by permissions Fragment
 */

public class AppsByPermFragment extends Fragment {

    private static boolean callFromSpyFragment = false;
    private static Activity activity;
    private static Context context;
    private static View rootView;

    private static ListView list_apps;
    private static ProgressBar pbar;

    private static ScrollView sv_help;
    private static ImageButton refresh;
    private static ImageButton help;
    private static TextView txt_help;
    /**
     * Start flag: 100 means usage access was found granted and a load is still due, and
     * onActivityCreated resets it to 1 once the load starts. Because it is static, a value left by
     * an earlier instance carries over.
     */
    private static int istart;
    private static ListAppByPerm appByPerm;

    private static UsageStatsManager usageStatsManager;

    public AppsByPermFragment() {
    }

    /**
     * Stores the Activity in the static field and sets callFromSpyFragment; instances that the
     * system re-creates go through the empty constructor, which sets neither.
     */
    @SuppressLint("ValidFragment")
    public AppsByPermFragment(Activity a) {

        super();
        activity = a;
        callFromSpyFragment = true;
    }

    private static Boolean cameraInUse = false;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Below API 26 the inflated view is cached in the static rootView and handed back again.
        // It is first detached from its previous parent, because a view that still has a parent
        // cannot be added to the new container.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            if (rootView != null) {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                if (parent != null) {
                    parent.removeView(rootView);
                }
                return rootView;
            }
        }

        rootView = inflater.inflate(R.layout.app_byperm_level0, container, false);
        return rootView;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity().getApplicationContext();

        getActivity().setTitle("Apps by perms");

        // Hides a progress bar left by a previous instance before the views are looked up again;
        // on the very first run pbar is still null.
        if (pbar != null) pbar.setVisibility(View.INVISIBLE);
        // The usage-stats service needs Lollipop, so older releases get only an explanatory
        // dialog, and no views or listeners are wired.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            alertSdk();
            return;
        }
        // Without usage access, the dialog offers the settings screen and istart is left
        // unchanged, so this call starts no load; the listeners below are still installed, so
        // refresh can retry later.
        if (!checkForPermission()) {
            alertPerm();
        } else {
            istart = 100;
        }

        // Must run before the listeners and the load, because they use the view fields it fills.
        initFindView();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            usageStatsManager = (UsageStatsManager) getActivity().getSystemService(Context.USAGE_STATS_SERVICE);
        }
        // Consumes the pending-load flag: istart 100 becomes 1 and one ListAppByPerm is executed.
        // A later call that finds istart still at 1 starts no automatic load.
        if (istart == 100) {
            istart = 1;
            appByPerm = new ListAppByPerm(getActivity(), usageStatsManager, list_apps, pbar);
            appByPerm.execute();
        }
        // A one-element array lets the anonymous listener change the toggle state, since a plain
        // local would have to be effectively final. 0 means the list is showing, 1 means the help
        // is showing.
        final int[] ihelp = {0};
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Access can be revoked in settings at any time, so it is checked again on every
                // refresh before a new ListAppByPerm is created.
                if (!checkForPermission()) {
                    Toast.makeText(getActivity(), "Permission to get applications usage not granted", Toast.LENGTH_SHORT).show();
                    alertPerm();
                    return;
                }
                appByPerm = new ListAppByPerm(getActivity(), usageStatsManager, list_apps, pbar);
                appByPerm.execute();
            }
        });

        list_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the tapped row index as "pos" to ShowAppsByPerm, replaces content_frame,
                // and adds the change to the back stack so Back returns to this list.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                ShowAppsByPerm frag = new ShowAppsByPerm();
                Bundle args = new Bundle();
                args.putInt("pos", position);
                frag.setArguments(args);
                transaction.replace(R.id.content_frame, frag);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        return;
    }

    private void alertPerm() {
        new AlertDialog.Builder(getActivity()).setTitle("Permission for Applications Usage Stats")
                .setMessage("To get information about the applications installed you need the usage access permission.\nYou have 2 ways to allow this permission:\n   1. Manual setting:\n       Click on NO and go to settings\n       settings->security->Apps with usage access\n   2. Click on YES\nThen select IP Security and click on the Off button.\nTo get back to IP Security click two times on the back button.\nAre you ready?").
                setPositiveButton("yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openSettings();
                    }
                }).setNegativeButton("no", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setIcon(R.drawable.ic_alert2).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 100 is handled. A grant sets istart to 100 so the next
        // onActivityCreated starts the load; a denial sets it to 1 and shows a toast.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                istart = 100;
            } else {
                istart = 1;
                Toast.makeText(context, "Permissions not granted", Toast.LENGTH_LONG).show();
            }
            return;
        }
    }


    private void alertSdk() {
        new AlertDialog.Builder(getActivity()).setTitle("Unsupported Version").setMessage("We deeply apologize but your current Android version does not support the UsageStats API. You are currently running Android version " + android.os.Build.VERSION.RELEASE + " and a minimum of Android version 5 is required.").setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setIcon(R.drawable.ic_alert2).show();

    }

    /**
     * Opens the usage-access settings screen only when an activity can handle that action;
     * otherwise, and below API 21, a toast gives the manual path instead.
     */
    private void openSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            if (intent == null) return;

            if (canPerformIntent(context, intent)) {
                startActivity(intent);
            } else {
                Toast.makeText(context, "Your android version does not allow to go to settings from the applications. You need to go manually to:\nsettings->security->Apps with usage access", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, "Your android version does not allow to go to settings from the applications. You need to go manually to:\nsettings->security->Apps with usage access", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Returns true when at least one activity matches the intent under MATCH_DEFAULT_ONLY, so
     * startActivity has a target to open.
     */
    private static boolean canPerformIntent(Context context, Intent aIntent) {
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> infos = packageManager.queryIntentActivities(aIntent, PackageManager.MATCH_DEFAULT_ONLY);

        return infos.size() > 0;
    }

    /**
     * Asks AppOpsManager whether this uid and package may read usage stats. If the service is
     * missing, mode falls back to 0, which equals MODE_ALLOWED, so that case counts as granted.
     */
    @SuppressLint("InlinedApi")
    private boolean checkForPermission() {
        AppOpsManager appOps = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
        int mode;
        if (appOps != null) {
            mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getActivity().getPackageName());
        } else mode = 0;
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    private void helpInfo() {
        String help = "When it comes to security, it all boils down to the applications. If you see malicious traffic detected on IP Tools and Security, it will come from a process running on your device.\n\n" +
                "So it is important to assess the permissions allowed to applications.\n\n" +
                "An application that has access to your contacts, calendar, photos etc. is by nature unsafe unless it is a well known application for which you know that the vendor takes security very seriously.\n" +
                "You should also be concerned by applications having the permissions to place a phone call, to send SMS/MMS, record audio etc. without leaving fingerprints.\n\n" +
                "From Android version 7 and beyond (unless you have a rooted device) Android prevents, for security reasons, applications from doing advanced checks such as associating IP traffic with processes.\n\n" +
                "It is important to keep the applications (and services) to a minimum. This module will help you to understand which applications you can uninstall and the permissions allowed.\n\n";
        txt_help.setText(help);
    }

    /**
     * Looks the views up through the Activity rather than through rootView, so the fragment's
     * layout must already be attached, as it is by the time onActivityCreated runs.
     */
    private void initFindView() {
        help = (ImageButton) getActivity().findViewById(R.id.appsearch_back);
        refresh = (ImageButton) getActivity().findViewById(R.id.spy_start);
        list_apps = (ListView) getActivity().findViewById(R.id.appsearch_list);
        pbar = (ProgressBar) getActivity().findViewById(R.id.appsearch_pbar);
        sv_help = (ScrollView) getActivity().findViewById(R.id.appsearch_svhelp);
        txt_help = (TextView) getActivity().findViewById(R.id.appsearch_help_text);
    }

}

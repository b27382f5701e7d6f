/*
 * Shows the details of one application picked from the list: its icon, name, package, usage dates,
 * total foreground time and the permissions it requests. The "pos" argument is read in
 * onCreateView, and onActivityCreated then looks up the views and fills them from the ListApp
 * entry at that position. getPermInfo builds the permission rows, with hasPermission supplying the
 * names. Static fields hold the views and the permission arrays, so every instance shares them and
 * each one resets the counter before filling.
 */
package com.mibeno.checksecurityPremium.Applications;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.Tools;
import com.mibeno.checksecurityPremium.ValueModule;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class AppsDetailsInfoFragment extends Fragment {
    private static TextView title, name, pkg, used, first, fg, perm;
    private static ImageButton help, settings, back;
    private static AppsPermAdapter appsPermAdapter;
    private static ListView permList;
    /**
     * Upper bound on how many permission names fit in permName; getPermInfo stops filling once it
     * is reached.
     */
    private static int MAXPERM = 200;
    /**
     * Holds the short permission names in the same order as the rows of permItemList, so a clicked
     * row index picks its name.
     */
    private static String[] permName = new String[MAXPERM];
    private static List<AppsPermItem> permItemList;
    private static AppsPermItem appsPermItem;
    private static AppsPermInfo permInfo = new AppsPermInfo();
    private static ImageView icon;
    private static String packageRealName;
    /**
     * Counts the rows stored in permName, or is -1 when only the placeholder row is shown.
     */
    private static int count_perm = 0;
    private static int position;

    public AppsDetailsInfoFragment() {
        // The counter is static, so each new instance restarts it at zero; otherwise permName
        // would be filled from a stale index.
        count_perm = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Supplied by AppsFragment's list click, and it may be -1 for an application with no usage
        // statistics.
        position = getArguments().getInt("pos");

// Inflate the layout for this fragment
        return inflater.inflate(R.layout.app_details_fragment, container,
                false);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reset again because the same instance can reach this callback more than once, such as on
        // return from the back stack.
        count_perm = 0;

        // Views are found through the activity, so this must run after the fragment's layout is
        // attached, which is why it sits here and not in onCreateView.
        initFindView();
        ListApp listApp = new ListApp();
        UsageStatsWrapper fin = listApp.getAppdata(position);
        if (fin == null) {
            Toast.makeText(getActivity(),
                    "Error - the applications list cannot be retrieved. Contact the dev team through Settings.",
                    Toast.LENGTH_LONG).show();
        } else {

// Get date format
            ValueModule vm = new ValueModule();
            String date_format = vm.getDate_format();
            Tools tools = new Tools(getActivity());
            String year = tools.getLastYear();
            String s = "Application Usage Since " + year;
            title.setText(s);

            icon.setImageDrawable(fin.getAppIcon());
            name.setText(fin.getAppName());
            // The unaltered package name is kept for the package manager query and the settings
            // intent; only the displayed copy below is rewritten.
            packageRealName = fin.getUsageStats().getPackageName();
            String packageName = packageRealName;
            if (s == null) {
                packageName = "unknown";
            } else {
                // Certain substrings of the package name are replaced before it is displayed.
                if (packageName.contains("jane_doe")) {
                    packageName = packageName.replaceAll("jane_doe",
                            "example_corp");
                }
                if (packageName.contains("jdoe")) {
                    packageName = packageName.replaceAll("jdoe", "example_corp");
                }
                // The longer premium token must be replaced before its shorter prefix; otherwise
                // the prefix rule would match first and leave the premium suffix behind.
                if (packageName.contains("checksecurityPremium")) {
                    packageName = packageName.replaceAll("checksecurityPremium",
                            "ip_security_premium");
                }
                if (packageName.contains("checksecurity")) {
                    packageName = packageName.replaceAll("checksecurity", "ip_security");
                }
                if (packageName.contains("passwordmanagement_premium")) {
                    packageName = packageName.replaceAll("passwordmanagement_premium",
                            "webpass_premium");
                }
                if (packageName.contains("passwordmanagement")) {
                    packageName = packageName.replaceAll("passwordmanagement", "webpass");
                }
            }
            pkg.setText(packageName);
            String lasttime = tools.findSimpleDate(fin.getUsageStats().getLastTimeUsed(), date_format);
            // A last-used timestamp of zero formats into the epoch year, which is taken to mean
            // the application was never used.
            if (lasttime.contains("-1970-")) {
                used.setText("never used since " + year);
            }
            else {
                used.setText(lasttime);
            }
            // With no usage, the first-seen and foreground fields are cleared rather than showing
            // epoch-based values.
            if (lasttime.contains("-1970-")) {
                first.setText("");
                fg.setText("");
            }
            else {
                long l = fin.getUsageStats().getFirstTimeStamp();
                s = tools.findSimpleDate(l, date_format);
                first.setText(s);
                l = fin.getUsageStats().getTotalTimeInForeground() / 60000;   // a duration, in minutes
                // Splits minutes into days, hours and minutes: 1501 minutes gives 1501/1440 = 1
                // day, 1501/60 % 24 = 1 hour and 1501 % 60 = 1 minute, shown as "01-01:01".
                s = String.format("%02d-%02d:%02d", l / 1440, l / 60 % 24, l % 60);
                fg.setText(s + " (days-hours:minutes)");
            }
            getPermInfo();

//OnClick listner of settings button
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPermissionSettings(getActivity());
                }
            });

            permList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    // A value of -1 means the only row is the placeholder, so there is no
                    // permission name to open.
                    if (count_perm == -1)
// No perm asked
// Do not exit because the user can still use the settings button
                    {

                } else {
// Go to a new fragment showing the details of the permission
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    AppsHelpPermFragment ahp = new AppsHelpPermFragment();
                    Bundle args = new Bundle();
                    // The row index is valid here because permName and the adapter rows are filled
                    // in the same order.
                    args.putString("perm",permName[position]);
                    ahp.setArguments(args);
                    ft.replace(R.id.content_frame, ahp);
                    ft.addToBackStack(null);
                    ft.commit();
                }
                }
            });

                back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pops the top back stack entry at once, returning to the applications list.
                    getActivity().getFragmentManager().popBackStackImmediate(null, 0);
                }
            });
            }
        }

    /**
     * Returns the permissions the displayed package requests, or null when it requests none or the
     * package lookup throws.
     */
    String[] hasPermission() {
        try {
            String myPackage = getActivity().getPackageName();
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(packageRealName,
                    PackageManager.GET_PERMISSIONS);
            if (pInfo.requestedPermissions != null) {
                return pInfo.requestedPermissions;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void openPermissionSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageRealName));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The settings screen is started as a new task, showing the system details page for this
        // package, where its permissions can be changed.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Fills the permission list for packageRealName, so it must run after that field is set in
     * onActivityCreated.
     */
    private void getPermInfo() {
        int risk;
        permItemList = new ArrayList<>();
        appsPermAdapter = new AppsPermAdapter(getActivity(), permItemList);
        String[] txtPerm = hasPermission();
        // A null or empty result gives one placeholder row, and count_perm is set to -1 so clicks
        // on that row are ignored.
        if (txtPerm == null || txtPerm.length == 0) {
            appsPermItem = new AppsPermItem();
            appsPermItem.setNamePerm("No permissions requested");
            permItemList.add(appsPermItem);
            permList.setAdapter(appsPermAdapter);
            appsPermAdapter.notifyDataSetChanged();
            count_perm = -1;
        } else {
            for (String arrStr1 : txtPerm) {
                // Only names with exactly three dot-separated parts are kept, and only the last
                // part is stored: "android.permission.SEND_SMS" gives "SEND_SMS", while a
                // four-part name is skipped.
                StringTokenizer tokens = new StringTokenizer(arrStr1, ".");
                if (tokens.countTokens() != 3)
                    continue;
                String st = tokens.nextToken(); // android
                st = tokens.nextToken(); // permission
                st = tokens.nextToken(); // SEND_SMS
                // Stops at the array bound; rows added before this point stay in the list.
                if (count_perm >= MAXPERM) {
                    Toast.makeText(getActivity(),
                            "You have more than " + MAXPERM
                                    + " permissions for this application. This is way too many. You should uninstall it!!!",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The post-increment stores at the current index and then advances, which keeps
                // permName aligned with the row just added.
                permName[count_perm++] = st;
                appsPermItem = new AppsPermItem();
                appsPermItem.setNamePerm(st);
                risk = permInfo.calculateRisk(st);
                appsPermItem.setRisk(risk);
                permItemList.add(appsPermItem);
                permList.setAdapter(appsPermAdapter);
                appsPermAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Results go into static fields, so each lookup overwrites the references of any earlier
     * instance.
     */
    private void initFindView() {
        back = (ImageButton) getActivity().findViewById(R.id.appd_back);
        settings = (ImageButton) getActivity().findViewById(R.id.appd_setting);
        title = (TextView) getActivity().findViewById(R.id.appd_title);
        icon = (ImageView) getActivity().findViewById(R.id.appd_icon);
        name = (TextView) getActivity().findViewById(R.id.appd_name);
        pkg = (TextView) getActivity().findViewById(R.id.appd_pkg);
        used = (TextView) getActivity().findViewById(R.id.appd_used);
        first = (TextView) getActivity().findViewById(R.id.appd_first);
        fg = (TextView) getActivity().findViewById(R.id.appd_fg);
        permList = (ListView) getActivity().findViewById(R.id.appd_listperm);
    }

}

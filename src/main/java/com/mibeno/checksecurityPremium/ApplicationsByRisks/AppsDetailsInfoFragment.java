/*
 * Shows one app's details: icon, name, a display form of its package name, when it was last and
 * first used, its time in the foreground and its requested permissions with their risk.
 * onActivityCreated gets the app's usage record from ListApp by the position in the arguments,
 * fills the views, then calls getPermInfo, which asks PackageManager for the permissions through
 * hasPermission. All fields are static, so the state is shared by every instance. count_perm is
 * reset in the constructor and at setup, and it is set to -1 when only the placeholder row is
 * shown.
 */
package com.mibeno.checksecurityPremium.ApplicationsByRisks;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.Applications.AppsPermItem;
import com.mibeno.checksecurityPremium.Applications.UsageStatsWrapper;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.Tools;
import com.mibeno.checksecurityPremium.ValueModule;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

//Display the application's information.
public class AppsDetailsInfoFragment extends Fragment {

    private static int position; //from the arguments
    private static ImageButton back, settings;
    private static TextView title, name, pkg, used, first, fg;
    private static ImageView icon;
    private static List <AppsPermItem> permItemList; //permissions for this application
    private static AppsPermAdapter appsPermAdapter; //permissions for this application
    private static ListView permList; //manage list view
    private static ImageButton help;
    private static TextView perm;
    /**
     * Number of short names stored in permName, or -1 when the list shows only the "No permissions
     * requested" row.
     */
    private static int count_perm = 0;
    /**
     * Capacity of permName. getPermInfo stops adding rows once this many names are stored.
     */
    private static int MAXPERM = 200;
    private static String [] permName = new String [MAXPERM];
    private static AppsPermInfo permInfo = new AppsPermInfo();
    private static AppsPermItem appsPermItem; //the permissions
    private static String packageRealName;

    public AppsDetailsInfoFragment() {
        // Reset here as well as in onActivityCreated because the static count would otherwise
        // carry over from the previous app.
        count_perm = 0;
    } //AppsDetailsInfoFragment

    //called when the fragment is displayed
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //the arguments passed to the fragment
        Bundle bundle = this.getArguments();
        position = bundle.getInt("pos");
        return inflater.inflate(R.layout.app_details_fragment, container, false);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        count_perm = 0;
        initFindView();

        String minTime;
        ListApp listApp = new ListApp();
        // Returns null when the list cannot supply the record, and setup then stops with an error
        // toast.
        UsageStatsWrapper usw = listApp.getAppdata(position); //what is this application?
        if (usw == null) {
            Toast.makeText(getActivity(), "Error - the applications list cannot be retrieved. Contact the dev team through Settings.", Toast.LENGTH_LONG).show();
            return;
        }

        String date_format = new ValueModule().getDate_format();
        Tools tools = new Tools(getActivity());

        minTime = tools.getLastYear(); //compute date a year ago
        String tit = "Application Usage Since " + minTime;
        title.setText (tit); //title of page: timeframe
        icon.setImageDrawable(usw.getAppIcon()); //icon
        name.setText (usw.getAppName());

        packageRealName = usw.getUsageStats().getPackageName();
        // A copy used only for display. packageRealName stays unchanged for PackageManager and the
        // settings intent.
        String packageName = packageRealName;
        if (tit == null) {
            packageName = "unknown";
        } else {
            // Each rule rewrites certain segments of the package name into other display names.
            // The longer names are checked first, so the shorter patterns that follow do not cut
            // them apart.
            if (packageName.contains("example_dev")) packageName = packageName.replaceAll("example_dev", "example_systems");
            if (packageName.contains("narb")) packageName = packageName.replaceAll("narb", "example_systems");
            if (packageName.contains("checksecurityPremium")) packageName = packageName.replaceAll("checksecurityPremium", "ip_security_premium");
            if (packageName.contains("checksecurity")) packageName = packageName.replaceAll("checksecurity", "ip_security");
            if (packageName.contains("passwordmanagement_premium")) packageName = packageName.replaceAll("passwordmanagement_premium", "webpass_premium");
            if (packageName.contains("passwordmanagement")) packageName = packageName.replaceAll("passwordmanagement", "webpass");
        }
        pkg.setText(packageName);

        String udate;
        // A missing timestamp or date format produces the "-1970-" marker, which is handled the
        // same as a formatted date falling in 1970: never used.
        if (usw.getUsageStats().getLastTimeUsed() <= 0L || date_format == null){
            udate = "-1970-";
        } else {
            udate = tools.findSimpleDate(usw.getUsageStats().getLastTimeUsed(), date_format);
        }
        if (udate.contains("-1970-")) {
            used.setText ("never used since " + minTime);
            first.setText ("");
            fg.setText("");

        } else {

            used.setText(udate);

            //first use of the application
            long fTimeS = usw.getUsageStats().getFirstTimeStamp();
            String firstUsed = "not available";
            if (fTimeS > 0L && date_format != null) {
                firstUsed = tools.findSimpleDate(fTimeS , date_format);
            }
            first.setText (firstUsed);

            //total time in foreground (a duration, in minutes)
            long fgMin = usw.getUsageStats().getTotalTimeInForeground() / 60000;
            String fgDuration = String.format("%02d-%02d:%02d", fgMin / 1440, fgMin / 60 % 24, fgMin % 60);
            fg.setText(fgDuration + " (days-hours:minutes)");
        }

        getPermInfo();

        //click permissions settings button
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPermissionSettings(getActivity());
            }
        });

        //OnItemClick --> call Help
        permList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The placeholder row has no entry in permName, so a tap on it does nothing.
                if (count_perm == -1) return; //no permission

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                AppsHelpPermFragment fragment = new AppsHelpPermFragment();
                Bundle bundle = new Bundle();
                bundle.putString("perm", permName[pos]); //one permission
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.content_frame, fragment); //start the fragment
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        //go back to the applications list
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getFragmentManager().popBackStackImmediate();
            }
        });

    }

    //the permissions of this application
    String[] hasPermission() {

        try {
            getActivity().getPackageName();
            // Asks only for the permissions the app declares in its manifest. An unknown package
            // throws, is caught below and gives null, and so does a package with no requested
            // permissions.
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(packageRealName, PackageManager.GET_PERMISSIONS);
            if( packageInfo.requestedPermissions != null ) {
                return packageInfo.requestedPermissions;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //go into settings
    private void openPermissionSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageRealName));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    } //openPermissionSettings

    //the permissions of this application with their level of risk
    private void getPermInfo() {
        permItemList =  new ArrayList<>();
        appsPermAdapter = new AppsPermAdapter(getActivity(), permItemList);

        // A null result and an empty array both produce the single placeholder row.
        String [] perm = hasPermission();
        if (perm == null || perm.length == 0) {
            appsPermItem = new AppsPermItem();
            appsPermItem.setNamePerm("No permissions requested");
            permItemList.add(appsPermItem);
            permList.setAdapter(appsPermAdapter);
            appsPermAdapter.notifyDataSetChanged();

            count_perm = -1;
            return;
        }

        String p = ""; //the permission
        for (String pName: perm) {
            StringTokenizer st = new StringTokenizer(pName, "."); //take only the name permission
            // Keeps only three-part names. "android.permission.CAMERA" gives "CAMERA", while
            // "com.x.permission.Y" has four parts and is skipped.
            if (st.countTokens() != 3) continue; //not "android.permission.name_permission"
            st.nextToken(); //ignore android
            st.nextToken(); //ignore permission substring
            p = st.nextToken();

            // Checked before writing, so permName is never indexed past MAXPERM. Rows added before
            // this point stay in the list.
            if (count_perm >= MAXPERM) {
                Toast.makeText(getActivity(), "You have more than " + MAXPERM + " permissions for this application. This is way too many. You should uninstall it!!!", Toast.LENGTH_LONG).show();
                return;
            }
            // permName and permItemList grow together, so a row's position in the list is also its
            // index here for the help lookup.
            permName[count_perm++] = p; //remember the name

            appsPermItem = new AppsPermItem();
            appsPermItem.setNamePerm(p); //the permission name
            appsPermItem.setRisk(permInfo.calculateRisk(p)); //the risk
            permItemList.add(appsPermItem);
            permList.setAdapter(appsPermAdapter);
            appsPermAdapter.notifyDataSetChanged();
        } //for pname

    } //getPermInfo

    //link the page's buttos
    private void initFindView(){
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

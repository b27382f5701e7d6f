/*
 * Shows one app's requested permissions with their risk and lets the user see which of them could
 * run up charges or allow spying. onCreateView reads the list position and permission type from
 * the arguments, then onActivityCreated maps that position to an app index through AppsData, fills
 * the list and wires the buttons. getPermInfo must run before any bill or spy click, because
 * checkPerm builds txtbill and txtspy while the list is filled, and checkBill and checkSpy only
 * format and display those strings.
 */
package com.mibeno.checksecurityPremium.ApplicationsByPermissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.ApplicationsByRisks.AppsHelpPermFragment;
import com.mibeno.checksecurityPremium.ApplicationsByRisks.AppsPermAdapter;
import com.mibeno.checksecurityPremium.ApplicationsByRisks.AppsPermInfo;
import com.mibeno.checksecurityPremium.Applications.AppsPermItem;
import com.mibeno.checksecurityPremium.R;

import java.util.ArrayList;
import java.util.List;

public class ShowPermissions extends Fragment {

    /**
     * Bound in initFindView from the activity's view tree, so they are null until
     * onActivityCreated has run.
     */
    private ImageButton     back, settings;
    private ImageView       icon;
    private ListView        permList;
    private TextView        text;
    private Button          bill, spy;
    /**
     * Must have initData called before calculateRisk gives a risk for a permission.
     */
    private AppsPermInfo    permInfo = new AppsPermInfo();
    /**
     * position is the row tapped in the previous list; permtype picks which pointer array AppsData
     * returns.
     */
    private int position, permtype;
    /**
     * Index of the app in AppsData, taken from the pointer array at position.
     */
    private int appIndex;
    /**
     * Kept as a field so the item-click handler can read perm[pos] for the help screen.
     */
    private String[] perm;

    private String packageRealName;
    /**
     * Newline-separated permission names collected by checkPerm, one string per category.
     */
    private String txtbill, txtspy;
    /**
     * Set once the header has been put in front of txtbill or txtspy, so repeated clicks do not
     * add it again.
     */
    Boolean hasTxtbillContent = false;
    Boolean hasTxtspyContent = false;
    private AppsData appsData = new AppsData();

    //called when the fragment is displayed
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //the arguments passed to the fragment
        Bundle bundle = this.getArguments();
        // getArguments has no null check, so the caller must always supply a bundle holding "pos"
        // and "permtype".
        position = bundle.getInt("pos");
        permtype = bundle.getInt("permtype");
        return inflater.inflate(R.layout.app_byperm_level2, container, false);
    }

    /**
     * The views are looked up here rather than in onCreateView because initFindView searches the
     * activity, and the inflated layout is only reachable there after onCreateView has returned.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("Apps perm");

        initFindView();

        // A null array means no apps are recorded for this type. Setup stops after the toast, so
        // no click listeners are attached.
        int pointer[] = appsData.getPointerAppByPermType(permtype);
        if (pointer == null) {
            Toast.makeText(getActivity(),"Application not found.", Toast.LENGTH_LONG).show();
            return;
        }
        // Maps the tapped row to an app index. For example, with pointer = {4, 9, 12} and position 1,
        // appIndex is 9.
        appIndex = pointer[position];
        packageRealName = appsData.getAppPkg(appIndex);

        icon.setImageDrawable(appsData.getAppIcon(appIndex));
        permInfo.initData(); //which permissions have which risks?
        getPermInfo(); //which permissions for this app?

        //click the permissions settings button
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPermissionSettings(getActivity());
            }
        });

        //OnItemClick --> call Help
        permList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Replaces this screen in content_frame with the help page for the tapped
                // permission. addToBackStack lets the system back key return here.
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                AppsHelpPermFragment fragment = new AppsHelpPermFragment();
                Bundle bundle = new Bundle();
                bundle.putString("perm", perm[pos]);
                fragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.content_frame, fragment); //start the fragment
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        //click back button
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the transaction that brought this screen in and returns to the list it came
                // from.
                getActivity().getFragmentManager().popBackStackImmediate();
            }
        });

        //click on bill button
        bill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBill();
            }
        });

        //click on spy button
        spy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSpy();
            }
        });

    }

    //go into settings
    private void openPermissionSettings(Activity activity) {
        // Opens the system's app-details screen for this package, where the user can change its
        // permissions. FLAG_ACTIVITY_NEW_TASK is set because the intent may be started from
        // outside an activity task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageRealName));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    //the permissions of this application with their level of risk
    private void getPermInfo() {
        // The adapter holds this same list object, so items added below show up after
        // notifyDataSetChanged.
        List <AppsPermItem> permItemList = new ArrayList<>();
        AppsPermItem appsPermItem; //the permissions
        AppsPermAdapter appsPermAdapter = new AppsPermAdapter(getActivity(), permItemList);  //the permissions adapter

        perm = appsData.getAppPerm(appIndex); //the permissions for this application

        int risk;
        // Reset before the loop so that checkPerm appends only this app's permissions.
        txtbill =  "";
        txtspy =  "";
        for (String pName: perm) {
            // Null entries are skipped and get neither a row nor a bill or spy entry.
            if (pName == null) continue;
            checkPerm(pName); //is there a permission for overbilling or spying?

            appsPermItem = new AppsPermItem(); //one permission
            appsPermItem.setNamePerm(pName); //the permission name
            risk = permInfo.calculateRisk(pName);
            appsPermItem.setRisk(risk); //the risk
            permItemList.add(appsPermItem); //list dump
            permList.setAdapter(appsPermAdapter); //set the permission list adapter
            appsPermAdapter.notifyDataSetChanged();

        } //for pname

    } //getPermInfo

    //the permissions which may be used to overbill their owner
    private void checkBill() {

        // An empty string, or the message already set by an earlier click, gives the no-risk text.
        // Any other text gets the header in front of it only on the first click.
        if (txtbill.length() == 0 || txtbill.contains("No risky permission")) {
            txtbill = "No risky permission for over billing has been detected.";
        } else {
            if (!hasTxtbillContent) {
                txtbill = "Permissions may be used to over charge your bill:\n\n" + txtbill;
            }
            hasTxtbillContent = true;
        }
        text.setText (txtbill);
        text.setVisibility(View.VISIBLE);
    }

    //the permissions which may be used to spy on their owner
    private void checkSpy() {

        if (txtspy.length() == 0 || txtspy.contains ("No risky permission")) {
            txtspy = "No risky permission for espionage has been detected.";
        } else {
            if (!hasTxtspyContent) {
                txtspy = "Permissions may be used to perform espionage against you:\n\n" + txtspy;
            }
            hasTxtspyContent = true;
        }
        text.setText(txtspy);
        text.setVisibility(View.VISIBLE);

    }

    //is there a permission for overbilling or spying?
    private void checkPerm (String pName) {

        // The name is matched as given, in short form such as "SEND_SMS", not as a fully qualified
        // permission string.
        if (pName == null) return;

        //vendor specific
        if (pName.contains("camera")) {
            txtspy = txtspy + pName + " (vendor specific)" + "\n";
            return;
        }

        // Names that match no case add nothing to either list.
        switch (pName) {
            case "CALL_PHONE":
            case "SEND_SMS":
            case "USE_SIP":
                // For example, perms "SEND_SMS" then "CALL_PHONE" give txtbill
                // "SEND_SMS\nCALL_PHONE\n".
                txtbill = txtbill + pName + "\n";
                break;

            case "READ_CALENDAR":
            case "READ_EXTERNAL_STORAGE":
            case "WRITE_EXTERNAL_STORAGE":
            case "ACCESS_FINE_LOCATION":
            case "BODY_SENSORS":
            case "READ_CONTACTS":
            case "CAMERA":
            case "RECORD_AUDIO":
            case "READ_PROFILE":
            case "READ_PHONE_STATE":
            case "WRITE_CONTACTS":
            case "GET_ACCOUNTS":
            case "READ_PHONE_NUMBERS":
                txtspy = txtspy + pName + "\n";
        } //switch

    } //checkPerm

    //link the page's buttons to variables
    private void initFindView(){
        // Every lookup goes through getActivity, so this must be called only after the fragment's
        // layout is attached to the activity.
        back = (ImageButton) getActivity().findViewById(R.id.show2_back);
        settings = (ImageButton) getActivity().findViewById(R.id.show2_settings);
        icon = (ImageView) getActivity().findViewById(R.id.show2_img);
        permList = (ListView) getActivity().findViewById(R.id.show2_list);
        bill = (Button) getActivity().findViewById(R.id.show2_bill);
        spy = (Button) getActivity().findViewById(R.id.show2_spy);
        text = (TextView) getActivity().findViewById(R.id.show2_details);
    }

}

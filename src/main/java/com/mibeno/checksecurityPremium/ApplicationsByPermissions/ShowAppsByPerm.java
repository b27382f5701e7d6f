/*
 * Shows the installed apps in one permission category, chosen by the "pos" argument as an index
 * into the category list. onCreateView sizes the position arrays and reads the argument;
 * onActivityCreated then finds views, sets the category icon and builds the rows from the entries
 * ListAppByPerm stored in AppsData. While rows are added, the AppsData index of each shown app is
 * recorded and handed back to AppsData, and a row tap opens ShowPermissions with the row position
 * and category.
 */
package com.mibeno.checksecurityPremium.ApplicationsByPermissions;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.R;

import java.util.ArrayList;
import java.util.List;

/*==================================================================
            *  List the installed applications by category of              *
            *  permissions                                                  *
            *================================================================*/

public class ShowAppsByPerm extends Fragment {

    private ImageButton back;
    private ImageView img;
    private ListView listApps;
    /**
     * permtype is the selected category index; nbapp is reset in showApps but not otherwise read.
     */
    private int	MAXPERMTYPE, MAXAPPLICATIONS, nbapp, permtype;
    private ShowAppsItem showAppsItem;

    /*==============================================================
                                   * Arrays storing the apps position  *
                                   * according to the specific category  *
                                   * of permissions.                     *
                       *===============================================================*/

    private static int[][] positionByPermtype;
    private static int[] counterForAppByPermType;
    private static List<ShowAppsItem> showItemList;
    private static ShowAppsAdapter showAppsAdapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        GlobalData globalData = new GlobalData();
        MAXPERMTYPE = globalData.getMAXPERMTYPE();
        MAXAPPLICATIONS = globalData.getMAXAPPLICATIONS();
        positionByPermtype = new int[MAXPERMTYPE][MAXAPPLICATIONS];
        counterForAppByPermType = new int[MAXPERMTYPE];

        // Category index, in the same order as items and img_array below.
        permtype = getArguments().getInt("pos");

        return inflater.inflate(R.layout.app_byperm_level1, container, false);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the activity, so this runs here, once the fragment's layout
        // is attached.
        initFindView();

        int img_array[] = {R.drawable.admin, R.drawable.camera, R.drawable.calendar,
                R.drawable.contacts, R.drawable.gps, R.drawable.message,
                R.drawable.network, R.drawable.phone1, R.drawable.record,
                R.drawable.sensor, R.drawable.storage, R.drawable.web1};

        // permtype must lie within the icon array's range.
        img.setImageResource(img_array[permtype]);

        showApps();

        AppsData appsData = new AppsData();

        // Must follow showApps, which fills the array being handed over.
        appsData.setPointerAppByPermType(permtype, positionByPermtype[permtype]);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the previous screen on the back stack.
                getActivity().getFragmentManager().popBackStackImmediate(null, 0);
            }
        });

        listApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                ShowPermissions showPermissions = new ShowPermissions();
                Bundle args = new Bundle();
                // Row position in this filtered list, not an AppsData index; ShowPermissions also
                // gets permtype so the two can be matched.
                args.putInt("pos", position);
                args.putInt("permtype", permtype);
                showPermissions.setArguments(args);
                transaction.replace(R.id.content_frame, showPermissions);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
    }

    /*==============================================================
                *  Lists installed applications within the selected   *
                *  permission category                                 *
                *===============================================================*/

    private void showApps(){
        AppsData appsData = new AppsData();

        showItemList = new ArrayList<>();
        showAppsAdapter = new ShowAppsAdapter(getActivity(), showItemList);

        String items[] = {"Admin", "Camera", "Calendar", "Contacts", "Location/GPS", "Message",
                "Network", "Phone", "Record", "Sensors", "Storage", "Web"};

        int k;
        nbapp = 0;
        // Checks every stored app; the inner loop looks for the selected category's label among
        // the app's categories, and the break adds each app at most once.
        for(int i=0; i<appsData.getNbApp(); i++){
            String permTypes[] = appsData.getAppPermType(i);
            k=0;
            while(k<MAXPERMTYPE){
                if(permTypes[k] != null && permTypes[k].equals(items[permtype])){
                    // Past MAXAPPLICATIONS the index is no longer recorded, though the row is
                    // still shown.
                    if(counterForAppByPermType[k] < MAXAPPLICATIONS){
                        positionByPermtype[k][counterForAppByPermType[k]++] = i;
                    }
                    showAppsItem = new ShowAppsItem();
                    showAppsItem.setImg(appsData.getAppIcon(i));
                    showAppsItem.setName(appsData.getAppName(i));
                    showAppsItem.setUsage(appsData.getAppUsed(i));
                    showAppsItem.setRisk(appsData.getAppRisk(i));

                    showItemList.add(showAppsItem);
                    // Adapter is set and notified for each match.
                    listApps.setAdapter(showAppsAdapter);
                    showAppsAdapter.notifyDataSetChanged();
                    break;
                }
                k++;
            }
        }
    }

    /*==============================================================
                       *  Find Views  *
           *===============================================================*/

    private void initFindView(){
        back = (ImageButton) getActivity().findViewById(R.id.show1_back);
        img = (ImageView) getActivity().findViewById(R.id.show1_icon);
        listApps = (ListView) getActivity().findViewById(R.id.show1_list);
    }

}

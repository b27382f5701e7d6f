/*
 * Shows the explanation and priority text for one permission whose name arrives in the fragment
 * arguments under "perm". onCreateView reads that name and inflates the layout. onActivityCreated
 * then binds the views, loads three parallel arrays from AppsPermInfo and writes the entry whose
 * permission string equals the name. The back button pops the fragment back stack.
 */
package com.mibeno.checksecurityPremium.Applications;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

/*
Implements the activity in support of applications:
-> display the explanation for a permission
*/
public class AppsHelpPermFragment extends Fragment {
    private String[] permission;
    private String[] explanation;
    private String[] priority;
    private TextView texplain, tprio, thelp;
    private ImageButton back;
    private String perm;
    /**
     * Number of table entries searched. The arrays from AppsPermInfo must hold at least this many,
     * and index MAXPERM - 1 is the entry shown when no name matches.
     */
    private static int MAXPERM = 114;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        perm = getArguments().getString("perm");
        return inflater.inflate(R.layout.app_permhelp_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initFindView();
        initData();
        thelp.setText(perm);
        // Runs after initFindView and initData because setData reads the arrays and writes into
        // the views.
        switchData();

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getFragmentManager().popBackStackImmediate(null, 0);
            }
        });
    }

    private void setData(int i) {
        texplain.setText(explanation[i]);
        tprio.setText(priority[i]);
    }

    private void initFindView() {
        back = (ImageButton)getActivity().findViewById(R.id.apph_back);
        texplain = (TextView)getActivity().findViewById(R.id.apph_explain);
        tprio = (TextView)getActivity().findViewById(R.id.apph_prio);
        thelp = (TextView)getActivity().findViewById(R.id.apph_perm);
    }

    private void switchData() {
        int k;

        for(k=0; k< MAXPERM; k++) {
            if (perm.equals(permission[k])) {
                setData(k);
                break;
            }
        }
        // The loop only leaves k at MAXPERM when nothing matched, so an unknown name shows entry
        // 113.
        if (k == MAXPERM) setData(MAXPERM -1);
    }

    private void initData() {
        AppsPermInfo info = new AppsPermInfo();
        permission = info.getPermission();
        explanation = info.getExplanation();
        priority = info.getPriority();
    }
}

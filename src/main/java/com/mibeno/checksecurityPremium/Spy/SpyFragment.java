/*
 * Shows the espionage widget screen and links it to its help page. Once the activity exists it
 * sets the title and makes the help button swap SpyHelp into the shared content frame.
 */
package com.mibeno.checksecurityPremium.Spy;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.mibeno.checksecurityPremium.R;

public class SpyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.spy0, container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle("Widget (espionage)");

        // The button is found through the activity, so this lookup has to wait until the inflated
        // layout is attached, which is why it sits here and not in onCreateView.
        ImageButton mHelp = getActivity().findViewById(R.id.spy0_help);
        mHelp.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, new SpyHelp());
                // Putting the swap on the back stack lets the back key, or SpyHelp's own back
                // button, bring this screen back.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });
    }
}

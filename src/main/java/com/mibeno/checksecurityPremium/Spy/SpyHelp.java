/*
 * Shows a three-tab help page for the IP Security widget: definition, installation steps and
 * usage. When the activity is created it picks the OS warning text and the screenshot set for the
 * running Android version, then finds all views and shows the definition tab. Each tab button
 * switches which of two scroll views is visible, marks itself blue and the others black, and
 * refills the matching text views. The definition and usage tabs share one scroll view and both
 * overwrite txt0. The installation tab uses the other scroll view and fills txt1 to txt4 beside
 * the five screenshots.
 */
package com.mibeno.checksecurityPremium.Spy;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

public class SpyHelp extends Fragment {
    /**
     * Text placed in front of the help strings: oreoInfo1 leads the definition text, oreoInfo2
     * leads the install steps and oreoInfo3 ends the usage text. All three must be set before any
     * help method runs, or the text gains a literal "null".
     */
    private String oreoInfo1, oreoInfo2, oreoInfo3;
    /**
     * txt0 holds the definition or usage text, whichever tab was chosen last; txt1 to txt4 hold
     * the install steps.
     */
    private TextView txt0, txt1, txt2, txt3, txt4;
    /**
     * The five install screenshots. Their pictures depend on the Android version and are set only
     * once, at start-up.
     */
    private ImageView im1, im2, im3, im4, im5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.spy_help_fragment, container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Below API 21 a warning with the running release, for example "Android 4.4", leads the
        // definition text. From API 21 on, the empty string adds nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            oreoInfo1 = "You are running Android " + Build.VERSION.RELEASE + ". It does not support Counter espionage functions. A minimum of Android 5.0 is required.\n--------------------------------------------\n\n";
        } else {
            oreoInfo1 = "";
        }
        // The install and usage texts only get an extra line break, whatever the version.
        oreoInfo2 = "\n";
        oreoInfo3 = "\n";

        // Set up the images instructions
        im1 = getActivity().findViewById(R.id.spyinst_img1);
        im2 = getActivity().findViewById(R.id.spyinst_img2);
        im3 = getActivity().findViewById(R.id.spyinst_img3);
        im4 = getActivity().findViewById(R.id.spyinst_img4);
        im5 = getActivity().findViewById(R.id.spyinst_img5);
        // From API 24 (N) the "wido" pictures are used, and below it the "wid" ones, so the
        // screenshots follow the home-screen look of that version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            im1.setImageResource(R.drawable.wido1);
            im2.setImageResource(R.drawable.wido2);
            im3.setImageResource(R.drawable.wido3);
            im4.setImageResource(R.drawable.wido4);
            im5.setImageResource(R.drawable.wido5);
        } else {
            im1.setImageResource(R.drawable.wid1);
            im2.setImageResource(R.drawable.wid2);
            im3.setImageResource(R.drawable.wid3);
            im4.setImageResource(R.drawable.wid4);
            im5.setImageResource(R.drawable.wid5);
        }

        // Set up the textview
        txt0 = getActivity().findViewById(R.id.spyhelp_txt);
        txt1 = getActivity().findViewById(R.id.spyinst_help1);
        txt2 = getActivity().findViewById(R.id.spyinst_help2);
        txt3 = getActivity().findViewById(R.id.spyinst_help3);
        txt4 = getActivity().findViewById(R.id.spyinst_help4);

        // Both scroll views are final so the click listeners below can use them. Only one is
        // visible at a time: sv for definition and usage, sv1 for installation.
        final ScrollView sv = getActivity().findViewById(R.id.spyhelp_sv);
        final ScrollView sv1 = getActivity().findViewById(R.id.spyhelp_sv1);
        // The page opens on the definition tab, so sv is shown here and sv1 is hidden.
        sv1.setVisibility(View.INVISIBLE);
        sv.setVisibility(View.VISIBLE);

        // Runs after oreoInfo1 and txt0 are set, since it reads both.
        helpInfoWidget();

        // Back button
        ImageButton back = getActivity().findViewById(R.id.spyhelp_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null name and no flags, only the top back-stack entry is popped, which is
                // the one SpyFragment added when it opened this page.
                getActivity().getFragmentManager().popBackStackImmediate(null, 0);
            }
        });

        // Detail buttons
        final Button def = getActivity().findViewById(R.id.spyhelp_def);
        final Button inst = getActivity().findViewById(R.id.spyhelp_inst);
        final Button use = getActivity().findViewById(R.id.spyhelp_use);

        // Set default button
        def.setTextColor(Color.BLUE);

        def.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                sv1.setVisibility(View.INVISIBLE);
                sv.setVisibility(View.VISIBLE);
                // The scroll goes back to the top because sv may still be scrolled down from the
                // usage text, which shares it.
                sv.scrollTo(0, 0);
                def.setTextColor(Color.BLUE);
                inst.setTextColor(Color.BLACK);
                use.setTextColor(Color.BLACK);
                helpInfoWidget();
            }
        });

        inst.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Shows sv1 and hides sv. The images keep the resources chosen at start-up, so
                // only the texts are rewritten.
                sv1.setVisibility(View.VISIBLE);
                sv1.scrollTo(0, 0);
                sv.setVisibility(View.INVISIBLE);
                def.setTextColor(Color.BLACK);
                inst.setTextColor(Color.BLUE);
                use.setTextColor(Color.BLACK);
                // Sets the instruction texts again on every tap; the result is the same each time.
                helpInstWidget();
            }
        });

        use.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Uses the same scroll view as the definition tab, so it swaps the content of txt0
                // in place instead of switching views.
                sv1.setVisibility(View.INVISIBLE);
                sv.setVisibility(View.VISIBLE);
                sv.scrollTo(0, 0);
                def.setTextColor(Color.BLACK);
                inst.setTextColor(Color.BLACK);
                use.setTextColor(Color.BLUE);
                helpUseWidget();
            }
        });
    }

    /**
     * Writes the definition text into txt0, with the version warning in oreoInfo1 placed first.
     * Below API 21 that text opens with the "minimum of Android 5.0" notice.
     */
    private void helpInfoWidget() {
        String string = oreoInfo1+"An IP Security widget is available to detect network changes and for counter espionage actions:\n\n" +
                "Widgets are an essential aspect of home screen customization. You can view them as \"at-a-glance\" views of an app's " +
                "particular functionality that is accessible right from the user's home screen.\n\n" +
                "Users can move widgets across their home screen panels, and resize them to tailor the visible amount of information.\n\n" +
                "The installation process for the IP Security widget is really easy. Follow the installation instructions.\n\n" +
                "Battery consumtion:\n" +
                "The threat detection process happens every minute or so. It is a good average time to check for malware detection. It is not a battery drainer but if you are concerned,  you can always turn it off.\n" +
                "Network changes and camera detection are event based so it consumes very little battery.\n\n" +
                "If you would like to see more features provided by the widget or if you have issues making it work properly send us an email through Settings.\n";
        txt0.setText(string);
    }

    /**
     * Writes the usage text into txt0 in place of the definition, with oreoInfo3 appended at the
     * end.
     */
    private void helpUseWidget() {
        String string = "\nThe IP Security Premium widget has four functions:\n\n" +
                "1. Network information:\n" +
                "The widget detects any network changes automatically.\n\n" +
                "If the network access is WiFi based, the widget presents the SSID name (the access point's name), " +
                "the IP address of your device, the Gateway IP address (the router public IP address visible from the internet) and the DNS (Domain Name Server) IP address.\n\n" +
                "If the network access is MOBILE based, the widget presents the operator's name, the IP address of your device and the Gateway IP address.\n\n" +
                "The following message appears if you have no access to a network: No network connectivity. For example your device is set to airport mode.\n\n" +
                "When you have access to the network (WiFi or Mobile) but no internet access (for example you have access to WiFi but your operator is suffering an outage) you will get the message: No internet access.\n" +
                "As soon as the network is re-established the IP address of the gateay re-appears.\n\n" +
                "2. Internet quality status:\n" +
                "Having an IP address, a gateway/a router with a public IP address and a DNS server is not the guarantee that the operator's network delivers a proper internet access. The operator could experience a network outage " +
                "which would have the effect of no internet access or an unstable internet access. An under designed 3G/4G network could deliver a bad quality internet access.\n\n" +
                "If you suffer a bad internet connection you will see the message:\nGw: No/Unstable internet\n\n" +
                "The Speed buttons allows you to check the exact bandwidth available over the internet.\n\n" +
                "3. Threats detection:\n" +
                "The widget checks the sessions that applications establish with servers on the internet and verifies that there are matches with the malware domain names database.\n" +
                "If a threat is detected the application will inform you by a notification.\n\n" +
                "The recommendation is to go to the Threats history function which is going to deliver detailed information on the malware(s).\n\n" +
                "The detection process happens every minute or so. It is a good average time to check for malware detection. It is not a battery drainer and you can always turn it off.\n" +
                "Network changes and camera detection are event based so it consumes very little battery.\n\n" +
                "4. Voice recording prevention:\n" +
                "There is no way to detect if a spyware is recording your speech so by clicking the button Mute you set your device in mute mode preventing any recording software to record your voice.\n\n" +
                "5. Camera use detection: the objective of this function is for you to be aware if a spyware uses the camera to take pictures or record videos without your knowledge.\n" +
                "If the use of the camera is detected, the application will inform you by a notification.\n\n" +
                "The recommendation is to go to the Applications security->By permissions and to review the application that could use the camera.\n\n" +
                "Note: some phones use regularly the camera for the face recognition. They should use camera when you want to access the phone.\n\n\n" +
                "CAVEAT:\n" +
                "When you restart your device the first initialization may take a little bit more time to detect the network configuration.\n" + oreoInfo3;
        txt0.setText(string);
    }
    /**
     * Fills the four instruction captions. Only the first gets the oreoInfo2 prefix, and the
     * others are fixed strings.
     */
    private void helpInstWidget() {
        String string = oreoInfo2+"If you have never installed a widget, the first step is to select a panel (screen) where you have enough space.\n" +
                "Next click on the panel until the below figure shows up. To choose amongst the different widgets click on the button add widgets.";

        txt1.setText(string);

        // The second to fourth steps do not depend on the Android version.
        txt2.setText("Scroll down until you find the IP Security icon. Press and drag the icon onto the panel until the panel comes up and then release the widget.");

        txt3.setText("The widget installed should appear in the panel like the below figure.");

        txt4.setText("You can click on the home button now.\nYou can press the widget to resize it or change its position.");
    }
}

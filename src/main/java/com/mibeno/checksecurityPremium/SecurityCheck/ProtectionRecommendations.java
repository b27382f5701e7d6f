/*
 * Shows a security-check details screen with four sections (malware, network, applications,
 * miscellaneous), each filling the same header and three text views with a result summary and
 * advice. The network percentage and the application permission state come in through the fragment
 * arguments when the view is created. The malware and application counts are read from new
 * MalwareProtection and ApplicationsProtection instances each time their section is shown. Each
 * section button first calls showButton to reset the shared views and set the title, then the
 * matching setInfo method fills the text.
 */
package com.mibeno.checksecurityPremium.SecurityCheck;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

/**
 * Holds view references that initFindView looks up. The two ints are read from the arguments once
 * per view creation and reused every time the network or applications section is redrawn.
 */
public class ProtectionRecommendations extends Fragment {


    private ImageButton back, malware, network, apps, misc;
    private TextView title, title1, title2, text1, text2, text3;
    private int percent;
    private int perm_app;
    private ScrollView sv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Expects arguments holding "percent" and "perm"; Bundle.getInt returns 0 for a missing
        // key, which the network section reports as no bad traffic processed.
        Bundle bundle = getArguments();

        percent = bundle.getInt("percent");
        perm_app = bundle.getInt("perm");


        // Only inflates here; the views are looked up later in onActivityCreated, once the
        // inflated layout is reachable through the activity.
        return inflater.inflate(R.layout.security_check_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Must run before the listeners are attached and before any setInfo call, because every
        // one of them uses these fields.
        initFindView();

        // The first section is filled without showButton, so the title text and visibility come
        // from the layout defaults.
        setInfoMalware();

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null name with flags 0 pops only the top back-stack entry, returning to the
                // previous screen.
                getActivity().getFragmentManager().popBackStackImmediate(null, 0);
            }
        });


        malware.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // showButton runs before the content is filled: it makes the views hidden by the
                // misc section visible again and sets the header.
                showButton(1);
                setInfoMalware();

            }
        });

        network.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showButton(2);
                setInfoNetwork();
            }
        });

        apps.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showButton(3);
                setInfoApps();

            }
        });
        misc.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showButton(4);
                setInfoMisc();

            }
        });


    }

    /**
     * Builds text2 from the malware and botnet counts and their address lists; text1 and text3 are
     * fixed.
     */
    private void setInfoMalware() {

        String text2String;

        MalwareProtection malw = new MalwareProtection();
        int nbmalw = malw.getNbmalw();
        int nbbot = malw.getNbbot();
        String[] malw_ip = malw.getMalw_ip();
        String[] bot_ip = malw.getBot_ip();

        text1.setText("This malware test checks all the open connections, collects the IP addresses of the remote servers with which your device is connected to and compares them to detect if there is a match with the database of the malware domain names.");

        // When both counts are zero, text2 only reports that nothing active was found and lists no
        // addresses.
        if (nbmalw == 0 && nbbot == 0)
            text2String = "The application has found " + nbmalw + " malware and " + nbbot + " botnet connections.\n\n" +
                    "This does not mean you don't have malware or botnet viruses. This only means that the system did not find an active one.";

        else {

            text2String = "The application has found  a potential connection to " + nbmalw + " malware and " + nbbot + " botnet servers.\n\n";

            if (nbmalw>0)
                text2String += "Malware domain names:\n";

            // Walks the first nbmalw entries and skips null slots. For example, nbmalw 2 with
            // entries "a" and "b" appends "a\n" and "b\n" below the header.
            for (int i=0; i<nbmalw; i++)
                if (malw_ip[i] != null)
                    text2String += (malw_ip[i] + "\n");

            if (nbbot>0)
                text2String += "Botnet domain names:\n";

            // Without botnet data no botnet address is listed: the loop below skips null slots
            if (bot_ip == null)
                bot_ip = new String[nbbot];

            // As above for botnet entries; nbbot bounds the loop, not the array length.
            for (int i=0; i<nbbot; i++)
                if (bot_ip[i] != null)
                    text2String += (bot_ip[i] + "\n");

            text2String += "\nThis does not mean you have a malware or botnet virus running. It means that a match has been found in the malware database for a remote connection used by one of your application running on your device.\n\n" +
                    "You need to find if this is a real malware or a false/positive alert. A false/positive can be found if a hosting provider (such as Google, Amazon, etc.) hosts behind the same IP address valid applications as well as a malicious application.\n\n";
        }

        text2.setText(text2String);

        text3.setText("If a malware (malware, botnet, ransomware, etc.) has been found, you need to validate if it is a real malware or a false positive.\n\n" +
                "Use the function DNS-Whois or Traceroute with the address(es) found and check the organisation with the geographical position of the server.\n" +
                "If the hosting provider is a well known one and you trust your applications you can consider that the malware found is a false positive alert and ignore it.\n\n" +
                "You can COPY/PASTE the IP address above by double clicking on it or by pressing and holding the address.\n\n" +
                "Based on this information you will have to make a decision if you are safe. If you have a doubt, find untrusted applications or services running and stop/uninstall them.\n\n" +
                "If a false positive is found, IP Security Premium has the ability to hide a domain name so you won't be bothered by it in the future.\n\n");

    }

    /**
     * Fills the network section from the percent argument alone; no new scan is made here.
     */
    private void setInfoNetwork() {

        String text2String;

        text1.setText("The Network protection test checks how your network protects you against malware for example viruses, botnets, ransomware, etc. It checks the presence and the efficiency of network security devices which could consist of a secured DNS server, firewall, anti-virus, intrusion protection system, etc.");

        // The blocked share is the remainder, so a percent of 35 reads as 35% processed and 65%
        // blocked.
        text2String = "A total of " + percent + "% of the malware traffic has been processed.\nThe lower the number the better.\n" +
                (100 - percent) + "% has been blocked.\n\n";

        // Checks the bands from the top down: above 50 is high risk, 21 to 50 is medium, 1 to 20
        // is low. Zero or any lower value falls through to the last branch.
        if (percent > 50)
            text2String += "More than 50% of bad traffic processed is considered as a poor result and a high risk.";
        else if (percent > 20)
            text2String += "A percentage of bad traffic processed (your result = " + percent + "%) comprised between 21 and 50% is considered as a medium risk";
        else if (percent > 0 && percent <= 20)
            text2String += "A percentage of bad traffic processed (your result = " + percent + "%) under or equal to 20% is considered as a low risk";
        else text2String += "Perfect! No bad traffic has been processed (your result = " + percent + "%)!";

        text2.setText(text2String);

        text3.setText("If you are a company make sure to use a network firewall and a personal anti-virus/firewall on all your PCs and other devices.\n\n" +
                "Also most of the network security devices nowadays are known as Unified Threat Management (UTM) which encompasses many functions in one device: access control (firewall), web traffic security, anti-virus, intrusion prevention, etc.\n\n" +
                "If you are an end user make sure to use a personal anti-virus/firewall on all your PCs and other devices.\n\n" +
                "Android security applications like anti-virus are functionally limited (see the Applications risk section) but it is always good practice to have multiple layers of defense.\n\n" +
                "Use the Threat detection of IP Security to monitor the activity of your applications.\n\n");

    }

    /**
     * Chooses the applications text from perm_app. The value -1 means usage access was not
     * granted, -2 means the Android version cannot collect the data, and any other value shows the
     * counts.
     */
    private void setInfoApps() {

        String text2String;

        ApplicationsProtection apps = new ApplicationsProtection();
        // The counts come from a new ApplicationsProtection instance even when perm_app selects a
        // message that does not use them.
        int nbapp = apps.getNbapp();
        int[] nbAppRisk = apps.getNbAppRisk();

        text1.setText("The Applications risk test checks the risks associated with the installed applications. It does this by checking the risk associated with the permissions allowed to each application.");

        // In the counts branch, nbAppRisk is read at indexes 0 to 6, so it must hold at least
        // seven categories in the listed order, from very low risk to security risk.
        if (perm_app == -1)
            text2String = "You have no information about the applications because you have not allowed the applications usage statistic permission.\n" +
                    "To get information about the applications installed you need the usage access permission:\n" +
                    "Go to settings->security->Apps with usage access\n" +
                    "Select IP Security and click on the Off button.\n";
        else if (perm_app == -2)
            text2String = "Sorry, your Android version " + Build.VERSION.RELEASE + " does not support the collection of information on the applications.";
        else
            text2String = "A total of " + nbapp + " applications are installed on your device.\n" +
                    "These applications have been categorized as follows:\n\n" +
                    "   Very low risk:    " + nbAppRisk[0] + " applications\n" +
                    "   Low risk:         " + nbAppRisk[1] + " applications\n" +
                    "   Moderate risk:    " + nbAppRisk[2] + " applications\n" +
                    "   High risk:        " + nbAppRisk[3] + " applications\n" +
                    "   Very high risk:   " + nbAppRisk[4] + " applications\n" +
                    "   Cost/Spy risk:    " + nbAppRisk[5] + " applications\n" +
                    "   Security risk:    " + nbAppRisk[6] + " applications\n";

        text2.setText(text2String);

        text3.setText("1. Review each application's permission and uninstall the untrusted/unused ones  using the Applications function of IP Security.\n" +
                "The most important applications from the 3 most risky categories: very high, cost/spy and security.\n\n" +
                "2. Uninstall all the unknown source applications.\n\n" +
                "3. Google does a pretty good job at checking the security (using anti-virus and other techniques) of the applications uploaded by developpers before publishing them. \n\n" +
                "We STRONGLY recommend to only use the applications from the Google Play store.\n\n" +
                "For your information, Android 8.0 and above bundles an anti-virus function.\n\n" +
                "4. Install an anti-virus from your preferred vendor (such as avast, kaspersky, Trend Micro, etc.) It is always recommended to have multiple layers of security defense.\n\n" +
                "5. The anti-virus applications just check the applications installed. They do not check the traffic passing through your WiFi or mobile interface simply because Android limits this to enable the sandbox model (isolation of the applications) for security reasons.\n\n" +
                "This is the reason why IP Security provides the Threat detection function.\n\n");

    }

    /**
     * Hides both subtitles and the first two texts so that only the header and text3 remain;
     * showButton turns them back on when another section is picked.
     */
    private void setInfoMisc() {


        title1.setVisibility(View.GONE);
        title2.setVisibility(View.GONE);
        text1.setVisibility(View.GONE);
        text2.setVisibility(View.GONE);

        text3.setText("1. Lock your devices:\n" +
                "Use a strong password, fingerprint or face recognition.\n\n" +
                "2. Use an anti-virus application: all the vendors provide a solution that checks applications when you install them (or a scan on-demand) but never on the traffic passing through your device.\n" +
                "But it is still a good practice to have several defense layers.\n" +
                "It is worth noting that Android 8.0 and above bundles an anti-virus function (Google Play Protect in Settings->Securaty & privacy).\n\n" +
                "3. Use a password manager:\n" +
                "Password Managers are applications to keep your confidential information such as passwords in a safe, encrypted format. You will find many applications on the Google play store.\n" +
                "We, Acme Labs, do one called Webpass that you will find on the Google play store (you also have a button to access it directly in the home function: IP tools security).\n\n" +
                "4. Again, pay attention to the applications:\n" +
                "   -Review the permissions (Applications function)\n" +
                "   -Use only the Google Play store\n\n" +
                "5. Use a Device Manager:\n" +
                "There are many vendors that make applications to locate, wipe, lock, etc. your device in case of loss or theft. Google makes a nice one: Google Device Manager. Be ready in case you have to use it by testing the application (be cautious with the wipe function!).\n\n" +
                "6. Backup your data:\n" +
                "There are many in the cloud solutions so there are no excuses for not doing it. Well known cloud services are Google Drive, Dropbox, etc.\n\n" +
                "7. WiFi Hotspot protection:\n" +
                "When you are using your device from a public hotspot, it is highly recommended to use a VPN tunnelling application.\n\n");

    }

    /**
     * Resets the shared layout before a section fills it. It scrolls back to the top and makes the
     * views hidden by the misc section visible again. It then sets the header from bpos: 1
     * malware, 2 network, 3 applications, 4 misc.
     */
    private void showButton(int bpos) {


        sv.scrollTo(0, 0);
        title1.setVisibility(View.VISIBLE);
        title2.setVisibility(View.VISIBLE);
        text1.setVisibility(View.VISIBLE);
        text2.setVisibility(View.VISIBLE);

        switch (bpos) {
            case 1:
                title.setText("Malware Risks");
                break;
            case 2:
                title.setText("Network Protection");
                break;
            case 3:
                title.setText("Applications Risks");
                break;
            case 4:
                title.setText("Misc Recommendations");
                break;

            // Any other bpos leaves the previous header text in place.
            default:
                break;

        }

    }


    /**
     * Looks the views up through the activity, not the fragment's own view, so the IDs must be
     * unique in the activity's whole hierarchy.
     */
    private void initFindView() {

        back = (ImageButton) getActivity().findViewById(R.id.scd_back);
        malware = (ImageButton) getActivity().findViewById(R.id.scd_malware);
        network = (ImageButton) getActivity().findViewById(R.id.scd_network);
        apps = (ImageButton) getActivity().findViewById(R.id.scd_apps);
        misc = (ImageButton) getActivity().findViewById(R.id.scd_misc);
        title = (TextView) getActivity().findViewById(R.id.scd_title);
        // The IDs are offset against the field names: scd_title0 goes to title1 and scd_title1
        // goes to title2.
        title1 = (TextView) getActivity().findViewById(R.id.scd_title0);
        title2 = (TextView) getActivity().findViewById(R.id.scd_title1);
        text1 = (TextView) getActivity().findViewById(R.id.scd_text1);
        text2 = (TextView) getActivity().findViewById(R.id.scd_text2);
        text3 = (TextView) getActivity().findViewById(R.id.scd_text3);
        sv = (ScrollView) getActivity().findViewById(R.id.scrollView3);
    }

}

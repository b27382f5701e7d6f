/*
 * Scores how risky an installed Android app is from the permissions it requests, using a built-in
 * table of permission short names, explanation texts and priority labels. initData fills three
 * parallel static arrays. calculateRisk maps one short name to a numeric weight through its
 * priority label. getRiskValueForApp fetches a package's requested permissions through the
 * PackageManager, strips each to its last name part with decodePermission, then sums the weights
 * and averages them with a count-based adjustment. All state is static, so the table, the Activity
 * and the last fetched PackageInfo are shared by every instance; initData must run and an Activity
 * must have been supplied before an app can be scored.
 */
package com.mibeno.checksecurityPremium.ApplicationsByRisks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mibeno.checksecurityPremium.GlobalData;

import java.util.StringTokenizer;

public class AppsPermInfo {
    /**
     * Parallel arrays: index k of permission, explanation and priority describes the same row.
     * They are static, so one initData call on any instance fills the table for all instances, and
     * they stay null until then.
     */
    private static String[] permission,explanation,priority;
    /**
     * Row count of the table. Both initData and calculateRisk assign it, so adding or removing a
     * row means changing both assignments together with the rows themselves.
     */
    private static int MAXPERM;
    /**
     * Activity used only to reach the PackageManager. Being static, it outlives the instance that
     * set it and is replaced by each one-argument construction.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity activity;
    /**
     * PackageInfo of the last package that getRiskValueForApp looked up successfully.
     * getPermissions reads it, so it is null until such a lookup has happened.
     */
    private static PackageInfo info;
    private static GlobalData gd = new GlobalData();

    /**
     * Stores the Activity in the static field, so later scoring on this or any other instance uses
     * it.
     */
    public AppsPermInfo(Activity activityParam) {
        activity = activityParam;
    }

    /**
     * Leaves the static Activity untouched, so an instance built this way can still score apps if
     * an Activity was stored earlier, and can use the table methods once initData has run.
     */
    public AppsPermInfo() {
    }

    /**
     * Returns the static array itself rather than a copy, so a caller that changes an element
     * changes what calculateRisk matches; null before initData.
     */
    String[] getPermission() {
        return permission;
    }

    /**
     * Returns the same array reference the class holds; entries for the BIND_* rows and several
     * deprecated rows are empty strings.
     */
    String[] getExplanation( ) {
        return explanation;
    }

    /**
     * Returns the priority labels; calculateRisk is the only shown code that turns these labels
     * into numbers.
     */
    String[] getPriority( ) {
        return priority;
    }

    /**
     * Looks up a short permission name such as CAMERA and returns the weight of its priority
     * label: deprecated 1, low 5, medium 25, any label containing Android 30, high 100, very high
     * 400, Cost - Spy or Spy 1000000, security 1000000000. The weights grow by large steps, so one
     * spy-class or security permission outweighs many low ones once averaged. Requires initData
     * first, because it indexes the permission and priority arrays.
     */
    public int calculateRisk(String perm) {
        int value = 0;
        // Same value initData uses; the loop indexes both arrays up to this bound, so it must not
        // exceed their length.
        MAXPERM = 114;
        // The scan continues past a matching row whose label fits no branch, because only the
        // branches below break out of the loop.
        for (int i = 0; i < MAXPERM; i++) {
            // Comparison is exact and case-sensitive on the short name. The scan stops at the
            // first row whose name matches and whose label hits a branch, so with duplicate names
            // the earlier row decides.
            if (perm.equals(permission[i])) {
                if (priority[i].equals("deprecated")) {
                    value = 1;
                    break;
                }
                if (priority[i].equals("low")) {
                    value = 5;
                    break;
                }
                if (priority[i].equals("medium")) {
                    value = 25;
                    break;
                }
                // Uses contains, so both the Android System label of the BIND_* rows and the plain
                // Android label of the Unknown row score 30, the same as the not-found fallback.
                if (priority[i].contains("Android")) {
                    value = 30;
                    break;
                }
                if (priority[i].equals("high")) {
                    value = 100;
                    break;
                }
                if (priority[i].equals("very high")) {
                    value = 400;
                    break;
                }
                // Both labels share the top non-security weight; for example CALL_PHONE, SEND_SMS
                // and RECORD_AUDIO each return 1000000.
                if ((priority[i].equals("Cost - Spy")) || (priority[i].equals("Spy"))) {
                    value = 1000000;
                    break;
                }
                // Only KILL_BACKGROUND_PROCESSES carries this label in the table; its weight of
                // one billion dominates any average it enters.
                if (priority[i].equals("security")) {
                    value = 1000000000;
                    break;
                }
            }
         }
        // Zero here means the name was not in the table or its label matched no branch (for
        // example internal, on BIND_AUTOFILL_SERVICE). Both cases are treated like an
        // Android-labelled permission and score 30.
        if (value == 0)
            value = 30;
        return value;
    }

    /*
        Calculate the risk value for a specific application from its requested permissions
     */
    public int getRiskValueForApp(String packageName) {

        // perm holds the decoded short name of one permission; nbItem counts only names that
        // decodePermission could decode.
        String perm, permissions[];
        int riskValueTmp = 0, nbItem=0;

        try {
            // Throws for a package name that is not installed. The catch below turns that, and any
            // other failure such as an unset Activity or an uninitialized table, into a score of
            // 0. info is assigned only after a successful lookup.
            info = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            // A package that requests no permissions leaves requestedPermissions null and skips
            // scoring, so the result stays 0.
            if (info.requestedPermissions != null) {
                permissions = info.requestedPermissions;

                for (String perms : permissions) {
                    // Names that do not split into exactly three dot-separated parts decode to
                    // null and are neither weighted nor counted.
                    perm = decodePermission(perms);
                    if (perm != null) {
                        // nbItem is incremented only together with a weight, so the average below
                        // divides by the number of weighted items.
                        riskValueTmp += calculateRisk(perm);
                        nbItem++;
                    }
                }

                // If every requested name was undecodable, the sum is already 0 and nbItem is 0;
                // handling that case here keeps the division by nbItem below from running.
                if(nbItem == 0)
                    riskValueTmp = 0;
                else {
                    // The bigger the number of permissions higher the risk is
                    if (nbItem > 20)
                        riskValueTmp = riskValueTmp + (nbItem / 20) * 600;
                    else if(nbItem < 10){
                        // For fewer than ten decoded permissions, 400 is subtracted before
                        // averaging. Above twenty, the branch above adds 600 for each full group
                        // of twenty, e.g. 45 permissions add (45/20)*600 = 1200. Counts from 10 to
                        // 20 get no adjustment.
                        riskValueTmp = riskValueTmp - 400;
                        // Floors the sum at 0 so a small set of low-weight permissions cannot
                        // produce a negative score: four low permissions sum to 20, minus 400
                        // gives -380, which is clamped to 0.
                        if(riskValueTmp < 0)
                            riskValueTmp = 0;
                    }
                        // Despite its indentation, this division runs for every nbItem above 0 in
                        // all three cases, and it truncates. Example: INTERNET 5, CAMERA 1000000,
                        // ACCESS_NETWORK_STATE 5, VIBRATE 5 and WAKE_LOCK 5 sum to 1000020. Five
                        // items is under ten, so 999620 remains, and 999620 / 5 = 199924.
                        riskValueTmp = riskValueTmp / nbItem;

                }
            }
        }
        catch(Exception e)
        {
            // Any exception during lookup or scoring is printed and reported as risk 0, the same
            // value returned for an app with no decodable permissions.
            e.printStackTrace();
            riskValueTmp = 0;
        }

    return riskValueTmp;
    }

    /**
     * Returns the full permission names of the package from the last successful getRiskValueForApp
     * call, not the decoded short names. It throws if no lookup has succeeded yet, because info is
     * still null, and returns null when that package requested no permissions.
     */
    public String[] getPermissions() {
        return info.requestedPermissions;
    }

    /**
     * Turns a full permission name into the short name used by the table by keeping the third of
     * exactly three dot-separated tokens: android.permission.CAMERA becomes CAMERA.
     */
    private String decodePermission(String perm){
        String tmp = null;
        StringTokenizer st = new StringTokenizer(perm, ".");
        // Any other token count returns null. A four-part name like com.example.app.PERM is
        // dropped, while a three-part name from another namespace still decodes and, if absent
        // from the table, scores the fallback 30.
        if(st.countTokens()==3)
        {
            // The first two nextToken calls only advance past the prefix; the third result is the
            // one kept.
            tmp = st.nextToken();
            tmp = st.nextToken();
            tmp = st.nextToken();
        }
        return tmp;
       }

    /**
     * Fills the parallel arrays with every permission row and must be called before calculateRisk
     * or getRiskValueForApp. Calling it again allocates fresh arrays, so arrays previously
     * returned by the getters keep their old contents.
     */
    public void initData(){

        int i = 0;
        // Must match the number of rows written below. One row too many overruns the arrays with
        // an exception. One too few leaves the last slots null, which calculateRisk passes over
        // because equals with a null argument is false.
        MAXPERM = 114;
        // Reassigning these static fields replaces the table for every instance.
        permission = new String[MAXPERM];
        explanation = new String[MAXPERM];
        priority = new String[MAXPERM];


            // Each row writes the name at i, advances i inside the explanation assignment, and
            // sets the priority at i-1, so all three arrays use the same index for one row.
            permission[i]="ACCESS_COARSE_LOCATION";
            explanation[i++]="Allows an app to access approximate location.";
            // The first six rows set priority with literal indices 0 to 5, which equal i-1 only
            // because these are the first rows. Inserting a row above them would shift names but
            // not these labels.
            priority[0]="high";
            permission[i]="ACCESS_FINE_LOCATION";
            explanation[i++]="Allows an app to access precise location.";
            priority[1]="high";
            permission[i]="ACCESS_LOCATION_EXTRA_COMMANDS";
            explanation[i++]="Allows an application to access extra location provider commands";
            priority[2]="low";
            permission[i]="ACCESS_NETWORK_STATE";
            explanation[i++]="Allows applications to access information about networks.";
            priority[3]="low";
            permission[i]="ACCESS_NOTIFICATION_POLICY";
            explanation[i++]="Marker permission for applications that wish to access notification policy.";
            priority[4]="low";
            permission[i]="ACCESS_WIFI_STATE";
            explanation[i++]="Allows applications to access information about Wi-Fi networks.";
            priority[5]="low";
            permission[i]="ADD_VOICEMAIL";
            explanation[i++]="Allows an application to add voicemails into the system.";
            // From here on, the index i-1 follows the row automatically.
            priority[i-1]="high";
            permission[i]="ANSWER_PHONE_CALLS";
            explanation[i++]="Allows the app to answer an incoming phone call.";
            priority[i-1]="high";
            permission[i]="BATTERY_STATS";
            explanation[i++]="Allows an application to collect battery statistics.";
            priority[i-1]="low";
            permission[i]="BIND_ACCESSIBILITY_SERVICE";
            explanation[i++]="Must be required by an AccessibilityService, to ensure that only the system can bind to it.";
            priority[i-1]="low";

            // The BIND_* rows have empty explanations; most are labelled Android System, which
            // calculateRisk scores 30 through its contains check.
            permission[i]="BIND_CARRIER_MESSAGING_SERVICE";
            explanation[i++]="";
            // deprecated is the lowest weight, 1.
            priority[i-1]="deprecated";
            permission[i]="BIND_AUTOFILL_SERVICE";
            explanation[i++]="";
            // internal matches none of calculateRisk's labels, so BIND_AUTOFILL_SERVICE scores the
            // fallback 30.
            priority[i-1]="internal";
            // Same name and label as the row above BIND_AUTOFILL_SERVICE. Lookup stops at that
            // earlier row, so this one never decides a score.
            permission[i]="BIND_CARRIER_MESSAGING_SERVICE";
            explanation[i++]="";
            priority[i-1]="deprecated";
            permission[i]="BIND_CARRIER_SERVICES";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_CHOOSER_TARGET_SERVICE";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_CONDITION_PROVIDER_SERVICE";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_DEVICE_ADMIN";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_DREAM_SERVICE";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_INCALL_SERVICE";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_INPUT_METHOD";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_MIDI_DEVICE_SERVICE";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_NFC_SERVICE";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_NOTIFICATION_LISTENER_SERVICE";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_PRINT_SERVICE";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_REMOTEVIEWS";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_SCREENING_SERVICE";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_TELECOM_CONNECTION_SERVICE";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_TEXT_SERVICE";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_TV_INPUT";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_VISUAL_VOICEMAIL_SERVICE";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_VOICE_INTERACTION";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_VPN_SERVICE";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_VR_LISTENER_SERVICE";
            explanation[i++]="";
            priority[i-1]="Android System";
            permission[i]="BIND_WALLPAPER";
            explanation[i++]="";
            priority[i-1]="Android System";
        // From here, rows carry user-facing explanations. A line break inside an explanation
        // separates the description from the risk assessment text.
        permission[i]="BLUETOOTH";
        explanation[i++]="Allows applications to connect to paired bluetooth devices.";
        priority[i-1]="medium";
        permission[i]="BLUETOOTH_ADMIN";
        explanation[i++]="Allows applications to discover and pair bluetooth devices.";
        priority[i-1]="medium";
        permission[i]="BODY_SENSORS";
        explanation[i++]="Allows an application to access data from sensors that the user uses to measure what is happening inside his/her body, such as heart rate.";
        priority[i-1]="high";
        permission[i]="BROADCAST_STICKY";
        explanation[i++]="Allows an application to broadcast sticky intents.\nThese are broadcasts whose data is held by the system after being finished, so that clients can quickly retrieve that data without having to wait for the next broadcast. This permission is specific to the way applications are developed. No risk known.";
        priority[i-1]="low";
        permission[i]="CALL_PHONE";
        explanation[i++]="Allows an application to initiate a phone call without going through the Dialer user interface for the user to confirm the call.\nIt can lead to applications charging you money by placing a long distance call or even spying on an important meeting. You need to carefully assess why the application is using this permission.";
        // Cost - Spy weighs 1000000, so CALL_PHONE alone lifts an app's average far above what any
        // mix of low or high permissions produces.
        priority[i-1]="Cost - Spy";
        permission[i]="CAMERA";
        explanation[i++]="This will automatically enforce all the camera features.\nOnce an application has this permission it is capable of transmitting photos without your authorization.";
        priority[i-1]="Cost - Spy";
        permission[i]="CHANGE_CONFIGURATION";
        explanation[i++]="Allows an application to modify the current configuration.\nThis is an unusual permission that is mainly used for changing settings such as timezone or language. You need to carefully assess why the application is using this permission.";
        priority[i-1]="high";
        permission[i]="CHANGE_NETWORK_STATE";
        explanation[i++]="Allows applications to change network connectivity state.";
        priority[i-1]="low";
            permission[i]="CHANGE_WIFI_MULTICAST_STATE";
            explanation[i++]="Allows applications to enter Wi-Fi Multicast mode.";
            priority[i-1]="low";
        permission[i]="CHANGE_WIFI_STATE";
        explanation[i++]="Allows applications to change Wi-Fi connectivity state.";
        priority[i-1]="low";
        permission[i]="CLEAR_APP_CACHE";
        explanation[i++]="Allows an application to clear the caches of all installed applications on the device.\nIt is mainly used by applications to free disk space. No risk as the applications are re-creating the cache once started.";
        priority[i-1]="medium";
        permission[i]="DISABLE_KEYGUARD";
        explanation[i++]="Allows applications to disable the keyguard if it is not secure.\nIt allows an application to disable a lock screen. It is not something you want to give an application control of. You need to carefully assess why an application is using this permission.";
        priority[i-1]="medium";
        permission[i]="EXPAND_STATUS_BAR";
        explanation[i++]="Allows an application to expand or collapse the status bar.\nNormally not for applications but reserved to Android.";
        priority[i-1]="medium";
        permission[i]="GET_ACCOUNTS";
        explanation[i++]="Allows access to the list of accounts in the Accounts Service.\nAn application that has this permission can get access to confidential information. You need to carefully assess why the application is using this permission.";
        priority[i-1]="high";
        permission[i]="GET_PACKAGE_SIZE";
        explanation[i++]="Allows an application to find out the space used by any package. ";
        priority[i-1]="low";
        permission[i]="GET_TASKS";
        explanation[i++]="Allows an application to get information about the currently or recently running tasks";
        // deprecated rows weigh 1, lower than low at 5.
        priority[i-1]="deprecated";
        permission[i]="INSTALL_SHORTCUT";
        explanation[i++]="Allows an application to install a shortcut in Launcher.\nThis is a harmless feature most of the time but an annoying one, when this application icon takes the place of another application icon on the home page (moving it to another page).";
        priority[i-1]="low";
        permission[i]="INTERNET";
        explanation[i++]="Allows applications to open network sockets.";
        priority[i-1]="low";
            permission[i]="KILL_BACKGROUND_PROCESSES";
            explanation[i++]="Allows an application to call killBackgroundProcesses().\nIt is considered by Android as normal nevertheless, if a malicious application kills, for example, a threat detection task running from your preferred security vendor, this is a very high risk. You need to carefully assess why the application is using this permission.";
            // An app requesting this and four low permissions averages (1000000000 + 20 - 400) / 5
            // = 199999924.
            priority[i-1]="security";

            permission[i]="MANAGE_OWN_CALLS";
            explanation[i++]="Allows a calling application which manages its own calls through the self-managed ConnectionService APIs.";
            priority[i-1]="high";

        permission[i]="MODIFY_AUDIO_SETTINGS";
        explanation[i++]="Allows an application to modify global audio settings.";
        priority[i-1]="low";
            permission[i]="NFC";
            explanation[i++]="Allows applications to perform I/O operations over NFC (Near Field Communication).\nUsers should be attentive to communication channel penetration risks. Having said that, NFC operates at very short distances (maximum 10 cm) so it could be considered as medium to normal risk";
            priority[i-1]="low";
            permission[i]="PERSISTENT_ACTIVITY";
            explanation[i++]="";
            priority[i-1]="deprecated";
            permission[i]="PROCESS_OUTGOING_CALLS";
            explanation[i++]="Allows an application to see the number being dialed during an outgoing call with the option to redirect the call to a different number or abort the call altogether.\nYou need to carefully assess why the application is using this permission.";
            priority[i-1]="high";
            permission[i]="READ_CALENDAR";
            explanation[i++]="Allows an application to read the user's calendar data.\nIt really depends on the confidentiality level of your calendar. If you are a doctor or a salesman you would not like an application to spy on you. You need to carefully assess why an application is using this permission.";
            priority[i-1]="high";
            permission[i]="READ_CALL_LOG";
            explanation[i++]="Allows an application to read the user's call log.\nThis could lead to an application learning about your close friends or the business relations you are calling. You need to carefully assess why the application is using this permission.";
            priority[i-1]="high";
            permission[i]="READ_CONTACTS";
            explanation[i++]="The Contacts Provider is a powerful and flexible Android component that manages the device's central repository of data about people.\nRemember that you should consider a user's profile to be sensitive. This permission allows the application to access the contacts data. You need to carefully assess why the application is using this permission.";
            priority[i-1]="high";
            permission[i]="READ_EXTERNAL_STORAGE";
            explanation[i++]="Allows an application to read from external storage.\nAny app that declares the WRITE_EXTERNAL_STORAGE permission is implicitly granted this permission. This is a potential privacy risk as the application has access to your photos, videos, etc. It also allows an application to inspect other applications to learn what they are doing. If you are using a bank application, confidential information should be encrypted. You need to carefully assess why an application is using this permission.";
            // very high weighs 400, four times a high row.
            priority[i-1]="very high";

            permission[i]="READ_PHONE_NUMBERS";
            explanation[i++]="Allows read access to the device's phone number(s). This is a subset of the capabilities granted by READ_PHONE_STATE but is exposed to instant applications.\nRemember that you should consider a user's profile to be sensitive. This permission allows the application to access the contacts data. You need to carefully assess why the application is using this permission.";
            priority[i-1]="high";

            permission[i]="READ_PHONE_STATE";
            explanation[i++]="Allows read only access to phone state, including the phone number of the device, current cellular network information, the status of any ongoing calls and a list of any phone accounts registered on the device.\nYou need to carefully assess why an application is using this permission.";
            priority[i-1]="high";
            permission[i]="READ_SMS";
            explanation[i++]="Allows an application to read SMS messages.\nYou need to carefully assess why the application is using this permission.";
            priority[i-1]="Cost - Spy";
            permission[i]="READ_SYNC_SETTINGS";
            explanation[i++]="Allows applications to read the sync settings.\nThis permission is of low importance. It allows the application to know if you have background data sync (such as Gmail) turned on.";
            priority[i-1]="low";
            permission[i]="READ_SYNC_STATS";
            explanation[i++]="Allows applications to read the sync stats (as contacts, calendar sync).";
            priority[i-1]="low";
            permission[i]="READ_VOICEMAIL";
            explanation[i++]="Allows an application to read voicemails in the system.\nIt depends on the types of voicemail you receive. If a malicious software is installed on your phone to collect data, it can try all the sources of information. You need to carefully assess why the application is using this permission.";
            priority[i-1]="high";
            permission[i]="RECEIVE_BOOT_COMPLETED";
            explanation[i++]="Allows an application to receive the ACTION_BOOT_COMPLETED that is broadcasted after the system finishes booting.\nIf you don't request this permission, you will not receive the broadcast at that time. Though holding this permission does not have any security implications, it can have a negative impact on the user experience by increasing the amount of time it takes the system to start and by allowing applications to run without the user being aware of them.";
            priority[i-1]="low";
            permission[i]="RECEIVE_MMS";
            explanation[i++]="Allows an application to monitor incoming MMS messages.\nIt depends on the types of MMS you receive. If a malicious software is installed on your phone to collect data, it can try all the sources of information. You need to carefully assess why the application is using this permission.";
            priority[i-1]="Cost - Spy";
            permission[i]="RECEIVE_SMS";
            explanation[i++]="Allows an application to receive SMS messages.\nIt depends on the types of SMS you receive. If a malicious software is installed on your phone to collect data, it can try all the sources of information. You need to carefully assess why the application is using this permission.";
            priority[i-1]="Cost - Spy";
            permission[i]="RECEIVE_WAP_PUSH";
            explanation[i++]="Allows an application to receive WAP push messages.\nIt depends on the types of WAP messages you receive. If a malicious software is installed on your phone to collect data, it can try all the sources of information. You need to carefully assess why the application is using this permission.";
            priority[i-1]="high";
            permission[i]="RECORD_AUDIO";
            explanation[i++]="Allows an application to record audio.\nIf a malicious software is installed on your phone it can be used for eavesdropping for example to record the content of meetings. You need to carefully assess why the application is using this permission.";
            // Spy scores like Cost - Spy, at 1000000.
            priority[i-1]="Spy";
            permission[i]="REQUEST_DELETE_PACKAGES";
            explanation[i++]="Allows an application to request deleting packages.";
            priority[i-1]="low";
            permission[i]="REQUEST_IGNORE_BATTERY_OPTIMIZATIONS";
            explanation[i++]="This is a normal permission: an app requesting it will always be granted the permission, without the user needing to approve or see it.";
            priority[i-1]="low";

            permission[i]="REQUEST_INSTALL_PACKAGES";
            explanation[i++]="Allows an application to request installing packages.";
            priority[i-1]="low";
            permission[i]="RESTART_PACKAGES";
            explanation[i++]="";
            priority[i-1]="deprecated";
            permission[i]="SEND_SMS";
            explanation[i++]="Allows an application to send SMS messages.\nThis permission is of very high importance. This could let an application send an SMS on your behalf. It could cost money sending an SMS to paying numbers. You need to carefully assess why the application is using this permission.";
            priority[i-1]="Cost - Spy";
            permission[i]="SET_ALARM";
            explanation[i++]="Allows an application to broadcast an Intent to set an alarm for the user.";
            priority[i-1]="low";
            permission[i]="SET_PREFERRED_APPLICATIONS";
            explanation[i++]="";
            priority[i-1]="deprecated";
            permission[i]="SET_WALLPAPER";
            explanation[i++]="Allows applications to set the wallpaper";
            priority[i-1]="low";
            permission[i]="SET_WALLPAPER_HINTS";
            explanation[i++]="Allows applications to set the wallpaper hints";
            priority[i-1]="low";
            permission[i]="SYSTEM_ALERT_WINDOW";
            explanation[i++]="Allows an app to create windows using the type TYPE_APPLICATION_OVERLAY, shown on top of all other apps.";
            priority[i-1]="low";
            permission[i]="TRANSMIT_IR";
            explanation[i++]="Allows using the device's IR transmitter, if available.\nThe risk is low to receive an attack through this media because it is not so commonly used on modern phones and it is mainly a transmit protocol.";
            priority[i-1]="low";
            permission[i]="USE_FINGERPRINT";
            explanation[i++]="Allows an app to use fingerprint hardware";
            priority[i-1]="low";
            permission[i]="USE_SIP";
            explanation[i++]="Allows an application to use SIP service.\nAs with all of VoIP technology, it is easy to duplicate or record the session. You need to carefully assess why the application is using this permission.";
            priority[i-1]="Cost - Spy";
            permission[i]="VIBRATE";
            explanation[i++]="Allows access to the vibrator";
            priority[i-1]="low";
            permission[i]="WAKE_LOCK";
            explanation[i++]="Allows using PowerManager WakeLocks to keep processor from sleeping or screen from dimming.";
            priority[i-1]="low";
            permission[i]="WRITE_CALENDAR";
            explanation[i++]="Allows an application to write the user's calendar data.";
            priority[i-1]="high";
            permission[i]="WRITE_CALL_LOG";
            explanation[i++]="Allows an application to write (but not read) the user's call log data.\n" +
                    " If a malicious software is installed on your phone to collect data, it can try all the sources of information including" +
                    "who you called. You need to carefully assess why the application is using this permission.";
            priority[i-1]="high";
            permission[i]="WRITE_CONTACTS";
            explanation[i++]="Allows an application to write the user's contacts data";
            priority[i-1]="high";
            permission[i]="WRITE_EXTERNAL_STORAGE";
            explanation[i++]="Allows an application to write to external storage.\nThis permission is high because it allows reading, deleting and writing to the SD card. An application may be granted the permission" +
                    "to read your photos, movies, songs etc. You need to carefully assess why an application is using this permission.";
            priority[i-1]="very high";
            permission[i]="WRITE_SETTINGS";
            explanation[i++]="Allows an application to read or write the system settings";
            priority[i-1]="medium";
            permission[i]="WRITE_SYNC_SETTINGS";
            explanation[i++]="Allows applications to write the sync settings";
            priority[i-1]="low";
            permission[i]="WRITE_VOICEMAIL";
            explanation[i++]="Allows an application to modify and remove existing voicemails in the system";
            priority[i-1]="high";
        // Rows after WRITE_VOICEMAIL are outside alphabetical order. Position does not matter to
        // lookup, which compares names across the whole table.
        permission[i]="READ_PROFILE";
        explanation[i++]="The Contacts Provider is a powerful and flexible Android component that manages the device's central repository of data about people.\n" +
                "Remember that you should consider a user's profile to be sensitive. This permission allows the application to access the user's personal data." +
                " The application needs to tell the user why it needs user profile access permissions." +
                "You need to carefully assess why the application is using this permission.";
        priority[i-1]="high";

        permission[i]="FLASHLIGHT";
            explanation[i++]="Allows access to flashlight";
            priority[i-1]="low";
            permission[i]="READ_HISTORY_BOOKMARKS";
            explanation[i++]="Allows an application to read (but not write) the user's browsing history and bookmarks.\nThe application can learn about your" +
                    " browsing habit. You need to carefully assess why the application is using this permission.";
            priority[i-1]="medium";
            permission[i]="WRITE_HISTORY_BOOKMARKS";
            explanation[i++]="Allows an application to write (but not read) the user's browsing history and bookmarks.\nThe application can learn about your " +
                    "browsing habit. You need to carefully assess why the application is using this permission.";
            priority[i-1]="medium";
            permission[i]="MOUNT_FORMAT_FILESYSTEMS";
            explanation[i++]="Allows formatting file systems for removable storage.\nThis permission should not be used by applications and should be reserved" +
                    " for the operating system.";
            priority[i-1]="high";
            permission[i]="MOUNT_UNMOUNT_FILESYSTEMS";
            explanation[i++]="Allows mounting and unmounting file systems for removable storage.\nThis permission should not be used by applications and should" +
                    " be reserved for the operating system.";
            priority[i-1]="high";
            permission[i]="SET_TIME_ZONE";
            explanation[i++]="Allows applications to set the system time zone";
            priority[i-1]="low";
            permission[i]="SUBSCRIBED_FEEDS_READ";
            explanation[i++]="Allows an application to allow access the subscribed feeds ContentProvider.\nIt could give information about your interests.";
            priority[i-1]="medium";
            permission[i]="WRITE_SECURE_SETTINGS";
            explanation[i++]="Allows an application to read or write the secure system settings.\nThis should be reserved for the operating system.";
            priority[i-1]="high";
            permission[i]="READ_SOCIAL_STREAM";
            explanation[i++]="Allows to collect information about your social networks applications.\nYou need to carefully assess why the application is using this permission.";
            priority[i-1]="high";

            permission[i]="AUTHENTICATE_ACCOUNTS";
            explanation[i++]="Allows an app to authenticate credentials\nThis could be associated with phishing risks. You need to carefully assess" +
                    " why the application is using this permission.";
            priority[i-1]="high";
            permission[i]="READ_ATTACHMENT";
            explanation[i++]="It should only be used with email applications";
            priority[i-1]="high";
            permission[i]="READ_USER_DICTIONARY";
            explanation[i++]="Allows an application to read the user dictionary.";
            priority[i-1]="low";
            permission[i]="WRITE_USER_DICTIONARY";
            explanation[i++]="Allows an application to write to the user dictionary.";
            priority[i-1]="low";
            permission[i]="ADD_SYSTEM_SERVICE";
            explanation[i++]="Reserved for the operating system";
            priority[i-1]="high";
            permission[i]="BILLING";
            explanation[i++]="Allows an application to directly bill you for services through Google Play.";
            priority[i-1]="high";
            permission[i]="OPSTR_GET_USAGE_STATS";
            explanation[i++]="Allows to collect information on processes usage.\nThis should be mainly used for security applications.";
            priority[i-1]="low";
            permission[i]="PACKAGE_USAGE_STATS";
            explanation[i++]="This API requires the permission android.permission.PACKAGE_USAGE_STATS, which is a" +
                    " system-level permission and will not be granted to third-party apps. However, declaring the permission" +
                    " implies intention to use the API and the user of the device can grant permission through the Settings" +
                    " application.\nThis should only be used by security applications.";
            priority[i-1]="low";
            // Final row, at index 113, filling the table to MAXPERM. It is matched only by a
            // permission whose last name part is literally Unknown, and its Android label scores
            // 30, the same as names missing from the table.
            permission[i]="Unknown";
            explanation[i++]="Either a permission not allowed for 3rd party applications and reserved for Android, or a specific permission defined by a software vendor.";
            priority[i-1]="Android";

    }


}

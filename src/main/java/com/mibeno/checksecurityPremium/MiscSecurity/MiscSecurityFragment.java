/*
 * Runs the Misc screen, where one inflated layout holds a panel of buttons and several hidden
 * sub-panels. Each button hides the panel and shows one sub-panel, and that sub-panel's back
 * button reverses this. All views are looked up once in onActivityCreated, and every listener then
 * works on those fields. The email breach list keeps its entries in EmailsList and starts a fresh
 * Pawned object for each run, passing a mode string: "0" to add, "1" to check one, "2" to refresh
 * all, "3" after a file upload; updateAddEmailEntry then writes the result of an add run back into
 * the list. The backup checklist has ten yes/no rows whose answers go through Backup, and each
 * site panel loads one fixed page into its own WebView, with MyBrowser keeping followed links
 * inside that view.
 */
package com.mibeno.checksecurityPremium.MiscSecurity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.MainActivity;
import com.mibeno.checksecurityPremium.PacketInspection.SpeedGuideFragment;
import com.mibeno.checksecurityPremium.R;

/**
 * The static fields below are shared by every instance of this fragment and outlive any one of
 * them, while the view fields are filled again each time onActivityCreated runs.
 */
public class MiscSecurityFragment  extends Fragment {

    /**
     * Application context, set again on every onActivityCreated; it is used for all toasts and is
     * handed to EmailsList, Backup and Pawned.
     */
    static Context context ;

    /**
     * Holds the breached-account names copied from pawned.getAccountsBreached() in
     * updateAddEmailEntry; null slots are skipped when the names are joined.
     */
    String [] breach ;
    /**
     * Mirrors the latest text of pw_email through its TextWatcher. updateAddEmailEntry keys the
     * new list entry on this static copy, so it holds whatever the field held last, not the text
     * at the moment the add run started.
     */
    private static String email;
    /**
     * Created anew in each onActivityCreated and kept static, so the instance built last is the
     * one every listener and updateAddEmailEntry use.
     */
    private static EmailsList emailsList ;
    /**
     * Both limits stay 0 until initGlobalData copies them from GlobalData. MAXBREACH sizes the
     * breach array on each add, and MAXEMAILSLIST is compared exactly against the list counter
     * before an add.
     */
    private static int MAXBREACH =0;
    private static int MAXEMAILSLIST =0;
    /**
     * Toggles the breach help panel: 0 means hidden and 1 means shown. Because it is static it
     * keeps its value across fragment instances, unlike the local ihelp flag, which restarts at 0
     * on every onActivityCreated.
     */
    private static int flag_help = 0 ;

    /**
     * Sizes the four parallel per-row arrays below. Index i in txt_button, btn_help, helpbutton,
     * yes, no and flag_cb always refers to the same checklist row, and initFindView fills indices
     * 0 to 9.
     */
    private int MAXBTN =10 ;
    TextView [] txt_button = new TextView[MAXBTN] ;
    Button [] btn_help = new Button[MAXBTN] ;
    /**
     * Per-row help toggle: 0 means the next click of btn_help[i] asks Backup to show that row's
     * help, and 1 means the next click hides txt_button[i].
     */
    int [] helpbutton = new int[MAXBTN] ;

    CheckBox [] yes = new CheckBox[MAXBTN] ;
    CheckBox [] no = new CheckBox[MAXBTN] ;
    /**
     * The last answer per row: 1 after a yes click, -1 after a no click, and 0 while the row has
     * not been clicked in this instance.
     */
    int [] flag_cb = new int[MAXBTN];
    Button btn_result ;
    /**
     * Number of result text views; initFindView fills all five and they are handed to Backup
     * together with the checkboxes.
     */
    int MAXRES = 5 ;
    TextView [] txt_result = new TextView[MAXRES] ;

    TextView txt_help ;

    private Button misc_backup ;
    private Button misc_mac ;
    private Button misc_ms ;
    private Button misc_pawned ;
    private Button misc_top ;
    private Button misc_threat_center ;
    private Button misc_phish ;
    private Button speedguide ;
    private Button phishing ;
    private Button vishing ;
    private ImageButton  help ;

    private RelativeLayout buttons ;
    private ScrollView sv_backup ;
    private ScrollView pw_SVhelp ;
    private RelativeLayout rl_pawned ;
    private RelativeLayout rl_pawned1 ;
    private RelativeLayout mac ;
    private RelativeLayout ms ;
    private RelativeLayout threat_center ;
    private RelativeLayout top ;
    private RelativeLayout phish ;
    private ImageButton  bac_back ;

    private static ListView listPawned ;
    private static ListView listemails ;

    private ImageButton  pw_back ;
    private ImageButton  pw_help ;
    private ImageButton  pw_back1 ;
    private ImageButton  mac_back ;
    private ImageButton  ms_back ;
    private ImageButton  tc_back ;
    private ImageButton  top_back ;
    private ImageButton  phish_back ;
    private ImageButton  pw_addentry ;
    private ImageButton  pw_bin ;
    private ImageButton  pw_go ;
    private ImageButton  pw_goall ;
    private ImageButton  pw_upload ;
    private TextView  pw_txthelp ;
    private AutoCompleteTextView pw_email ;
    private TextView pw_status ;
    private ProgressBar pbar ;

    /**
     * -1 means no row is selected. pw_go and pw_bin both refuse to act while it is -1, and pw_bin
     * sets it back to -1 after a successful delete.
     */
    private int pos_email_entry =-1;  // position in the email list of the entry selected

    /**
     * One WebView per site panel, except phish_view, which the phishing and vishing buttons share,
     * so whichever was clicked last decides the page shown.
     */
    WebView pw_view, tc_view, ms_view, mac_view , top_view, phish_view;

    /**
     * Turns a list position from listemails' click callback into the email text that is put into
     * pw_email.
     */
    PW_EmailsList_item pw_emailsList_item = new PW_EmailsList_item() ;
    /**
     * Replaced by a new Pawned at the start of every run; updateAddEmailEntry reads breaches from
     * whichever instance was created last.
     */
    private static Pawned pawned ;
        Backup backup = new Backup() ;

    /**
     * Receives the WebView currently on screen through setWebview when a site panel opens, and
     * null when the panel's back button closes it.
     */
    MainActivity ma = new MainActivity() ;

    /**
     * Copies the two limits from a new GlobalData into the static fields. It runs in
     * onActivityCreated before any listener can fire, so an add or upload never sees the initial
     * zeros.
     */
    private void initGlobalData(){
        GlobalData gd = new GlobalData() ;
        MAXBREACH = gd.getMAXBREACH() ;
        MAXEMAILSLIST = gd.getMAXEMAILSLIST() ;
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle SavedInstanceState) {

        rootView = inflater.inflate(R.layout.misc_security, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) { // this is equivalent to OnCreate in Activity
        super.onActivityCreated(savedInstanceState);

        context = getActivity().getApplicationContext();

        // A one-element array, so the anonymous help listener can change a value captured from
        // this method, since captured locals must be final.
        final int [] ihelp = {0};
        getActivity().setTitle("Misc");
        // Must come first, because everything after it, including the EmailsList and Backup setup,
        // dereferences the view fields it assigns.
        initFindView();

        initGlobalData() ;

        emailsList = new EmailsList() ;

        // initEmailsList receives listemails, which exists only after initFindView, and the static
        // email, which is null on the very first creation. The stored list is read next and the
        // entries are built from it afterwards.
        emailsList.initEmailsList(email,context, listemails) ;
        emailsList.readEmailsList() ;
        emailsList.initEmailEntries() ;

       // Passes the checkbox and text arrays that initFindView just filled; restoreCB is called
       // only after that hand-over, since it acts on those same views.
       backup.passBackupData(context, yes,no, txt_button, txt_result, txt_help);
       backup.restoreCB();

        // Toggles the backup help text: the first click shows txt_help and has Backup fill it, the
        // second hides it with GONE so it takes no layout space.
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ihelp[0] == 0) {
                    ihelp[0] = 1;
                    txt_help.setVisibility(View.VISIBLE);
                    backup.helpInfo();
                } else {
                    ihelp[0] = 0;
                    txt_help.setVisibility(View.GONE);
                }
            }
        });

        // Opens the backup checklist by hiding the button panel; the scroll view is shown on top
        // of the same layout, not in a new fragment.
        misc_backup.setOnClickListener(new View.OnClickListener() { // backup
            @Override
            public void onClick(View v) {
                buttons.setVisibility(View.INVISIBLE);
                sv_backup.setVisibility(View.VISIBLE);
            }
        });

        bac_back.setOnClickListener(new View.OnClickListener() {  // backup/back
            @Override
            public void onClick(View v) {
                buttons.setVisibility(View.VISIBLE);
                sv_backup.setVisibility(View.INVISIBLE);
            }
        });

        // Opens the breach-check panel. Below API 21 the panel is turned into a plain web page
        // view; from API 21 on it shows the email list and its controls.
        misc_pawned.setOnClickListener(new View.OnClickListener() { // pawned
            @Override
            public void onClick(View v) {

                // In this branch every list control is hidden, and the WebView is linked to ma
                // exactly as the other site panels do.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    buttons.setVisibility(View.INVISIBLE);
                    rl_pawned.setVisibility(View.VISIBLE);

                    // below API 21 the site is shown in a WebView instead of the email list
                    pw_email.setVisibility(View.INVISIBLE);
                    pw_go.setVisibility(View.INVISIBLE);
                    pw_addentry.setVisibility(View.INVISIBLE);
                    pw_bin.setVisibility(View.INVISIBLE);
                    pw_goall.setVisibility(View.INVISIBLE);
                    pw_upload.setVisibility(View.INVISIBLE);
                    // misc_backup is hidden here as well; pw_back makes it visible again, but only
                    // when below API 21, which matches this branch.
                    misc_backup.setVisibility(View.INVISIBLE);


                    // link webView and MyBrowser
                    pw_view.setWebViewClient(new MyBrowser());
                    pw_view.setVisibility(View.VISIBLE);

                    // JavaScript is switched on before loadUrl, so the page's scripts run from the
                    // first load.
                    pw_view.getSettings().setJavaScriptEnabled(true);

                    pw_view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                    pw_view.loadUrl("https://haveibeenpwned.com/");

                    // Touch focus is requested on pw_view before showKeyboard, which asks the
                    // input method to show the keyboard for pw_view itself.
                    pw_view.requestFocusFromTouch();

                    showKeyboard() ;

                    // link webView and MainActivity
                    ma.setWebview(pw_view);

                }
                else  {
                    // From API 21 the list controls keep their layout visibility and only the
                    // panel swap is needed.
                    buttons.setVisibility(View.INVISIBLE);
                    rl_pawned.setVisibility(View.VISIBLE);

                }
            }
        });


        // Closes the breach panel; the below-API-21 part undoes exactly what the opening branch
        // changed, unlinking the WebView from ma and showing misc_backup again.
        pw_back.setOnClickListener(new View.OnClickListener() { // pawned/back
            @Override
            public void onClick(View v) {
                buttons.setVisibility(View.VISIBLE);
                rl_pawned.setVisibility(View.INVISIBLE);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ma.setWebview(null);
                    misc_backup.setVisibility(View.VISIBLE);
                }

            }
        });

        // While the help text is shown the upload button is hidden, and closing help makes it
        // visible again. helpInfo rewrites the text on every open.
        pw_help.setOnClickListener(new View.OnClickListener() { // Pawned help
            @Override
            public void onClick(View v) {
                if (flag_help == 0){
                    flag_help = 1;
                    pw_SVhelp.setVisibility(View.VISIBLE);
                    pw_upload.setVisibility(View.INVISIBLE);
                    helpInfo();
                }
                else{
                    flag_help = 0;
                    pw_SVhelp.setVisibility(View.GONE);
                    pw_upload.setVisibility(View.VISIBLE);
                }

            }
        });

        // Leaves the detail panel rl_pawned1 that pw_go opened. The list is redrawn with the
        // remembered selection before rl_pawned is shown again; the selection may still be -1.
        pw_back1.setOnClickListener(new View.OnClickListener() {  // refresh pawned back button
            @Override
            public void onClick(View v) {
                rl_pawned1.setVisibility(View.INVISIBLE);

                emailsList.redrawListEmails(pos_email_entry) ;

                rl_pawned.setVisibility(View.VISIBLE);
            }
        });

        // Read pawned email
        pw_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                email = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // Starts an add run only after three checks in order, each ending with a toast and a
        // return: the email format, the list capacity and then duplicates.
        pw_addentry.setOnClickListener (new View.OnClickListener() {  // Add email address in buffer to emailsList

            @Override
            public void onClick(View v) {

                hideKeyboard(pw_email);

                // This local shadows the static email field; both hold the same text at this
                // moment, and Pawned receives this local copy.
                String email = pw_email.getText().toString();

                if (emailsList.checkEmailValidity(email) == -1){
                    Toast.makeText(context, "Email format invalid", Toast.LENGTH_LONG).show();
                    return;
                }

                // An exact equality test against the limit. For example, with a limit of 3, a
                // counter of 3 blocks the add, while a counter of 2 lets it through.
                if (emailsList.getEmailsCounter()== (MAXEMAILSLIST)) {
                    Toast.makeText(context, "Maximum emails count reached: "+MAXEMAILSLIST+"\nContact dev (in Settings) if you need more entries", Toast.LENGTH_LONG).show();
                    return;
                }

                // checkIfEmailExists returns -1 when the address is already in the list, which
                // blocks the add.
                if (emailsList.checkIfEmailExists(email) == -1){
                    Toast.makeText(context, "Email already existing", Toast.LENGTH_LONG).show();
                    return;
                }

                pbar.setVisibility(View.VISIBLE) ;
                // A fresh breach array sized by MAXBREACH is allocated before the run.
                // updateAddEmailEntry later replaces it with the array returned by pawned.
                breach = new String[MAXBREACH] ;
                // Each add uses a new Pawned that is given the list views, the status text and the
                // progress bar; the second execute argument "0" selects the add mode.
                pawned = new Pawned(context, listemails, listPawned, pw_status, pbar, getActivity());
                pawned.execute(email, "0");   // Add entry
            }
        });


        // Reuses the email field as a file name, so the text typed there is read as the name of a
        // file in the Download folder.
        pw_upload.setOnClickListener(new View.OnClickListener() {  // Upload file in Download
            @Override
            public void onClick(View v) {

                hideKeyboard(pw_email);
                String file = pw_email.getText().toString();

                // An empty name stops here with a toast, before EmailsList is asked to read
                // anything.
                if (file == null || file.length() == 0){
                    Toast.makeText(context, "Enter the name of the file!", Toast.LENGTH_LONG).show();
                    return ;
                }

                // The returned string is checked in order: an exact "Error -1" means the file was
                // not found, a string containing "Email format invalid" is shown as it is, and one
                // containing "Error max" means too many entries. Any other result starts the run.
                String err_upload = emailsList.readUploadedFile(file) ;
                if (err_upload.equals("Error -1")){
                    Toast.makeText(context, "File not found.\nFile should be in the Download folder.", Toast.LENGTH_LONG).show() ;
                }
                else{
                    if (err_upload.contains("Email format invalid")){
                        Toast.makeText(context, err_upload, Toast.LENGTH_LONG).show() ;

                    }
                    else{
                        if (err_upload.contains("Error max")){
                            Toast.makeText(context, "Too many entries!\nContact development in Settings", Toast.LENGTH_LONG).show() ;
                        }
                        else {
                            hideKeyboard(pw_email) ;
                            pbar.setVisibility(View.VISIBLE) ;

                            // The counter and the array are read after readUploadedFile, so Pawned
                            // receives the list as replaced by the file; they are passed through
                            // setinfoEmailList, with a null email and mode "3".
                            int email_Counter = emailsList.getEmailsCounter();
                            String [] email_list = emailsList.getEmaiList() ;

                            pawned = new Pawned(context, listemails, listPawned, pw_status,pbar, getActivity());
                            pawned.setinfoEmailList(email_Counter, email_list);
                            pawned.execute(null, "3");
                        }
                    }
                }
            }
        });



        // Requires a selected row, but deletes by the current text in pw_email, not by position,
        // so text edited after the selection is what gets looked up.
        pw_bin.setOnClickListener(new View.OnClickListener() {  // select one entry and remove item in emailsListList
            @Override
            public void onClick(View v) {

                if (pos_email_entry == -1){
                    Toast.makeText(context, "Select an item in the list to delete", Toast.LENGTH_LONG).show();
                    return ;
                }

                String email =  pw_email.getText().toString() ;
                // A -1 from removeEmailEntry means the text was not found; the selection is then
                // kept and not reset.
                if (emailsList.removeEmailEntry(email) == -1){
                    Toast.makeText(context, "System error. "+email+" was not found.  Send an email (in Settings) to report the error.", Toast.LENGTH_LONG).show();

                    return ;
                }

                pos_email_entry = -1 ;
            }
        });


        // A row click puts its email into pw_email, which through the TextWatcher also updates the
        // static email, and remembers the row for pw_go, pw_bin and pw_back1.
        listemails.setOnItemClickListener(
                new ListView.OnItemClickListener() {  // display item selected on pw_email

                    @Override
                    public void onItemClick(AdapterView<?> parent, View v,
                                            int position, long id) {

                        hideKeyboard(pw_email) ;

                        String entry = pw_emailsList_item.getEmailEntry(position);
                        pw_email.setText(entry);
                        pos_email_entry = position ;

                    }

                });

        // Checks the one selected address. It swaps rl_pawned for the detail panel rl_pawned1,
        // which pw_back1 later reverses, and starts Pawned in mode "1" with the text currently in
        // pw_email.
        pw_go.setOnClickListener(new View.OnClickListener() {  // run pawned on one item selected
            @Override
            public void onClick(View v) {

                hideKeyboard(pw_email);

                if (pos_email_entry == -1){
                    Toast.makeText(context, "Select an item in the list to check", Toast.LENGTH_LONG).show();
                    return ;
                }

                pbar.setVisibility(View.VISIBLE) ;
                 rl_pawned.setVisibility(View.INVISIBLE);
                 rl_pawned1.setVisibility(View.VISIBLE);
                String email = pw_email.getText().toString();
                pawned = new Pawned(context, listemails, listPawned, pw_status, pbar, getActivity());
                 pawned.execute(email, "1");  // check one email

            }
        });

        // Refreshes every stored address, with no selection required. Pawned gets the current
        // counter and array through setinfoEmailList, a null email and mode "2".
        pw_goall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                hideKeyboard(pw_email);

                pbar.setVisibility(View.VISIBLE) ;

                int email_Counter = emailsList.getEmailsCounter();
                String [] email_list = emailsList.getEmaiList() ;

                pawned = new Pawned(context, listemails, listPawned, pw_status,  pbar, getActivity());
                pawned.setinfoEmailList(email_Counter, email_list);
                pawned.execute(null, "2");  // refresh emaillist

            }
        });

        // Same pattern for every site panel: the button panel is hidden, MyBrowser is attached so
        // links stay in this view, images and JavaScript are switched on before loadUrl, and the
        // view is then linked to ma.
        misc_threat_center.setOnClickListener(new View.OnClickListener() {   // threat center
            @Override
            public void onClick(View v) {
                buttons.setVisibility(View.INVISIBLE);
                threat_center.setVisibility(View.VISIBLE);

                // link webView and MyBrowser
                tc_view.setWebViewClient(new MyBrowser());
                tc_view.setVisibility(View.VISIBLE);

                tc_view.getSettings().setLoadsImagesAutomatically(true);
                tc_view.getSettings().setJavaScriptEnabled(true);

                tc_view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                tc_view.loadUrl("https://isc.sans.edu/");

                // link webView and MainActivity
                ma.setWebview(tc_view);
            }
        });

        // Restores the button panel and passes null to ma, so no closed panel's WebView stays
        // linked.
        tc_back.setOnClickListener(new View.OnClickListener() { // tc back
            @Override
            public void onClick(View v) {
                buttons.setVisibility(View.VISIBLE);
                threat_center.setVisibility(View.INVISIBLE);

                // unlink webView and MainActivity
                ma.setWebview(null);
            }
        });


        // Same site-panel sequence as above, using the ms layout and ms_view.
        misc_ms.setOnClickListener(new View.OnClickListener() {   // MS
            @Override
            public void onClick(View v) {
                buttons.setVisibility(View.INVISIBLE);
                ms.setVisibility(View.VISIBLE);

                // link webView and MyBrowser
                ms_view.setWebViewClient(new MyBrowser());
                ms_view.setVisibility(View.VISIBLE);

                ms_view.getSettings().setLoadsImagesAutomatically(true);
                ms_view.getSettings().setJavaScriptEnabled(true);

                ms_view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                ms_view.loadUrl("https://www.microsoft.com/security/portal/mmpc/default.aspx");

                // link webView and MainActivity
                ma.setWebview(ms_view);


            }
        });

        // Same close sequence as tc_back, for the ms panel.
        ms_back.setOnClickListener(new View.OnClickListener() { // ms back
            @Override
            public void onClick(View v) {
                buttons.setVisibility(View.VISIBLE);
                ms.setVisibility(View.INVISIBLE);

                // unlink webView and MainActivity
                ma.setWebview(null);
            }
        });

        
        // Same site-panel sequence, using mac and mac_view; two load calls are made, and loadUrl
        // is the later one.
        misc_mac.setOnClickListener(new View.OnClickListener() {   // Macintouch
            @Override
            public void onClick(View v) {
                buttons.setVisibility(View.INVISIBLE);
                mac.setVisibility(View.VISIBLE);

                // link webView and MyBrowser
                mac_view.setWebViewClient(new MyBrowser());
                mac_view.setVisibility(View.VISIBLE);


                mac_view.getSettings().setLoadsImagesAutomatically(true);
                mac_view.getSettings().setJavaScriptEnabled(true);

                mac_view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);


                mac_view.loadDataWithBaseURL("https://www.macintouch.com/", null,"text/html", "utf-8", null);

                mac_view.loadUrl("https://www.macintouch.com/");

                // link webView and MainActivity
                ma.setWebview(mac_view);

            }
        });

        // Same close sequence, for the mac panel.
        mac_back.setOnClickListener(new View.OnClickListener() { // mac back
            @Override
            public void onClick(View v) {
                buttons.setVisibility(View.VISIBLE);
                mac.setVisibility(View.INVISIBLE);

                // unlink webView and MainActivity
                ma.setWebview(null);
            }
        });


        // Same site-panel sequence, using the top layout and top_view.
        misc_top.setOnClickListener(new View.OnClickListener() {   // top
            @Override
            public void onClick(View v) {
                buttons.setVisibility(View.INVISIBLE);
                top.setVisibility(View.VISIBLE);

                // link webView and MyBrowser
                top_view.setWebViewClient(new MyBrowser());
                top_view.setVisibility(View.VISIBLE);

                top_view.getSettings().setLoadsImagesAutomatically(true);
                top_view.getSettings().setJavaScriptEnabled(true);

                top_view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                top_view.loadUrl("https://www.bleepingcomputer.com/");

                // link webView and MainActivity
                ma.setWebview(top_view);

            }
        });

        // Same close sequence, for the top panel.
        top_back.setOnClickListener(new View.OnClickListener() { // top back
            @Override
            public void onClick(View v) {
                buttons.setVisibility(View.VISIBLE);
                top.setVisibility(View.INVISIBLE);

                // unlink webView and MainActivity
                ma.setWebview(null);
            }
        });

        // Replaces the content of content_frame with a new SpeedGuideFragment. addToBackStack lets
        // the Back key return to this fragment instead of leaving the screen.
        speedguide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // show new fragment

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, new SpeedGuideFragment());
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        });

        // Only reveals the phish layout; nothing loads until the phishing or vishing button inside
        // it is pressed.
        misc_phish.setOnClickListener(new View.OnClickListener() { // phish layout
            @Override
            public void onClick(View v) {
                buttons.setVisibility(View.INVISIBLE);
                phish.setVisibility(View.VISIBLE);
            }
        });

        // Hides the phish layout and restores the button panel; unlike the other site panels, the
        // phish panel never passes its view to ma.
        phish_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // back on phishing button
                buttons.setVisibility(View.VISIBLE);
                phish.setVisibility(View.INVISIBLE);
            }
        });

        // Loads the phishing-examples page into the shared phish_view. The visibility calls repeat
        // what misc_phish already did, because this button is reached from inside that layout.
        phishing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // phishing button
                buttons.setVisibility(View.INVISIBLE);
                phish.setVisibility(View.VISIBLE);

                // link webView and MyBrowser
                phish_view.setWebViewClient(new MyBrowser());
                phish_view.setVisibility(View.VISIBLE);

                phish_view.getSettings().setLoadsImagesAutomatically(true);
                phish_view.getSettings().setJavaScriptEnabled(true);

                phish_view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                phish_view.loadUrl("https://security.berkeley.edu/resources/phishing/phishing-examples-archive");

            }
        });


        // Loads a video page into the same phish_view, replacing whatever the phishing button
        // loaded.
        vishing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { // Vishing button
                buttons.setVisibility(View.INVISIBLE);
                phish.setVisibility(View.VISIBLE);

                // link webView and MyBrowser
                phish_view.setWebViewClient(new MyBrowser());
                phish_view.setVisibility(View.VISIBLE);


                phish_view.getSettings().setLoadsImagesAutomatically(true);
                phish_view.getSettings().setJavaScriptEnabled(true);

                phish_view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

                phish_view.loadUrl("https://www.youtube.com/watch?v=-Of7IaWzCVo");

            }
        });

        // Row help toggle: the first click asks Backup for row 0's help and the second hides
        // txt_button[0] directly. The nine listeners after this one repeat the pattern with their
        // own index, each keeping its state in helpbutton[i].
        btn_help [0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpbutton[0] == 0){
                    backup.helpSubInfo(0);
                    helpbutton[0] = 1 ;
                }
                else{
                    txt_button[0].setVisibility(View.GONE);
                    helpbutton[0] = 0 ;
                }
            }
        });
        btn_help [1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpbutton[1] == 0){
                    backup.helpSubInfo(1);
                    helpbutton[1] = 1 ;
                }
                else{
                    txt_button[1].setVisibility(View.GONE);
                    helpbutton[1] = 0 ;
                }

            }
        });
        btn_help [2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpbutton[2] == 0){
                    backup.helpSubInfo(2);
                    helpbutton[2] = 1 ;
                }
                else{
                    txt_button[2].setVisibility(View.GONE);
                    helpbutton[2] = 0 ;
                }

            }
        });
        btn_help [3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpbutton[3] == 0){
                    backup.helpSubInfo(3);
                    helpbutton[3] = 1 ;
                }
                else{
                    txt_button[3].setVisibility(View.GONE);
                    helpbutton[3] = 0 ;
                }

            }
        });
        btn_help [4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpbutton[4] == 0){
                    backup.helpSubInfo(4);
                    helpbutton[4] = 1 ;
                }
                else{
                    txt_button[4].setVisibility(View.GONE);
                    helpbutton[4] = 0 ;
                }

            }
        });
        btn_help [5].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpbutton[5] == 0){
                    backup.helpSubInfo(5);
                    helpbutton[5] = 1 ;
                }
                else{
                    txt_button[5].setVisibility(View.GONE);
                    helpbutton[5] = 0 ;
                }

            }
        });
        btn_help [6].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpbutton[6] == 0){
                    backup.helpSubInfo(6);
                    helpbutton[6] = 1 ;
                }
                else {
                    txt_button[6].setVisibility(View.GONE);
                    helpbutton[6] = 0 ;
                }

            }
        });
        btn_help [7].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpbutton[7] == 0){
                    backup.helpSubInfo(7);
                    helpbutton[7] = 1 ;
                }
                else{
                    txt_button[7].setVisibility(View.GONE);
                    helpbutton[7] = 0 ;
                }

            }
        });
        btn_help [8].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpbutton[8] == 0){
                    backup.helpSubInfo(8);
                    helpbutton[8] = 1 ;
                }
                else{
                    txt_button[8].setVisibility(View.GONE);
                    helpbutton[8] = 0 ;
                }
            }
        });
        btn_help [9].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpbutton[9] == 0){
                    backup.helpSubInfo(9);
                    helpbutton[9] = 1 ;
                }
                else{
                    txt_button[9].setVisibility(View.GONE);
                    helpbutton[9] = 0 ;
                }
            }
        });


        // A yes click records 1 for the row, lets Backup update the view for that answer, and then
        // saves. viewBackup runs before saveChoicesBackup, and the nine listeners after this one
        // repeat this with their own index.
        yes[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                flag_cb[0] = 1 ;
                backup.viewBackup(0, flag_cb[0]);
                backup.saveChoicesBackup(0);
            }
        });

        yes[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_cb[1] = 1 ;
                backup.viewBackup(1, flag_cb[1]);
                backup.saveChoicesBackup(1);
            }
        });

        yes[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_cb[2] = 1 ;
                backup.viewBackup(2, flag_cb[2]);
                backup.saveChoicesBackup(2);
            }
        });

        yes[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_cb[3] = 1 ;
                backup.viewBackup(3, flag_cb[3]);
                backup.saveChoicesBackup(3);
            }
        });

        yes[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_cb[4] = 1 ;
                backup.viewBackup(4, flag_cb[4]);
                backup.saveChoicesBackup(4);
            }
        });

        yes[5].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_cb[5] = 1 ;
                backup.viewBackup(5,flag_cb[5]);
                backup.saveChoicesBackup(5);
            }
        });

        yes[6].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_cb[6] = 1 ;
                backup.viewBackup(6, flag_cb[6]);
                backup.saveChoicesBackup(6);
            }
        });

        yes[7].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_cb[7] = 1 ;
                backup.viewBackup(7, flag_cb[7]);
                backup.saveChoicesBackup(7);
            }
        });

        yes[8].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_cb[8] = 1 ;
                backup.viewBackup(8, flag_cb[8]);
                backup.saveChoicesBackup(8);
            }
        });

        yes[9].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_cb[9] = 1 ;
                backup.viewBackup(9, flag_cb[9]);
                backup.saveChoicesBackup(9);
            }
        });

        // A no click records -1 and then runs the same view-then-save sequence as a yes click;
        // rows 1 to 9 below repeat it with their own index.
        no[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_cb[0] = -1 ;
                backup.viewBackup(0, flag_cb[0]);
                backup.saveChoicesBackup(0);

            }
        });
        no[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_cb[1] = -1 ;
                backup.viewBackup(1, flag_cb[1]);
                backup.saveChoicesBackup(1);
            }
        });
        no[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_cb[2] = -1 ;
                backup.viewBackup(2, flag_cb[2]);
                backup.saveChoicesBackup(2);
            }
        });
        no[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_cb[3] = -1 ;
                backup.viewBackup(3, flag_cb[3]);
                backup.saveChoicesBackup(3);

            }
        });
        no[4].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_cb[4] = -1 ;
                backup.viewBackup(4, flag_cb[4]);
                backup.saveChoicesBackup(4);

            }
        });
        no[5].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_cb[5] = -1 ;
                backup.viewBackup(5, flag_cb[5]);
                backup.saveChoicesBackup(5);

            }
        });
        no[6].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_cb[6] = -1 ;
                backup.viewBackup(6, flag_cb[6]);
                backup.saveChoicesBackup(6);

            }
        });
        no[7].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_cb[7] = -1 ;
                backup.viewBackup(7, flag_cb[7]);
                backup.saveChoicesBackup(7);
            }
        });
        no[8].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_cb[8] = -1 ;
                backup.viewBackup(8, flag_cb[8]);
                backup.saveChoicesBackup(8);
            }
        });
        no[9].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_cb[9] = -1 ;
                backup.viewBackup(9, flag_cb[9]);
                backup.saveChoicesBackup(9);

            }
        });

        btn_result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    };


    /**
     * Turns the breaches of the latest Pawned run into the text stored with the new entry. It
     * reads the static pawned, so an add run must already have created one.
     */
    public void updateAddEmailEntry(){
        breach =  pawned.getAccountsBreached();

        String account_default = "Account not compromised" ;
        // Only the first slot is tested: a null there gives the default text, even if later slots
        // are filled.
        if (breach[0] == null) {
            account_default = "Account not compromised";
        }
        else{
            String s ="";
            // Joins the non-null names, each followed by one space. For example, {"A", null, "B"}
            // becomes "A B " with a trailing space, because null slots are skipped but are not
            // counted as the end.
            for (int i =0 ; i < breach.length ; i++){
                if (breach[i] != null)
                    s = s+ breach[i]+" ";
            }

            account_default = s;
        }

        // Switches back from the breach list to the email list, so the new entry is shown.
        listemails.setVisibility(View.VISIBLE);
        listPawned.setVisibility(View.INVISIBLE);

        // The entry is keyed on the static email, meaning the field's latest text. It is written
        // to disk only when addEmailEntry succeeds; a -1 result shows a toast and writes nothing.
        if (emailsList.addEmailEntry(email, account_default) == -1){
            Toast.makeText(context, "Accounts limit reached. Delete an entry if you wish to add a new account", Toast.LENGTH_LONG).show() ;
            return ;
        }
        // write entry to disk
        emailsList.writeEmailsList() ;
    }


    private void hideKeyboard(EditText et){
        // The keyboard is hidden through the window token of the given field, so this works only
        // while that field is attached to a window.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    private void showKeyboard(){
        // Asks for the keyboard on pw_view, with no flags; it is used only by the below-API-21
        // breach panel.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.showSoftInput(pw_view ,0);
    }

    private void helpInfo(){
        // Sets fixed help text on pw_txthelp; it is called each time pw_help opens the help panel.
        pw_txthelp.setText("This module allows to check if your email(s) has been compromised." +
                " If you have changed your password you are safe.\n" +
                "IP Tools and Security is powered by the https://haveibeenpwned.com API.\n\n" +
                "The module allows to check an email address or to build a list of email addresses." +
                "\n\n CHECK     - after selecting an entry in the emails list, it gives further details on the nature of the breach\n" +
                "\nREFRESH   - this button refreshes the complete list. It checks the sites which  are compromised and" +
                " updates the emails list. FYI each account can take up to 2 seconds to complete.\n\n" +
                "There is an UPLOAD button to the right of tne input text field. This allows you to enter the email addresses in a file." +
                " You need to place this file in the Download folder.\n" +
                "\nNote: All the email addresses entered manually will be removed when you upload a file.\n");
    }

    private void initFindView(){

        txt_help = (TextView) getActivity().findViewById(R.id.bac_help_text) ;
        help = (ImageButton) getActivity().findViewById(R.id.bac_help);
        pw_txthelp = (TextView) getActivity().findViewById(R.id.pw_txthelp) ;

        buttons = (RelativeLayout) getActivity().findViewById(R.id.misc_buttons) ;
        sv_backup = (ScrollView) getActivity().findViewById(R.id.misc_sv_backup) ;
        pw_SVhelp = (ScrollView) getActivity().findViewById(R.id.pw_SVhelp) ;

        rl_pawned = (RelativeLayout) getActivity().findViewById(R.id.pawned) ;
        rl_pawned1 = (RelativeLayout) getActivity().findViewById(R.id.pawned1) ;

        listPawned = (ListView)getActivity().findViewById(R.id.pw_breachlist);
        listemails = (ListView)getActivity().findViewById(R.id.pw_list_email);

        pbar = (ProgressBar) getActivity().findViewById(R.id.pw_pbar) ;

        misc_backup = (Button) getActivity().findViewById(R.id.misc_backup);
        misc_pawned = (Button) getActivity().findViewById(R.id.misc_pawned);
        misc_threat_center = (Button) getActivity().findViewById(R.id.misc_threat);
        misc_ms = (Button) getActivity().findViewById(R.id.misc_ms);
        misc_mac = (Button) getActivity().findViewById(R.id.misc_mac);
        misc_top = (Button) getActivity().findViewById(R.id.misc_read);
        misc_phish = (Button) getActivity().findViewById(R.id.misc_phish);
        phishing = (Button) getActivity().findViewById(R.id.phishing);
        vishing = (Button) getActivity().findViewById(R.id.vishing);
        speedguide = (Button) getActivity().findViewById(R.id.misc_speedguide);

        bac_back = (ImageButton) getActivity().findViewById(R.id.bac_back);
        pw_back = (ImageButton) getActivity().findViewById(R.id.pw_back);
        pw_help = (ImageButton) getActivity().findViewById(R.id.pw_help);
        pw_back1 = (ImageButton) getActivity().findViewById(R.id.pw_back1);
        pw_go = (ImageButton) getActivity().findViewById(R.id.pw_go);
        pw_goall = (ImageButton) getActivity().findViewById(R.id.pw_goall);
        pw_addentry = (ImageButton) getActivity().findViewById(R.id.pw_add_entry);
        pw_bin = (ImageButton) getActivity().findViewById(R.id.pw_bin);
        pw_upload = (ImageButton) getActivity().findViewById(R.id.pw_file);


        pw_email = (AutoCompleteTextView) getActivity().findViewById(R.id.pw_email);
        pw_status = (TextView) getActivity().findViewById(R.id.pw_breaches_status) ;

        pw_view = (WebView) getActivity().findViewById(R.id.pw_view) ;

        threat_center = (RelativeLayout) getActivity().findViewById(R.id.threat_center) ;
        tc_back = (ImageButton) getActivity().findViewById(R.id.tc_back);

        tc_view = (WebView) getActivity().findViewById(R.id.tc_view) ;

        ms = (RelativeLayout) getActivity().findViewById(R.id.ms) ;
        ms_back = (ImageButton) getActivity().findViewById(R.id.ms_back);

        ms_view = (WebView) getActivity().findViewById(R.id.ms_view) ;

        mac = (RelativeLayout) getActivity().findViewById(R.id.mac) ;
        mac_back = (ImageButton) getActivity().findViewById(R.id.mac_back);

        mac_view = (WebView) getActivity().findViewById(R.id.mac_view) ;

        top = (RelativeLayout) getActivity().findViewById(R.id.top) ;
        top_back = (ImageButton) getActivity().findViewById(R.id.top_back);

        top_view = (WebView) getActivity().findViewById(R.id.top_view) ;

        phish = (RelativeLayout) getActivity().findViewById(R.id.phish) ;
        phish_back = (ImageButton) getActivity().findViewById(R.id.phish_back);

        phish_view = (WebView) getActivity().findViewById(R.id.phish_view) ;

        // The order of the IDs fixes the row numbering: index i here matches btn_help[i], yes[i],
        // no[i] and the index passed to Backup for that row.
        txt_button[0] = (TextView) getActivity().findViewById(R.id.bac_btn_help0) ;
        txt_button[1] = (TextView) getActivity().findViewById(R.id.bac_btn_help1) ;
        txt_button[2] = (TextView) getActivity().findViewById(R.id.bac_btn_help2) ;
        txt_button[3] = (TextView) getActivity().findViewById(R.id.bac_btn_help3) ;
        txt_button[4] = (TextView) getActivity().findViewById(R.id.bac_btn_help4) ;
        txt_button[5] = (TextView) getActivity().findViewById(R.id.bac_btn_help5) ;
        txt_button[6] = (TextView) getActivity().findViewById(R.id.bac_btn_help6) ;
        txt_button[7] = (TextView) getActivity().findViewById(R.id.bac_btn_help7) ;
        txt_button[8] = (TextView) getActivity().findViewById(R.id.bac_btn_help8) ;
        txt_button[9] = (TextView) getActivity().findViewById(R.id.bac_btn_help9) ;

        btn_help [0] = (Button) getActivity().findViewById(R.id.bac_what) ;
        btn_help [1] = (Button) getActivity().findViewById(R.id.bac_ease) ;
        btn_help [2] = (Button) getActivity().findViewById(R.id.bac_net) ;
        btn_help [3] = (Button) getActivity().findViewById(R.id.bac_int_disk) ;
        btn_help [4] = (Button) getActivity().findViewById(R.id.bac_ext_disk) ;
        btn_help [5] = (Button) getActivity().findViewById(R.id.bac_usb_disk) ;
        btn_help [6] = (Button) getActivity().findViewById(R.id.bac_cloud_disk) ;
        btn_help [7] = (Button) getActivity().findViewById(R.id.bac_multi) ;
        btn_help [8] = (Button) getActivity().findViewById(R.id.bac_restore) ;
        btn_help [9] = (Button) getActivity().findViewById(R.id.bac_vendors) ;

        yes[0] = (CheckBox) getActivity().findViewById(R.id.bacyes_what) ;
        yes[1] = (CheckBox) getActivity().findViewById(R.id.bacyes_ease) ;
        yes[2] = (CheckBox) getActivity().findViewById(R.id.bacyes_net) ;
        yes[3] = (CheckBox) getActivity().findViewById(R.id.bacyes_intdisk) ;
        yes[4] = (CheckBox) getActivity().findViewById(R.id.bacyes_extdisk) ;
        yes[5] = (CheckBox) getActivity().findViewById(R.id.bacyes_usbdisk) ;
        yes[6] = (CheckBox) getActivity().findViewById(R.id.bacyes_cloud) ;
        yes[7] = (CheckBox) getActivity().findViewById(R.id.bacyes_multi) ;
        yes[8] = (CheckBox) getActivity().findViewById(R.id.bacyes_restore) ;
        yes[9] = (CheckBox) getActivity().findViewById(R.id.bacyes_vendors) ;

        no[0] = (CheckBox) getActivity().findViewById(R.id.bacno_what) ;
        no[1] = (CheckBox) getActivity().findViewById(R.id.bacno_ease) ;
        no[2] = (CheckBox) getActivity().findViewById(R.id.bacno_net) ;
        no[3] = (CheckBox) getActivity().findViewById(R.id.bacno_intdisk) ;
        no[4] = (CheckBox) getActivity().findViewById(R.id.bacno_extdisk) ;
        no[5] = (CheckBox) getActivity().findViewById(R.id.bacno_usbdisk) ;
        no[6] = (CheckBox) getActivity().findViewById(R.id.bacno_cloud) ;
        no[7] = (CheckBox) getActivity().findViewById(R.id.bacno_multi) ;
        no[8] = (CheckBox) getActivity().findViewById(R.id.bacno_restore) ;
        no[9] = (CheckBox) getActivity().findViewById(R.id.bacno_vendors) ;


        btn_result = (Button) getActivity().findViewById(R.id.bac_result) ;

        // Exactly MAXRES views are looked up, one per result slot, and handed to Backup through
        // passBackupData.
        txt_result [0] = (TextView) getActivity().findViewById(R.id.bac_result0) ;
        txt_result [1] = (TextView) getActivity().findViewById(R.id.bac_result1) ;
        txt_result [2] = (TextView) getActivity().findViewById(R.id.bac_result2) ;
        txt_result [3] = (TextView) getActivity().findViewById(R.id.bac_result3) ;
        txt_result [4] = (TextView) getActivity().findViewById(R.id.bac_result4) ;

    }

    // keeps followed links inside the WebView

    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

}

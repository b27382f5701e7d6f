/*
 * Checks one email address, or a whole list, against a breached-account web service on a
 * background thread and shows the results. The caller builds it with the views, calls
 * setinfoEmailList for list runs, then executes it with params[0] as the address and params[1] as
 * the action flag in decimal. doInBackground parses each JSON array into email (breach titles) and
 * breaches (cleaned descriptions) and signals through publishProgress. onProgressUpdate and
 * onPostExecute then fill the list, set the status text, refresh the emails list and, for flags 0,
 * 2 and 3, offer a report dialog. The static count and flag_action are shared by all instances.
 */
package com.mibeno.checksecurityPremium.MiscSecurity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.HttpHandler;
import com.mibeno.checksecurityPremium.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Pawned extends AsyncTask<String, Integer, Void> {
    private MiscSecurityFragment msf = new MiscSecurityFragment();
    private Context context;
    private int counter = 1;
    /**
     * email and breaches are indexed by breach position within one response, while list_email is
     * indexed by address position in a list run.
     */
    private String[] email, breaches, list_email;
    private ListView listView, listemails;
    private Pawned_item pawned_item;    // holding the data fetched
    private TextView status;            // status when operation completed
    private Activity activity;
    private ArrayList<Pawned_item> listPawnedItems; // items displayed in the list view
    private Pawned_adapter pawnedAdapter;           // class responsible of handling listview (gui) calls
    private ProgressBar pbar;
    /**
     * Static, so every instance reads and writes the same values; count is overwritten by each
     * response with data (0 when it is not an array), so it holds the breach total of the most
     * recent address that returned data.
     */
    private static int count, flag_action;          // count: number of breaches found
    private EmailsList emailsList = new EmailsList();   // class handling various functions for services level

    // constructor ctx
    Pawned(Context ctx, ListView lte, ListView lt, TextView textView, ProgressBar pb, Activity a) {
        context = ctx;
        listView = lt;
        listemails = lte;
        pbar = pb;
        activity = a;
        listView.setVisibility(View.INVISIBLE);
        status = textView;
        status.setVisibility(View.INVISIBLE);
        // Both arrays hold MAXBREACH slots, one per breach index i written in doInBackground.
        int maxbreach = (new GlobalData()).getMAXBREACH();
        email = new String[maxbreach];
        breaches = new String[maxbreach];
        // Resetting the shared count here keeps a previous task's total from reaching this task's
        // onPostExecute.
        count = 0;
        listPawnedItems = new ArrayList<>();
        pawned_item = new Pawned_item();
        pawnedAdapter = new Pawned_adapter(context, listPawnedItems);
    }

    // Set procedure
    void setinfoEmailList(int counter_emails, String[] list_emails) {
        // Must be called before execute for flags 2 and 3: doInBackground reads list_email[0]
        // through list_email[counter_emails-1].
        counter = counter_emails;
        list_email = list_emails;
    }

    // Start asynchronous task
    @Override
    protected Void doInBackground(String... params) {
        // Only flags 2 and 3 walk list_email; any other flag forces a single request for
        // params[0].
        flag_action = Integer.parseInt(params[1]);
        if( flag_action != 2 && flag_action != 3)
           counter = 1;
        // Making a request to url and getting response
        HttpHandler sh = new HttpHandler();
        String str_email = null;
        for(int n=0; n < counter; n++) {
            // Pauses 1.5 s before every request after the first, so a list of 3 addresses waits 3
            // s in total.
            if(n>0)
              try {
                 Thread.sleep(1500);
              } catch (InterruptedException e){
                 e.printStackTrace();
              }
            String jsonStr = "";
            if( flag_action == 2 || flag_action == 3)
                jsonStr = sh.makeServiceCall("https://haveibeenpwned.com/api/v2/breachedaccount/" + list_email[n]);
            else
                jsonStr = sh.makeServiceCall("https://haveibeenpwned.com/api/v2/breachedaccount/" + params[0]);

            // A null or empty response is handled by the else branch, which decides per flag
            // whether to stop or record a clean result.
            if (jsonStr != null && jsonStr.length() != 0) {
                // stay null and 0 for a reply that is not an array, which keeps this address's
                // entry and counts no breach for it
                str_email = null;
                count = 0;
                try {
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    count = jsonArray.length();
                    // str_email is rebuilt for each address, collecting titles separated by
                    // spaces, e.g. "A B " for two breaches.
                    str_email = "";
                    for (int i = 0; i < count && i < email.length; i++) {
                        JSONObject c = jsonArray.getJSONObject(i);
                        // A null entry ends the whole task at once; only flag 0 still notifies the
                        // UI first.
                        if (c == null) {
                            if (flag_action == 0)
                                publishProgress(i, flag_action);
                            return null;
                        }
                        email[i] = c.getString("Title");
                        breaches[i] = c.getString("Description");
                        // removal of text
                        breaches[i] = checkTextDescr(breaches[i]);
                        // Flag 1 publishes every breach index, so the UI adds one row per breach
                        // as it is parsed.
                        if (flag_action == 1)
                            publishProgress(i, flag_action);
                        else if(flag_action == 2 || flag_action == 3)
                            str_email += email[i] + " ";
                    }
                } catch (final JSONException e) {
                    // A parse error keeps whatever was read before it and falls through to the
                    // reporting step below.
                    e.printStackTrace();
                }
                if (flag_action == 0)
                    publishProgress(0, flag_action);
                else if( flag_action == 2 || flag_action == 3) {
                    // Stores this address's titles at position n; the UI is refreshed only once,
                    // after the last address.
                    if (str_email != null)
                        emailsList.updateBreach(n, str_email);
                    if(n == counter-1)
                       publishProgress(0, flag_action);
                }
            } else {
                if (flag_action == 0) {
                    publishProgress(0, flag_action);
                    return null;
                } else if( flag_action == 2 || flag_action == 3 ){
                    // For list runs, an empty reply is recorded as a clean result for that
                    // address, and the loop goes on.
                    str_email = "Account not compromised";
                    emailsList.updateBreach(n, str_email);
                    if(n == counter-1)
                        publishProgress(0, flag_action);
                } else {
                    // Other flags stop here; a count of 0 makes onPostExecute show the safe
                    // message.
                    count = 0;
                    return null;
                }
            }
        }
        return null;
    }

    // Get the list of the accounts breached
    String[] getAccountsBreached() {
        // Returns the live array: slots beyond the last response's length keep whatever earlier
        // responses wrote.
        return email;
    }

    // Before starting the task
    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, hiding old output and emptying the result
        // list.
        status.setVisibility(View.INVISIBLE);
        listemails.setVisibility(View.INVISIBLE);
        if (listPawnedItems != null)
            listPawnedItems.clear();
    }

    // After each step (doInBackground)
    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[1] carries the flag and values[0] the breach index.
        if(values[1] == 0) {   // single email check completed
            msf.updateAddEmailEntry();
        } else if(values[1] == 2 || values[1] == 3) {    // refresh of the emails list completed
            listemails.setVisibility(View.VISIBLE);
            emailsList.redrawListEmails(0);
            Toast.makeText(context, "Refresh completed",Toast.LENGTH_LONG).show();
        } else {
            // Flag 1: one breach per call, shown as a new row.
            status.setVisibility(View.VISIBLE);
            status.setTextColor(Color.BLUE);
            status.setText("You have been compromised!");
            listView.setVisibility(View.VISIBLE);
            // pawned_item is a single object whose arrays are static, so the same object is added
            // for every breach; the adapter reads index k for row k, which is where breach k was
            // stored.
            pawned_item.setEmail_Pawned(email[values[0]], values[0]);
            pawned_item.setBreaches_Pawned(breaches[values[0]], values[0]);
            listPawnedItems.add(pawned_item);
            listView.setAdapter(pawnedAdapter);
            pawnedAdapter.notifyDataSetChanged();
        }
    }

    // Action completed: reset display, present status, update report file
    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after doInBackground returns, including its early returns.
        pbar.setVisibility(View.INVISIBLE);
        listemails.setVisibility(View.VISIBLE);
        if(count == 0) {
            status.setVisibility(View.VISIBLE);
            status.setTextColor(Color.MAGENTA);
            status.setText("Good News! Your account is safe!");
        }
        // List runs save the updated emails list before the report prompt.
        if (flag_action == 2 || flag_action == 3)
            emailsList.writeEmailsList();   // handled in emailslist.java
        if (flag_action == 0 || flag_action == 2 || flag_action == 3)
            alertReport();
    }

    // Clean text of tags
    private String checkTextDescr(String descr) {
        // One replace pass removes every <em> and </em>, so this loop runs at most once.
        while(descr.contains("<em>"))
            descr = descr.replace("<em>","").replace("</em>","");
        String subs_text;
        int istart, iend;
        // Example: "see <a href=\"x\" rel=\"noopener\">site</a>" loses everything from <a href=
        // through opener"> and the closing tag, leaving "see site".
        while(descr.contains("<a href=")) {
            istart = descr.indexOf("<a href=");
            if(istart==-1)
                break;
            iend = descr.indexOf("opener\">", istart);
            if(iend >=0) {
                // The +8 covers the length of opener"> itself; replace then drops every identical
                // copy of that opening tag.
                subs_text = descr.substring(istart, iend + 8);
                descr = descr.replace(subs_text, "");
            } else {
                // no closing marker: stop instead of looping forever
                descr = descr.replace("</a>","");
                break;
            }
            descr = descr.replace("</a>","");
        }
        return descr;
    }

    // Prompt for sending a report by email
    private void alertReport() {
        // Needs an Activity rather than an application context to show a dialog; "yes" sends the
        // compromised-emails report and "no" only closes the dialog.
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        String text_msg = "Would you like to receive an email with the report highlighting the changes?";
        adb.setTitle("Change Reports").setMessage(text_msg);
        adb.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                emailsList.sendReportCompromisedEmails();
            }
        });
        adb.setNegativeButton("no", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        adb.setIcon(R.drawable.ic_alert2);
        adb.show();
    }
}

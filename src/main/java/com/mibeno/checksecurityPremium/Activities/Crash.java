/*
 * Shows a fixed help screen telling the user what to do after a crash or freeze: it loads the
 * activity_crash layout, sets the title, fills crash_txt with one hard-coded message and enables
 * the up arrow, which onOptionsItemSelected turns into a back press.
 */
package com.mibeno.checksecurityPremium.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

public class Crash extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crash);
        setTitle("In case of issues");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        TextView crash_txt = findViewById(R.id.crash_txt);

        String txt1 = "In case of issues (like a crash or an application not responding), first make sure you use the latest version of the application.\n\nSome issues are complex to solve by getting only a report. Understanding the context makes a big difference.\n\nIt would be much appreciated if you could (on top of sending the crash report) send us some explanations about the environment during the crash: function used, network status, etc.\n\nIn such a case go to settings: here you will find an email send button to contact our engineering team.\n\nMany thanks in advance!";

        crash_txt.setText(txt1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is handled here; it acts like back, closing this screen, and
        // returns true to mark the event consumed, while any other item falls through to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

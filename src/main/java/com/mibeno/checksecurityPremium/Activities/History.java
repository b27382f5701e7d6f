/*
 * Asks the user to confirm clearing the history list as soon as the activity is created.
 * alertHistory builds a yes/no dialog: yes deletes history.txt through Tools and shows a toast,
 * and either button then finishes the activity. The screen sets no layout of its own; it only
 * hosts the dialog and an up arrow that acts as back.
 */
package com.mibeno.checksecurityPremium.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.Tools;

public class History extends AppCompatActivity {
    /**
     * Application context, saved in onCreate and used by the dialog callbacks for Tools and the
     * toast; it stays valid after finish closes the activity.
     */
    Context con;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.con=getApplicationContext();
        setTitle("Clear history list");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        alertHistory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void alertHistory() {
        // The builder is given the activity itself, not con, since a dialog needs a window owned
        // by an activity.
        AlertDialog.Builder builder=new AlertDialog.Builder(History.this);
        builder.setTitle("Clear history list");
        builder.setMessage("This action will remove the history list. Are you sure?");
        builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Tools tools=new Tools();
                // Hands the application context to this Tools instance before asking it to delete
                // history.txt.
                tools.passContext(con);
                tools.deleteFile("history.txt");
                Toast.makeText(con,"History list cleared",Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setIcon(R.drawable.ic_alert2);
        builder.show();
    }

}

/*
 * When Enter is pressed, the typed line runs through sh -c and its standard output replaces the
 * text view. The field cmd carries the command between calls: performCmd runs whatever it holds,
 * and tryHelp overwrites it before running again. A return of -1 means the command printed
 * nothing, which triggers the --help retry; a second -1 shows the error text.
 */
package com.mibeno.checksecurityPremium.Activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/*
 Runs a shell command entered by the user (confirmed with the enter key) and shows its output.
 If the command gives no output, its --help output is tried instead.
 */

public class Unix extends AppCompatActivity
{
    private TextView text;
    private EditText edt;
    private String cmd;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.unix);
        setTitle("Unix commands");
        initFindView();

        edt.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if (keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        hideKeyboard(edt);
                        final String typed = edt.getText().toString();
                        // Runs off the UI thread, one command at a time, so a long command does
                        // not freeze the screen; the views are set through runOnUiThread.
                        new Thread(() -> { synchronized (Unix.this) {
                        cmd = typed;
                        int res = performCmd();
                        // Strips newlines from the command and writes it back, so the field shows
                        // the command on a single line.
                        cmd = cmd.replace("\n", "");
                        final String line = cmd;
                        runOnUiThread(() -> edt.setText(line));
                        if (res == -1)
                        {
                            res = tryHelp();    // Try if the Unix command have HELP
                            if (res == -1)      // Unknown or incorrect input data (Unix command)
                            {
                                runOnUiThread(() -> text.setText("Command error..."));
                            }
                        }
                        } }).start();
                        // Returning true consumes the Enter key so it does not reach the field.
                        return true;
                    }
                }
                return false;
            }
        });
    }

    // Retry with the first word of the command followed by --help

    private int tryHelp()
    {
       // Keeps only the first space-separated word, so "ls -z" is retried as "ls --help"; input
       // made only of spaces has no tokens and returns -1 straight away.
       int res = 0;
       StringTokenizer st = new StringTokenizer(cmd, " ");
       int cnt_tokens = st.countTokens();
       if (cnt_tokens == 0)
       {
           return -1;
       }
       cmd = st.nextToken() + " --help";
       res = performCmd();
       return res;
    }

    /**
     * Runs synchronously on the calling thread, closes the process's stdin so the command gets end
     * of input instead of waiting, and reads stdout line by line until the stream ends. Returns -1
     * only when stdout gave no lines; standard error is drained apart and dropped, so a command
     * that only prints errors counts as having no output.
     */
    private int performCmd()
    {
        Runtime runtime = Runtime.getRuntime();
        // Cleared first, so a run that yields nothing leaves the view empty for the caller's error
        // text.
        runOnUiThread(() -> text.setText(""));
        try
        {
                String[] args = new String[] { "sh", "-c", cmd};

          Process process = runtime.exec(args);
          process.getOutputStream().close();
          InputStream es = process.getErrorStream();   // read apart, so a full error pipe cannot stop the command
          new Thread(() -> { try { while (es.read() != -1); es.close(); } catch (IOException e) { } }).start();

          InputStream is = process.getInputStream();


            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            if (br == null)
            {
                runOnUiThread(() -> text.setText( "Command not found"));
                return 0;

            }
            StringBuilder str = new StringBuilder();
            String line = null;
            boolean result = false;
            while ((line = br.readLine()) != null)
            {
                str.append(line + "\n");
                result = true;
            }

            if (result == false)
            {
                return -1;
            }


            runOnUiThread(() -> text.setText(str.toString()));
            is.close();
            isr.close();
        }
        catch (IOException e)
        {
            // An IOException returns 0, so the caller makes no --help retry and shows no error
            // text.
            e.printStackTrace();
            return 0;
        }
        return 0;
    }

    private void hideKeyboard(EditText e)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
    }


    private void initFindView()
    {
        text = (TextView)findViewById(R.id.unix_txt);
        edt = (EditText)findViewById(R.id.unix_edt);
    }
}

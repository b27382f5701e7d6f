/*
 * Lets the user view and edit the stored configuration: link speed, network, report email,
 * traffic-inspection session count, multicast flag, ping count, date format and screen
 * orientation. On creation readConfigFile loads the values through Tools, writing defaults when
 * the file is absent, and copies them into a ValueModule. initViewFind then binds the views and
 * fills their labels from those fields, so readConfigFile must run first. Fields confirmed with
 * Enter are validated by checkSpeed, checkPISessions and checkPingNumber and published to
 * ValueModule at once. The Save button re-validates every field and writes the whole set back with
 * Tools.writeFile.
 */
package com.mibeno.checksecurityPremium.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.GlobalData;
import com.mibeno.checksecurityPremium.R;
import com.mibeno.checksecurityPremium.Tools;
import com.mibeno.checksecurityPremium.ValueModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Settings extends AppCompatActivity
{
    private Context context;
    /**
     * Static, so a diagonal passed through the two-argument constructor is still seen by the
     * instance whose onCreate runs; detectOrientation compares it with 8.1.
     */
    private static double diagonalInches;
    private Tools tools;
    /**
     * Name handed to Tools for every open and write of the configuration.
     */
    private String file="config";
    /**
     * speed is in Mbps; cnt is the traffic-inspection session count, and its initial 500 is
     * replaced by readConfigFile before any view shows it.
     */
    private int speed, cnt=500;
    private int ping;
    private String network;
    private String email;
    private String date_format;
    /**
     * Recipient used by sendEmail; replaced by the stored value whenever the config file exists.
     */
    private String msg_email = "support@mail.example";
    /**
     * Set by setOrientationMode or the orientation checkboxes, and written to the file only when
     * Save runs.
     */
    private boolean isPortrait;
    private EditText edtlink;
    private EditText edtemail, edtpi;
    private EditText edtping;
    private TextView txt_link, txt_email, txt_ping;
    private TextView txt_pi;
    private TextView txt_dateformat;
    private CheckBox cb0, cb1, cb2, cb3;
    private CheckBox cbx_mcast;
    private CheckBox portrait, landscape;
    private RelativeLayout rel;
    private Button save;
    private Button perm;
    private Button send;
    private Spinner spinner;

    private int mcast = 0;  // Multicast option: 0 or 1

    private ValueModule vm;
    /**
     * default_ping fills in when no ping is stored or the stored value is 0; max_ping is the upper
     * bound announced by checkPingNumber.
     */
    private int default_ping = 250;
    private int max_ping = 2500;
    /**
     * Supplies MAXHOP, the upper bound for the session count in checkPISessions.
     */
    private GlobalData globalData = new GlobalData();


    // Date formatting
    private String str_date = "Choose date format\n";


    /**
     * No-argument constructor used when the system creates the activity; context and vm are then
     * set in onCreate.
     */
    public Settings()
    {

    }

    /**
     * Builds an instance outside the activity lifecycle with its own ValueModule; no views are
     * bound on this path.
     */
    public Settings(Context c)
    {
        this.context = c;
        vm = new ValueModule();
    }

    /**
     * Also stores the screen diagonal in the static field, so detectOrientation can pick a default
     * orientation in this and later instances.
     */
    public Settings(Context c, double diagonal)
    {
        this.context = c;
        vm = new ValueModule();
        Settings.diagonalInches = diagonal;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The application context is used for Toasts, the spinner adapter and every Tools
        // instance.
        context = getApplicationContext();
        vm = new ValueModule();
        // Must precede initViewFind, which reads speed, cnt, mcast and ping from fields filled
        // here and the email from ValueModule.
        readConfigFile();
        setTitle("Settings");
        // The home arrow is handled in onOptionsItemSelected, where it acts as Back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        initViewFind();
        rel.setVisibility(View.VISIBLE);
        if (isPortrait)
        {
            portrait.setChecked(true);
            landscape.setChecked(false);
        }
        else
        {
            portrait.setChecked(false);
            landscape.setChecked(true);
        }
        // Spinner
        String items[] = {"MM-dd-yyyy-HH:mm", "dd-MM-yyyy-HH:mm"};
        // The spinner position is mapped back through items in both the save handler and
        // onItemSelected, so the adapter order and items must stay identical.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items);
        spinner.setAdapter(adapter);

        date_format = vm.getDate_format();

        String s_date = str_date + date_format;
        txt_dateformat.setText(s_date);
        List<String> list = new ArrayList<>(Arrays.asList(items));

        // indexOf gives -1 when the stored format is not one of the two items.
        int n = list.indexOf(date_format);
        spinner.setSelection(n);

        String tmp_pi =  "Traffic inspection - number of sessions: " + cnt;
        txt_pi.setText(tmp_pi);
        String s2 = "Ping - Number of ping: ";
        s2 += ping;
        txt_ping.setText(s2);

        // Maps the stored speed to one of the four checkboxes: 1000, 20 and 10 select the presets;
        // any other value, e.g. 100, checks the custom box and shows edtlink. setSpeed(3) leaves
        // speed untouched, so the stored custom value is kept.
        int link = vm.getSpeed();

        switch (link)
        {
            case 1000:
            {
                setSpeed(0);
                break;
            }
            case 20:
            {
                setSpeed(1);
                break;
            }
            case 10:
            {
                setSpeed(2);
                break;
            }
            default:
            {
                setSpeed(3);
                edtlink.setVisibility(View.VISIBLE);
                break;
            }
        }

        // Only for Android >= 6
        isPermissionGranted();


        // Send email

        send.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendEmail();
            }
        });

        // Save config

        save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new Tools bound to the application context does the write, separate from the
                // instance readConfigFile used.
                Tools tl = new Tools();
                tl.passContext(context);

                int selectIndex = spinner.getSelectedItemPosition();
                // Reads the format from the spinner's current position, so what is saved is what
                // the spinner shows.
                date_format = items[selectIndex];

                // Each check re-validates its field before the write; an empty field leaves the
                // previous value, e.g. a blank ping box keeps the loaded ping.
                checkSpeed();
                txt_link.setText("Link Speed  -  " + speed + " Mbps (Mega bits per second)");
                hideKeyboard(edtlink);

                checkPISessions();
                txt_pi.setText("Traffic inspection - sessions count " + cnt);
                hideKeyboard(edtpi);

                checkPingNumber();
                String s2 = "Ping - Number of ping: " + ping;
                txt_ping.setText(s2);
                hideKeyboard(edtping);


                String email_tmp = edtemail.getText().toString();


                // An empty email field keeps the previous address, so Save does not blank it.
                if ((email_tmp != null) && (email_tmp.length() > 0))
                {
                    email = email_tmp;
                }
                String s = "Email -  " + email;
                txt_email.setText(s);
                hideKeyboard(edtemail);

                // Writes every setting in one call, including isPortrait and the current mcast, so
                // orientation choices reach the file only here.
                tl.writeFile(file, speed, network, msg_email, email, cnt, mcast, ping, date_format, isPortrait);


                // Change value in ValueModule
                vm.setSpeed(speed);
                vm.setNetwork(network);
                vm.setMsg_email(msg_email);
                vm.setEmail(email);
                vm.setPI(cnt);
                vm.setPIMcast(mcast);
                vm.setPing(ping);
                vm.setDate_format(date_format);

                Toast.makeText(context, "Config saved", Toast.LENGTH_LONG).show();

            }
        });

        // Portrait and landscape act as a pair of radio buttons; the choice lives only in
        // isPortrait until Save writes it.
        portrait.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                    portrait.setChecked(true);
                    landscape.setChecked(false);
                    isPortrait = true;
                    Toast.makeText(context, "Save the config and re-start the application", Toast.LENGTH_LONG).show();
            }
        });

        landscape.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                portrait.setChecked(false);
                landscape.setChecked(true);
                isPortrait = false;
                Toast.makeText(context, "Save the config and re-start the application", Toast.LENGTH_LONG).show();
            }
        });

        // Checkboxes
        cb0.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The presets hide the custom speed field; only cb3 reveals it and leaves speed
                // for checkSpeed to read from edtlink.
                setSpeed(0);
                edtlink.setVisibility(View.GONE);
            }
        });

        cb1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setSpeed(1);
                edtlink.setVisibility(View.GONE);
            }
        });

        cb2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setSpeed(2);
                edtlink.setVisibility(View.GONE);
            }
        });


        cb3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setSpeed(3);
                edtlink.setVisibility(View.VISIBLE);

            }
        });

        // Multicast toggle
        cbx_mcast.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Flips mcast and forces the box to the opposite state, so checked means mcast 0,
                // the same mapping initViewFind uses. The new value goes straight to ValueModule
                // but reaches the file only on Save.
                if (mcast == 0)
                {
                    cbx_mcast.setChecked(false);
                    mcast = 1;
                }
                else
                {
                    cbx_mcast.setChecked(true);
                    mcast = 0;
                }

                vm.setPIMcast(mcast);
            }
        });

        // Link speed

        edtlink.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Acts on the Enter key-down only; returning true consumes that Enter, while every
                // other key passes through to the field.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if (keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        hideKeyboard(edtlink);
                        checkSpeed();
                        vm.setSpeed(speed);
                        String tmp = "Link Speed  -  " + speed + " Mbps (Mega bits per second)";
                        txt_link.setText(tmp);
                        return true;
                    }
                }
                return false;
            }

        });


        // Email to send report

        edtemail.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Unlike the speed listener this returns false even after handling Enter, so the
                // key still reaches the EditText. The text is taken unchecked, so an empty field
                // sets an empty email here, whereas Save keeps the old one.
                if (event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if (keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        email = edtemail.getText().toString();
                        vm.setEmail(email);
                        String tmp = "Email -  " + email;
                        txt_email.setText(tmp);
                        hideKeyboard(edtemail);
                        Toast.makeText(context, "Email set: " + email, Toast.LENGTH_LONG).show();
                    }
                }
                return false;
            }
        });


        // Sessions
        edtpi.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if(event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if(keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        hideKeyboard(edtpi);
                        // Reuses the same validation as Save; cnt and ValueModule are updated
                        // inside checkPISessions.
                        checkPISessions();
                        String tmp = "Traffic inspection - sessions count " + cnt;
                        txt_pi.setText(tmp);
                    }
                }
                return false;
            }
        });

        // Ping
        edtping.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if(event.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if(keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        hideKeyboard(edtping);
                        // ping and ValueModule are updated inside checkPingNumber; only the label
                        // is refreshed here.
                        checkPingNumber();
                        String tmp = "Ping - Number of ping: " + ping;
                        txt_ping.setText(tmp);
                    }
                }
                return false;
            }
        });

        // Requests coarse location; the answer arrives in onRequestPermissionsResult under request
        // code 100.
        perm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Request permission
                permissionRequest();
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes items directly, so the label and ValueModule follow every
                // spinner change without waiting for Save.
                date_format = items[position];
                String s = str_date + date_format;
                txt_dateformat.setText(s);
                // Change value in ValueModule
                vm.setDate_format(date_format);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

    }

    /**
     * Loads the configuration through Tools; when openFile returns -1 it fills defaults (20 Mbps,
     * session count 100, ping default_ping, first date format) and writes them at once. Both
     * branches end by copying the values into vm, so context and vm must be set before this is
     * called.
     */
    public void readConfigFile()
    {
        tools = new Tools();
        tools.passContext(context);
        int tmp = tools.openFile(file);
        if (tmp == -1)      // File does not exist
        {
            speed = 20;
            network = "192.168.1.";
            email = "Email not set";
            cnt = 100;  // Traffic inspection
            mcast = 0;
            ping = default_ping;
            date_format = "MM-dd-yyyy-HH:mm";
            // -10 makes setOrientationMode fall back to detectOrientation, so a first run chooses
            // orientation from the screen diagonal before the defaults are written with it.
            setOrientationMode(-10);
            // mcast and ping are passed as the literals 0 and default_ping, equal to the fields
            // just set.
            tools.writeFile(file, speed, network, msg_email, email, cnt, 0, default_ping, date_format, isPortrait);
        }
        else
        {
            speed = tools.readSpeed();
            network = tools.readNetwork();
            // Two addresses are stored separately: msg_email is the sendEmail recipient and email
            // is the report address shown in the settings.
            msg_email = tools.readEmail();
            email = tools.readEmailReport();
            cnt = tools.readCounter();
            mcast = tools.readMcast();
            ping = tools.readPing();
            // A stored ping of 0 is treated as unset.
            if (ping == 0)
            {
                ping = default_ping;
            }
            // readString yields the date format; null falls back to the first spinner entry.
            date_format = tools.readString();
            if (date_format == null)
            {
                date_format = "MM-dd-yyyy-HH:mm";
            }
            // tmp is reused to hold the stored orientation code.
            tmp = tools.readOrientation();
            setOrientationMode(tmp);
            // Closing happens only in this branch, the one where openFile succeeded.
            tools.closeFile();
        }

        // Values for App
        vm.setSpeed(speed);
        vm.setNetwork(network);
        vm.setMsg_email(msg_email);
        vm.setEmail(email);
        vm.setPI(cnt);
        vm.setPIMcast(mcast);
        vm.setPing(ping);
        vm.setDate_format(date_format);
    }

    /**
     * Checks only the chosen box and maps index to speed: 0 gives 1000, 1 gives 20, 2 gives 10
     * Mbps. Index 3 checks cb3 and returns before speed, ValueModule or the label change, leaving
     * the value to checkSpeed. Any other index changes no box but republishes the current speed.
     * The views must already be bound by initViewFind.
     */
    private void setSpeed(int i)
    {
        if (i == 0)
        {
            cb0.setChecked(true);
            cb1.setChecked(false);
            cb2.setChecked(false);
            cb3.setChecked(false);
            speed = 1000;
        }
        else
        if (i == 1)
        {
            cb0.setChecked(false);
            cb1.setChecked(true);
            cb2.setChecked(false);
            cb3.setChecked(false);
            speed = 20;
        }
        else
        if (i == 2)
        {
            cb0.setChecked(false);
            cb1.setChecked(false);
            cb2.setChecked(true);
            cb3.setChecked(false);
            speed = 10;
        }
        else
        if (i == 3)
        {
            cb0.setChecked(false);
            cb1.setChecked(false);
            cb2.setChecked(false);
            cb3.setChecked(true);
            return;
        }
        vm.setSpeed(speed);
        txt_link.setText("Link Speed  -  " + speed + " Mbps (Mega bits per second)");
    }

    /**
     * Any code other than -10, 0 or 1, e.g. 7, recomputes the orientation from the diagonal and
     * rewrites the file at once with mcast 0 and default_ping. tools must already exist, which
     * readConfigFile guarantees before calling this.
     */
    private void setOrientationMode(int val)    // -10 : undefined / 1: landscape / 0: portrait
    {
        if (val == -10)
        {
            // Take decision. Large screen - landscape.
            detectOrientation();
        }
        else
        if (val == 1)
        {
            isPortrait = false;
        }
        else
        if (val == 0)
        {
            isPortrait = true;
        }
        else
        {
            detectOrientation();
            tools.writeFile(file, speed, network, msg_email, email, cnt, 0, default_ping, date_format, isPortrait);
        }
    }

    /**
     * Screens with a diagonal above 8.1 inches get landscape and all others portrait; if the
     * diagonal was never set it is 0.0 and gives portrait.
     */
    private void detectOrientation()
    {
        if (diagonalInches > 8.1)
        {
            isPortrait = false;
        }
        else
        {
            isPortrait = true;
        }
    }

    /**
     * Returns the flag as loaded or last chosen, which need not be what the file holds yet.
     */
    public boolean getOrientation()
    {
        return isPortrait;
    }

    /**
     * True only for a non-blank run of ASCII digits: "20" passes, while " 20", "-5" and "2.5"
     * fail. The boxed result is never null.
     */
    private Boolean checkNumber(String s)
    {
        if (isBlank(s) == true)
        {
            return false;
        }
        return s.matches("^[0-9]+$");
    }


    /**
     * Reads edtlink only while the custom box is checked; otherwise speed keeps the preset value
     * setSpeed gave it. Empty text leaves speed unchanged. More than five characters, non-digits,
     * or a value outside 1 to 1000 reset speed to 20 with a toast; e.g. "250" gives 250 and "1500"
     * gives 20.
     */
    private void checkSpeed()
    {

        if (cb3.isChecked()==true)
        {
            String s = edtlink.getText().toString();
            if (s == null)
            {
                String tmp = "No speed defined. The default value 20Mbps will be saved";
                Toast.makeText(context, tmp, Toast.LENGTH_LONG).show();
                speed = 20;
            }
            else
            {
                if (s.length() == 0)
                {
                    return;
                }
                else
                if (s.length() > 5)
                {
                    Toast.makeText(context, "The speed cannot be lower than 1 Mbps and cannot be greater than 1000 Mbps. The default value 20Mbps will be saved.", Toast.LENGTH_LONG).show();
                    speed = 20;
                }
                else
                if (checkNumber(s) == false)
                {
                    Toast.makeText(context, "The value entered is not a number. The default value 20Mbps will be saved.", Toast.LENGTH_LONG).show();
                    speed = 20;
                }
                else
                {
                    int n = Integer.parseInt(s);
                    if ((n < 1) || (n > 1000))
                    {
                        Toast.makeText(context, "The speed cannot be lower than 1 Mbps and cannot be greater than 1000 Mbps. The default value 20Mbps will be saved.", Toast.LENGTH_LONG).show();
                        speed = 20;
                    }
                    else
                    {
                        speed = Integer.parseInt(s);
                    }
                }
            }
        }
    }

    /**
     * Accepts a session count from 10 to GlobalData's MAXHOP; empty text keeps the current cnt.
     * Input of four or more characters, non-digits, or an out-of-range number resets cnt to 100,
     * publishes it and shows 100 in the field hint. Because the length test comes first, no number
     * above 999 is accepted whatever MAXHOP is.
     */
    private void checkPISessions()
    {
        String s = edtpi.getText().toString();

        int maxhop = globalData.getMAXHOP();
        if ((s == null) || (s.length() == 0))
        {
            return;
        }

        if (s.length() > 3)
        {
            String str = "Sessions' number must be between 100 and " + maxhop + ". The default value (100) will be saved.";


            Toast.makeText(context, str, Toast.LENGTH_LONG).show();
            cnt = 100;
            vm.setPI(cnt);
            String st = "Sessions counter value: " + cnt;
            edtpi.setHint(st);
            return;
        }

        if (checkNumber(s) == false)
        {
            String tmp = "The value entered is not a number. The default value (100) will be saved.";
            Toast.makeText(context, tmp, Toast.LENGTH_LONG).show();
            cnt = 100;
            vm.setPI(cnt);
            String st = "Sessions counter value: " + cnt;
            edtpi.setHint(st);
        }
        else
        {
            int n = Integer.parseInt(s);
            if ((n < 10) || (n > maxhop ))
            {
                String str = "Sessions' number must be between 10 and " + maxhop + ". The default value (100) will be saved.";
                Toast.makeText(context, str, Toast.LENGTH_LONG).show();
                cnt = 100;
                vm.setPI(cnt);
                String st = "Sessions counter value: " + cnt;
                edtpi.setHint(st);
            }
            else
            {
                cnt = Integer.parseInt(s);
                vm.setPI(cnt);
            }
        }
    }

    /**
     * Empty text keeps the current ping. Non-digits, or more than four digits (caught before
     * parsing, so no int overflow), set 250 and publish it. Otherwise the parsed number, e.g.
     * "300", becomes ping; outside 1 to max_ping it gets the toast and 250 instead. The result is
     * published to ValueModule.
     */
    private void checkPingNumber()
    {
        String s = edtping.getText().toString();
        if ((s == null) || (s.length() == 0))
        {
            return;
        }

        if (checkNumber(s) == false)
        {
            String tmp = "The value entered is not a number. The default value (250) will be saved.";
            Toast.makeText(context, tmp, Toast.LENGTH_LONG).show();
            ping = 250;
            vm.setPing(ping);
        }
        else
        {
            if (s.length() > 4)
            {
                String st = "The number of ping cannot be lower than 1 and  greater than " + max_ping;
                Toast.makeText(context, st, Toast.LENGTH_LONG).show();
                ping = 250;
                vm.setPing(ping);
                return;
            }

            ping = Integer.parseInt(s);
            if (ping < 1 || ping > max_ping)
            {
                String st = "The number of ping cannot be lower than 1 and  greater than " + max_ping;
                Toast.makeText(context, st, Toast.LENGTH_LONG).show();
                ping = 250;
            }
            vm.setPing(ping);
            hideKeyboard(edtlink);
        }
    }

    /**
     * Treats null, the empty string, whitespace only and the literal text "null" as blank.
     */
    public boolean isBlank(String string)
    {
        return string == null || string.equals("") || string.equals("null") || string.trim().equals("");
    }

    /**
     * The action-bar home arrow behaves like Back; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();
        if(id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }


    /**
     * Opens a chooser among apps that handle message/rfc822, prefilled with msg_email as the
     * recipient and a fixed subject.
     */
    private void sendEmail()
    {
        Intent email = new Intent(Intent.ACTION_SEND);
        email.putExtra(Intent.EXTRA_EMAIL,new String[]{msg_email});
        email.putExtra(Intent.EXTRA_SUBJECT, "IP Security App - suggestions or problems");

        email.setType("message/rfc822");

        startActivity(Intent.createChooser(email, "Select Email Client"));
    }

    /**
     * Hides the soft keyboard for the window that holds the given field.
     */
    private void hideKeyboard(EditText e)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
    }

    /**
     * Shows the coarse-location state on the perm button: green "ON" when granted, red "OFF"
     * otherwise. Below API 23 it returns false and leaves the button as the layout defines it.
     */
    private boolean isPermissionGranted()
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                   perm.setBackgroundResource(R.drawable.mybutton_green);
                   perm.setText("ON");
                   return true;
            }
            else
            {
                perm.setText("OFF");
                perm.setBackgroundResource(R.drawable.mybutton_red);
                return false;
            }
        }

        return false;
    }

    /**
     * On API 23 and later asks for coarse location with request code 100; the result is handled in
     * onRequestPermissionsResult.
     */
    private void permissionRequest()
    {
        List<String>permissionsList=new ArrayList<String>();
        permissionsList.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},100);
        }
        else
        {
            permissionsList.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    /**
     * Only request code 100 is handled; an empty result array, as when the request is interrupted,
     * counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int request_code, String[] permissions, int[] grant_results)
    {
        switch(request_code)
        {
            case 100:
            {
                if (grant_results.length > 0 && grant_results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    perm.setBackgroundResource(R.drawable.mybutton_green);
                    perm.setText("ON");
                    Toast.makeText(getApplicationContext(),"Permission granted",Toast.LENGTH_SHORT).show();
                }
                else
                {
                    perm.setBackgroundResource(R.drawable.mybutton_red);
                    perm.setText("OFF");
                    Toast.makeText(getApplicationContext(),"Permission denied",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Binds every view and seeds the labels from fields that readConfigFile filled, so it must run
     * after that and before setSpeed or any listener touches the views. The email label comes from
     * ValueModule, and the multicast box is checked when mcast is 0.
     */
    private void initViewFind()
    {
        save = (Button) findViewById(R.id.set_save);
        send = (Button) findViewById(R.id.set_send);
        perm = (Button) findViewById(R.id.set_loc);

        txt_link = (TextView) findViewById(R.id.set_link);
        txt_link.setText("Link speed  -  " + speed + " Mbps (Mega bits per second)");

        email = vm.getEmail();
        txt_email = (TextView) findViewById(R.id.set_email);
        if (email == null || email.equals(""))
        {
            txt_email.setText("Email");
        }
        else
            txt_email.setText("Email - " + email);
        cb0 = (CheckBox) findViewById(R.id.set_cb0);   // 1G
        cb1 = (CheckBox) findViewById(R.id.set_cb1);  // 20 M
        cb2 = (CheckBox) findViewById(R.id.set_cb2);  // 10 M
        cb3 = (CheckBox) findViewById(R.id.set_cb3);  // Custom
        edtlink = (EditText) findViewById(R.id.set_link_speed);

        edtemail = (EditText) findViewById(R.id.set_email_edit);
        txt_pi = (TextView) findViewById(R.id.set_pi);
        edtpi = (EditText) findViewById(R.id.set_pi_counter);
        String tmp = "Sessions counter value: " + cnt;
        edtpi.setHint(tmp);

        cbx_mcast = (CheckBox) findViewById(R.id.pi_mcast_cbx);
        if (mcast == 0)
        {
            cbx_mcast.setChecked(true);
        }
        else
        {
            cbx_mcast.setChecked(false);
        }

        txt_ping = (TextView) findViewById(R.id.set_ping);
        // A zero ping is shown as default_ping.
        if (ping == 0)
        {
            String tmp_ping = "Ping - Number of ping: " + default_ping;
            txt_ping.setText(tmp_ping);
        }
        else
        {
            String tmp_ping = "Ping - Number of ping: " + ping;
            txt_ping.setText(tmp_ping);
        }

        edtping = (EditText) findViewById(R.id.set_ping_lines);

        spinner = (Spinner) findViewById(R.id.set_date_spinner);
        txt_dateformat = (TextView) findViewById(R.id.set_date_format);

        portrait = (CheckBox) findViewById(R.id.set_portrait);
        landscape = (CheckBox) findViewById(R.id.set_landscape);
        rel = (RelativeLayout)findViewById(R.id.set_rel_orientation);
    }
}

/*
 * File, date, e-mail and small helpers shared by the screens. The context is static, so an
 * instance made with new Tools() after another one got a context can still send an e-mail or open
 * a file. Reader and writer state is per instance: each open / read / close sequence uses one
 * Tools object. Files are the app's private files, and assets for openAssetFile.
 * The config file holds one value a line, in the order Settings reads it back.
 */
package com.mibeno.checksecurityPremium;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class Tools {
    private static Context context;
    private BufferedReader reader;
    private OutputStreamWriter writer;

    public Tools() {
    }

    public Tools(Context c) {
        context = c;
    }

    public void passContext(Context c) {
        context = c;
    }

    public int openFile(String name) {
        try {
            reader = new BufferedReader(new InputStreamReader(context.openFileInput(name)));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public int openAssetFile(String name) {
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(name)));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public String readString() {
        try {
            return reader.readLine();
        } catch (Exception e) {
            return null;
        }
    }

    private int readInt() {
        try {
            return Integer.parseInt(readString().trim());
        } catch (Exception e) {
            return -1;
        }
    }

    public int readSpeed() { return readInt(); }
    public String readNetwork() { return readString(); }
    public String readEmail() { return readString(); }
    public String readEmailReport() { return readString(); }
    public int readCounter() { return readInt(); }
    public int readMcast() { return readInt(); }
    public int readPing() { return readInt(); }
    public int readOrientation() { return readInt(); }
    public String readBackup() { return readString(); }

    public void closeFile() {
        try {
            reader.close();
        } catch (Exception e) {
        }
    }

    // Orientation is stored as 0 for portrait and 1 for landscape.
    public void writeFile(String file, int speed, String network, String msg_email, String email, int cnt,
                          int mcast, int ping, String date_format, boolean isPortrait) {
        writeStringFile(file, speed + "\n" + network + "\n" + msg_email + "\n" + email + "\n" + cnt + "\n"
                + mcast + "\n" + ping + "\n" + date_format + "\n" + (isPortrait ? 0 : 1) + "\n");
    }

    public void writeStringFile(String name, String text) {
        if (openWriteFile(name) == 0) {
            writeString(text);
            closeWriteFile();
        }
    }

    public int openWriteFile(String name) {
        return openWriter(name, Context.MODE_PRIVATE);
    }

    private int openWriter(String name, int mode) {
        try {
            writer = new OutputStreamWriter(context.openFileOutput(name, mode));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public int writeString(String str) {
        try {
            writer.write(str);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public void closeWriteFile() {
        try {
            writer.close();
        } catch (Exception e) {
        }
    }

    public void appendToFile(String name, String text) {
        if (openWriter(name, Context.MODE_APPEND) == 0) {
            writeString(text);
            closeWriteFile();
        }
    }

    public boolean existFile(String name) {
        return context.getFileStreamPath(name).exists();
    }

    public void deleteFile(String name) {
        context.deleteFile(name);
    }

    // year-month-day-time, with no spaces
    public String findDate() {
        return findSimpleDate(System.currentTimeMillis(), "yyyy-MM-dd-HH:mm");
    }

    public String findSimpleDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    public String findSimpleDate() {
        return findSimpleDate(System.currentTimeMillis(), "MM-dd-yyyy-HH:mm");
    }

    public String getLastYear() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, -1);
        String format = new ValueModule().getDate_format();
        return findSimpleDate(cal.getTimeInMillis(), format == null ? "MM-dd-yyyy-HH:mm" : format);
    }

    public long diffDays(long time) {
        return (System.currentTimeMillis() - time) / (24L * 3600 * 1000);
    }

    public int mod(int a, int b) {
        return a % b;
    }

    public boolean checkNumber(String s) {
        return s != null && s.matches("[0-9]+");
    }

    public void sendEmail(String to, String subject, String body, String attachment) {
        Intent email = new Intent(Intent.ACTION_SEND);
        if (to != null)
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);
        email.setType("message/rfc822");
        Intent chooser = Intent.createChooser(email, "Select Email Client");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public String getMacAddr() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (!ni.getName().equalsIgnoreCase("wlan0") || mac == null)
                    continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac)
                    sb.append(String.format("%02X:", b));
                return sb.substring(0, sb.length() - 1);
            }
        } catch (Exception e) {
        }
        return "02:00:00:00:00:00";
    }

    public void alertLocationPermission(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Location permission");
        builder.setMessage("Android needs the location permission to list the Wi-Fi access points. Grant it?");
        builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
            }
        });
        builder.setNegativeButton("no", null);
        builder.setIcon(R.drawable.ic_alert2);
        builder.show();
    }
}

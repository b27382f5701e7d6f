/*
 * Provides the spy_widget app widget. onEnabled and onDisabled start and stop an AppWidgetAlarm,
 * and onUpdate restarts that alarm, builds the layout and wires its buttons to the four receivers.
 * Each AUTO_UPDATE broadcast refreshes network info, restarts camera detection when a restart is
 * flagged, and, while threat detection is on, scans current connections and notifies on a new
 * threat. The static helpers that build PendingIntents and push RemoteViews are shared by the
 * receivers, so every button tap ends here.
 */
package com.mibeno.checksecurityPremium.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.mibeno.checksecurityPremium.Netstat.NetstatTools;
import com.mibeno.checksecurityPremium.Netstat.NetstatUpdateThreatsFile;
import com.mibeno.checksecurityPremium.R;

public class SpyWidget extends AppWidgetProvider {

    /**
     * onReceive does its periodic work only for broadcasts carrying this action string.
     */
    public static final String  ACTION_AUTO_UPDATE = "AUTO_UPDATE";
    private static AppWidgetAlarm appWidgetAlarm;
    /**
     * Static layout built by onUpdate; updateAppWidget pushes whatever onUpdate last built.
     */
    private  static RemoteViews views;
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass call keeps the normal dispatch to onUpdate, onEnabled and onDisabled
        // before the custom action is checked.
        super.onReceive(context, intent);
        this.context = context;
        if (intent != null) {
            if (intent.getAction().equals(ACTION_AUTO_UPDATE)) {
                CallbackWidgetService callbackWidgetService = new CallbackWidgetService(this.context);
                callbackWidgetService.getNetworkInfo();
                // The restart flag is consumed here: detection restarts only if its saved state is
                // on, but the flag is cleared either way.
                boolean aCameraRestartNeeded = callbackWidgetService.getisaCameraRestartNeeded();
                boolean cameraDetectionState = callbackWidgetService.getCameraDetectionState();
                if (aCameraRestartNeeded) {
                    if (cameraDetectionState)
                        callbackWidgetService.startCameraInUse(this.context);
                    callbackWidgetService.setisaCameraRestartNeeded(false);
                }
                if (callbackWidgetService.getThreatDetection()) {
                    int nbMalware = callbackWidgetService.getNbMalware();
                    int nbBotnet = callbackWidgetService.getNbBotnet();
                    Log.i("WIDM", "threats 0 - malw: " + nbMalware + " bot: " + nbBotnet);
                    // The scan runs only when both counts are non-zero; for example 5 malware and
                    // 0 botnet entries skips it.
                    if (nbMalware != 0 && nbBotnet != 0) {
                        NetstatTools netstatTools = new NetstatTools(this.context);
                        netstatTools.getConnections();
                        String[] output = netstatTools.searchNetstatIssues();
                        // A non-null first entry means an issue was found; a notification appears
                        // only if getNewThreatDetected returns an address, while the threat file
                        // is updated in either case.
                        if (output != null && output.length > 0) {
                            Log.i("WIDM", "threats 1 - malw: " + output[0]);
                            if (output[0] != null) {
                                String ipAddress = netstatTools.getNewThreatDetected();
                                if (ipAddress != null) {
                                    callbackWidgetService.alarmWidget(this.context, "IP Security Premium", "Malware detected: " + ipAddress, "Go to threat history for more details" ,R.drawable.shield,false);
                                }
                                NetstatUpdateThreatsFile netstatUpdateThreatsFile = new NetstatUpdateThreatsFile(this.context);
                                netstatUpdateThreatsFile.updateThreatFile();
                            }
                        }
                    }
                }
            }
        }
    }

    static void updateAppWidget(AppWidgetManager appWidgetManager, int appWidgetId) {
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager  appWidgetManager, int[] appWidgetIds){
        this.context = context;
        // The alarm is stopped and started again on every onUpdate.
        appWidgetAlarm = new AppWidgetAlarm(this.context.getApplicationContext());
        appWidgetAlarm.stopAlarm();
        appWidgetAlarm.startAlarm();
        views = new RemoteViews(this.context.getPackageName(), R.layout.spy_widget);
        CallbackWidgetService callbackWidgetService = new CallbackWidgetService();
        // Unlike onReceive, this path clears the restart flag without restarting camera detection.
        boolean aCameraRestartNeeded = callbackWidgetService.getisaCameraRestartNeeded();
        if (aCameraRestartNeeded) {
            callbackWidgetService.setisaCameraRestartNeeded(false);
        }
        // Below API 21 the mute and camera buttons only show "No support" and get no click intent;
        // above it, both get theirs, since these views replace the widget's whole view set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            views.setTextViewText(R.id.wid_mute, "No support");
            views.setTextViewText(R.id.wid_cam_detect, "No support");
            if (aCameraRestartNeeded) {
                views.setTextColor(R.id.wid_cam_detect, Color.BLUE);
            }
        } else {
            views.setOnClickPendingIntent(R.id.wid_mute, setButtonMute(this.context));
            views.setOnClickPendingIntent(R.id.wid_cam_detect, setButtonCamera(this.context));
        }
        views.setOnClickPendingIntent(R.id.wid_threats, setButtonThreat(this.context));
        views.setOnClickPendingIntent(R.id.wid_speed, setButtonSpeed(this.context));

        // Every widget instance receives the same static layout.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(appWidgetManager,  appWidgetId);
        }
    }

    /**
     * All four builders use request code 0; their intents differ in component and action, so they
     * stay separate PendingIntents, and FLAG_UPDATE_CURRENT reuses an existing one.
     */
    public static PendingIntent setButtonMute(Context context) {
        Intent intent = new Intent(context, SpyMuteWidgetReceiver.class);
        intent.setAction("MUTE_VOICE");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent setButtonCamera(Context context) {
        Intent intent = new Intent(context, SpyCameraWidgetReceiver.class);
        intent.setAction("CAMERA");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent setButtonThreat(Context context) {
        Intent intent = new Intent(context, SpyThreatWidgetReceiver.class);
        intent.setAction("THREATS");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent setButtonSpeed(Context context) {
        Intent intent = new Intent(context, SpySpeedWidgetReceiver.class);
        intent.setAction("SPEED");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Addresses the provider by ComponentName, so the views replace the layout of every SpyWidget
     * instance at once.
     */
    public static void pushWidgetUpdate(Context context, RemoteViews views) {
        ComponentName myWidget = new ComponentName(context, SpyWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(myWidget, views);
    }

    /**
     * Starts the periodic alarm when the first widget instance is placed.
     */
    @Override
    public void onEnabled(Context context) {
        appWidgetAlarm = new AppWidgetAlarm(context);
        appWidgetAlarm.startAlarm();
    }

    /**
     * Stops the alarm when the last widget instance is removed.
     */
    @Override
    public void onDisabled(Context context) {
        appWidgetAlarm = new AppWidgetAlarm(context);
        appWidgetAlarm.stopAlarm();
    }

}

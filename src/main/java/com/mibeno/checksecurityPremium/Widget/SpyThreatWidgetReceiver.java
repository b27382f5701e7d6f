/*
 * Toggles threat detection from the widget. A "THREATS" broadcast reads the stored
 * threat-detection flag from CallbackWidgetService, writes its opposite, shows a toast and
 * relabels the threat button. The camera, mute, threat and speed click intents are then
 * re-attached and pushed through SpyWidget, which replaces the widget's views. SpyWidget's periodic
 * scan only runs while this flag is true.
 */
package com.mibeno.checksecurityPremium.Widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.R;

public class SpyThreatWidgetReceiver extends BroadcastReceiver {

    private static boolean isThreatDetectOn = true;
    private Context context;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // The action must equal the string set by SpyWidget.setButtonThreat, or nothing happens.
        if (intent.getAction().equals("THREATS")) {
            updateWidgetButton(this.context);
        }
    }

    @SuppressLint("ResourceAsColor")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void updateWidgetButton(Context context) {
        boolean threatDetectionOn;

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.spy_widget);
        CallbackWidgetService callbackWidgetService = new CallbackWidgetService();
        // Example: a stored true gives "Detect OFF" in blue and saves false; a stored false gives
        // "Detect ON" in red and saves true.
        threatDetectionOn = callbackWidgetService.getThreatDetection();
        if (threatDetectionOn) {
            Toast.makeText(context, "Threats detection off", Toast.LENGTH_SHORT).show();
            remoteViews.setTextViewText(R.id.wid_threats, "Detect OFF");
            remoteViews.setTextColor(R.id.wid_threats, Color.BLUE);
            callbackWidgetService.setThreatDetection(false);

        } else {
            Toast.makeText(context, "Threats detection on", Toast.LENGTH_SHORT).show();
            remoteViews.setTextViewText(R.id.wid_threats, "Detect ON");
            remoteViews.setTextColor(R.id.wid_threats, Color.RED);
            callbackWidgetService.setThreatDetection(true);
        }
        // These intents are set again because the pushed RemoteViews replaces the earlier one and
        // would otherwise leave the buttons without click handling.
        remoteViews.setOnClickPendingIntent(R.id.wid_cam_detect, SpyWidget.setButtonCamera(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_mute, SpyWidget.setButtonMute(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_threats, SpyWidget.setButtonThreat(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_speed, SpyWidget.setButtonSpeed(context));
        SpyWidget.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
    }
}

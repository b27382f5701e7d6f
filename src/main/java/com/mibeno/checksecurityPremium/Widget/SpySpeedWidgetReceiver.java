/*
 * Starts or stops a speed test from the widget. A "SPEED" broadcast checks the running flag in
 * CallbackWidgetService, then either stops the SpeedInfo task and hides the progress bar, or marks
 * the test running and executes SpeedInfo with the same RemoteViews this method pushes.
 */
package com.mibeno.checksecurityPremium.Widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.R;

public class SpySpeedWidgetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no intent or no action is dropped here instead of failing on equals.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("SPEED")) {
                updateWidgetButton(context);
            }
        }
    }

    private void updateWidgetButton(Context context) {
        boolean speedTestRunning;

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.spy_widget);
        CallbackWidgetService callbackWidgetService = new CallbackWidgetService(context);
        // SpeedInfo receives this same RemoteViews object, so the views it edits are the ones this
        // method pushes.
        SpeedInfo speedInfo = new SpeedInfo(context, remoteViews);
        // Example: when the running flag is true, the test is stopped, the label turns blue, the
        // progress bar is hidden and the flag is cleared; when it is false, the test is started.
        speedTestRunning = callbackWidgetService.getIsSpeedTestRunning();
        if (speedTestRunning) {
            speedInfo.speedInfoStop();
            remoteViews.setTextColor(R.id.wid_speed, Color.BLUE);
            remoteViews.setViewVisibility(R.id.wid_pbar, View.INVISIBLE);
            Toast.makeText(context, "Speed test stopping...", Toast.LENGTH_SHORT).show();
            callbackWidgetService.setSpeedRunning(false);
        } else {

            remoteViews.setTextColor(R.id.wid_speed, Color.RED);
            Toast.makeText(context,"Speed test started", Toast.LENGTH_SHORT).show();
            // The flag is set before execute, so a second tap during the test already reads
            // running and takes the stop branch.
            callbackWidgetService.setSpeedRunning(true);
            speedInfo.execute();
        }

        remoteViews.setOnClickPendingIntent(R.id.wid_cam_detect, SpyWidget.setButtonCamera(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_mute, SpyWidget.setButtonMute(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_threats, SpyWidget.setButtonThreat(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_speed, SpyWidget.setButtonSpeed(context));
        SpyWidget.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
    }
}

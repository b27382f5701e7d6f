/*
 * Toggles the microphone mute from the widget. A "MUTE_VOICE" broadcast reads the current mute
 * state from a context-bound CallbackWidgetService, applies the opposite through setMute, and
 * relabels and recolours the mute button. All four button intents, speed included, are then
 * re-attached and the layout is pushed through SpyWidget, so every tap leaves the widget fully
 * clickable.
 */
package com.mibeno.checksecurityPremium.Widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.R;

public class SpyMuteWidgetReceiver extends BroadcastReceiver{

    private static AudioManager audioManager;
    private Context context;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming context is stored and passed on explicitly to the helpers.
        this.context = context;
        // Below API 21 the tap only shows the unsupported-version toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            alertSdk(this.context);
        } else {
            if (intent.getAction().equals("MUTE_VOICE")) {
                updateWidgetButton(this.context);
            }
        }
    }

    @SuppressLint("ResourceAsColor")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void updateWidgetButton(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.spy_widget);
        CallbackWidgetService callbackWidgetService = new CallbackWidgetService(context);
        // Inverts the stored state: true (muted) gives "Mute OFF" in blue and setMute(false),
        // while false gives "Mute ON" in red and setMute(true).
        boolean micInMute = callbackWidgetService.getIsMicInMute();
        if (micInMute) {
            Toast.makeText(context,"Mute off", Toast.LENGTH_SHORT).show();
            remoteViews.setTextViewText(R.id.wid_mute, "Mute OFF");
            remoteViews.setTextColor(R.id.wid_mute, Color.BLUE);
            callbackWidgetService.setMute(false);
        } else {
            Toast.makeText(context,"Mute on", Toast.LENGTH_SHORT).show();
            remoteViews.setTextViewText(R.id.wid_mute, "Mute ON");
            remoteViews.setTextColor(R.id.wid_mute, Color.RED);
            callbackWidgetService.setMute(true);
        }
        // A pushed RemoteViews replaces the previous one, so all four button intents are set again
        // here.
        remoteViews.setOnClickPendingIntent(R.id.wid_cam_detect, SpyWidget.setButtonCamera(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_mute, SpyWidget.setButtonMute(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_threats, SpyWidget.setButtonThreat(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_speed, SpyWidget.setButtonSpeed(context));
        SpyWidget.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
    }

    /**
     * Shows a long toast that embeds the device's Build.VERSION.RELEASE.
     */
    private void alertSdk(Context context) {
        String android_version = "Android version unsupported:\nYou are running Android " + Build.VERSION.RELEASE + " and a minimum of Android 6.0 is required.";
        Toast.makeText(context, android_version, Toast.LENGTH_LONG).show();
    }
}

/*
 * Drives the widget's camera-detection button. A "CAMERA" broadcast reads the current detection
 * state from CallbackWidgetService, flips it, shows a toast, and rebuilds the spy_widget layout
 * with the new label and colour. A freshly built RemoteViews carries only what is set on it, so
 * every rebuild re-attaches the camera, mute, threat and speed click intents from SpyWidget before
 * pushing the views to all widget instances. The public stopCameraService methods force the widget
 * into its off state with less and less feedback. The Context lives in a static field, so
 * onReceive or the one-argument constructor must set it before updateWidgetButton or alertSdk run.
 */
package com.mibeno.checksecurityPremium.Widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.R;

public class SpyCameraWidgetReceiver extends BroadcastReceiver {

    /**
     * Shared by every instance of this receiver: the last onReceive or constructor call wins, and
     * updateWidgetButton and alertSdk read whatever it holds then.
     */
    private static Context context;
    /**
     * Used only to reach SpyWidget's intent builders and pushWidgetUpdate; no widget state is kept
     * in it.
     */
    private static SpyWidget spyWidget = new SpyWidget();

    /**
     * Stores the given context into the shared static field so the private helpers have one to
     * use.
     */
    public SpyCameraWidgetReceiver(Context context) {
        this.context = context;
    }

    /**
     * Android creates manifest-declared receivers through a no-argument constructor, so this one
     * must exist for broadcasts to be delivered.
     */
    public SpyCameraWidgetReceiver(){ }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        // Below API 21 the click only produces the unsupported-version toast and the detection
        // state is left untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            alertSdk();
        } else {
            // The action must match the string that SpyWidget.setButtonCamera puts on the intent,
            // or the click is ignored.
            if (intent.getAction().equals("CAMERA")) {
                updateWidgetButton();
            }
        }
    }

    private void updateWidgetButton() {
        boolean cameraDetectionOn;

        CallbackWidgetService callbackWidgetService = new CallbackWidgetService();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.spy_widget);

        // True means detection is running, so the tap turns it off: true gives "Detect OFF" in
        // blue and stopCameraInUse, while false gives "Detect ON" in red and startCameraInUse.
        cameraDetectionOn = callbackWidgetService.getCameraDetectionState();
        if (cameraDetectionOn) {
            Toast.makeText(context, "camera detection off", Toast.LENGTH_SHORT).show();
            remoteViews.setTextViewText(R.id.wid_cam_detect, "Detect OFF");
            remoteViews.setTextColor(R.id.wid_cam_detect, Color.BLUE);
            callbackWidgetService.stopCameraInUse();
        } else {
            Toast.makeText(context, "camera detection on", Toast.LENGTH_SHORT).show();
            remoteViews.setTextViewText(R.id.wid_cam_detect, "Detect ON");
            remoteViews.setTextColor(R.id.wid_cam_detect, Color.RED);
            callbackWidgetService.startCameraInUse(context);
        }

        // Pushing replaces the widget's whole view set, so any button left without an intent here
        // would stop responding to taps.
        remoteViews.setOnClickPendingIntent(R.id.wid_cam_detect, spyWidget.setButtonCamera(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_mute, spyWidget.setButtonMute(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_threats, spyWidget.setButtonThreat(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_speed, spyWidget.setButtonSpeed(context));
        spyWidget.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
    }

    /**
     * Full forced stop: it shows a toast, persists detection as false, posts a notification
     * through alarmWidget, and resets the camera label to its off look.
     */
    public void stopCameraService(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.spy_widget);
        Toast.makeText(context, "camera detection has stopped", Toast.LENGTH_SHORT).show();
        remoteViews.setTextViewText(R.id.wid_cam_detect, "Detect OFF");
        remoteViews.setTextColor(R.id.wid_cam_detect, Color.BLUE);
        remoteViews.setOnClickPendingIntent(R.id.wid_cam_detect, spyWidget.setButtonCamera(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_mute, spyWidget.setButtonMute(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_threats, spyWidget.setButtonThreat(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_speed, spyWidget.setButtonSpeed(context));
        CallbackWidgetService callbackWidgetService = new CallbackWidgetService();
        callbackWidgetService.setCameraDetectionState(false);
        callbackWidgetService.alarmWidget(context,"Camera detection has been stopped","","IP Security Premium exit detected",R.drawable.baseline_photo_camera_white_48dp,false);
        spyWidget.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
    }

    /**
     * Same off state and persisted false flag as stopCameraService, but with no toast and no
     * notification.
     */
    public void stopCameraService1(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.spy_widget);
        remoteViews.setTextViewText(R.id.wid_cam_detect, "Detect OFF");
        remoteViews.setTextColor(R.id.wid_cam_detect, Color.BLUE);
        remoteViews.setOnClickPendingIntent(R.id.wid_cam_detect, spyWidget.setButtonCamera(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_mute, spyWidget.setButtonMute(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_threats, spyWidget.setButtonThreat(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_speed, spyWidget.setButtonSpeed(context));
        CallbackWidgetService callbackWidgetService = new CallbackWidgetService();
        callbackWidgetService.setCameraDetectionState(false);
        spyWidget.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
    }

    /**
     * Rebuilds only the four click intents; the camera label, colour and detection state are left
     * as they are (the service calls it on each start, while detection may still be running).
     */
    public void stopCameraService2(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.spy_widget);
        remoteViews.setOnClickPendingIntent(R.id.wid_cam_detect, spyWidget.setButtonCamera(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_mute, spyWidget.setButtonMute(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_threats, spyWidget.setButtonThreat(context));
        remoteViews.setOnClickPendingIntent(R.id.wid_speed, spyWidget.setButtonSpeed(context));
        spyWidget.pushWidgetUpdate(context.getApplicationContext(), remoteViews);
    }

    /**
     * The message embeds Build.VERSION.RELEASE, so it shows the device's own version string.
     */
    private void alertSdk() {
        String android_version = "Android version unsupported:\nYou are running Android " + Build.VERSION.RELEASE + " and a minimum of Android 6.0 is required.";
        Toast.makeText(context, android_version, Toast.LENGTH_LONG).show();
    }

}

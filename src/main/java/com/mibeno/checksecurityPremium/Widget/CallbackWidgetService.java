/*
 * Long-running service behind the widget. It tracks the active network and writes its type, local
 * address, public address and DNS into every SpyWidget instance. It also watches camera
 * availability and posts alerts, toggles microphone mute, and holds flags that the widget code
 * reads and writes. All state is in static fields, so instances made with the plain constructor,
 * such as the one SpeedInfo keeps, share the running service's flags. onStartCommand reads the
 * network once and registers a connectivity receiver that reads it again on every change; for
 * Wi-Fi and mobile the widgets are redrawn only after the background public-address lookup
 * finishes.
 */
package com.mibeno.checksecurityPremium.Widget;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.Connectivity.GetInfoWan;
import com.mibeno.checksecurityPremium.MALwareURLandCC.Malware_and_CC;
import com.mibeno.checksecurityPremium.MainActivity;
import com.mibeno.checksecurityPremium.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class CallbackWidgetService extends Service {

    /**
     * getNetworkInfo rebuilds these values and updateNetworkAllWidgets reads them. ipwan is also
     * written from the background thread of GetIP_WAN1.
     */
    private static String ipwan, ip, type, dns;
    private static CameraManager mCameraManager;
    /**
     * Typed as Object; every use casts it to CameraManager.AvailabilityCallback inside a Lollipop
     * check.
     */
    private static Object mCameraCallback;
    /**
     * SpeedInfo reads this on every pass of its download loop; setting it to false ends a running
     * speed test.
     */
    public static boolean isSpeedTestRunning;
    public static boolean isThreatDetectOn = true;
    public static boolean isCameraDetectionOn = true;
    public static boolean isMicInMuteMode;
    private static Malware_and_CC malware_and_cc = new Malware_and_CC();
    private static Context context;
    private static BroadcastReceiver broadcastReceiver;
    /**
     * Read and written only through the getter and setter below; nothing in this class acts on it.
     */
    private static boolean isaCameraResetNeeded = true;
    private static Intent intentNet;
    private static AudioManager audioManager;
    private static int originalMode;

    public CallbackWidgetService() {
    }

    /**
     * Stores the context statically so later calls on any instance can use it, even before
     * onCreate has run.
     */
    public CallbackWidgetService(Context context) {
        CallbackWidgetService.context = context;
    }

    public static final String NOTIFICATION_CHANNEL_ID = "10001";

    @Override
    public void onCreate() {
        // Replaces any context set through the constructor with the application context.
        context = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent notificationIntent = new Intent(context, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 10, notificationIntent, 0);
            Notification notification = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.networksafe)
                    .setAutoCancel(true)
                    .setTicker("test")
                    .build();

            // The channel must exist before startForeground is called, or the foreground
            // notification cannot be shown on Android O and later.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "test", NotificationManager.IMPORTANCE_HIGH);
            chan.setDescription("secure");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null){
                notificationManager.createNotificationChannel(chan);
            }
            // The system requires this call shortly after startForegroundService, which
            // AppWidgetAlarm uses on Android O and later.
            startForeground(10, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = getApplicationContext();
        // Stored as is; on a sticky restart the system may deliver a null intent here.
        intentNet = intent;

        // The receiver only reacts to later connectivity broadcasts, so the current state is also
        // read directly right after registering it.
        registerNetworkReceiver();
        getNetworkInfo();
        new SpyCameraWidgetReceiver().stopCameraService2(context);
        malware_and_cc = new Malware_and_CC(context, 1);
        new Malware_and_CC.ReadFilesMalware().execute();
        // START_STICKY asks the system to recreate the service after it is killed and to call
        // onStartCommand again.
        return START_STICKY;
    }

    public void registerNetworkReceiver() {
        // Registration happens only while the static field is still null, which is the first call.
        // Later calls overwrite the field with a new receiver that is not registered.
        boolean isReceiverAlreadyExist = broadcastReceiver != null;
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getNetworkInfo();
            }
        };
        IntentFilter intentFilter = null;
        if (!isReceiverAlreadyExist) {
            intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    /**
     * Creates and registers the camera availability callback; it is reached only through
     * startCameraInUse when no manager or callback exists yet. onCameraUnavailable fires when a
     * camera becomes unavailable, for example because a process opened it, and raises an alert
     * through alarmWidget.
     */
    private void registerCameraCallback(Context context) {
        CallbackWidgetService.context = context;
        if (CallbackWidgetService.context == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCameraManager = (CameraManager) CallbackWidgetService.context.getSystemService(Context.CAMERA_SERVICE);
            mCameraCallback = new CameraManager.AvailabilityCallback() {
                @Override
                public void onCameraAvailable(String cameraId) {
                    super.onCameraAvailable(cameraId);
                }

                @Override
                public void onCameraUnavailable(String cameraId) {
                    super.onCameraUnavailable(cameraId);
                    alarmWidget(CallbackWidgetService.context, "IP Security Premium", "A process is using the camera", "Review the applications by permissions (Camera)"
                            , R.drawable.baseline_photo_camera_white_48dp, true);
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A null handler makes the callbacks run on the calling thread's looper.
                mCameraManager.registerAvailabilityCallback((CameraManager.AvailabilityCallback) mCameraCallback, null);
            }
        } else {
            Toast.makeText(CallbackWidgetService.context, "You need to run Android version 23 or above", Toast.LENGTH_SHORT).show();
        }
    }

    //Mute Mic Start
    public void setMute(boolean yes) {
        // The audio mode is saved only on the first call, so setMute(false) restores the mode that
        // was active before any muting, even after repeated setMute(true) calls.
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            originalMode = audioManager.getMode();
        }

        if (yes) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(originalMode);
        }
        audioManager.setMicrophoneMute(yes);
        isMicInMuteMode = yes;
    }

    public boolean getIsMicInMute() {
        return isMicInMuteMode;
    }
    //Mute Mic  End

    public void stopCameraInUse() {
        // The flag is cleared even if no callback was ever registered, so the state reads as off
        // either way.
        isCameraDetectionOn = false;
        if (mCameraManager == null || mCameraCallback == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCameraManager.unregisterAvailabilityCallback((CameraManager.AvailabilityCallback) mCameraCallback);
        }
    }

    public void startCameraInUse(Context context) {
        isCameraDetectionOn = true;
        // The first start builds and registers the callback. Later starts re-register the stored
        // callback that stopCameraInUse removed.
        if (mCameraManager == null || mCameraCallback == null) {
            registerCameraCallback(context);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCameraManager.registerAvailabilityCallback((CameraManager.AvailabilityCallback) mCameraCallback, null);
        }
    }

    public boolean getCameraDetectionState() {
        // Reports off whenever the callback was never created, and writes that value back into the
        // shared flag.
        if (mCameraCallback == null) {
            isCameraDetectionOn = false;
        }
        return isCameraDetectionOn;
    }

    /**
     * Returns -1 when no camera callback exists, otherwise 0. getCallmgrStatus does the same for
     * the camera manager.
     */
    public int getCallbackStatus() {
        int status = 0;
        if (mCameraCallback == null) {
            status = -1;
        }
        return status;
    }

    public int getCallmgrStatus() {
        int status = 0;
        if (mCameraManager == null) {
            status = -1;
        }
        return status;
    }

    public void setCameraDetectionState(boolean state) {
        isCameraDetectionOn = state;
    }

    public boolean getisaCameraRestartNeeded() {
        return isaCameraResetNeeded;
    }

    public void setisaCameraRestartNeeded(boolean state) {
        isaCameraResetNeeded = state;
    }

    public void setSpeedRunning(boolean running) {
        isSpeedTestRunning = running;
    }

    public boolean getIsSpeedTestRunning() {
        return isSpeedTestRunning;
    }

    /**
     * Counts come from the Malware_and_CC instance built in onStartCommand; before that, from the
     * instance made by the field initializer.
     */
    public int getNbMalware() {
        return malware_and_cc.getCurr_malware();
    }

    public int getNbBotnet() {
        return malware_and_cc.getCurr_cc();
    }

    public void setThreatDetection(boolean state) {
        isThreatDetectOn = state;
    }

    public boolean getThreatDetection() {
        return isThreatDetectOn;
    }

    /**
     * Looks up the public address off the main thread, then redraws all widgets on the main
     * thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class GetIP_WAN1 extends AsyncTask<String, Integer, Void> {

        @Override
        protected void onPostExecute(Void result) {
            // doInBackground stores any failure as "timeout", and it is shown here as "No/Unstable
            // internet".
            if (ipwan == null || ipwan.equals("timeout")) {
                ipwan = "No/Unstable internet";
            }
            updateNetworkAllWidgets();
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                URL url = new URL("http://ipv4bot.whatismyipaddress.com/");
                URLConnection urlConn = url.openConnection();
                // Only the connect step is limited, to 2 s; a timeout there lands in the first
                // catch.
                urlConn.setConnectTimeout(2000);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                // The first line of the response is taken as the public address.
                ipwan = bufferedReader.readLine();
                bufferedReader.close();
            } catch (SocketTimeoutException e) {
                ipwan = "timeout";
            } catch (IOException e) {
                e.printStackTrace();
                ipwan = "timeout";
            }

            return null;
        }
    }

    /**
     * Rebuilds the text of every placed SpyWidget from the shared static values. With no local
     * address, all three address lines are blanked; otherwise the public address follows the "Gw:
     * " label.
     */
    private void updateNetworkAllWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, SpyWidget.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.spy_widget);
            remoteViews.setTextViewText(R.id.wid_type, type);

            if (ip == null || ip.length() == 0) {
                remoteViews.setTextViewText(R.id.wid_ip, "");
                remoteViews.setTextViewText(R.id.wid_ipwan, "");
                remoteViews.setTextViewText(R.id.wid_dns, "");
            } else {
                remoteViews.setTextViewText(R.id.wid_ip, "IP: " + ip);
                remoteViews.setTextViewText(R.id.wid_ipwan, "Gw: " + ipwan);

                if (dns == null) {
                    dns = "";
                }
                // Mobile networks store "Access: <subtype>" in dns, which is shown as is. Wi-Fi
                // stores a bare address, which gets the "DNS: " prefix.
                if (dns.contains("Access")) {
                    remoteViews.setTextViewText(R.id.wid_dns, dns);
                } else {
                    remoteViews.setTextViewText(R.id.wid_dns, "DNS: " + dns);
                }
            }
            // The push replaces the whole view set, so the buttons get their click intents again.
            remoteViews.setOnClickPendingIntent(R.id.wid_cam_detect, SpyWidget.setButtonCamera(context));
            remoteViews.setOnClickPendingIntent(R.id.wid_mute, SpyWidget.setButtonMute(context));
            remoteViews.setOnClickPendingIntent(R.id.wid_threats, SpyWidget.setButtonThreat(context));
            remoteViews.setOnClickPendingIntent(R.id.wid_speed, SpyWidget.setButtonSpeed(context));
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }


    /**
     * On Android O and later the alert goes through createNotification, with submsg as sub-text,
     * and no toast is shown. On older releases a notification with id 1 is posted, followed by a
     * toast when isAlarming is true. Tapping either notification opens MainActivity.
     */
    public void alarmWidget(Context context, String title, String msg, String submsg, int icon, boolean isAlarming) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotification(title, msg, submsg, icon);
        } else {
            PendingIntent contentIntent = PendingIntent.getActivity(context, 2, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(context)
                    .setContentTitle(title) //e.g. "alert"
                    .setContentText(msg)    //e.g. "Browsing "
                    .setSubText(submsg)     //e.g. "Intrusion (MALWARE URL)"
                    .setSmallIcon(icon)     //e.g. R.drawable.networksafe
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent)
                    .build();
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.notify(1, notification);
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isAlarming) {
            Toast.makeText(context, "IP Security Premium has detected the usage of the camera.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a notification on channel NOTIFICATION_CHANNEL_ID that opens MainActivity in a new
     * task. It is posted with id 2, so each new alert replaces the one before it.
     */
    private static void createNotification(String notifTitle, String txtBody, String subText, int smallIcon) {

        if (context == null || MainActivity.class == null) return;
        String CHANNEL_ID = NOTIFICATION_CHANNEL_ID;
        Intent contentIntent = new Intent(context, MainActivity.class);

        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int requestID = 2;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestID, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notific = new NotificationCompat.Builder(context, CHANNEL_ID);

        notific.setSmallIcon(smallIcon);
        notific.setContentTitle(notifTitle)
                .setContentText(txtBody)    //e.g. "Browsing "
                .setSubText(subText)    //e.g. "Intrusion (MALWARE URL)"
                .setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // onCreate already created a channel with this id. Re-creating an existing channel keeps
        // its earlier importance and vibration settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The user-visible name of the channel.
            CharSequence name = "NOTIFICATION_CHANNEL_NAME";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Configure the notification channel.
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100});
            notific.setChannelId(CHANNEL_ID);
            mNotificationManager.createNotificationChannel(mChannel);

        }
        mNotificationManager.notify(2, notific.build());
    }//end createNotification()


    @SuppressWarnings("deprecation")
    public void getNetworkInfo() {
        // All four values are cleared first, so any branch that returns early leaves blanks
        // instead of the previous network's data.
        dns = "";
        ipwan = "";
        ip = "";
        type = "";

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The three early exits below redraw the widgets immediately, because no public-address
        // lookup will run to do it.
        if (connectivityManager == null) {
            type = "No network connectivity";
            dns = "";
            ipwan = "";
            ip = "";
            updateNetworkAllWidgets();
            return;
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            type = "No network connectivity";
            dns = "";
            ipwan = "";
            ip = "";
            updateNetworkAllWidgets();
            return;
        }

        String typeName = activeNetwork.getTypeName();
        if (typeName == null) {
            type = "No network information";
            dns = "";
            ipwan = "";
            ip = "";
            updateNetworkAllWidgets();
            return;
        }

        //Geting info IP LAN, IP WAN, DNS
        if (typeName.equals("MOBILE")) {
            // For mobile networks getExtraInfo usually holds the APN name. The subtype name, such
            // as LTE, goes into dns with an "Access: " prefix.
            type = typeName + " - " + activeNetwork.getExtraInfo();
            dns = "Access: " + activeNetwork.getSubtypeName();
            getIPWan();
        } else if (typeName.equals("WIFI")) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                // Returns without redrawing, so the widgets keep their old text until the next
                // connectivity change.
                return;
            }
            WifiInfo wiFiInfo = wifiManager.getConnectionInfo();
            if (wiFiInfo == null) {
                type = "SSID: unknown";
                return;
            }

            String ssid = wiFiInfo.getSSID();
            // An SSID of "0x" is treated like a missing one. Quotes around a real SSID are
            // stripped.
            if (ssid == null || ssid.equals("0x")) {
                type = "SSID: unknown";
            } else {
                type = "SSID: " + ssid.replace("\"", "");
            }
            // This method runs on the main thread, so dns below is set before the lookup's
            // onPostExecute can redraw the widgets.
            getIPWan();
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            dns = intToIp(dhcpInfo.dns1);
        } else {
            // Other network types get only a type label, and no redraw is started here.
            type = typeName;
        }
    }//end getNetworkInfo()

    /**
     * Sets the local address synchronously, then starts the public lookup, whose onPostExecute
     * redraws the widgets.
     */
    public void getIPWan() {
        ip = new GetInfoWan(context).getLocalIpAddress();
        new GetIP_WAN1().execute();
    }

    private String intToIp(int ip) {
        return ((ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF));
    }

    @Override
    public IBinder onBind(Intent pIntent) {
        return null;
    }

    @Override
    public void onDestroy() {
    }

}

/*
 * Schedules a repeating broadcast that makes SpyWidget refresh every ten seconds, and starts
 * CallbackWidgetService alongside it. The context lives in a static field, so a constructor that
 * takes a context must run before startAlarm or stopAlarm. stopAlarm finds the alarm by rebuilding
 * the same intent that startAlarm registered.
 */
package com.mibeno.checksecurityPremium.Widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

@SuppressWarnings({"unused", "SameParameterValue"})
public class AppWidgetAlarm {

    final private int ALARM_ID = 0;
    final private int INTERVAL_MILLIS = 10000;
    private static Context mContext;
    public static WidgetSharedPreferences wsp;

    public AppWidgetAlarm() {
    }

    public AppWidgetAlarm(Context context) {
        AppWidgetAlarm.mContext = context;
    }

    public void startAlarm() {
        Calendar calendar = Calendar.getInstance();
        // The first run is INTERVAL_MILLIS (10 s) from now. AlarmManager.RTC does not wake the
        // device, so while it sleeps the broadcast waits until it wakes.
        calendar.add(Calendar.MILLISECOND, INTERVAL_MILLIS);
        Intent intent = new Intent(SpyWidget.ACTION_AUTO_UPDATE);
        intent.setClass(mContext, SpyWidget.class);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent for this action and class. Setting
        // an alarm with a matching intent replaces the old one, so calling startAlarm twice leaves
        // a single alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                mContext, ALARM_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), INTERVAL_MILLIS, pendingIntent);

        startAllService();
    }

    private static void startAllService() {
        // Prepare the intent to launch the widget as a service.
        Intent i = new Intent(mContext.getApplicationContext(), CallbackWidgetService.class);
        // Add the AppWidgetId to the intent
        int[] allWidgetIds = new int[0];
        // An empty id array is passed, so the service gets no widget ids from here.
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        // Start the service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            mContext.startForegroundService(i);
        }else{
            mContext.startService(i);
        }
    }

    public void stopAlarm() {
        Intent intent = new Intent(SpyWidget.ACTION_AUTO_UPDATE);
        // must match the intent used in startAlarm() so the alarm is found
        intent.setClass(mContext, SpyWidget.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                mContext, ALARM_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null && pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

}

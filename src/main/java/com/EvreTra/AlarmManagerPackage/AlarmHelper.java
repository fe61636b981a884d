/*
 * Keeps one AlarmManager and one broadcast PendingIntent for AlarmReceiver in static fields shared
 * by all callers; the intent uses the application context, a fixed request code and no flags.
 */
package com.EvreTra.AlarmManagerPackage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmHelper {
    private static AlarmManager alarmManager;
    private static PendingIntent alarmIntent;

    public static AlarmManager getAlarmManager(Context context) {
        if (alarmManager != null)
            return alarmManager;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return alarmManager;
    }

    public static PendingIntent getAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        // Once cached, the intent from the first call is returned whatever context is passed.
        if (alarmIntent != null)
            return alarmIntent;
        alarmIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 234324243, intent, 0);
        return alarmIntent;
    }
}

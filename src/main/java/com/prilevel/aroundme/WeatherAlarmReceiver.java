/*
 * Schedules the weather alarm broadcasts and hands each received one to WeatherSchedulingService.
 * Every scheduling method builds the same broadcast PendingIntent (request code 0, an explicit
 * intent to this receiver), so a new alarm replaces any pending one and stopRecurringAlarm cancels
 * whichever is set. Recurring alarms start at 5:00 today or tomorrow and repeat roughly every half
 * hour; the later-on alarm fires once, half an hour from now.
 */
package com.prilevel.aroundme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prilevel.consts.Consts;

import java.util.Calendar;

/** BroadcastReceiver for the weather alarms.
 *  The actual work is done in 'WeatherSchedulingService'.
 */
public class WeatherAlarmReceiver extends BroadcastReceiver {
    /**
     * AlarmManager's 30-minute constant in milliseconds, used both as the repeat interval and as
     * the one-shot delay.
     */
    private static final long HALF_HOUR_MS = AlarmManager.INTERVAL_HALF_HOUR;
	private static final String TAG = "WeatherAlarmReceiver";

    /*
     * onReceive happens on the MainThread, so the work is handed to
     * WeatherSchedulingService and we return immediately.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Consts.LogD(TAG, "onReceive");
        WeatherSchedulingService.enqueueWork(context, intent);
    }

    public static void startTodayRecurringAlarm(Context context) {
        // Start today at 5:00.
        Calendar calendar = Calendar.getInstance();
        // Only hour and minute are reset, so seconds and milliseconds keep their current values. A
        // time earlier than now fires at once, because AlarmManager triggers past start times
        // immediately.
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 5);
        calendar.set(Calendar.MINUTE, 0);

        setRecurringAlarm(context, calendar.getTimeInMillis());
    }
    public static void startTomorrowRecurringAlarm(Context context) {
        // Start tomorrow at 5:00.
        Calendar calendar = Calendar.getInstance();
        // Adding one day's milliseconds before setting 5:00 moves the date forward; for example,
        // 22:40 on one day gives 5:00 on the next.
        calendar.setTimeInMillis(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
        calendar.set(Calendar.HOUR_OF_DAY, 5);
        calendar.set(Calendar.MINUTE, 0);

        setRecurringAlarm(context, calendar.getTimeInMillis());
    }

    public static void startLaterOnAlarm(Context context) {
        long nextEventMillis = System.currentTimeMillis() + HALF_HOUR_MS;

        setOneShotAlarm(context, nextEventMillis);
    }

    private static void setOneShotAlarm(Context context, long startTime) {
        Consts.LogD(TAG, "setOneShotAlarm");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // This PendingIntent equals the recurring one, so AlarmManager replaces a pending
            // recurring alarm with this single alarm. FLAG_IMMUTABLE is required for
            // PendingIntents when targeting Android 12 and later.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, WeatherAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
            am.set(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
        }
    }

    /*
     * Replaces any pending alarm with one repeating every half hour from startTime.
     */
    private static void setRecurringAlarm(Context context, long startTime) {
        Consts.LogD(TAG, "startRecurringAlarm");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, WeatherAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pendingIntent);

            // Inexact repeating lets the system batch the wakeups, so firings after startTime come
            // at approximate times.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, startTime, HALF_HOUR_MS, pendingIntent);
        }
    }

    public static void stopRecurringAlarm(Context context) {
        Consts.LogD(TAG, "stopRecurringAlarm");
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // An equal PendingIntent matches the alarm set by either setter, so this also cancels
            // a pending one-shot alarm.
            am.cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, WeatherAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE));
        }
    }
}

/*
 * Schedules and dispatches the app's periodic network measurements. Static helpers either arm or
 * cancel one-shot AlarmManager broadcasts aimed back at this receiver, or send immediate
 * broadcasts. Each broadcast carries an action string and two integer extras. onReceive routes by
 * action. Where CommonUtil.isJobSchedulerAvailable() holds, it hands the work to
 * NetworkTestingJobScheduleService as periodic or one-time jobs. Otherwise it re-arms the next
 * alarm itself and starts NetworkTestingJobService with the same action and extras.
 * scheduleSpeedTask is an in-process alternative that calls onReceive directly from a
 * single-thread timer.
 */
package jp.co.lorrara.networkconnectivity.lib.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;

import java.util.Calendar;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.co.lorrara.networkconnectivity.lib.util.ActivityLogger;
import jp.co.lorrara.networkconnectivity.lib.util.CommonUtil;
import jp.co.lorrara.networkconnectivity.lib.util.DebugLog;
import jp.co.lorrara.networkconnectivity.lib.util.LocationFix;
import jp.co.lorrara.networkconnectivity.lib.util.LoggingStateUtil;
import jp.co.lorrara.networkconnectivity.lib.util.PhoneStateResolver;
import jp.co.lorrara.networkconnectivity.lib.util.Preferences;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmReceiver";
    /**
     * Static, so it is shared by all receiver instances; LocationAlarmThread passes it to
     * BackgroundTask.
     */
    public static LocationFix helper;
    /**
     * Set to the given context by scheduleSpeedTask and to the application context by onReceive.
     * It is read by the timer task, by LocationAlarmThread and by the service intent built in
     * onReceive.
     */
    public Context appContext;
    /**
     * Non-null only while this instance's timer is scheduled; it is paired with executor. Both are
     * per instance, so a different receiver object cannot stop a timer started here.
     */
    private ScheduledFuture<?> scheduledFuture = null;
    private ScheduledExecutorService executor = null;
    public PhoneStateResolver statusHolder;

    /**
     * The type is RTC_WAKEUP, so triggerAtTime is wall-clock milliseconds. From API 23,
     * setAndAllowWhileIdle lets the alarm fire during Doze. Each alarm fires once; onReceive arms
     * the next one.
     */
    private static void setAlarm(AlarmManager am, long triggerAtTime, PendingIntent pendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "AlarmManager:setAndAllowWhileIdle");
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Log.d(TAG, "AlarmManager:set");
            am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
        } else {
            Log.d(TAG, "AlarmManager:set");
            am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
        }
    }

    /**
     * Arms the background alarm for one minute from now, marks logging as on, then arms the speed
     * alarm for three minutes from now.
     */
    public static void startAlarms(Context context) {
        setBackgroundAlarm(context, true);
        LoggingStateUtil.setLoggingState(context, true);
        setSpeedAlarm(context, true);
    }

    /**
     * Same as sendAlarmAtOnce with the second extra fixed at 0.
     */
    public static void startAlarmAtOnce(Context context, int alarmType) {
        sendAlarmAtOnce(context, alarmType, 0);
    }

    /**
     * The explicit broadcast reaches onReceive at once. On the JobScheduler path it becomes
     * one-time job 2, which onStartJob turns into message 1000; otherwise it starts
     * NetworkTestingJobService.
     */
    public static void sendAlarmAtOnce(Context context, int alarmType, int authResult) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("ACTION_NOTIFICATION_ALARM_AT_ONCE");
        intent.putExtra("INTENT_EXTRA_LOG_TYPE", alarmType);
        intent.putExtra("INTENT_EXTRA_SECOND_LOG_TYPE", authResult);
        DebugLog.log(context, TAG, "startAlarmAtOnce start");
        context.sendBroadcast(intent);
    }

    /**
     * Type 37 is fixed. With ACTION_NOTIFICATION_ALARM_DOWNLOAD, onReceive takes the type != 31
     * branch and schedules one-time job 4, which onStartJob maps to message 8000.
     */
    public static void startSpeedAlarmAtOnce(Context context, String action) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        intent.putExtra("INTENT_EXTRA_LOG_TYPE", 37);
        intent.putExtra("INTENT_EXTRA_SECOND_LOG_TYPE", 0);
        DebugLog.log(context, TAG, "startAlarmSpeedAtOnce start");
        context.sendBroadcast(intent);
    }

    /**
     * On the JobScheduler path, cancelAll drops every job the app has scheduled and returns
     * without touching the alarms or the logging state. Otherwise it cancels both alarms, clears
     * the logging state and stops the service.
     */
    public static void stopAlarms(final Context context) {
        if (CommonUtil.isJobSchedulerAvailable()) {
            NetworkTestingJobScheduleService.cancelAllJobs(context);
            return;
        }
        setBackgroundAlarm(context, false);
        stopLoggingAlarms(context);
        NetworkTestingJobService.stopNetworkTesting(context);
    }

    /**
     * Action, component and request code 0 match the re-arm in onReceive, so cancel also removes
     * an alarm that onReceive set. Extras do not take part in PendingIntent matching;
     * FLAG_UPDATE_CURRENT replaces them.
     */
    private static void setSpeedAlarm(Context context, boolean isOn) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentDO = new Intent(context, AlarmReceiver.class);
        intentDO.setAction("ACTION_NOTIFICATION_ALARM_DOWNLOAD");
        intentDO.putExtra("INTENT_EXTRA_LOG_TYPE", 31);
        intentDO.putExtra("INTENT_EXTRA_SECOND_LOG_TYPE", 0);
        // The background alarm also uses request code 0, but its action differs, so the two
        // PendingIntents stay distinct and can be cancelled separately.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intentDO, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        // The first trigger is now plus three minutes.
        calendar.add(Calendar.MINUTE, 3);
        long currentSystemTime = calendar.getTimeInMillis();
        if (isOn) {
            DebugLog.log(context, TAG, "startSpeedLogging start");
            setAlarm(am, currentSystemTime, pi);
            return;
        }
        DebugLog.log(context, TAG, "startSpeedLogging stop");
        am.cancel(pi);
    }

    /**
     * On the JobScheduler path only job 3, the periodic speed job, is cancelled. Background job 1
     * keeps running.
     */
    public static void stopLoggingAlarms(Context context) {
        if (CommonUtil.isJobSchedulerAvailable()) {
            NetworkTestingJobScheduleService.cancelJobs(context);
            return;
        }
        setSpeedAlarm(context, false);
        LoggingStateUtil.setLoggingState(context, false);
    }

    private static void setBackgroundAlarm(Context context, boolean isOn) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentBD = new Intent(context, AlarmReceiver.class);
        intentBD.setAction("ACTION_NOTIFICATION_ALARM_BACKGROUND");
        // Types 12 and 20 match what ServiceHandler message 2000 passes to BackgroundTask.
        intentBD.putExtra("INTENT_EXTRA_LOG_TYPE", 12);
        intentBD.putExtra("INTENT_EXTRA_SECOND_LOG_TYPE", 20);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intentBD, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        // The first trigger is now plus one minute.
        calendar.add(Calendar.MINUTE, 1);
        long currentSystemTime = calendar.getTimeInMillis();
        LoggingStateUtil.getBackgroundIntervalSeconds(context);
        if (isOn) {
            DebugLog.log(context, TAG, "startLogging start");
            setAlarm(am, currentSystemTime, pi);
            return;
        }
        DebugLog.log(context, TAG, "startLogging stop");
        am.cancel(pi);
    }

    public final void scheduleSpeedTask(final Context context, final boolean isOn) {
        // The preference is in seconds: the default 600 gives 600000 ms between runs.
        long interval = new Preferences(context).getInt("pref_log_speed_interval_key", 600) * 1000;
        this.appContext = context;
        if (isOn) {
            // A second start while the timer is scheduled only logs, so at most one timer runs per
            // instance.
            if (this.scheduledFuture == null) {
                DebugLog.log(this.appContext, TAG, String.format("ScheduleTask Start:%d", interval));
                this.executor = Executors.newSingleThreadScheduledExecutor();
                // The initial delay of 0 runs the first pass at once. Each pass calls onReceive
                // directly on the executor thread with type 35. On the JobScheduler path that
                // becomes one-time job 4 and message 12000. The catch blocks matter because
                // scheduleAtFixedRate stops all later runs once a run throws.
                this.scheduledFuture = this.executor.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            DebugLog.log(AlarmReceiver.this.appContext, AlarmReceiver.TAG, String.format("Run ThreadId:%d", Thread.currentThread().getId()));
                            Intent intent = new Intent(AlarmReceiver.this.appContext, AlarmReceiver.class);
                            intent.setAction("ACTION_NOTIFICATION_ALARM_DOWNLOAD");
                            intent.putExtra("INTENT_EXTRA_LOG_TYPE", 35);
                            intent.putExtra("INTENT_EXTRA_SECOND_LOG_TYPE", 0);
                            AlarmReceiver.this.onReceive(AlarmReceiver.this.appContext, intent);
                        } catch (CancellationException ex) {
                            DebugLog.logError(AlarmReceiver.this.appContext, AlarmReceiver.TAG, "ScheduleTaskCancellationException", ex);
                        } catch (Exception ex) {
                            DebugLog.logError(AlarmReceiver.this.appContext, AlarmReceiver.TAG, "ScheduleTaskException", ex);
                        }
                    }
                }, 0L, interval, TimeUnit.MILLISECONDS);
                return;
            }
            DebugLog.log(this.appContext, TAG, "_scheduleServicesFuture is Not NULL");
        } else if (this.scheduledFuture == null || this.scheduledFuture.isCancelled()) {
            DebugLog.log(this.appContext, TAG, "_scheduleServicesFuture was Cancelled");
        } else {
            DebugLog.log(this.appContext, TAG, String.format("ScheduleTask Stop:%d", interval));
            // false lets a run already in progress finish, and the executor's thread ends after
            // it. Clearing the field lets a later start schedule again.
            this.scheduledFuture.cancel(false);
            this.executor.shutdown();
            this.scheduledFuture = null;
            // Stopping the timer also stops NetworkTestingJobService.
            NetworkTestingJobService.stopNetworkTesting(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        // Missing keys default to 0 for both extras.
        int type = intent.getExtras().getInt("INTENT_EXTRA_LOG_TYPE", 0);
        int authresult = intent.getExtras().getInt("INTENT_EXTRA_SECOND_LOG_TYPE", 0);
        DebugLog.log(context, TAG, "AlarmManager : onReceive:" + action);
        // Kept as the application context so later users such as the timer task and the service
        // intent do not hold the short-lived receiver context.
        this.appContext = context.getApplicationContext();
        if ("ACTION_NOTIFICATION_LIFELOG_ACTIVITY_ALARM".equals(action)) {
            // Activity recognition results are handled the same way on both paths, before the
            // JobScheduler check.
            ActivityLogger.getInstance().handleRecognitionResult(context, ActivityRecognitionResult.extractResult(intent));
        } else if (CommonUtil.isJobSchedulerAvailable()) {
            // Periodic job 1 runs at the background interval, e.g. 900 s gives 900000 ms.
            // schedulePeriodicJob returns early while id 1 is pending, so repeated broadcasts
            // neither duplicate nor update it.
            if ("ACTION_NOTIFICATION_ALARM_BACKGROUND".equals(action) && LoggingStateUtil.isBackgroundEnabled(context)) {
                NetworkTestingJobScheduleService.schedulePeriodicJob(context, LoggingStateUtil.getBackgroundIntervalSeconds(context) * 1000, action, type, authresult, 1);
            }
            if ("ACTION_NOTIFICATION_ALARM_AT_ONCE".equals(action)) {
                LoggingStateUtil.isBackgroundEnabled(context);
                NetworkTestingJobScheduleService.scheduleOneTimeJob(context, action, type, authresult, 2);
            }
            // Speed job 3 uses the background interval, not the speed preference read by
            // scheduleSpeedTask.
            if ("ACTION_NOTIFICATION_ALARM_DOWNLOAD".equals(action) && LoggingStateUtil.isSpeedEnabled(context) && type == 31) {
                NetworkTestingJobScheduleService.schedulePeriodicJob(context, LoggingStateUtil.getBackgroundIntervalSeconds(context) * 1000, action, type, authresult, 3);
            }
            // Any other download type, such as 35 or 37, goes to one-time job 4; while job 4 is
            // pending, further requests are dropped.
            if ("ACTION_NOTIFICATION_ALARM_DOWNLOAD".equals(action) && type != 31) {
                NetworkTestingJobScheduleService.scheduleOneTimeJob(context, action, type, authresult, 4);
            }
        } else {
            // Each background alarm re-arms the next one at now plus the interval. The chain ends
            // as soon as background logging is disabled, because nothing re-arms it.
            if ("ACTION_NOTIFICATION_ALARM_BACKGROUND".equals(action) && LoggingStateUtil.isBackgroundEnabled(context)) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intentBD = new Intent(context, AlarmReceiver.class);
                intentBD.setAction("ACTION_NOTIFICATION_ALARM_BACKGROUND");
                intentBD.putExtra("INTENT_EXTRA_LOG_TYPE", 12);
                intentBD.putExtra("INTENT_EXTRA_SECOND_LOG_TYPE", 20);
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, intentBD, PendingIntent.FLAG_UPDATE_CURRENT);
                Calendar calendar = Calendar.getInstance();
                long currentSystemTime = calendar.getTimeInMillis() + (LoggingStateUtil.getBackgroundIntervalSeconds(context) * 1000);
                DebugLog.log(context, TAG, "NextRunTime" + CommonUtil.formatTime(currentSystemTime));
                setAlarm(am, currentSystemTime, pi);
            }
            if ("ACTION_NOTIFICATION_LIFELOG_STAY_ALARM".equals(action)) {
                LoggingStateUtil.isBackgroundEnabled(context);
            }
            // Same chain for the speed alarm, repeating only for type 31 and at the background
            // interval.
            if ("ACTION_NOTIFICATION_ALARM_DOWNLOAD".equals(action) && LoggingStateUtil.isSpeedEnabled(context) && type == 31) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intentDO = new Intent(context, AlarmReceiver.class);
                intentDO.setAction("ACTION_NOTIFICATION_ALARM_DOWNLOAD");
                intentDO.putExtra("INTENT_EXTRA_LOG_TYPE", 31);
                intentDO.putExtra("INTENT_EXTRA_SECOND_LOG_TYPE", 0);
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, intentDO, PendingIntent.FLAG_UPDATE_CURRENT);
                Calendar calendar = Calendar.getInstance();
                long currentSystemTime = calendar.getTimeInMillis() + (LoggingStateUtil.getBackgroundIntervalSeconds(context) * 1000);
                DebugLog.log(context, TAG, "NextRunTime" + CommonUtil.formatTime(currentSystemTime));
                setAlarm(am, currentSystemTime, pi);
            }
            // On this path every action except the activity one starts the service with the same
            // action and extras. This happens even when neither re-arm condition held.
            Intent startIntent = new Intent(this.appContext, NetworkTestingJobService.class);
            startIntent.setAction(action);
            startIntent.putExtra("INTENT_EXTRA_LOG_TYPE", type);
            startIntent.putExtra("INTENT_EXTRA_SECOND_LOG_TYPE", authresult);
            context.startService(startIntent);
        }
    }
}

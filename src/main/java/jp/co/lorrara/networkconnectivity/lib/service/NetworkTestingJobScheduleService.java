/*
 * Runs measurement and log-transfer work as JobScheduler jobs. Static helpers schedule periodic or
 * one-time jobs, skipping any id that is already pending, and cancel jobs. The job extras carry an
 * action string and two integer types. onStartJob maps action and type to a message code and posts
 * it, with the JobParameters, to a ServiceHandler on the HandlerThread made in onCreate.
 * handleMessage starts the matching task after giving it this service as JobFinishCallback plus
 * the params, so the task can end the job through finishJob. onDestroy drops queued messages and
 * quits the looper.
 */
package jp.co.lorrara.networkconnectivity.lib.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

import jp.co.lorrara.networkconnectivity.lib.task.BackgroundTask;
import jp.co.lorrara.networkconnectivity.lib.task.LifelogStayTask;
import jp.co.lorrara.networkconnectivity.lib.task.LogTransferTask;
import jp.co.lorrara.networkconnectivity.lib.util.CrashHandler;
import jp.co.lorrara.networkconnectivity.lib.util.DebugLog;
import jp.co.lorrara.networkconnectivity.lib.util.NetworkStateUtil;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetworkTestingJobScheduleService extends JobService implements JobFinishCallback {
    /**
     * Overwritten on every schedule call, always with this service's component.
     */
    private static ComponentName jobComponent;
    private ServiceHandler handler;
    private Looper looper;
    /**
     * Set in onStartJob before any message is posted, so handleMessage always finds it set.
     */
    JobFinishCallback callback = null;

    private void sendMessage(int code, @Nullable Object o) {
        Message message = Message.obtain();
        message.what = code;
        // obj carries the JobParameters that finishJob later needs.
        message.obj = o;
        this.handler.sendMessage(message);
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            DebugLog.log(NetworkTestingJobScheduleService.this.getApplicationContext(), "NetworkTestingJobService", "ServiceHandler:Start");
            // Without a network the job is ended at once with no retry and no task run; a periodic
            // job still fires in its next period.
            if (!NetworkStateUtil.isNetworkAvailable(NetworkTestingJobScheduleService.this.getApplicationContext())) {
                NetworkTestingJobScheduleService.this.callback.finishJob(msg.obj);
                return;
            }
            switch (msg.what) {
                case 1000:
                    BackgroundTask fgtask = new BackgroundTask(NetworkTestingJobScheduleService.this.getApplicationContext(), (byte) 0);
                    // Every task gets the callback and params before start so that it can end the
                    // job.
                    fgtask.prepare(NetworkTestingJobScheduleService.this.callback, msg.obj);
                    fgtask.start("ACTION_NOTIFICATION_ALARM_FOREGROUND", 19, 16);
                    return;
                case 2000:
                    BackgroundTask btask = new BackgroundTask(NetworkTestingJobScheduleService.this.getApplicationContext(), (byte) 0);
                    btask.prepare(NetworkTestingJobScheduleService.this.callback, msg.obj);
                    btask.start("ACTION_NOTIFICATION_ALARM_BACKGROUND", 12, 20);
                    return;
                case 3000:
                    // No task is started for this code, and onStartJob never posts it.
                    DebugLog.log(NetworkTestingJobScheduleService.this.getApplicationContext(), "NetworkTestingJobService", "LifeLog  Update");
                    return;
                case 4000:
                    LifelogStayTask ltask = new LifelogStayTask(NetworkTestingJobScheduleService.this.getApplicationContext(), (byte) 0);
                    ltask.prepare(NetworkTestingJobScheduleService.this.callback, msg.obj);
                    ltask.start("ACTION_NOTIFICATION_LIFELOG_STAY_ALARM", 0, 0);
                    return;
                // Cases 6000 to 13000 all run a LogTransferTask and differ only in action and
                // type. Downloads: 6000 uses 31, 8000 uses 37, 10000 uses 33, 12000 uses 35.
                // Uploads: 7000 uses 32, 9000 uses 38, 11000 uses 34, 13000 uses 36. These mirror
                // the types matched in onStartJob.
                case 6000:
                    LogTransferTask txtask = new LogTransferTask(NetworkTestingJobScheduleService.this.getApplicationContext());
                    txtask.prepare(NetworkTestingJobScheduleService.this.callback, msg.obj);
                    txtask.start("ACTION_NOTIFICATION_ALARM_DOWNLOAD", 31, 0);
                    return;
                case 7000:
                    LogTransferTask uptask = new LogTransferTask(NetworkTestingJobScheduleService.this.getApplicationContext());
                    uptask.prepare(NetworkTestingJobScheduleService.this.callback, msg.obj);
                    uptask.start("ACTION_NOTIFICATION_ALARM_UPLOAD", 32, 0);
                    return;
                case 8000:
                    LogTransferTask downtask = new LogTransferTask(NetworkTestingJobScheduleService.this.getApplicationContext());
                    downtask.prepare(NetworkTestingJobScheduleService.this.callback, msg.obj);
                    downtask.start("ACTION_NOTIFICATION_ALARM_DOWNLOAD", 37, 0);
                    return;
                case 9000:
                    LogTransferTask uploadTask = new LogTransferTask(NetworkTestingJobScheduleService.this.getApplicationContext());
                    uploadTask.prepare(NetworkTestingJobScheduleService.this.callback, msg.obj);
                    uploadTask.start("ACTION_NOTIFICATION_ALARM_UPLOAD", 38, 0);
                    return;
                case 10000:
                    LogTransferTask downSpeedTask = new LogTransferTask(NetworkTestingJobScheduleService.this.getApplicationContext());
                    downSpeedTask.prepare(NetworkTestingJobScheduleService.this.callback, msg.obj);
                    downSpeedTask.start("ACTION_NOTIFICATION_ALARM_DOWNLOAD", 33, 0);
                    return;
                case 11000:
                    LogTransferTask uploadSpeedTask = new LogTransferTask(NetworkTestingJobScheduleService.this.getApplicationContext());
                    uploadSpeedTask.prepare(NetworkTestingJobScheduleService.this.callback, msg.obj);
                    uploadSpeedTask.start("ACTION_NOTIFICATION_ALARM_UPLOAD", 34, 0);
                    return;
                case 12000:
                    LogTransferTask downSpeedTaskNew = new LogTransferTask(NetworkTestingJobScheduleService.this.getApplicationContext());
                    downSpeedTaskNew.prepare(NetworkTestingJobScheduleService.this.callback, msg.obj);
                    downSpeedTaskNew.start("ACTION_NOTIFICATION_ALARM_DOWNLOAD", 35, 0);
                    return;
                case 13000:
                    LogTransferTask uploadSpeedTaskNew = new LogTransferTask(NetworkTestingJobScheduleService.this.getApplicationContext());
                    uploadSpeedTaskNew.prepare(NetworkTestingJobScheduleService.this.callback, msg.obj);
                    uploadSpeedTaskNew.start("ACTION_NOTIFICATION_ALARM_UPLOAD", 36, 0);
                    return;
                default:
                    // Codes not listed here reach the base Handler, which does nothing with them.
                    super.handleMessage(msg);
                    return;
            }
        }
    }

    /**
     * Cancels every job this app has scheduled, both periodic and one-time.
     */
    public static void cancelAllJobs(Context context) {
        DebugLog.log(context, "NetworkTestingJobService", "cancelAll");
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancelAll();
    }

    public static void schedulePeriodicJob(Context context, long jobinterval, String actionType, int type, int authresult, int jobId) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            return;
        }
        // If jobId is already pending the method returns without changing it, so a new interval or
        // new extras take effect only after that job is cancelled.
        List<JobInfo> jobList = jobScheduler.getAllPendingJobs();
        if (jobList != null && jobList.size() > 0) {
            Iterator<JobInfo> it = jobList.iterator();
            while (it.hasNext()) {
                JobInfo jobInfo = it.next();
                if (jobInfo.getId() == jobId) {
                    DebugLog.log(context, "NetworkTestingJobService", "ScheduleJob Pending..");
                    return;
                }
            }
        }
        jobComponent = new ComponentName(context, NetworkTestingJobScheduleService.class);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, jobComponent);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("ACTION_TYPE_KEY", actionType);
        extras.putInt("INTENT_EXTRA_LOG_TYPE", type);
        extras.putInt("INTENT_EXTRA_SECOND_LOG_TYPE", authresult);
        builder.setExtras(extras);
        // The interval is in milliseconds. From API 24 the platform raises periods shorter than 15
        // minutes to 15 minutes.
        builder.setPeriodic(jobinterval);
        DebugLog.log(context, "NetworkTestingJobService", "JobSchedule Setting:" + String.valueOf(jobinterval));
        // A persisted job survives reboot; this requires the RECEIVE_BOOT_COMPLETED permission, or
        // schedule throws.
        builder.setPersisted(true);
        // With NETWORK_TYPE_NONE the job runs without connectivity; ServiceHandler checks the
        // network itself.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
        builder.setRequiresCharging(false);
        jobScheduler.schedule(builder.build());
    }

    /**
     * A request made while the same id is pending is dropped along with its extras; e.g. with job
     * 4 pending for type 37, a type 35 request never runs.
     */
    public static void scheduleOneTimeJob(Context context, String actionType, int type, int authresult, int jobId) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler == null) {
            return;
        }
        List<JobInfo> jobList = jobScheduler.getAllPendingJobs();
        if (jobList != null && jobList.size() > 0) {
            Iterator<JobInfo> it = jobList.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                JobInfo jobInfo = it.next();
                if (jobInfo.getId() == jobId) {
                    DebugLog.log(context, "NetworkTestingJobService", "OneTimeJob Pending..");
                    return;
                }
            }
        }
        jobComponent = new ComponentName(context, NetworkTestingJobScheduleService.class);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, jobComponent);
        // The linear policy starts at 2 s. It applies only when the job asks to be
        // rescheduled.
        builder.setBackoffCriteria(2000L, JobInfo.BACKOFF_POLICY_LINEAR);
        // The job runs no later than 5 s after scheduling, even if the system would otherwise
        // defer it.
        builder.setOverrideDeadline(5000L);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("ACTION_TYPE_KEY", actionType);
        extras.putInt("INTENT_EXTRA_LOG_TYPE", type);
        extras.putInt("INTENT_EXTRA_SECOND_LOG_TYPE", authresult);
        builder.setExtras(extras);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
        builder.setRequiresCharging(false);
        jobScheduler.schedule(builder.build());
        DebugLog.log(context, "NetworkTestingJobService", "JobSchedule OneTime Setting:");
    }

    /**
     * Only id 3, the periodic speed job, is cancelled; ids 1, 2 and 4 stay scheduled.
     */
    public static void cancelJobs(Context context) {
        DebugLog.log(context, "NetworkTestingJobService", "cancelJobs");
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(3);
    }

    @Override
    public final void finishJob(Object param) {
        if (param != null) {
            DebugLog.log(getApplicationContext(), "NetworkTestingJobService", "jobFinished");
            try {
                jobFinished((JobParameters) param, false);
            } catch (Exception e) {
                DebugLog.logError(getApplicationContext(), "NetworkTestingJobService", "jobFinished", e);
            }
        }
    }

    @Override
    public void onCreate() {
        DebugLog.log(getApplicationContext(), "NetworkTestingJobService", "onCreate");
        super.onCreate();
        // A single handler thread processes messages one at a time, so tasks start in the order
        // they were posted.
        HandlerThread thread = new HandlerThread("NetworkTestingJobService", 5);
        thread.setUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));
        thread.start();
        // getLooper blocks until the started thread has prepared its looper, so the handler is
        // valid when onCreate returns.
        this.looper = thread.getLooper();
        this.handler = new ServiceHandler(this.looper);
    }

    @Override
    public void onDestroy() {
        DebugLog.log(getApplicationContext(), "NetworkTestingJobService", "onDestroy");
        // Only messages still queued are removed; a message already being handled is unaffected.
        this.handler.removeMessages(2000);
        this.handler.removeMessages(1000);
        this.handler.removeMessages(1000);
        this.handler.removeMessages(2000);
        this.handler.removeMessages(3000);
        this.handler.removeMessages(4000);
        this.handler.removeMessages(5000);
        this.handler.removeMessages(6000);
        this.handler.removeMessages(7000);
        this.handler.removeMessages(10000);
        this.handler.removeMessages(11000);
        this.handler.removeMessages(8000);
        this.handler.removeMessages(9000);
        this.handler.removeMessages(12000);
        this.handler.removeMessages(13000);
        // quit discards any remaining messages and lets the handler thread end.
        this.looper.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: a service started through startService is not restarted after
        // being killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        this.callback = this;
        String actionType = params.getExtras().getString("ACTION_TYPE_KEY");
        if (TextUtils.isEmpty(actionType)) {
            return true;
        }
        DebugLog.log(getApplicationContext(), "NetworkTestingJobService", "onStartJob:" + actionType);
        // The message codes below select the task run in ServiceHandler.handleMessage
        if ("ACTION_NOTIFICATION_LIFELOG_STAY_ALARM".equals(actionType)) {
            // Returns here, so the checks below are not reached for this action.
            sendMessage(4000, params);
            return true;
        }
        if ("ACTION_NOTIFICATION_ALARM_BACKGROUND".equals(actionType)) {
            sendMessage(2000, params);
        }
        if ("ACTION_NOTIFICATION_ALARM_AT_ONCE".equals(actionType)) {
            sendMessage(1000, params);
        }
        if ("ACTION_NOTIFICATION_ALARM_DOWNLOAD".equals(actionType)) {
            // For example, type 31 and the default 0 both fall to 6000.
            int type = params.getExtras().getInt("INTENT_EXTRA_LOG_TYPE", 0);
            if (type == 37) {
                sendMessage(8000, params);
            } else if (type == 33) {
                sendMessage(10000, params);
            } else if (type == 35) {
                sendMessage(12000, params);
            } else {
                sendMessage(6000, params);
            }
        }
        // Each branch returns, the same way as the stay-alarm check.
        if ("ACTION_NOTIFICATION_ALARM_UPLOAD".equals(actionType)) {
            int type = params.getExtras().getInt("INTENT_EXTRA_LOG_TYPE", 0);
            if (type == 38) {
                sendMessage(9000, params);
                return true;
            } else if (type == 34) {
                sendMessage(11000, params);
                return true;
            } else if (type == 36) {
                sendMessage(13000, params);
                return true;
            } else {
                sendMessage(7000, params);
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        DebugLog.log(getApplicationContext(), "NetworkTestingJobService", "onStopJob");
        try {
            jobFinished(params, false);
            return false;
        } catch (Exception e) {
            DebugLog.logError(getApplicationContext(), "NetworkTestingJobService", "onStopJob", e);
            return false;
        }
    }
}

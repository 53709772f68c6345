/*
 * Runs NetworkTest jobs under JobScheduler, one at a time. onStartJob applies background and
 * foreground throttles read from SDK preferences, then starts a test and keeps it in runningJobs
 * together with its JobParameters. When the test reports back through onTestCompleted, the
 * matching entry is removed and the job finished. onStopJob and onDestroy stop tests that are
 * still running.
 */
package jp.co.lorrara.networkreachability.service;

import networklib.internal.sdk.core.networktest.NetworkTest;
import networklib.internal.sdk.core.util.SdkLog;
import networklib.internal.sdk.core.util.SdkPreferences;
import networklib.internal.sdk.core.util.SdkSettings;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Pair;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class NetworkTestingJobService extends JobService
        implements NetworkTest.Callback {

    public static String logTag = NetworkTestingJobService.class.getSimpleName();

    /**
     * Entries are added only when the list is empty, so it holds at most one job; it is matched by
     * NetworkTest.requestId on completion and by job id on stop.
     */
    public final ArrayList<Pair<JobParameters, NetworkTest>> runningJobs = new ArrayList<>();

    @Override
    public void onTestCompleted(int requestId, boolean hasTestDone) {
        // If several entries matched, the last one wins; with no match the callback is ignored and
        // no job is finished.
        Pair<JobParameters, NetworkTest> target = null;
        for (Pair<JobParameters, NetworkTest> job : runningJobs) {
            if (job.second.requestId == requestId) {
                target = job;
            }
        }
        JobParameters param = target != null ? target.first : null;

        if (param != null) {
            runningJobs.remove(target);
            // false tells JobScheduler the job needs no reschedule.
            jobFinished(param, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        for (Pair<JobParameters, NetworkTest> job : runningJobs) {
            NetworkTest nt = job.second;
            if (nt != null
                    && nt.running.get()) {
                //stop the running test
                nt.stop(false);
            }
        }
        runningJobs.clear();
        SdkLog.debug(logTag, "onDestroy");
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        SdkLog.debug(logTag, "onStartJob");
        // Returning false here reports that this job has nothing further to do, so an overlapping
        // job is dropped, not queued.
        if (!runningJobs.isEmpty()) {
            SdkLog.debug(logTag, "Another job is running...SKIP");
            return false;
        }
        String action = jobParameters.getExtras().getString("ACTION_KEY");

        if ("ACTION_NOTIFICATION_ALARM_BACKGROUND".equals(action)) {
            boolean hasForegroundAction = (SdkSettings.hasForegroundAction(getApplicationContext()));

            // Background runs are capped per session by a stored counter. A stored 0 runs and
            // stores 1, a stored 60 still runs and stores 61, and a stored 61 or more skips. A
            // background job while a foreground action is recorded resets the counter to 1.
            if (!hasForegroundAction) {
                int backgroundCount = new SdkPreferences(getApplicationContext()).preferences.getInt("pref_key_maxbackground_in_onesession", 0);
                if (backgroundCount > 60) {
                    SdkLog.debug(logTag, "Background logging is skipped");
                    return false;
                } else {
                    int nextCount = backgroundCount + 1;
                    new SdkPreferences(getApplicationContext()).putInt("pref_key_maxbackground_in_onesession", nextCount);

                    SdkLog.debug(logTag, "Background logging times in one session:" + nextCount);
                }
            } else {
                new SdkPreferences(getApplicationContext()).putInt("pref_key_maxbackground_in_onesession", 1);
            }
        }

        if ("ACTION_NOTIFICATION_ALARM_FOREGROUND".equals(action)) {
            long lastForegroundTime = SdkSettings.getForegroundLogRunningTime(getApplicationContext());
            SdkLog.debug(logTag, String.valueOf(lastForegroundTime));

            // The current time is stored before the check, so even a skipped foreground job moves
            // the window forward. Example: a last run at 1,000,000 ms and now 1,004,000 ms gives a
            // 4,000 ms gap, under 10,000, so this job is skipped; abs also treats a clock that
            // jumped back as recent.
            new SdkPreferences(getApplicationContext()).putLong("pref_key_foreground_log_runing_time",
                    new GregorianCalendar().getTimeInMillis());

            if (lastForegroundTime != 0 && Math.abs(new GregorianCalendar().getTimeInMillis() - lastForegroundTime) < 10000L) {
                SdkLog.debug(logTag, "Foreground logging is skipped");
                return false;
            }
        }

        NetworkTest task = new NetworkTest(getApplicationContext(), this, action);
        runningJobs.add(Pair.create(jobParameters, task));
        task.start();


        // true means the test continues asynchronously until onTestCompleted calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        SdkLog.debug(logTag, "onStopJob");
        Pair<JobParameters, NetworkTest> target = null;
        for (Pair<JobParameters, NetworkTest> job : runningJobs) {
            if (job.first.getJobId() == jobParameters.getJobId()) {
                target = job;
            }
        }
        NetworkTest nt = target != null ? target.second : null;

        // Only a still-running test is stopped and its entry removed; returning false asks for no
        // reschedule.
        if (nt != null
                && nt.running.get()) {
            //stop the running test
            nt.stop(false);
            runningJobs.remove(target);
        }

        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SdkLog.init(getApplicationContext());
        SdkLog.debug(logTag, "onCreate");
    }
}

/*
 * Started service that runs one NetworkTest per start while holding a short partial wake lock.
 * onCreate acquires the lock with a 5000 ms timeout, and onStartCommand starts a test for the
 * intent's action. onTestCompleted stops the service, and onDestroy then stops any still-running
 * test and releases the lock if it is held.
 */
package jp.co.lorrara.networkreachability.service;

import networklib.internal.sdk.core.networktest.NetworkTest;
import networklib.internal.sdk.core.util.SdkLog;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

public class NetworkTestingService extends Service
        implements NetworkTest.Callback {

    public static final String logTag = NetworkTestingService.class.getSimpleName();
    /**
     * Set on the first start; later starts while it is true return at once without starting a
     * second test.
     */
    public volatile boolean isRunning;
    public NetworkTest networkTest;
    public PowerManager.WakeLock wakeLock;


    @Override
    public void onDestroy() {
        SdkLog.debug(logTag, "onDestroy");

        if (networkTest != null
                && networkTest.running.get()) {
            networkTest.stop(false);
        }

        if (wakeLock != null
                && wakeLock.isHeld()) {
            wakeLock.release();
        }

        super.onDestroy();
    }

    @Override
    public void onTestCompleted(int requestId, boolean hasTestDone) {
        SdkLog.debug(logTag, "onTestCompleted");
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SdkLog.init(getApplicationContext());
        SdkLog.debug(logTag, "onCreate");

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "networklib:nettestservice");
            if (wakeLock != null
                    && !wakeLock.isHeld()) {
                // The timeout lets the system drop the lock after 5000 ms even if onDestroy never
                // runs.
                wakeLock.acquire(5000L);
            }
        }
    }

    public static boolean isSdkSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SdkLog.debug(logTag, "onStartCommand");

        if (isRunning) {
            SdkLog.debug(logTag, "Service Already Running..");
            return START_NOT_STICKY;
        }

        isRunning = true;


        // A null intent, an empty action or an unsupported platform starts no test; instead
        // stopSelf is posted to this thread's Handler, so the service ends after onStartCommand
        // returns.
        String action = intent != null ? intent.getAction() : null;
        boolean hasAction = isSdkSupported && action != null && !action.isEmpty();


        if (hasAction) {
            networkTest = new NetworkTest(getApplicationContext(), this, action);
            networkTest.start();
        } else {

            Handler hnd = new Handler();
            hnd.post(new Runnable() {
                @Override
                public void run() {
                    SdkLog.debug(logTag, "Service is being restarted after its process has gone away");
                    stopSelf();
                }
            });

        }

        // START_NOT_STICKY: the system does not recreate the service on its own if the process is
        // killed.
        return START_NOT_STICKY;
    }
}

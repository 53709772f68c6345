/*
 * Static entry point for an SDK that measures network connectivity. initializeSdk reads manifest
 * meta-data into SDK settings and preferences and keeps a weak reference to the application
 * context in the single INSTANCE, which the other calls read back. The logging calls hand that
 * context to LogScheduler for one-off, periodic or throughput runs, or register
 * ForegroundLogCallbacks on the Application for lifecycle-driven logging. Each log call and
 * registerForegroundLog first consult isTrackingAllowed; the periodic and foreground paths also
 * tear down existing work when tracking is refused. Most calls expect initializeSdk to have run,
 * since contextRef is assigned only there.
 */
package jp.co.lorrara.networkreachability;

import networklib.internal.sdk.core.lifecycle.ForegroundLogCallbacks;
import networklib.internal.sdk.core.scheduler.LogScheduler;
import networklib.internal.sdk.core.util.SdkLog;
import networklib.internal.sdk.core.util.SdkPreferences;
import networklib.internal.sdk.core.util.SdkSettings;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * This class defines the implementation of NetworkConnectivity SDK
 */
public class NetworkConnectivity {

    private static final String TAG = "NetworkConnectivity";

    public static final String KEY_ON_NETWORK_CONNECTIVITY_LISTENER_DATA = "key_on_network_connectivity_listener_data";

    /**
     * Get Fixed session id SDK generated
     *
     * @return Session id
     */
    public static String getFixedSessionID() {
        // Returns null when the platform check fails or the weakly held context has been
        // collected; otherwise the id comes from SdkSettings.
        String fixedSessionID = null;

        if (!isSdkSupported) {
            return null;
        }

        Context context = INSTANCE.contextRef.get();

        if (context == null) {
            SdkLog.error(TAG, "Context is null");
        } else {
            fixedSessionID = SdkSettings.getFixedSessionId(context);
        }

        return fixedSessionID;
    }

    /**
     * Configure SDK
     *
     * @param context            Application's context
     * @param isDeviceProtected Whether the SDK is set up in device-protected mode
     */
    public static void initializeSdk(Context context, boolean isDeviceProtected) {

        if (!isSdkSupported) {
            SdkLog.warn(TAG, "Disable SDK. Current OS version: " + Build.VERSION.SDK_INT + " is below min SDK supported: 19");
            return;
        }

        // Normalises to the application context, so settings and the stored reference use the
        // process-wide context rather than, for example, an Activity; an Application passed in is
        // used as is.
        Context applicationContext = context instanceof Application ? context : context.getApplicationContext();

        try {
            // Any failure in this block is only logged. That includes a missing ag.ak, which
            // throws, and a null metaData bundle. The optional flags after ag.ak are then not
            // read, but the device-protected flag, logger setup and context capture below still
            // run.
            ApplicationInfo info = applicationContext.getPackageManager().getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            if (bundle.containsKey("ag.ak")) {
                String key = bundle.getString("ag.ak");
                SdkSettings.setApiKey(applicationContext, key);
            } else {
                throw new Exception("@@@ Don't forget to add <meta-data android:name=\"ag.ak\" android:value=\"YOUR_API_KEY\"/> in your AndroidManifest.xml file. @@@");
            }

            // Each optional flag is written only when its key is present, so an absent key leaves
            // any previously stored preference untouched.
            if (bundle.containsKey("ag.nt")) {
                boolean enable = bundle.getBoolean("ag.nt");
                new SdkPreferences(applicationContext).putBoolean("pref_key_enable_network_test", enable);
            }

            if (bundle.containsKey("ag.nott")) {
                boolean notTrack = bundle.getBoolean("ag.nott");
                new SdkPreferences(applicationContext).putBoolean("pref_key_is_do_not_track", notTrack);
            }

            if (bundle.containsKey("ag.noteu")) {
                boolean notlogeu = bundle.getBoolean("ag.noteu");
                new SdkPreferences(applicationContext).putBoolean("pref_key_is_do_not_log_eu_user", notlogeu);
            }

            if (bundle.containsKey("ag.thpt")) {
                boolean enablethpt = bundle.getBoolean("ag.thpt");
                new SdkPreferences(applicationContext).putBoolean("pref_key_enable_throughput_test", enablethpt);
            }

            if (bundle.containsKey("ag.exlu")) {
                boolean excludelogs = bundle.getBoolean("ag.exlu");
                new SdkPreferences(applicationContext).putBoolean("pref_key_exclude_cleansing_logs", excludelogs);
            }

            if (bundle.containsKey("ag.inttm")) {
                // The 1800 fallback applies only when ag.inttm is present but not stored as an
                // int, since presence was already checked.
                int intervalSec = bundle.getInt("ag.inttm", 1800);
                new SdkPreferences(applicationContext).putInt("pref_log_interval_key", intervalSec);
            }
        } catch (Exception e) {
            SdkLog.error(TAG, e.getMessage());
        }

        SdkSettings.setDeviceProtected(applicationContext, isDeviceProtected);

        SdkLog.init(applicationContext);

        // Replaces any earlier reference, so a second initializeSdk call rebinds the SDK to this
        // context.
        INSTANCE.contextRef = new WeakReference<>(applicationContext);

        // Restores the periodic schedule only when settings say the SDK is running and
        // LogScheduler reports nothing scheduled, so an existing schedule is left alone; this path
        // does not consult isTrackingAllowed.
        if (SdkSettings.isSdkRunning(applicationContext) &&
                !LogScheduler.isScheduled(applicationContext)) {
            Log.d(TAG, "Reschedule the sdk is running.");
            LogScheduler.schedulePeriodic(context);
        }
    }

    /**
     * Set external Id
     */
    public static void setExternalID(String externalID) {
        // If the context has been collected the id is dropped after logging; unlike most entry
        // points there is no isSdkSupported check here.
        Context context = INSTANCE.contextRef.get();
        if (context == null) {
            SdkLog.error(TAG, "Context is null");
            return;
        }
        SdkSettings.setExternalId(context, externalID);
    }

    /**
     * Set gender filter (m/f/na)
     */
    public static void setGenderFlag(GenderFlag flag) {
        Context context = INSTANCE.contextRef.get();
        if (context == null) {
            SdkLog.error(TAG, "Context is null");
            return;
        }
        // Persists the enum's short code (m, f or na), not its constant name.
        SdkSettings.setGenderFlag(context, flag.getShortName());
    }

    /**
     * Stores the network connectivity listener data
     *
     * @param dataListener Listener data to store
     */
    public static void setOnNetworkConnectivityListener(String dataListener) {
        if (!isSdkSupported) {
            return;
        }

        Context context = INSTANCE.contextRef.get();

        SdkSettings.setNetworkConnectivityListenerData(context, dataListener);
    }

    /**
     * Weak so the singleton does not keep the context alive; it is null until initializeSdk runs,
     * and get() can return null after collection.
     */
    public WeakReference<Context> contextRef;
    /**
     * Evaluated once at class load; when false, the gated entry points return immediately and
     * getFixedSessionID returns null.
     */
    public static boolean isSdkSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    /**
     * Set when callbacks are registered and cleared when they are removed; registerForegroundLog
     * checks it to avoid registering twice.
     */
    public ForegroundLogCallbacks lifecycleCallbacks;
    public static final NetworkConnectivity INSTANCE = new NetworkConnectivity();

    /**
     * Configure SDK
     *
     * @param context Application's context
     */
    public static void initializeSdk(Context context) {
        // Defaults to the non-device-protected setup.
        initializeSdk(context, false);
    }

    /**
     * Start logging network connectivity once
     */
    public static void logOnce() {
        if (!isSdkSupported) {
            return;
        }

        Context context = INSTANCE.contextRef.get();

        if (context == null) {
            SdkLog.error(TAG, "Context is null");
        } else {
            if (!isTrackingAllowed(context)) {
                SdkLog.info(TAG, "User in EU and DoNotTrackEuUser is set to true. DO NOTHING.");
                return;
            }
            SdkLog.debug(TAG, "Schedule Once");
            LogScheduler.scheduleOnce(context);
        }
    }

    /**
     * Start logging network connectivity continuously
     */
    public static void logPeriodic() {
        if (!isSdkSupported) {
            return;
        }
        NetworkConnectivity instance = INSTANCE;
        Context context = instance.contextRef.get();

        if (context == null) {
            SdkLog.error(TAG, "Context is null");
        } else {
            // When tracking is refused, the periodic schedule is cancelled rather than just
            // skipped, so any schedule already in place stops too.
            if (!isTrackingAllowed(context)) {
                SdkLog.info(TAG, "User in EU and DoNotTrackEuUser is set to true. STOP periodic log.");
                instance.unschedulePeriodic();
                return;
            }
            // The start flag is stored before scheduling; unschedulePeriodic clears the
            // start-alarm setting through SdkSettings.
            new SdkPreferences(context).putBoolean("pref_is_start_alarm", true);
            LogScheduler.schedulePeriodic(context);
        }
    }

    public static void logThroughputOnce() {
        if (!isSdkSupported) {
            return;
        }

        Context context = INSTANCE.contextRef.get();

        if (context == null) {
            SdkLog.error(TAG, "Context is null");
        } else {
            if (!isTrackingAllowed(context)) {
                SdkLog.info(TAG, "User in EU and DoNotTrackEuUser is set to true. DO NOTHING.");
                return;
            }
            SdkLog.debug(TAG, "Schedule Once");
            LogScheduler.scheduleThroughputOnce(context);
        }
    }

    /**
     * Start logging on activity lifecycle events
     */
    public static void registerForegroundLog() {
        if (!isSdkSupported) {
            return;
        }

        NetworkConnectivity instance = INSTANCE;
        Context context = instance.contextRef.get();

        // Lifecycle callbacks can only be registered on an Application, so any other stored
        // context, or none, only logs an error.
        if (context != null && context instanceof Application) {
            if (!isTrackingAllowed(context)) {
                SdkLog.info(TAG, "User in EU and DoNotTrackEuUser is set to true. STOP foreground log.");
                instance.unregisterActivityCallbacks();
                return;
            }
            if (instance.lifecycleCallbacks == null) {
                SdkLog.debug(TAG, "Register Activity Lifecycle");
                instance.lifecycleCallbacks = new ForegroundLogCallbacks();
                ((Application) context).registerActivityLifecycleCallbacks(instance.lifecycleCallbacks);
            }
        } else {
            SdkLog.error(TAG, "Wrong Context");
        }
    }

    /**
     * Refuses only when the do-not-log-EU setting is on and the EU status is known and true.
     * Example: with the setting on and isEuUser null, the result is true; with the setting on and
     * isEuUser TRUE, it is false; with the setting off, it is true whatever the status.
     */
    public static boolean isTrackingAllowed(Context context) {
        boolean isAllow = true;

        if (SdkSettings.isDoNotLogEuUser(context)) {
            Boolean isEuUser = SdkSettings.isEuUser(context);
            if (isEuUser != null && isEuUser) {
                isAllow = false;
            }
        }

        return isAllow;
    }

    /**
     * Stop logging on activity lifecycle events
     */
    public static void unregisterForegroundLog() {
        if (!isSdkSupported) {
            return;
        }
        INSTANCE.unregisterActivityCallbacks();
    }

    public static void stopLogPeriodic() {
        if (!isSdkSupported) {
            return;
        }
        INSTANCE.unschedulePeriodic();
    }

    /**
     * Clears the stored start-alarm setting and then cancels the periodic job through
     * LogScheduler; with no context, neither happens.
     */
    public final void unschedulePeriodic() {
        Context context = contextRef.get();

        if (context == null) {
            SdkLog.error(TAG, "Context is null");
        } else {
            SdkLog.debug(TAG, "Unschedule Periodic");
            SdkSettings.setStartAlarm(context, Boolean.FALSE);
            LogScheduler.unschedulePeriodic(context);
        }
    }

    public final void unregisterActivityCallbacks() {
        // With nothing registered there is nothing to undo. Otherwise the field is cleared only
        // after a successful unregister, so a wrong context keeps the reference for a later
        // attempt.
        if (lifecycleCallbacks == null) {
            return;
        }
        Context context = contextRef.get();
        if (context != null && context instanceof Application) {

            SdkLog.debug(TAG, "UNRegister Activity Lifecycle");
            ((Application) context).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        } else {
            SdkLog.error(TAG, "Wrong Context");
        }
    }

    /**
     * Maps each gender option to the short code that setGenderFlag persists; Unknown maps to na.
     */
    public enum GenderFlag {
        Man("m"),
        Female("f"),
        Unknown("na");

        public String shortName;

        GenderFlag(String shortName) {
            this.shortName = shortName;
        }

        public String getShortName() {
            return this.shortName;
        }
    }
}

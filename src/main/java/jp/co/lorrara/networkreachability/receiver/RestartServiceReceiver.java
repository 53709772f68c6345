/*
 * Brings the SDK back after an app update or a device boot. After a package replacement it
 * reinitialises the SDK and restarts periodic logging; after a boot it zeroes the stored traffic
 * counters and reinitialises. Both paths act only when SdkSettings says the SDK is running, and
 * other actions are logged and ignored.
 */
package jp.co.lorrara.networkreachability.receiver;

import networklib.internal.sdk.core.util.SdkLog;
import networklib.internal.sdk.core.util.SdkPreferences;
import networklib.internal.sdk.core.util.SdkSettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import jp.co.lorrara.networkreachability.NetworkConnectivity;

public class RestartServiceReceiver extends BroadcastReceiver {

    public static final String logTag = RestartServiceReceiver.class.getSimpleName();


    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;

        SdkLog.debug(logTag, "receive action:" + action);

        switch (action) {
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                if (SdkSettings.isSdkRunning(context)) {
                    SdkLog.debug(logTag, "Reboot the sdk when the package updated.");
                    // initializeSdk must come first because it sets the context that the stop and
                    // start calls read; stopping and then starting rebuilds the periodic schedule
                    // instead of relying on one left from before the update.
                    NetworkConnectivity.initializeSdk(context.getApplicationContext());
                    NetworkConnectivity.stopLogPeriodic();
                    NetworkConnectivity.logPeriodic();
                }
                break;

            case Intent.ACTION_BOOT_COMPLETED:
            case "android.intent.action.QUICKBOOT_POWERON":
                SdkLog.debug(logTag, "receive action:clearTrafficStats");

                //clear all traffic
                SdkSettings.setTrafficMobileDown(context, 0L);
                // The four traffic counters, mobile and Wi-Fi each up and down, go back to zero at
                // boot.
                new SdkPreferences(context).putLong("pref_key_traffic_mobileup", 0L);
                new SdkPreferences(context).putLong("pref_key_traffic_wifidown", 0L);
                new SdkPreferences(context).putLong("pref_key_traffic_wifiup", 0L);

                if (SdkSettings.isSdkRunning(context)) {
                    SdkLog.debug(logTag, "Reschedule the sdk if needed.");
                    // Unlike the update path this does not force a restart; initializeSdk
                    // reschedules only if no periodic schedule exists.
                    NetworkConnectivity.initializeSdk(context.getApplicationContext());
                }

                break;

            default:
                SdkLog.debug(logTag, "action not handled.");

                break;
        }
    }
}

/*
 * Restarts logging after a device boot or an app update, but only if logging was enabled. A boot
 * first zeroes the four stored traffic byte counts. An update restart runs without further
 * conditions. A boot restart is skipped when CommonUtil.shouldSkipBootRestart() returns true.
 * restartLogging checks LoggingStateUtil before calling rebootLogging.
 */
package jp.co.lorrara.networkconnectivity.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.co.lorrara.networkconnectivity.lib.NetworkConnectivity;
import jp.co.lorrara.networkconnectivity.lib.util.CommonUtil;
import jp.co.lorrara.networkconnectivity.lib.util.DebugLog;
import jp.co.lorrara.networkconnectivity.lib.util.LoggingStateUtil;

/**
 * 計測再開レシーバー
 * <p/>
 * 以下のアクションを受け取って計測再開の確認を行う
 * <ul>
 * <li>アプリケーションの更新後</li>
 * <li>端末の起動後</li>
 * </ul>
 */
public class RestartLoggingReceiver extends BroadcastReceiver {

    /**
     * ログ出力用のタグ設定
     */
    private static final String logTag = RestartLoggingReceiver.class.getSimpleName();

    /**
     * 計測再開
     *
     * @param context コンテキスト
     */
    private static void restartLogging(Context context) {
        // The restart depends only on the stored enabled flag; when it is off, the call just logs.
        boolean isActive = LoggingStateUtil.isLoggingEnabled(context);
        if (isActive) {
            DebugLog.log(context, logTag, "STARTLogging was Restarted");
            NetworkConnectivity.getInstance(context).rebootLogging();
        } else {
            DebugLog.log(context, logTag, "STARTLogging DO Nothing");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A broadcast without an action is ignored.
        if (action == null) {
            return;
        }

        DebugLog.log(context, logTag, "receive action:" + action);

        if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            DebugLog.log(context, logTag, "receive action:" + "clearTrafficStats");

            // Runs on every boot, before either restart path, whether or not logging is enabled.
            LoggingStateUtil.setMobileRxBytes(context, 0);
            LoggingStateUtil.setMobileTxBytes(context, 0);
            LoggingStateUtil.setTotalRxBytes(context, 0);
            LoggingStateUtil.setTotalTxBytes(context, 0);
        }

        // API 12 以降は MY_PACKAGE_REPLACED、それ以前は自パッケージの PACKAGE_REPLACED で更新を判定する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? action.equals("android.intent.action.MY_PACKAGE_REPLACED") : action.equals("android.intent.action.PACKAGE_REPLACED") && intent.getDataString().equals("package:" + context.getPackageName())) {
            // The && binds only to the pre-API-12 branch. On API 12 and later only
            // MY_PACKAGE_REPLACED matches; earlier, PACKAGE_REPLACED must carry "package:" plus
            // this app's package name.
            restartLogging(context);
        }

        // Placed after the update check, so this condition only suppresses the boot restart below.
        if (CommonUtil.shouldSkipBootRestart()) {
            return;
        }

        if (action.equals("android.intent.action.BOOT_COMPLETED")) {
            restartLogging(context);
        }
    }
}

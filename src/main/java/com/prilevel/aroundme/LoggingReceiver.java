package com.prilevel.aroundme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prilevel.consts.Consts;
import com.prilevel.util.PrefsUtils;

/**
 * Reapplies the background weather setting after this app is updated or after a media scan
 * finishes.
 */
public class LoggingReceiver extends BroadcastReceiver {

	private static final String TAG = "LoggingReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = (intent != null) ? intent.getAction() : null;
		String dataString = (intent != null) ? intent.getDataString() : null;

		String packageName = (context != null) ? context.getPackageName() : null;

		// A broadcast without an action, data or context is ignored; only MY_PACKAGE_REPLACED comes
		// without data.
		if (action == null || (dataString == null && !action.equals("android.intent.action.MY_PACKAGE_REPLACED")) || packageName == null) {
			Consts.LogD(TAG,"Missing some data");
			return;
		}

		Consts.LogD(TAG,"Action: " + action + ". DataString: " + dataString + ". PackageName: " + packageName);

		// PACKAGE_REPLACED arrives for every package, so the data must equal "package:" plus this
		// app's package name. From API 26 it no longer reaches manifest receivers; this app's own
		// MY_PACKAGE_REPLACED does.
		if (action.equals("android.intent.action.MY_PACKAGE_REPLACED") || action.equals("android.intent.action.PACKAGE_REPLACED") && dataString.equals("package:" + packageName)) {
			Consts.LogD(TAG,"Application updated");
			
			switchWeatherBasedOnPref(context);

		} else if (action.equals("android.intent.action.MEDIA_SCANNER_FINISHED")) {
			Consts.LogD(TAG,"Device is restarted");
			
			switchWeatherBasedOnPref(context);
		}
	}
	
	/**
	 * Starts the recurring weather alarm when the silent-push preference is on and stops it
	 * otherwise, so the alarm state follows the preference.
	 */
	public static void switchWeatherBasedOnPref(Context context) {
		if (PrefsUtils.getBoolFromPreference(R.string.pref_WeatherSilentPush_key, context, R.bool.pref_WeatherSilentPush_def)) {
			Consts.LogD(TAG,"Application allow background Weather");
			
			WeatherAlarmReceiver.startTodayRecurringAlarm(context);
		} else {
			Consts.LogD(TAG,"Application doesn't allow background Weather");
			
			WeatherAlarmReceiver.stopRecurringAlarm(context);
		}
	}	
}

/*
 * Stand-in for com.tjeannin.apprate.AppRate (a "rate this app" prompt library, not served by any
 * registry here), written as a small working replacement.
 * It keeps its counters in its own preferences file "apprate_prefs": the launch count, the date of
 * the first counted launch and whether to stop prompting. init() counts one launch and, once at
 * least the minimum days have passed since the first launch and the minimum launches are counted,
 * and prompting was not stopped, shows the dialog of the builder given to setCustomDialog. It wires
 * the dialog's buttons itself (the app gives them no listeners):
 * - positive ("rate"): opens the store page of the AppVersion (market://details?id=<package> for
 *   Google Play, samsungapps://ProductDetail/<package> for Samsung) and stops prompting;
 * - neutral ("later"): starts counting again (launch count and first-launch date reset);
 * - negative ("no thanks"): stops prompting for good.
 * Each button closes the dialog.
 */
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

public class AppRate {

	public enum AppVersion {
		GOOGLE_PLAY_STORE,
		SAMSUNG_STORE
	}

	private static final String PREFS_NAME = "apprate_prefs";
	private static final String KEY_LAUNCH_COUNT = "launch_count";
	private static final String KEY_FIRST_LAUNCH_DATE = "first_launch_date";
	private static final String KEY_DONT_SHOW_AGAIN = "dont_show_again";

	private final Activity hostActivity;
	private final AppVersion appVersion;
	private final SharedPreferences preferences;
	private AlertDialog.Builder dialogBuilder;
	private long minDaysUntilPrompt = 0;
	private long minLaunchesUntilPrompt = 0;

	public AppRate(Activity hostActivity, AppVersion appVersion) {
		this.hostActivity = hostActivity;
		this.appVersion = appVersion;
		this.preferences = hostActivity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
	}

	public AppRate setCustomDialog(AlertDialog.Builder builder) {
		dialogBuilder = builder;
		return this;
	}

	public AppRate setMinDaysUntilPrompt(long minDaysUntilPrompt) {
		this.minDaysUntilPrompt = minDaysUntilPrompt;
		return this;
	}

	public AppRate setMinLaunchesUntilPrompt(long minLaunchesUntilPrompt) {
		this.minLaunchesUntilPrompt = minLaunchesUntilPrompt;
		return this;
	}

	public void init() {
		if (preferences.getBoolean(KEY_DONT_SHOW_AGAIN, false))
			return;

		long now = System.currentTimeMillis();
		long launchCount = preferences.getLong(KEY_LAUNCH_COUNT, 0) + 1;
		long firstLaunchDate = preferences.getLong(KEY_FIRST_LAUNCH_DATE, 0);
		SharedPreferences.Editor editor = preferences.edit().putLong(KEY_LAUNCH_COUNT, launchCount);
		if (firstLaunchDate == 0) {
			firstLaunchDate = now;
			editor.putLong(KEY_FIRST_LAUNCH_DATE, firstLaunchDate);
		}
		editor.apply();

		if (launchCount >= minLaunchesUntilPrompt
				&& now - firstLaunchDate >= minDaysUntilPrompt * 24L * 60 * 60 * 1000) {
			showDialog();
		}
	}

	private void showDialog() {
		final AlertDialog dialog = dialogBuilder.create();
		dialog.show();

		wireButton(dialog, DialogInterface.BUTTON_POSITIVE, new Runnable() {
			@Override
			public void run() {
				String packageName = hostActivity.getPackageName();
				String url = appVersion == AppVersion.SAMSUNG_STORE
						? "samsungapps://ProductDetail/" + packageName
						: "market://details?id=" + packageName;
				hostActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				preferences.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
			}
		});
		wireButton(dialog, DialogInterface.BUTTON_NEUTRAL, new Runnable() {
			@Override
			public void run() {
				preferences.edit()
						.putLong(KEY_LAUNCH_COUNT, 0)
						.putLong(KEY_FIRST_LAUNCH_DATE, System.currentTimeMillis())
						.apply();
			}
		});
		wireButton(dialog, DialogInterface.BUTTON_NEGATIVE, new Runnable() {
			@Override
			public void run() {
				preferences.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
			}
		});
	}

	// The buttons exist once the dialog is shown; a click listener set on the button replaces the
	// dialog's own handler, so the dialog is dismissed here.
	private static void wireButton(final AlertDialog dialog, int whichButton, final Runnable action) {
		Button button = dialog.getButton(whichButton);
		if (button == null)
			return;
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				action.run();
				dialog.dismiss();
			}
		});
	}
}

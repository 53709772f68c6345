/*
 * Robolectric tests of the weather notice and of two other background pieces. Ticking the settings
 * checkbox arms a repeating alarm, the alarm's receiver queues a job, and the job's work asks the
 * stub server for a forecast and posts a notice. The helpers read the shadowed alarm and
 * notification managers, and runWeatherWork fakes a noon run on the day after the last notice.
 * Other tests cover the package-replaced and media-scan broadcasts re-applying the preference, and
 * the content provider that reports the logging flag. runWeatherWork changes the default time
 * zone, and tearDown restores it after each test.
 */
package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;


import com.prilevel.aroundme.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import jp.co.lorrara.networkconnectivity.lib.util.AbstractPermitLogProvider;
import stubserver.StubServer;

/** J47 weather notification, J48 LoggingReceiver, J49 PermitLogProvider. */
@RunWith(RobolectricTestRunner.class)
public class OtherBackgroundTest {

	/**
	 * Half an hour in milliseconds, used both as the repeating interval and as the retry delay
	 * that the tests expect.
	 */
	private static final long HALF_HOUR = 30 * 60 * 1000L;
	/**
	 * JUnit makes a new instance for each test, so this field holds the zone as it was before the
	 * test and tearDown can undo the zone that runWeatherWork sets.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Application app;

	@Before
	public void setUp() {
		AppState.reset();
		StubServer.reset();
		app = RuntimeEnvironment.getApplication();
		Host.pointAtStubServer(app);
		Host.placeDevice(37.7749, -122.4194, "San Francisco", "US");
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private NotificationManager notices() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Taps the weather box of the Settings screen. */
	private static void tapWeatherBox(SettingActivity settings) {
		// The box is found by identity among the list adapter's items and clicked as a row, so the
		// preference's own click handling runs.
		CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.pref_WeatherSilentPush_key));
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == box) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		// Runs the main looper so the dialog or alarm change caused by the click is in place
		// before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the service's work as the system runs a job, at noon local time (a zone is chosen for
	 * that, so the run does not hang on the hour of the machine) on a day after the last notice.
	 */
	private void runWeatherWork(Intent work) {
		// The offset is chosen to make the local hour 12. For example, a UTC hour of 20 gives
		// GMT-08:00 and an hour of 3 gives GMT+09:00. The offset ranges from -11 to +12, and %+03d
		// always writes the sign and two digits.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Stores yesterday's day of month as the day of the last notice, so today counts as a new
		// day for the work.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt(app.getString(R.string.pref_LastDayOfWeatherNotification_key), yesterday.get(Calendar.DAY_OF_MONTH)).commit();
		// Runs the work synchronously on a freshly created service instead of waiting for the job
		// scheduler.
		Robolectric.buildService(WeatherSchedulingService.class).create().get().onHandleWork(work);
	}

	@Test
	public void weatherAlarmRunsTheServiceThatPostsTheForecast() throws Exception {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		tapWeatherBox(settings);
		// Confirms the dialog that the tap opens; only after this confirmation is one alarm
		// expected.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alarms().getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(HALF_HOUR, alarm.interval);
		// The alarm's PendingIntent holds the intent addressed to WeatherAlarmReceiver, and that
		// same intent is later handed to the work.
		Intent work = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(WeatherAlarmReceiver.class.getName(), work.getComponent().getClassName());

		// The alarm goes off: the receiver queues the service's job.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// The job queued by the receiver must be the first pending job, checked by its fixed id
		// and its service class.
		assertEquals(32981, jobs.getAllPendingJobs().get(0).getId());
		assertEquals(WeatherSchedulingService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

		runWeatherWork(work);
		// The request list must be exactly this one forecast query, built from the coordinates of
		// the placed device.
		assertEquals("[/v1/search_forecast?lat=37.7749&lon=-122.4194&lang=en&metric=1]", StubServer.requests().toString());
		Notification notice = shadowOf(notices()).getNotification(135);
		assertEquals("Weather", notice.extras.getString(Notification.EXTRA_TITLE));
		String text = notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		// Passing the text as the message shows the actual notice text if the pattern fails; each
		// [^\n]+ accepts any temperature text within one line.
		assertTrue(text, text.matches("Today: [^\n]+°C Tomorrow: [^\n]+°C San Francisco"));
		CharSequence[] lines = notice.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals(3, lines.length);
		// The third line joins the city with the country name resolved from the code US.
		assertEquals("San Francisco, United States", lines[2].toString());
		// Done for today: the next run is tomorrow at 05:00.
		Calendar next = Calendar.getInstance();
		// Reads the rescheduled alarm; its day must be tomorrow's day of the month and its time
		// 05:00 local.
		next.setTimeInMillis(alarms().peekNextScheduledAlarm().triggerAtTime);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), next.get(Calendar.DAY_OF_MONTH));
		assertEquals(5, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, next.get(Calendar.MINUTE));

		// Tapping the box again unticks it, and the alarm must be cancelled without confirming any
		// dialog.
		tapWeatherBox(settings);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void oneCharacterForecastIsPostedWithThePlace() {
		// The stub's next forecast is a single character, so the notice text is that character, a
		// space and the place.
		StubServer.notificationNext("☀");
		runWeatherWork(new Intent());
		Notification notice = shadowOf(notices()).getNotification(135);
		assertEquals("☀ San Francisco", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void withoutLocationOrNetworkTheServiceTriesAgainInHalfAnHour() {
		// Location permission is denied only for the first run and is granted back at once, so the
		// later checks are unaffected.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		runWeatherWork(new Intent());
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowAlarmManager.ScheduledAlarm later = alarms().peekNextScheduledAlarm();
		// An interval of 0 means a one-shot alarm.
		assertEquals(0, later.interval);
		// The retry must be about 30 minutes away; the delta allows up to one minute of run time
		// between scheduling and this check.
		assertEquals(HALF_HOUR, later.triggerAtTime - System.currentTimeMillis(), 60000);

		// Clears the first retry so that the next peek reads only the alarm made for the missing
		// network.
		alarms().getScheduledAlarms().clear();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		runWeatherWork(new Intent());
		assertEquals(HALF_HOUR, alarms().peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 60000);
		// Neither failed run posts a notice or reaches the server.
		assertTrue(shadowOf(notices()).getAllNotifications().isEmpty());
		assertTrue(StubServer.requests().isEmpty());
	}

	@Test
	public void updateAndMediaScanReapplyTheWeatherPreference() {
		// The preference is set directly rather than through the settings screen, so only the
		// broadcast can create the alarm.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_WeatherSilentPush_key), true).commit();
		// The update broadcast the system sends this app (manifest receiver, no data).
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		shadowOf(Looper.getMainLooper()).idle();
		// A repeating half-hour alarm shows that the update broadcast re-armed the weather work.
		assertEquals(HALF_HOUR, alarms().peekNextScheduledAlarm().interval);

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_WeatherSilentPush_key), false).commit();
		// Robolectric registers manifest receivers by action alone, so a broadcast with data is
		// handed to the receiver the system would resolve; another package's update is ignored.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")).setClass(app, LoggingReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alarms().getScheduledAlarms().size());
		// The media-scan broadcast makes the receiver apply the preference, which is now off, so
		// the alarm is removed.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///storage/emulated/0")).setClass(app, LoggingReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void permitLogProviderAnswersTheLoggingState() {
		Uri uri = Uri.parse("content://com.prilevel.aroundme.NetworkTestModuleProvider");
		// The default provider URI is derived from the app and must match this authority.
		assertEquals(uri, AbstractPermitLogProvider.getDefaultProviderUri(app));
		for (boolean logging : new boolean[] { false, true }) {
			// The flag lives in the NetworkConnectivity preferences file. For each value, false
			// and then true, the provider must answer with one row in a single permitted column.
			app.getSharedPreferences("NetworkConnectivity", Context.MODE_PRIVATE).edit().putBoolean("logging", logging).commit();
			try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
				assertEquals("[permitted]", Arrays.toString(cursor.getColumnNames()));
				assertEquals(1, cursor.getCount());
				cursor.moveToFirst();
				// The cell holds the string form of the flag, so it reads "false" or "true".
				assertEquals(String.valueOf(logging), cursor.getString(0));
			}
		}
	}
}

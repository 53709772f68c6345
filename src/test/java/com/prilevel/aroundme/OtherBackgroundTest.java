package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.prilevel.aroundme.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import jp.co.lorrara.networkconnectivity.lib.util.AbstractPermitLogProvider;
import stubserver.StubServer;

/** J47 weather notification, J48 LoggingReceiver, J49 PermitLogProvider, J50 CompassView. */
@RunWith(RobolectricTestRunner.class)
public class OtherBackgroundTest {

	private static final long HALF_HOUR = 30 * 60 * 1000L;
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
		CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.pref_WeatherSilentPush_key));
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == box) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the service's work as the system runs a job, at noon local time (a zone is chosen for
	 * that, so the run does not hang on the hour of the machine) on a day after the last notice.
	 */
	private void runWeatherWork(Intent work) {
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt(app.getString(R.string.pref_LastDayOfWeatherNotification_key), yesterday.get(Calendar.DAY_OF_MONTH)).commit();
		Robolectric.buildService(WeatherSchedulingService.class).create().get().onHandleWork(work);
	}

	@Test
	public void weatherAlarmRunsTheServiceThatPostsTheForecast() throws Exception {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		tapWeatherBox(settings);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alarms().getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(HALF_HOUR, alarm.interval);
		Intent work = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(WeatherAlarmReceiver.class.getName(), work.getComponent().getClassName());

		// The alarm goes off: the receiver queues the service's job.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		assertEquals(32981, jobs.getAllPendingJobs().get(0).getId());
		assertEquals(WeatherSchedulingService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

		runWeatherWork(work);
		assertEquals("[/v1/search_forecast?lat=37.7749&lon=-122.4194&lang=en&metric=1]", StubServer.requests().toString());
		Notification notice = shadowOf(notices()).getNotification(135);
		assertEquals("Weather", notice.extras.getString(Notification.EXTRA_TITLE));
		String text = notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		assertTrue(text, text.matches("Today: [^\n]+°C Tomorrow: [^\n]+°C San Francisco"));
		CharSequence[] lines = notice.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		assertEquals(3, lines.length);
		assertEquals("San Francisco, United States", lines[2].toString());
		// Done for today: the next run is tomorrow at 05:00.
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(alarms().peekNextScheduledAlarm().triggerAtTime);
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(tomorrow.get(Calendar.DAY_OF_MONTH), next.get(Calendar.DAY_OF_MONTH));
		assertEquals(5, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, next.get(Calendar.MINUTE));

		tapWeatherBox(settings);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void withoutLocationOrNetworkTheServiceTriesAgainInHalfAnHour() {
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		runWeatherWork(new Intent());
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowAlarmManager.ScheduledAlarm later = alarms().peekNextScheduledAlarm();
		assertEquals(0, later.interval);
		assertEquals(HALF_HOUR, later.triggerAtTime - System.currentTimeMillis(), 60000);

		alarms().getScheduledAlarms().clear();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		runWeatherWork(new Intent());
		assertEquals(HALF_HOUR, alarms().peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 60000);
		assertTrue(shadowOf(notices()).getAllNotifications().isEmpty());
		assertTrue(StubServer.requests().isEmpty());
	}

	@Test
	public void updateAndMediaScanReapplyTheWeatherPreference() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_WeatherSilentPush_key), true).commit();
		// The update broadcast the system sends this app (manifest receiver, no data).
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HALF_HOUR, alarms().peekNextScheduledAlarm().interval);

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_WeatherSilentPush_key), false).commit();
		// Robolectric registers manifest receivers by action alone, so a broadcast with data is
		// handed to the receiver the system would resolve; another package's update is ignored.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other")).setClass(app, LoggingReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, alarms().getScheduledAlarms().size());
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///storage/emulated/0")).setClass(app, LoggingReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void permitLogProviderAnswersTheLoggingState() {
		Uri uri = Uri.parse("content://com.prilevel.aroundme.NetworkTestModuleProvider");
		assertEquals(uri, AbstractPermitLogProvider.getDefaultProviderUri(app));
		for (boolean logging : new boolean[] { false, true }) {
			app.getSharedPreferences("NetworkConnectivity", Context.MODE_PRIVATE).edit().putBoolean("logging", logging).commit();
			try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
				assertEquals("[permitted]", Arrays.toString(cursor.getColumnNames()));
				assertEquals(1, cursor.getCount());
				cursor.moveToFirst();
				assertEquals(String.valueOf(logging), cursor.getString(0));
			}
		}
	}

	/**
	 * Whether the arrow of a 100 px compass points in the given direction: its head, wider than
	 * its shaft, covers both points 8 px either side of the line 10 px out from the centre.
	 */
	private static boolean arrowAt(View compass, int degrees) {
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		compass.draw(new Canvas(bitmap));
		double sin = Math.sin(Math.toRadians(degrees)), cos = Math.cos(Math.toRadians(degrees));
		int arrow = ContextCompat.getColor(compass.getContext(), R.color.aroundme_blue_text);
		return bitmap.getPixel((int) Math.round(50 + 10 * sin + 8 * cos), (int) Math.round(50 - 10 * cos + 8 * sin)) == arrow
				&& bitmap.getPixel((int) Math.round(50 + 10 * sin - 8 * cos), (int) Math.round(50 - 10 * cos - 8 * sin)) == arrow;
	}

	@Test
	public void compassArrowPointsAtThePlaceTurnedByTheHeading() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetic);
		// In Berlin, where a degree taken for a radian turned east into west.
		Location here = new Location("gps");
		here.setLatitude(52.52);
		here.setLongitude(13.405);
		LocationInfo.getLocationInfo().setLocation(here);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CompassView compass = new CompassView(activity);
		compass.updateCord(52.52, 13.455);
		compass.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		compass.layout(0, 0, 100, 100);

		// Heading north (the declination aside): the place due east is to the right.
		assertTrue(arrowAt(compass, 90));
		assertFalse(arrowAt(compass, 270));
		assertFalse(arrowAt(compass, 0));

		// The device lies flat and turns to face east: the place is now straight ahead.
		for (int i = 0; i < 80; i++) {
			compass.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0, 0, 9.81f }).build());
			compass.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[] { -20, 0, -45 }).build());
		}
		assertTrue(arrowAt(compass, 0));
		assertFalse(arrowAt(compass, 90));
	}
}

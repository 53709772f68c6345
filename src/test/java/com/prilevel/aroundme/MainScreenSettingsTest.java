/*
 * Tests for the settings screen reached from the main screen in San Francisco. Under en-rUS they
 * cover the units choice and the weather opt-in checkbox with its alarm. They also check that the
 * legal pages open in CustomWebView, that the version footer appears, and that the back button
 * finishes the screen. Under de-rDE the limitadtracking box switches MoPub consent and the npa
 * bundle. With the store reporting unpaid, purchase fails with a toast and restore finds nothing.
 */
package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mopub.common.MoPub;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.mobileads.GooglePlayServicesAdapterConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J6: the settings screen; J7: the ad-free purchase and restore while the store says unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class MainScreenSettingsTest {

	@Test
	public void unitsWeatherBoxLegalPagesVersionAndBack() {
		SettingActivity settings = MainScreen.settings(MainScreen.startInSanFrancisco().get());
		assertEquals("Settings", settings.<TextView>findViewById(R.id.main_title).getText().toString());
		String unitsKey = settings.getString(R.string.pref_UpdateUnits_key);
		// The US locale defaults to miles.
		assertEquals("Miles", settings.findPreference(unitsKey).getSummary().toString());
		MainScreen.tapPreference(settings, unitsKey);
		// Item 0 of the units dialog is kilometers, stored as "km".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Lets the preference change apply before its summary is read.
		Settle.run(50);
		assertEquals("Kilometers", settings.findPreference(unitsKey).getSummary().toString());
		assertEquals("km", PreferenceManager.getDefaultSharedPreferences(settings).getString(unitsKey, null));

		// The weather box asks first; "enable" checks it and sets the alarm, unchecking stops it.
		String weatherKey = settings.getString(R.string.pref_WeatherSilentPush_key);
		CheckBoxPreference weather = (CheckBoxPreference) settings.findPreference(weatherKey);
		MainScreen.tapPreference(settings, weatherKey);
		// Tapping the weather box leaves it unchecked until the opt-in dialog is accepted.
		assertFalse(weather.isChecked());
		AlertDialog optIn = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.aroundmeweather), shadowOf(optIn).getTitle().toString());
		MainScreen.click(optIn.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(weather.isChecked());
		AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		// A second tap unchecks the box directly, with no dialog, and cancels the alarm.
		MainScreen.tapPreference(settings, weatherKey);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean(weatherKey, true));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

		// No GDPR here: no "limit ad tracking".
		assertNull(settings.findPreference("limitadtracking"));

		MainScreen.tapPreference(settings, "termsOfService");
		Intent terms = shadowOf(settings).getNextStartedActivity();
		// The terms page is built from the intent the settings screen started. Its web view, title
		// and back-button label are read from the layout.
		CustomWebView page = Robolectric.buildActivity(CustomWebView.class, terms).setup().get();
		assertEquals("http://www.app-legal.example/terms/en/",
				shadowOf(page.<WebView>findViewById(R.id.webview_hotel_booking)).getLastLoadedUrl());
		assertEquals("Terms of service", page.<TextView>findViewById(R.id.main_title).getText().toString());
		assertEquals("Settings", page.<Button>findViewById(R.id.backButton).getText().toString());
		MainScreen.tapPreference(settings, "privacyPolicy");
		// The privacy page gets its URL through the "uri" extra.
		assertEquals("http://www.app-legal.example/privacy/en/", shadowOf(settings).getNextStartedActivity().getStringExtra("uri"));

		ListView list = settings.getListView();
		// The last adapter row is the footer with the app name and version.
		TextView footer = (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals("AroundMe 1.0", footer.getText().toString());

		MainScreen.click(settings.findViewById(R.id.backButton));
		assertTrue(settings.isFinishing());
		// Back finishes the settings screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void whereGdprAppliesLimitAdTrackingRevokesAndGrantsConsent() {
		SettingActivity settings = MainScreen.settings(MainScreen.startInSanFrancisco().get());
		CheckBoxPreference limit = (CheckBoxPreference) settings.findPreference("limitadtracking");
		// Under GDPR the box starts checked. Unchecking it grants consent and clears the npa
		// bundle, and checking it again revokes consent and sets npa to "1".
		assertTrue(limit.isChecked());
		MainScreen.tapPreference(settings, "limitadtracking");
		assertFalse(limit.isChecked());
		assertEquals(ConsentStatus.EXPLICIT_YES, MoPub.getPersonalInformationManager().getPersonalInfoConsentStatus());
		assertNull(GooglePlayServicesAdapterConfiguration.getNpaBundle());
		MainScreen.tapPreference(settings, "limitadtracking");
		assertEquals(ConsentStatus.EXPLICIT_NO, MoPub.getPersonalInformationManager().getPersonalInfoConsentStatus());
		assertEquals("1", GooglePlayServicesAdapterConfiguration.getNpaBundle().getString("npa"));
	}

	@Test
	public void unpaidPurchaseFailsWithAToastAndRestoreFindsNothing() {
		SettingActivity settings = MainScreen.settings(MainScreen.startInSanFrancisco().get());
		String purchaseKey = settings.getString(R.string.pref_AdFreePurchase_key);
		String restoreKey = settings.getString(R.string.pref_AdFreeRestore_key);
		MainScreen.tapPreference(settings, purchaseKey);
		Settle.run(100);
		// An unpaid purchase shows the tryagainlater toast and leaves the purchase box unchecked.
		assertEquals(settings.getString(R.string.tryagainlater), ShadowToast.getTextOfLatestToast());
		assertFalse(((CheckBoxPreference) settings.findPreference(purchaseKey)).isChecked());

		MainScreen.tapPreference(settings, restoreKey);
		Settle.run(100);
		// The toast count stays at 1, so restoring shows no toast of its own, keeps the restore
		// entry and leaves the app not ad-free.
		assertEquals(1, ShadowToast.shownToastCount());
		assertNotNull(settings.findPreference(restoreKey));
		assertFalse(AroundMeApplication.getInstance().getAdFree());
	}
}

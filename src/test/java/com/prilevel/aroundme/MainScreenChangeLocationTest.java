/*
 * Tests for choosing a location in SearchLocation and for that choice surviving an activity
 * recreation. open picks the change-location menu item and builds SearchLocation from the intent
 * started with request code 17. pick types a city, searches, waits for rows and chooses one.
 * choose clicks the row and hands SearchLocation's result intent back to the main screen with
 * receiveResult, which is how the main screen learns the pick. setUp starts the app in San
 * Francisco and programs DeviceGeocoder so both the name search and the reverse lookup answer with
 * BERLIN. The checks read the LocationInfo singleton, the category queries and the citysearch.dat
 * history file.
 */
package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prilevel.aroundme.host.DeviceGeocoder;
import com.prilevel.aroundme.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Collections;

/** J4: change the location through SearchLocation; J12: a picked location outlives recreation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class MainScreenChangeLocationTest {

	/**
	 * Berlin fixture. "Berlin, Germany" is the name seen right after the pick, and "Berlin" is the
	 * name the reverse lookup later reports.
	 */
	private static final Address BERLIN = MainScreen.address("Berlin, Germany", "Berlin", "DE", "Germany",
			MainScreen.BERLIN_LAT, MainScreen.BERLIN_LNG);

	private ActivityController<AroundMe> controller;
	private AroundMe main;

	@Before
	public void setUp() {
		controller = MainScreen.startInSanFrancisco();
		main = controller.get();
		// The name search fills SearchLocation's list, and the reverse lookup renames the picked
		// point, so both must return the same address.
		DeviceGeocoder.setFromLocationName("Berlin", Collections.singletonList(BERLIN));
		DeviceGeocoder.setFromLocation(Collections.singletonList(BERLIN));
	}

	@Test
	public void aPickedCityIsTheLocationUntilRowZeroAndIsKeptInTheHistoryTillDeleted() {
		// Row 1 is chosen because row 0 is always the current-location entry.
		SearchLocation search = pick("Berlin", 1);
		LocationInfo info = LocationInfo.getLocationInfo();
		assertTrue(info.isManualSet());
		assertEquals("Berlin, Germany", info.getLocationName());
		assertEquals("DE", info.getLocationCountry());
		// Once the country is DE, the "deals" category is no longer listed.
		assertFalse(MainScreen.queries(main).contains("deals"));
		// The Geocoder then names the place at the picked point.
		assertTrue(Settle.until(() -> "Berlin".equals(info.getLocationName()), 20000));
		assertEquals("Germany", info.getLocationCountryName());
		assertTrue(new File(search.getFilesDir(), "citysearch.dat").exists());

		// The history lists the pick; row 0 returns to the device's own place.
		Host.placeDevice(MainScreen.SF_LAT, MainScreen.SF_LNG, "San Francisco", "US");
		search = open();
		ListView list = search.findViewById(R.id.searchcity_list);
		assertEquals("Berlin, Germany", row(list, 1));
		choose(search, list, 0);
		assertFalse(info.isManualSet());
		assertTrue(Settle.until(() -> "San Francisco".equals(info.getLocationName()), 20000));
		assertEquals("US", info.getLocationCountry());
		assertTrue(MainScreen.queries(main).contains("deals"));

		// Delete, once confirmed, empties the history.
		search = open();
		list = search.findViewById(R.id.searchcity_list);
		MainScreen.menu(search, R.id.menu_delete);
		MainScreen.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL));
		// One row remains after deletion: the current-location entry, which is not part of the
		// stored history.
		assertEquals(1, search.<ListView>findViewById(R.id.searchcity_list).getAdapter().getCount());
		assertFalse(new File(search.getFilesDir(), "citysearch.dat").exists());
	}

	@Test
	public void whenTheGeocoderFailsThePickedNameAndCountryStay() {
		// A null reverse lookup must leave the name and country taken from the picked address
		// untouched.
		DeviceGeocoder.setFromLocation(null);
		pick("Berlin", 1);
		// Gives the failed lookup 500 ms to run, so the assertions check that it changed nothing.
		Settle.run(500);
		LocationInfo info = LocationInfo.getLocationInfo();
		assertEquals("Berlin, Germany", info.getLocationName());
		assertEquals("DE", info.getLocationCountry());
	}

	@Test
	public void aPickedLocationOutlivesTheActivityBeingRecreated() {
		pick("Berlin", 1);
		Settle.until(() -> "Berlin".equals(LocationInfo.getLocationInfo().getLocationName()), 20000);
		// The controller recreates the same AroundMe, and the new instance must restore the manual
		// pick.
		main = controller.recreate().get();
		Settle.run(200);
		LocationInfo info = LocationInfo.getLocationInfo();
		assertTrue(info.isManualSet());
		assertEquals("DE", info.getLocationCountry());
		assertEquals(MainScreen.BERLIN_LAT, info.getLocation().getLatitude(), 1e-9);
		assertFalse(MainScreen.queries(main).contains("deals"));
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// A manually set location must not leave a GPS listener registered after recreation.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	/** Opens SearchLocation from the main screen's menu, searches the text and picks the row. */
	private SearchLocation pick(String text, int row) {
		SearchLocation search = open();
		search.<EditText>findViewById(R.id.searchcity_text).setText(text);
		MainScreen.click(search.findViewById(R.id.searchcity_button));
		ListView list = search.findViewById(R.id.searchcity_list);
		// Waits until the adapter has more rows than the index to be chosen, for example at least
		// 2 rows for row 1.
		assertTrue(Settle.until(() -> list.getAdapter().getCount() > row, 20000));
		assertEquals(search.getString(R.string.currentlocation), row(list, 0));
		choose(search, list, row);
		return search;
	}

	private SearchLocation open() {
		MainScreen.menu(main, R.id.menu_change_location);
		// Peeking leaves the started intent in the queue; choose later removes it with getNext,
		// and receiveResult needs that same intent.
		ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(17, started.requestCode);
		return Robolectric.buildActivity(SearchLocation.class, started.intent).setup().get();
	}

	private void choose(SearchLocation search, ListView list, int row) {
		shadowOf(list).performItemClick(row);
		// A row click finishes SearchLocation, so its result intent is ready to hand back.
		assertTrue(search.isFinishing());
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
	}

	private static String row(ListView list, int position) {
		// Reads a row's label from android.R.id.text1 of a freshly built adapter view.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
	}
}

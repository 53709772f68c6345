/*
 * Robolectric tests for what a category tap on the main screen starts. The helper expect taps a
 * query through MainScreen.tap and checks the started intent: the target activity, the class of
 * its serialized "Database" extra, the query inside the "Category" bundle and the "Country" extra.
 * Each test first fixes where the device is, through MainScreen.startInSanFrancisco or
 * AppState.reset plus Host.placeDevice, and only then launches. That is why the country in every
 * intent matches the placed device. When no location is known, a tap starts nothing, and the
 * dialog fragment tagged "dialog" carries id 2, or id 1 when the location providers are off.
 */
package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.prilevel.aroundme.database.DatabaseCinema;
import com.prilevel.aroundme.database.DatabaseFilm;
import com.prilevel.aroundme.database.DatabaseFuelStation;
import com.prilevel.aroundme.database.DatabaseGeneral;
import com.prilevel.aroundme.database.DatabaseGroupon;
import com.prilevel.aroundme.database.DatabaseHotel;
import com.prilevel.aroundme.database.DatabaseWeather;
import com.prilevel.aroundme.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/** J3: a category tap opens its screen with its Database, or says why there is no location. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class MainScreenCategoryTest {

	@Test
	public void eachCategoryOpensItsScreenWithItsDatabase() {
		AroundMe main = MainScreen.startInSanFrancisco().get();
		// The hotel intent is kept so the hotel screen can be built from exactly what the main
		// screen sent.
		Intent hotels = expect(main, "hotel", CategoryActivityHotel.class, DatabaseHotel.class, "US");
		// Clearing the stub server's request log first means the check below only sees requests
		// made by the hotel screen built on the next line.
		StubServer.reset();
		Robolectric.buildActivity(CategoryActivityHotel.class, hotels).setup();
		// Waits up to 20000 ms for the hotel screen's nearby lookup to reach the stub server.
		assertTrue(Settle.until(() -> StubServer.requests().stream().anyMatch(r -> r.startsWith("/v3/getnearby?")), 20000));
		expect(main, "gasstation", CategoryActivityFuel.class, DatabaseFuelStation.class, "US");
		expect(main, "movies", CategoryActivityMovies.class, DatabaseFilm.class, "US");
		// The singular "movie" and the plural "movies" are different categories: one opens the
		// general screen with DatabaseCinema, the other the movies screen with DatabaseFilm.
		expect(main, "movie", CategoryActivityGeneral.class, DatabaseCinema.class, "US");
		expect(main, "weather", CategoryActivityWeather.class, DatabaseWeather.class, "US");
		expect(main, "deals", CategoryActivityGroupon.class, DatabaseGroupon.class, "US");
		expect(main, "bank", CategoryActivityGeneral.class, DatabaseGeneral.class, "US");
	}

	@Test
	public void outsideTheUsFuelAndOutsideCinemaCountriesFilmsAreGeneralSearches() {
		AppState.reset();
		Host.pointAtStubServer(RuntimeEnvironment.getApplication());
		Host.placeDevice(55.7558, 37.6173, "Moscow", "RU");
		AroundMe main = MainScreen.launch().get();
		// Taps are only checked once the Moscow name has arrived, so the intents below carry "RU".
		// The wait's result is not asserted.
		Settle.until(() -> "Moscow".equals(LocationInfo.getLocationInfo().getLocationName()), 20000);
		expect(main, "gasstation", CategoryActivityGeneral.class, DatabaseGeneral.class, "RU");
		expect(main, "movies", CategoryActivityGeneral.class, DatabaseGeneral.class, "RU");
	}

	@Test
	public void withoutALocationATapOrSearchShowsDialogTwoOrWithProvidersOffDialogOne() {
		AppState.reset();
		// The permission is granted, so the missing location comes from there being no fix rather
		// than from the permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MainScreen.providers(true);
		AroundMe main = MainScreen.launch().get();
		// A null result means the tap started no activity.
		assertNull(MainScreen.tap(main, "hotel"));
		assertEquals(2, MainScreen.dialogId(main, "dialog"));

		// With the providers off, the same tap shows dialog 1 instead of dialog 2.
		MainScreen.providers(false);
		assertNull(MainScreen.tap(main, "bank"));
		assertEquals(1, MainScreen.dialogId(main, "dialog"));
		// The search button waits for a location too.
		MainScreen.providers(true);
		MainScreen.click(main.findViewById(R.id.search_button));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(2, MainScreen.dialogId(main, "dialog"));
	}

	/**
	 * Taps the query and asserts every extra of the started intent, with request code 0. It
	 * returns the intent so a caller can build the screen it targets.
	 */
	private static Intent expect(AroundMe main, String query, Class<? extends Activity> screen, Class<?> database, String country) {
		ShadowActivity.IntentForResult started = MainScreen.tap(main, query);
		Intent intent = started.intent;
		assertEquals(0, started.requestCode);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(database, intent.getSerializableExtra("Database").getClass());
		assertEquals(query, intent.getBundleExtra("Category").getString("query"));
		assertEquals(country, intent.getStringExtra("Country"));
		return intent;
	}
}

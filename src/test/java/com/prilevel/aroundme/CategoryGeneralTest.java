/*
 * Checks the general category screen end to end against the stub server. The screens covered are
 * category and free-search lists, the cinema list, map mode, the ad header and offer, and
 * recreation from cache. Tests open a screen with the CategoryScreens helpers and compare the
 * recorded request paths and rendered rows. Each test starts by calling AppState.reset. Where a
 * test must recreate a screen or move between lifecycle steps, it builds the activity with an
 * ActivityController. The map and choose helpers at the end reach the map through the search
 * button's popup.
 */
package com.prilevel.aroundme;

import static com.prilevel.aroundme.CategoryScreens.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.PopupWindow;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.mopub.nativeads.MoPubAdAdapter;
import com.prilevel.aroundme.database.DatabaseDetails;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import stubserver.StubServer;

/** The general category screen: places, free search, cinemas, map mode, ads and restore (J13-J15, J22-J24). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS-w360dp-h640dp")
public class CategoryGeneralTest {

	/**
	 * Three bars and the data note, expected as the full list for the "bar" category.
	 */
	private static final List<String> BARS = asList(
			"The Foghorn Tavern | 501 Valencia St | San Francisco | Happy hour 4-7pm: half-price draft beer | 0.71 mi",
			"Dolores Hideaway | 3600 18th St | San Francisco | 0.99 mi",
			"Cable Car Cocktail Lounge | 410 Powell St | San Francisco | 1.14 mi",
			"Place listings: stand-in data set");

	@Before
	public void setUp() {
		AppState.reset();
	}

	/** J13: a category lists its places, each with distance, compass and offer; a tap opens the detail, which refreshes. */
	@Test
	public void categoryListsPlacesAndOpensTheirDetail() throws Exception {
		AroundMe main = sanFrancisco();
		CategoryActivityGeneral screen = open(CategoryActivityGeneral.class, tap(main, "bar"));
		assertEquals("Bars", texts(screen.findViewById(R.id.main_title)));
		// The first page asks for skip=0 and limit=8.
		assertEquals(asList("/v3/categorysearch/bar?lat=37.7749&lon=-122.4194&skip=0&limit=8&amii=" + amii()), requests("/v3/"));
		assertEquals(BARS, rows(screen));
		// Only rows with an offer text show the offer icon.
		assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.image_special_offer).getVisibility());
		assertEquals(View.GONE, row(screen, 1).findViewById(R.id.image_special_offer).getVisibility());
		assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.item_compass).getVisibility());

		// Tapping row 1 starts the detail screen with the place's JSON, the category bundle and
		// the database object as extras.
		click(screen, 1);
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("US-1103", new JSONObject(detail.getStringExtra("Details")).getString("PID"));
		assertEquals("bar", detail.getBundleExtra("category").getString("query"));
		assertTrue(detail.getSerializableExtra("database") instanceof DatabaseDetails);
		DetailActivity page = open(DetailActivity.class, detail);
		assertEquals("Dolores Hideaway", texts(page.findViewById(R.id.main_title)));
		// Opening the detail fetches it again by the place's detail path.
		assertEquals(asList("/v1/detail/sf-bar-3"), requests("/v1/detail"));

		// The units setting turns miles and yards into kilometres and metres.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString(main.getString(R.string.pref_UpdateUnits_key), "km").commit();
		// The units preference is read when the screen opens, so new screens are opened after the
		// change.
		screen = open(CategoryActivityGeneral.class, tap(main, "coffee"));
		assertEquals("Hayes Valley Roasters | 432 Octavia St | San Francisco | Free pastry with any large latte before 9am | 442.26 m",
				rows(screen).get(0));
		screen = open(CategoryActivityGeneral.class, tap(main, "bar"));
		// 0.99 mi becomes 1.59 km (0.99 × 1.609 ≈ 1.593).
		assertEquals("Dolores Hideaway | 3600 18th St | San Francisco | 1.59 km", rows(screen).get(1));
	}

	/** J14 and the "show more" rows of J13: a free search pages on until the server has no more. */
	@Test
	public void freeSearchPagesThroughShowMore() {
		AroundMe main = sanFrancisco();
		CategoryActivityGeneral screen = open(CategoryActivityGeneral.class, search(main, "a"));
		assertEquals("Search", texts(screen.findViewById(R.id.main_title)));
		int pages = 1;
		// Each page adds eight rows; the list also holds "Show more" and the data note, so after
		// page one it has 10 rows with "Show more" at index 8.
		while (rows(screen).contains("Show more")) {
			assertEquals(8 * pages + 2, rows(screen).size());
			// Index 8 * pages is the "Show more" row, below the rows already loaded.
			click(screen, 8 * pages);
			settle();
			pages++;
		}
		List<String> rows = rows(screen);
		assertTrue(pages >= 3);
		// Drops the data note so that only places are counted.
		assertEquals("Place listings: stand-in data set", rows.remove(rows.size() - 1));
		// The last page brings between one and eight places.
		assertTrue(rows.size() > 8 * (pages - 1) && rows.size() <= 8 * pages);
		// No place repeats across pages.
		assertEquals(rows.size(), new HashSet<>(rows).size());
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < pages; i++)
			expected.add("/v3/freesearch/a?lat=37.7749&lon=-122.4194&skip=" + 8 * i + "&limit=8&amii=" + amii());
		assertEquals(expected, requests("/v3/"));
	}

	/** J14: a free search without result in the US offers the "add your business" page. */
	@Test
	public void freeSearchWithoutResultOffersAddYourBusiness() {
		AroundMe main = sanFrancisco();
		CategoryActivityGeneral screen = open(CategoryActivityGeneral.class, search(main, "zzqq"));
		// With no result, the message and the add-business button are both read from the same
		// area.
		assertEquals("No results found | Add your business", message(screen));
		screen.findViewById(R.id.add_your_buiness_btn).performClick();
		Intent web = shadowOf(screen).getNextStartedActivity();
		// The address is built from the stub server's base address and the current location and
		// country.
		String url = StubServer.start() + "/v1/report/add_venue?lat=37.7749&lon=-122.4194&country=US&amii=" + amii();
		assertEquals(url, web.getStringExtra("uri"));
		assertEquals("Add your business", web.getStringExtra("title"));
		CustomWebView page = Robolectric.buildActivity(CustomWebView.class, web).setup().get();
		// The web screen loads the same address it received in the "uri" extra.
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview_hotel_booking)).getLastLoadedUrl());
	}

	/** J15: movie theatres come from the cinema server and open as places. */
	@Test
	public void movieTheatresComeFromTheCinemaServer() {
		AroundMe main = sanFrancisco();
		CategoryActivityGeneral screen = open(CategoryActivityGeneral.class, tap(main, "movie"));
		// Cinemas come from a different path, which also sends the country.
		assertEquals(asList("/v2/cinema?lat=37.7749&lon=-122.4194&country=US&skip=0&limit=8&amii=" + amii()), requests("/v2/"));
		assertEquals(asList("Mission Bay Cinema 8 | 1100 4th St | San Francisco | 1.57 mi",
				"Presidio Picture House | 2340 Chestnut St | San Francisco | 2.12 mi",
				"Cinema listings: stand-in data set"), rows(screen));
		click(screen, 0);
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals("movie", detail.getBundleExtra("category").getString("query"));
		// The detail extra carries the theatre's own identifier.
		assertTrue(detail.getStringExtra("Details").contains("H-SF-1"));
	}

	/** J22: the map/list popup shows the map with one marker per place, also after recreation; an info window opens the detail. */
	@Test
	public void mapModeShowsOneMarkerPerPlace() {
		AroundMe main = sanFrancisco();
		ActivityController<CategoryActivityGeneral> controller = Robolectric.buildActivity(CategoryActivityGeneral.class, tap(main, "bar")).setup();
		settle();
		CategoryActivityGeneral screen = controller.get();
		// Picking a map type in the popup switches the screen from list to map.
		PopupWindow popup = choose(screen, R.id.segmented_button_standard);
		assertEquals("List | Standard | Satellite | Traffic", texts(popup.getContentView()));
		// The popup closes on its own after a choice, so the clock is advanced until it does.
		assertTrue(clockUntil(() -> !popup.isShowing()));
		GoogleMap map = map(screen);
		List<String> markers = new ArrayList<>();
		for (Marker m : map.getMarkers())
			markers.add(m.getTitle() + " | " + m.getSnippet());
		// Each marker has the place name as title and "street, city" as snippet, in list order.
		assertEquals(asList("The Foghorn Tavern | 501 Valencia St, San Francisco", "Dolores Hideaway | 3600 18th St, San Francisco",
				"Cable Car Cocktail Lounge | 410 Powell St, San Francisco"), markers);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
		assertNotNull(map.getCameraTarget());

		choose(screen, R.id.segmented_button_satellite);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		// Satellite alone does not turn traffic on.
		assertFalse(map.isTrafficEnabled());
		choose(screen, R.id.segmented_button_traffic);
		assertTrue(map.isTrafficEnabled());

		// The third marker's info window opens the detail of the third place.
		map.performInfoWindowClick(map.getMarkers().get(2));
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertTrue(detail.getStringExtra("Details").contains("Cable Car Cocktail Lounge"));
		assertTrue(detail.getSerializableExtra("database") instanceof DatabaseDetails);

		// Recreated, the screen shows the chosen map again once the new map is ready.
		controller.recreate();
		settle();
		screen = controller.get();
		map = map(screen);
		assertEquals(3, map.getMarkers().size());
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		assertTrue(map.isTrafficEnabled());

		choose(screen, R.id.segmented_button_list);
		// Choosing the list hides the map view.
		assertEquals(View.GONE, screen.findViewById(R.id.category_map).getVisibility());
	}

	/** J22: a map chosen before it and the places are there is shown and fitted to the places once they arrive. */
	@Test
	public void mapChosenBeforeThePlacesIsFittedToThem() {
		// Stopped before visible, so the map is chosen before the screen is shown and before the
		// places arrive.
		ActivityController<CategoryActivityGeneral> controller = Robolectric.buildActivity(CategoryActivityGeneral.class, tap(sanFrancisco(), "bar"))
				.create().start().postCreate(null).resume();
		choose(controller.get(), R.id.segmented_button_standard);
		controller.visible();
		settle();
		GoogleMap map = map(controller.get());
		assertEquals(3, map.getMarkers().size());
		assertNotNull(map.getCameraTarget());
	}

	/** The screen's map, which is shown. */
	private static GoogleMap map(Activity screen) {
		// Asserts the map view is visible and waits for its map, since getMapAsync answers through
		// a callback.
		MapView mapView = screen.findViewById(R.id.category_map);
		assertEquals(View.VISIBLE, mapView.getVisibility());
		// A one-element array holds the map, because the lambda cannot assign a local variable.
		GoogleMap[] map = new GoogleMap[1];
		mapView.getMapAsync(m -> map[0] = m);
		Settle.run(50);
		return map[0];
	}

	/**
	 * Opens the popup from the search button and taps the given choice; the popup is returned so
	 * that callers can check it.
	 */
	private static PopupWindow choose(Activity screen, int button) {
		screen.findViewById(R.id.search_button).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(button).performClick();
		return popup;
	}

	/** J23: the search ad fails to load, so the ad-free offer shows and opens Settings' purchase; rows stay. */
	@Test
	public void failedSearchAdOffersTheAdFreePurchase() {
		AroundMe main = sanFrancisco();
		CategoryActivityGeneral screen = open(CategoryActivityGeneral.class, tap(main, "bar"));
		// The single header holds the search ad, and the rows come through the ad adapter.
		assertEquals(1, list(screen).getHeaderViewsCount());
		assertTrue(((HeaderViewListAdapter) list(screen).getAdapter()).getWrappedAdapter() instanceof MoPubAdAdapter);
		assertEquals(BARS, rows(screen));
		View banner = screen.findViewById(R.id.bannerspace);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("Remove ads", texts(banner));
		screen.findViewById(R.id.txtAdFree).performClick();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		// The extra asks Settings to show its ad-free purchase.
		assertTrue(settings.getBooleanExtra("adFreeButton", false));

		// Bought in Settings: back on the list the offer is gone, and new lists come without ads.
		AroundMeApplication.getInstance().setAdFree(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(View.GONE, banner.getVisibility());
		screen = open(CategoryActivityGeneral.class, tap(main, "bar"));
		// A screen opened after the purchase has no ad header and no ad adapter.
		assertEquals(0, list(screen).getHeaderViewsCount());
		assertFalse(list(screen).getAdapter() instanceof MoPubAdAdapter);
		assertEquals(View.GONE, screen.findViewById(R.id.bannerspace).getVisibility());
		assertEquals(BARS, rows(screen));
	}

	/** J24: a recreated screen, also after its process died, shows the cached rows without asking the server again. */
	@Test
	public void recreatedScreenShowsCachedRowsWithoutNewRequest() {
		AroundMe main = sanFrancisco();
		Intent intent = tap(main, "bar");
		ActivityController<CategoryActivityGeneral> controller = Robolectric.buildActivity(CategoryActivityGeneral.class, intent).setup();
		settle();
		// Waits until the result is written to the cache, which holds the three places without the
		// data note.
		String cache = CacheJSONTask.defaultPath(controller.get());
		assertTrue(Settle.until(() -> CacheJSONTask.cachedJsonArray(cache) != null, 20000));
		assertEquals(3, CacheJSONTask.cachedJsonArray(cache).length());
		// Clears the recorded requests, so any query after recreation would show up.
		StubServer.reset();

		controller.recreate();
		settle();
		assertEquals(BARS, rows(controller.get()));

		// Saved state goes through a Parcel, so only what survives parceling reaches the restored
		// screen, as after the process ends.
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle saved = Bundle.CREATOR.createFromParcel(parcel);
		// The class loader lets the app's own types in the Bundle be read back.
		saved.setClassLoader(getClass().getClassLoader());
		// Clears static state the way a new process would start.
		AppState.reset();
		CategoryActivityGeneral restored = Robolectric.buildActivity(CategoryActivityGeneral.class, intent).setup(saved).get();
		settle();
		assertEquals(BARS, rows(restored));
		// The location is restored from the saved state, since the reset cleared it.
		assertTrue(LocationInfo.getLocationInfo().isSet());
		// The restored screen shows cached rows and sends no list query.
		assertEquals(asList(), requests("/v3/"));
	}
}

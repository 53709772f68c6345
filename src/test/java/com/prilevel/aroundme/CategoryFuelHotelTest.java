/*
 * Drives the fuel and hotel screens against the stub server and checks two things: the query URLs
 * it recorded and the rows the screens render. On the fuel screen, a popup selector picks the fuel
 * type. On the hotel screen, a dialog of three pickers sets the date, nights and guests, and an
 * All/Available toggle switches listings. A separate HotelPreference screen sets stars and sort
 * order; the filter helper opens it and the back helper hands its result back. StubServer.reset is
 * called before a step so that requests(...) holds only that step's queries, and settle runs
 * between a click and its checks.
 */
package com.prilevel.aroundme;

import static com.prilevel.aroundme.CategoryScreens.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.prilevel.consts.Consts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer;

/** The fuel screen (J17) and the hotel screen (J18). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS-w360dp-h640dp")
public class CategoryFuelHotelTest {

	/**
	 * Static state from the previous test would otherwise be reused by this one.
	 */
	@Before
	public void setUp() {
		AppState.reset();
	}

	/** J17: each fuel type picked in the selector queries again; rows show that price and its age. */
	@Test
	public void fuelTypeSelectorRequeriesWithEachType() {
		AroundMe main = sanFrancisco();
		CategoryActivityFuel screen = open(CategoryActivityFuel.class, tap(main, "gasstation"));
		// The first query uses filter=u, which matches the "Unleaded" label the selector shows at
		// start.
		assertEquals(asList("/v2/search?lat=37.7749&lon=-122.4194&filter=u&amii=" + amii()), requests("/v2/"));
		assertEquals(asList("Mission Gas and Go | 2390 Mission St | San Francisco | Unleaded 4.35 | 9 | Updated 8 hours ago | 1.11 mi",
				"Sunset Petroleum | 2500 19th Ave | San Francisco | Unleaded 4.41 | 9 | Updated 2 days ago | 3.88 mi",
				"Golden Pump | 1700 Van Ness Ave | San Francisco | Unleaded 4.48 | 9 | Updated 1 hour ago | Car wash $5 off with fill-up | 1.16 mi",
				"Bayview Fuel | 1298 Howard St | San Francisco | Unleaded 4.59 | 9 | Updated 3 hours ago | 637.74 yd",
				"Marina Quick Fill | 3101 Lombard St | San Francisco | Unleaded 4.68 | 9 | Updated 12 hours ago | 2.21 mi",
				"Fuel prices: stand-in data set"), rows(screen));

		// The selector in the bottom bar is sized by the display scale the Application sets.
		assertTrue(Consts.SCALE > 0);
		// The fuel type selector is the second child of the bottom bar.
		View selector = ((ViewGroup) screen.findViewById(R.id.bottomBar)).getChildAt(1);
		assertEquals("Unleaded", texts(selector));
		// The width is 130 dp rounded to pixels, e.g. at scale 1.5: 130 * 1.5 + 0.5 = 195.5, cast
		// to 195.
		assertEquals((int) (130 * Consts.SCALE + 0.5f), selector.getWidth());
		List<String> expected = asList("Midgrade 4.55 | 9 | Updated 8 hours ago", "Premium 4.75 | 9 | Updated 8 hours ago",
				"Diesel 4.99 | 9 | Updated 2 days ago", "Unleaded 4.59 | 9 | Updated 3 hours ago");
		// Indexed by type - 1: list position 1 (Midgrade) sends "m", and so on up to position 4
		// (Nearest), which sends "n".
		String[] filters = { "m", "p", "d", "n" };
		for (int type = 1; type <= 4; type++) {
			// Only this round's query should be in requests("/v2/") below.
			StubServer.reset();
			selector.performClick();
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			// Runs before the popup's list width and items are read.
			Settle.run(50);
			ListView types = find(popup.getContentView(), ListView.class);
			assertEquals((int) (200 * Consts.SCALE + 0.5f), types.getWidth());
			assertEquals(asList("Unleaded", "Midgrade", "Premium", "Diesel", "Nearest"), items(types.getAdapter()));
			// The click position is the index into the type list, so Unleaded at position 0 is
			// never picked in this loop.
			shadowOf(types).performItemClick(type);
			settle();
			assertFalse(popup.isShowing());
			assertEquals(asList("/v2/search?lat=37.7749&lon=-122.4194&filter=" + filters[type - 1] + "&amii=" + amii()), requests("/v2/"));
			// After a pick, the selector shows the label of the chosen item.
			assertEquals(items(types.getAdapter()).get(type), texts(selector));
			// The first row is passed as the failure message, so a mismatch shows the whole row.
			assertTrue(rows(screen).get(0), rows(screen).get(0).contains(expected.get(type - 1)));
		}
		// "Nearest" lists by distance and shows unleaded prices.
		assertTrue(rows(screen).get(0).startsWith("Bayview Fuel"));
	}

	/**
	 * Reads an adapter's items as strings through String.valueOf, so a null item appears as "null"
	 * and does not throw.
	 */
	private static List<String> items(ListAdapter adapter) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add(String.valueOf(adapter.getItem(i)));
		return items;
	}

	/**
	 * J18: the picker and the All/Available toggle query again; the filter screen's stars query
	 * again (result 1), its sort re-sorts without a query (result 2), and no change does nothing (0).
	 */
	@Test
	public void hotelChoicesQueryAgainOrResort() {
		AroundMe main = sanFrancisco();
		CategoryActivityHotel screen = open(CategoryActivityHotel.class, tap(main, "hotel"));
		// Formatted like the startdate parameter, so the default query asks for today.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new java.util.Date());
		// The default stay is available hotels only, one night, one guest, all five star ratings
		// and sort=s.
		assertEquals(asList("/v3/getnearby?available=1&lat=37.7749&lon=-122.4194&startdate=" + today
				+ "&nights=1&guests=1&stars=1,2,3,4,5&sort=s&lang=en&amii=" + amii()), requests("/v3/"));
		List<String> rows = rows(screen);
		assertEquals("Embarcadero Bay Suites | 5 Embarcadero Center | San Francisco | $ 459 | 9.2 | Wonderful | Third night free on weekday stays | 1.86 mi", rows.get(0));
		assertEquals("Mission Budget Lodge | 2160 Mission St | San Francisco | $ 99 | 6.9 | 0.82 mi", rows.get(5));
		// Row 6 follows the six hotels and is the data note, not a hotel.
		assertEquals("Hotel rates: stand-in data set", rows.get(6));
		assertIcons(row(screen, 0), R.drawable.star5, View.VISIBLE, View.VISIBLE);
		assertIcons(row(screen, 5), R.drawable.circle2, View.VISIBLE, View.GONE);

		// Two days ahead, two nights, three guests.
		ViewGroup bar = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.bottomBar)).getChildAt(0);
		bar.getChildAt(1).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The three pickers share one parent in the order date, nights, guests, reached through
		// the first NumberPicker found.
		ViewGroup pickers = (ViewGroup) find(dialog.getWindow().getDecorView(), NumberPicker.class).getParent();
		String picked = "";
		for (int i = 0; i < 3; i++) {
			NumberPicker picker = (NumberPicker) pickers.getChildAt(i);
			// Each picker's value is used as an index into its labels, so value 1 on the nights
			// picker shows "2 nights" and value 2 on the guests picker shows "3 guests".
			picker.setValue(new int[] { 2, 1, 2 }[i]);
			picked += (i > 0 ? " | " : "") + picker.getDisplayedValues()[picker.getValue()];
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// The second hotel query is the one the dialog's OK button sent.
		String query = requests("/v3/").get(1);
		// Pulls the yyyy-MM-dd date out of the query, since the date the pickers chose depends on
		// today.
		String day = query.replaceAll(".*startdate=([0-9-]+)&.*", "$1");
		// The picked labels read back as the queried date in "dd MMM", 2 nights and 3 guests.
		assertEquals(new SimpleDateFormat("dd MMM", Locale.US).format(parse(day)) + " | 2 nights | 3 guests", picked);
		assertTrue(query, query.startsWith("/v3/getnearby?available=1&") && query.contains("&nights=2&guests=3&stars=1,2,3,4,5&sort=s&"));
		// Kept to show that "All" lists more hotels than the available-only query for three
		// guests.
		int available = rows(screen).size();

		// segmented_button_one is "All", whose query starts with lat= and has no available=1.
		screen.findViewById(R.id.segmented_button_one).performClick();
		settle();
		assertTrue(requests("/v3/").get(2).startsWith("/v3/getnearby?lat="));
		// Seven rows: the same count as the first listing, six hotels plus the data note.
		assertEquals(7, rows(screen).size());
		assertTrue(available < 7);

		// Filter screen: five stars off.
		HotelPreference filter = filter(screen, bar);
		// The star checkboxes sit in the PreferenceActivity's android.R.id.list; position 4 is
		// five stars.
		ListView stars = filter.findViewById(android.R.id.list);
		Settle.run(50);
		stars.performItemClick(null, 4, 4);
		back(screen, filter);
		// The fourth query drops 5 from stars, and the five-star Embarcadero row disappears.
		assertTrue(requests("/v3/").get(3).contains("&stars=1,2,3,4&"));
		assertFalse(rows(screen).toString().contains("Embarcadero"));

		// Filter screen: sort by price, which only re-sorts; hotels without a price come first.
		rows = rows(screen);
		filter = filter(screen, bar);
		// Position 2 of the filter's own list is sort by price.
		shadowOf((ListView) filter.findViewById(R.id.listView_Preference)).performItemClick(2);
		back(screen, filter);
		// Still four queries: a sort change only reorders the rows already loaded.
		assertEquals(4, requests("/v3/").size());
		List<String> sorted = rows(screen);
		// Same rows as a set but in a different order.
		assertEquals(new java.util.HashSet<>(rows), new java.util.HashSet<>(sorted));
		assertNotEquals(rows, sorted);
		// The last row stays the data note, so the most expensive hotel is second to last.
		assertTrue(sorted.toString(), sorted.get(sorted.size() - 2).startsWith("Union Square Grand Hotel") && sorted.get(sorted.size() - 2).contains("$ 867"));
		// Hotels without a price keep the order they had.
		List<String> unpriced = new ArrayList<>(rows);
		// Keeps rows without a price; the data note has no " | " separator and is dropped too.
		unpriced.removeIf(row -> row.contains("$ ") || !row.contains(" | "));
		assertTrue(unpriced.toString(), unpriced.size() > 1);
		// Unpriced hotels lead the sorted list in their earlier relative order.
		assertEquals(unpriced, sorted.subList(0, unpriced.size()));
		rows = sorted;

		// Opening the filter and leaving it unchanged sends no query and keeps the order.
		filter = filter(screen, bar);
		back(screen, filter);
		assertEquals(4, requests("/v3/").size());
		assertEquals(rows, rows(screen));
	}

	/**
	 * J18: a stay no hotel can take shows its message and keeps the bar; a rotation shows that
	 * result, not the hotels before it, and "All" then lists hotels in the list's place again.
	 */
	@Test
	public void noHotelsKeepTheBarAndSurviveRotation() {
		AroundMe main = sanFrancisco();
		// The controller is kept so that the same screen can be recreated later.
		ActivityController<CategoryActivityHotel> controller = Robolectric.buildActivity(CategoryActivityHotel.class, tap(main, "hotel")).setup();
		settle();
		// Three stars only, for four guests: no such hotel has the room.
		for (int i : new int[] { 1, 2, 4, 5 })
			PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("star" + i, false).commit();
		((ViewGroup) ((ViewGroup) controller.get().findViewById(R.id.bottomBar)).getChildAt(0)).getChildAt(1).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) ((ViewGroup) find(dialog.getWindow().getDecorView(), NumberPicker.class).getParent()).getChildAt(2)).setValue(3);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("No results found.", message(controller.get()));
		// With no hotel for the stay, the bar stays visible so the stay can be changed; an
		// unsupported country hides it.
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.bottomBar).getVisibility());
		String cache = CacheJSONTask.defaultPath(controller.get());
		// Waits until the cached result is the empty array, so the recreated screen must restore
		// that empty result and not the hotels shown before.
		assertTrue(Settle.until(() -> CacheJSONTask.cachedJsonArray(cache).length() == 0, 20000));

		// Recreation shows the cached empty result again instead of the earlier list.
		controller.recreate();
		settle();
		CategoryActivityHotel screen = controller.get();
		assertEquals("No results found.", message(screen));
		screen.findViewById(R.id.segmented_button_one).performClick();
		settle();
		// The third query keeps the recreated screen's guests and stars but drops available=1.
		assertTrue(requests("/v3/").get(2).contains("&guests=4&stars=3&"));
		// The list is shown again where the message was.
		assertTrue(list(screen).isShown());
		assertFalse(rows(screen).isEmpty());
	}

	/**
	 * Turns a ParseException into an AssertionError so that the test fails and keeps the cause.
	 */
	private static java.util.Date parse(String day) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day);
		} catch (java.text.ParseException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * getCreatedFromResId compares the star image by the drawable resource it was loaded from.
	 */
	private static void assertIcons(View row, int stars, int wifi, int park) {
		ImageView star = row.findViewById(R.id.image_item_star);
		assertEquals(stars, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertEquals(wifi, row.findViewById(R.id.image_item_wifi).getVisibility());
		assertEquals(park, row.findViewById(R.id.image_item_park).getVisibility());
	}

	/**
	 * Robolectric only records started activities, so the filter screen is built from the captured
	 * intent.
	 */
	private static HotelPreference filter(CategoryActivityHotel screen, ViewGroup bar) {
		bar.getChildAt(2).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(HotelPreference.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(HotelPreference.class, intent).setup().get();
	}

	/** The filter screen's back button, its result handed to the hotel screen. */
	private static void back(CategoryActivityHotel screen, PreferenceActivity filter) {
		// The back button must finish the filter screen; its result code is then delivered by
		// hand.
		filter.findViewById(R.id.backButton).performClick();
		assertTrue(filter.isFinishing());
		// The filter's own intent matches the request that started it, so the hotel screen
		// receives it as that request's result.
		shadowOf(screen).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), null);
		settle();
	}
}

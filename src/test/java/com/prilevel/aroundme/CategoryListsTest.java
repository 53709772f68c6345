/*
 * Drives the category list screens end to end under Robolectric. Each test starts the main
 * activity at a fixed position with its servers aimed at the stub server, then taps a category row
 * to get the intent it starts. It opens that screen from the parcelled intent and reads its rows
 * as joined visible text. The assertions cover the request paths the stub server logged, the row
 * texts, the paging of "Show more" and the intent a row tap starts. Tests share AppState, the stub
 * server's request log and the default preferences, so each test begins by resetting app state.
 */
package com.prilevel.aroundme;

import static com.prilevel.aroundme.CategoryScreens.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.prilevel.aroundme.database.DatabaseDeals;
import com.prilevel.aroundme.database.DatabaseDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Films (J16), US deals (J19), German offers (J20) and the weather forecast (J21). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS-w360dp-h640dp")
public class CategoryListsTest {

	@Before
	public void setUp() {
		// Clears app-wide state so a position or list from the previous test cannot leak into this
		// one; main() resets it again before it starts the activity.
		AppState.reset();
	}

	/** J16: the films playing nearby; a tap opens the film's screen with its item. */
	@Test
	public void filmsOpenTheirScreen() throws Exception {
		AroundMe main = sanFrancisco();
		CategoryActivityMovies screen = open(CategoryActivityMovies.class, tap(main, "movies"));
		// The path ends in an empty date=, so the film query goes out without a date; a count of
		// exactly one shows the screen queried once on open.
		assertEquals(1, requests("/v2/movie?lat=37.7749&lon=-122.4194&country=US&date=").size());
		// Four film rows, then the note row that closes the list; each film row joins its visible
		// texts as title, actors and cinemas.
		assertEquals(asList("Midnight Circuit | Jake Morrow, Selma Kaya, Rui Tanaka | Mission Bay Cinema 8, Presidio Picture House",
				"Orbit of Ash | Dev Patel-Ross, Lena Hart | Mission Bay Cinema 8",
				"Paper Tigers | Nora Blake, Felix Wainwright, Jun Park | Presidio Picture House",
				"The Last Lighthouse | Mara Ellison, Tom Reyes, Ivy Chen | Mission Bay Cinema 8, Presidio Picture House",
				"Film listings: stand-in data set"), rows(screen));
		// Indexes count from after the header views, so 1 taps the second film.
		click(screen, 1);
		Intent film = shadowOf(screen).getNextStartedActivity();
		assertEquals("Movies", film.getStringExtra("Back"));
		JSONObject item = new JSONObject(film.getStringExtra("MovieItem"));
		// The extra must be the same array entry the row was drawn from, compared as serialised
		// JSON strings.
		assertEquals(screen.getArrayJSON().getJSONObject(1).toString(), item.toString());
		DetailCinemaItem page = open(DetailCinemaItem.class, film);
		assertEquals("Orbit of Ash", texts(page.findViewById(R.id.main_title)));
	}

	/** J16: a row reused for a film without title, actors, photo and cinemas keeps nothing of the film before. */
	@Test
	public void reusedFilmRowKeepsNothingOfTheFilmBefore() throws Exception {
		CategoryActivityMovies screen = open(CategoryActivityMovies.class, tap(sanFrancisco(), "movies"));
		View row = row(screen, 0);
		ImageView photo = row.findViewById(R.id.image_detail_cinema_photo);
		// Waits up to 20 s until the real photo replaces the placeholder, so the last assertion
		// proves a reused row resets the photo rather than one that never loaded it.
		assertTrue(Settle.until(() -> photo.getDrawable() != null && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.movieplaceholder, 20000));
		// Removes the shown fields from the second film in place, in the very array the adapter
		// reads.
		for (String key : new String[] { "title", "actors", "photos", "theaters" })
			screen.getArrayJSON().getJSONObject(1).remove(key);
		ListView list = list(screen);
		// Handing the row back as convertView for the second film must return that same view, so
		// the adapter rebinds the recycled row instead of inflating a new one.
		assertSame(row, list.getAdapter().getView(list.getHeaderViewsCount() + 1, row, list));
		// An empty join means every text was cleared or hidden; a text left over from the first
		// film would show up here.
		assertEquals("", texts(row));
		assertEquals(R.drawable.movieplaceholder, shadowOf(photo.getDrawable()).getCreatedFromResId());
	}

	/** J19: US deals come in pages of 16 behind "show more"; a tap opens the deal's detail. */
	@Test
	public void usDealsPageAndOpenTheirDetail() throws Exception {
		AroundMe main = sanFrancisco();
		CategoryActivityGroupon screen = open(CategoryActivityGroupon.class, tap(main, "deals"));
		List<String> rows = rows(screen);
		// One page of 16 deals, the "Show more" row and the closing note row make 18.
		assertEquals(18, rows.size());
		assertEquals("$30 | $60 of flowers for $30 | Hayes Valley Florist | 500 Hayes St | San Francisco | 636.05 yd", rows.get(0));
		assertEquals(asList("Show more", "Deals: stand-in data set"), rows.subList(16, 18));
		// Index 16 is the "Show more" row, right after the 16 deals.
		click(screen, 16);
		settle();
		// The second request skips the 16 deals already shown.
		assertEquals(asList("/v1/search?lat=37.7749&lon=-122.4194&skip=0&amii=" + amii(),
				"/v1/search?lat=37.7749&lon=-122.4194&skip=16&amii=" + amii()), requests("/v1/search"));
		rows = rows(screen);
		assertEquals(23, rows.size());
		// A set of the same size means appending the second page repeated no row from the first.
		assertEquals(rows.size(), new java.util.HashSet<>(rows).size());
		assertEquals("Deals: stand-in data set", rows.get(22));

		// Index 2 is the third deal row; taps on deals start DetailActivity.
		click(screen, 2);
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		JSONObject deal = new JSONObject(detail.getStringExtra("Details"));
		assertEquals("Escape room for up to six players", deal.getJSONObject("groupon").getString("announcementTitle"));
		// The detail screen receives a DatabaseDetails as a serializable extra alongside the deal
		// JSON.
		assertTrue(detail.getSerializableExtra("database") instanceof DatabaseDetails);
	}

	/** J19: "show more" stops after three pages (48 deals), though the server has more. */
	@Test
	public void usDealsStopAfter48() {
		// A second city, whose deals run past three full pages on the stub server.
		AroundMe main = main(47.6062, -122.3321, "Seattle", "US");
		CategoryActivityGroupon screen = open(CategoryActivityGroupon.class, tap(main, "deals"));
		// The first "Show more" sits at 16 after one page and the second at 32 after two pages.
		click(screen, 16);
		settle();
		click(screen, 32);
		settle();
		List<String> rows = rows(screen);
		// Three pages of 16 make 48 deals, and the closing note row makes 49, with no "Show more"
		// row left.
		assertEquals(49, rows.size());
		assertEquals("Deals: stand-in data set", rows.get(48));
		assertFalse(rows.contains("Show more"));
		assertEquals(3, requests("/v1/search").size());
		// The third page asks for skip=32, that is 2 × 16 deals already shown.
		assertTrue(requests("/v1/search").get(2).contains("&skip=32&"));
	}

	/** J20: German offers, started as AroundMe's deals row starts them, list their discounts and open as places. */
	@Test
	public void germanOffersListDiscountsAndOpenTheirDetail() throws Exception {
		AroundMe main = main(52.52, 13.405, "Berlin", "DE");
		// Builds the Category bundle the deals row carries: label, icon bitmap, query, and a
		// one-element country list holding an empty string.
		Bundle category = new Bundle();
		category.putString("category", main.getString(R.string.deals));
		category.putParcelable("icon", BitmapFactory.decodeResource(main.getResources(), R.drawable.deals));
		category.putString("query", "deals");
		category.putStringArrayList("countryQuery", new ArrayList<>(asList("")));
		Intent intent = new Intent(main, CategoryActivityDeals.class);
		intent.putExtra("Category", category);
		// The deals database is placed at the same point as the device.
		intent.putExtra("Database", new DatabaseDeals(52.52, 13.405, main));
		intent.putExtra("Country", "DE");
		CategoryActivityDeals screen = open(CategoryActivityDeals.class, intent);
		// Offers are asked for 8 at a time from skip 0, and no other /v2/ request goes out.
		assertEquals(asList("/v2/offerlist?lat=52.52&lon=13.405&skip=0&limit=8&amii=" + amii()), requests("/v2/"));
		// Rows run nearest first; distances under a mile read in yards, farther ones in miles. A
		// fixed discount reads as "1.00 off" and a share as "15.00% off".
		assertEquals(asList("1.00 off | 1 Euro Rabatt auf jeden Kaffee | Kaffeehaus am Hackeschen Markt | Rosenthaler Straße 40 | Berlin | 386.92 yd",
				"15.00% off | 15 % Rabatt auf alle Hauptgerichte | Gasthaus Zur Linde | Spandauer Straße 3 | Berlin | 443.86 yd",
				"50.00% off | Zweiter Cocktail zum halben Preis | Bar Fernsehturm | Alexanderplatz 5 | Berlin | 651.14 yd",
				"2.50 off | Currywurst mit Pommes 2,50 Euro günstiger | Currywurst Ecke | Kochstraße 70 | Berlin | 1.16 mi",
				"10.00% off | 10 % auf das gesamte Bio-Sortiment | Bio-Laden Kreuzberg | Bergmannstraße 90 | Berlin | 1.53 mi",
				"Offers: stand-in data set"), rows(screen));
		// Index 1 is the second offer, the restaurant at 443.86 yd.
		click(screen, 1);
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		// The offer id sits inside the Details JSON under the provider's key.
		assertEquals("T7001", new JSONObject(detail.getStringExtra("Details")).getJSONObject("telegate").getString("offerId"));
		// The category bundle is handed on, so the detail page still names its category.
		assertEquals("Deals", detail.getBundleExtra("category").getString("category"));
	}

	/** J21: seven days of forecast, Today and Tomorrow first, each with its icon, in the units of the setting. */
	@Test
	public void forecastInBothUnits() throws Exception {
		AroundMe main = sanFrancisco();
		CategoryActivityWeather screen = open(CategoryActivityWeather.class, tap(main, "weather"));
		// With no unit setting the request carries metric=0, and lang=en comes from the en-rUS
		// qualifier.
		assertEquals(asList("/v1/search_forecast?lat=37.7749&lon=-122.4194&lang=en&metric=0&amii=" + amii()), requests("/v1/search_forecast"));
		assertForecast(screen, "°F");

		// Writes "km" to the units key; commit() writes synchronously, so the next screen already
		// reads it.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString(main.getString(R.string.pref_UpdateUnits_key), "km").commit();
		// A second tap opens a new screen, and its request is the second one logged, now with
		// metric=1.
		screen = open(CategoryActivityWeather.class, tap(main, "weather"));
		assertEquals("/v1/search_forecast?lat=37.7749&lon=-122.4194&lang=en&metric=1&amii=" + amii(), requests("/v1/search_forecast").get(1));
		assertForecast(screen, "°C");
	}

	/**
	 * Checks the seven day rows against the screen's own JSON. The first two labels must be Today
	 * and Tomorrow, and the rest a three-letter weekday, a three-letter month and a one- or
	 * two-digit day. Every row then shows the description, a high after ↑ and a low after ↓, each
	 * carrying the unit. The row icon must come from the drawable named amweather_ plus the day's
	 * icon code.
	 */
	private static void assertForecast(CategoryActivityWeather screen, String unit) throws Exception {
		List<String> rows = rows(screen);
		// Seven days plus the closing note row.
		assertEquals(8, rows.size());
		assertEquals("Forecast: computed by the stand-in server", rows.get(7));
		JSONArray days = screen.getArrayJSON();
		for (int i = 0; i < 7; i++) {
			JSONObject day = days.getJSONObject(i);
			String when = i == 0 ? "Today" : i == 1 ? "Tomorrow" : "[A-Z][a-z]{2}, [A-Z][a-z]{2} \\d{1,2}";
			assertTrue(rows.get(i), rows.get(i).matches(when + " \\| " + day.getString("description") + " \\| ↑-?\\d+" + unit + " \\| ↓-?\\d+" + unit));
			ImageView icon = row(screen, i).findViewById(R.id.image_detail_weather_icon);
			int expected = screen.getResources().getIdentifier("amweather_" + day.getString("icon"), "drawable", screen.getPackageName());
			// getIdentifier returns 0 when no drawable has that name, so this guards the
			// comparison below against two zeros matching.
			assertNotEquals(0, expected);
			assertEquals(expected, shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}
}

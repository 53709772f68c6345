/*
 * Walks from the main screen through the movie theatre list to one cinema's detail page, then
 * checks its showtime section. The page must request today's schedule and show seven day tabs,
 * with the weekday two days ahead as the third label. Films are grouped by day, and tapping a film
 * starts its screen for a result. Today's date and the weekday are computed from the device clock
 * with the US locale, in the same forms the request path and tab labels use.
 */
package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer;

/** J31: from AroundMe, Movie Theatres, then a cinema: its showtimes for seven days, a film opening its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class DetailCinemaTest {

	@Test
	public void sevenDayTabsOfShowtimesAndAFilmOpensItsScreen() throws Exception {
		AroundMe main = CategoryScreens.sanFrancisco();
		CategoryActivityGeneral theatres = CategoryScreens.open(CategoryActivityGeneral.class, CategoryScreens.tap(main, "movie"));
		DetailActivity detail = DetailScreen.open(DetailScreen.tap(theatres, "Mission Bay Cinema 8"));
		// Showtimes arrive after the page opens, so the test waits for the "Today" tab label.
		assertTrue(Settle.until(() -> DetailScreen.texts(detail).contains("Today"), 20000));
		// The schedule request names the day as yyyyMMdd, so the expected path is built from
		// today's date in that format.
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		assertTrue(StubServer.requests().toString(), StubServer.requests().toString().contains("/v2/schedule?house_id=H-SF-1&date=" + today + "&country=US&amii="));

		View cinema = DetailScreen.rowWith(detail, "Today");
		TabHost tabs = cinema.findViewById(R.id.tabhost);
		assertEquals(7, tabs.getTabWidget().getTabCount());
		// 2 × 86400000 ms is two days ahead. Its short weekday is the text two places after
		// "Today", with the Tomorrow label between them.
		String dayAfterTomorrow = new SimpleDateFormat("EEE", Locale.US).format(new Date(System.currentTimeMillis() + 2 * 86400000L));
		assertEquals(dayAfterTomorrow, DetailScreen.texts(detail).get(DetailScreen.texts(detail).indexOf("Today") + 2));

		List<String> todays = DetailScreen.texts(detail);
		assertTrue(todays.toString(), todays.containsAll(List.of("The Last Lighthouse", "Orbit of Ash", "Midnight Circuit")));
		// opens in two days: on the third tab, not today
		assertFalse(todays.contains("Summer in Lisbon"));
		// A film's times sit two texts after its title in the joined list.
		String times = todays.get(todays.indexOf("The Last Lighthouse") + 2);
		assertTrue(times, times.startsWith("1:30") && times.contains("4:45"));
		// Tab 2 is the third day, the only one listing the film that opens then.
		tabs.setCurrentTab(2);
		assertTrue(DetailScreen.texts(detail).contains("Summer in Lisbon"));

		tabs.setCurrentTab(0);
		// The title's own view carries no listener, so the walk climbs parents until it reaches
		// the clickable film row.
		View film = (View) ((TextView) tabs.getCurrentView().findViewById(R.id.text_detail_cinema_title)).getParent();
		while (!film.hasOnClickListeners()) film = (View) film.getParent();
		film.performClick();
		IntentForResult open = shadowOf(detail).getNextStartedActivityForResult();
		// The film screen is started for a result with request code 10.
		assertEquals(10, open.requestCode);
		assertEquals(DetailCinemaItem.class.getName(), open.intent.getComponent().getClassName());
		assertEquals("Mission Bay Cinema 8", open.intent.getStringExtra("Back"));
		String first = ((TextView) tabs.getCurrentView().findViewById(R.id.text_detail_cinema_title)).getText().toString();
		// The film passed on is the first one listed on today's tab.
		assertEquals(first, new JSONObject(open.intent.getStringExtra("MovieItem")).getString("title"));
	}
}

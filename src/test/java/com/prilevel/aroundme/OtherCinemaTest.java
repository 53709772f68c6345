/*
 * Robolectric tests of the film detail screen and of the two screens it opens. film picks a row
 * from the stub server's movie list and open starts DetailCinemaItem with it; the screen then asks
 * the server to match the film and adds cast, critics and posters when the match succeeds. Each
 * click is checked through the next intent that the shadow activity records. CastAndCrew and
 * PhotoGallery are started directly with the extras DetailCinemaItem would build from the match
 * reply.
 */
package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.prilevel.aroundme.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.StubServer;

/** J39 DetailCinemaItem, J40 CastAndCrew, J41 PhotoGallery. */
@RunWith(RobolectricTestRunner.class)
public class OtherCinemaTest {

	@Before
	public void setUp() {
		AppState.reset();
		StubServer.reset();
		Host.pointAtStubServer(RuntimeEnvironment.getApplication());
		// The placed device is also set as the app's current location, so the screen's queries
		// carry its coordinates.
		LocationInfo.getLocationInfo().setLocation(Host.placeDevice(37.7749, -122.4194, "San Francisco", "US"));
	}

	/** The film row as CategoryActivityMovies passes it on: an item of /v2/movie. */
	private static JSONObject film(String title) throws Exception {
		// Reads the movie list from the stub server; if the title is not found, the test fails
		// with the title as the message.
		JSONArray films = OtherUi.get("/v2/movie?lat=37.7749&lon=-122.4194&country=US").getJSONArray("result");
		for (int i = 0; i < films.length(); i++) {
			if (films.getJSONObject(i).getString("title").equals(title)) return films.getJSONObject(i);
		}
		throw new AssertionError(title);
	}

	private static DetailCinemaItem open(JSONObject film) {
		// The film row travels as a JSON string, and Back becomes the text of the back button.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), DetailCinemaItem.class)
				.putExtra("MovieItem", film.toString()).putExtra("Back", "Movies");
		return Robolectric.buildActivity(DetailCinemaItem.class, start).setup().get();
	}

	/** The tmdb block of the /v2/match reply, which DetailCinemaItem turns into extras. */
	private static JSONObject tmdb() throws Exception {
		// The title is URL-encoded with %20, matching the query that the detail screen sends.
		return OtherUi.get("/v2/match?title=The%20Last%20Lighthouse&release_year=2025").getJSONArray("result")
				.getJSONObject(0).getJSONObject("tmdb");
	}

	private static Intent clickRow(Activity activity, View row) {
		// getNextStartedActivity takes the intent off the shadow's queue, so each call returns the
		// intent started by the click just made.
		row.performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void filmShowsHeaderLinksMatchAndTheaters() throws Exception {
		DetailCinemaItem activity = open(film("The Last Lighthouse"));
		ListView list = activity.getListView();
		// CAST AND CREW appears only after the match reply has been applied, so waiting for it
		// means the whole list is built.
		assertTrue(Settle.until(() -> OtherUi.texts(list).contains("CAST AND CREW"), 20000));

		assertTrue(StubServer.requests().contains("/v2/match?title=The%20Last%20Lighthouse&release_year=2025"));
		assertEquals("The Last Lighthouse", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
		assertEquals("Movies", ((TextView) activity.findViewById(R.id.backButton)).getText().toString());
		List<String> rows = OtherUi.texts(list);
		// Each row's texts appear joined by " | ", and the cast names form a single text separated
		// by newlines.
		assertEquals("Director:  | Paula Grant | Cast:  | Mara Ellison\nTom Reyes\nIvy Chen | Rating:  | PG-13 | Runtime:  | 1:58"
				+ " | Rotten Tomatoes | 91% | 84% | TMDb | 7.8/2311", rows.get(0));
		// Content rows sit right after their section titles, so each one is found at the title's
		// index plus one.
		assertEquals("Atmospheric and quietly moving.", rows.get(rows.indexOf("CRITICS") + 1));
		assertEquals("A keeper on a remote island receives signals from a ship that sank fifty years ago.",
				rows.get(rows.indexOf("SYNOPSIS") + 1));
		assertTrue(rows.get(rows.indexOf("MOVIE THEATRES") + 1).startsWith("Mission Bay Cinema 8 | 1100 4th St | San Francisco | "));

		Intent trailer = clickRow(activity, OtherUi.row(list, "Trailer (original language)"));
		assertEquals(Intent.ACTION_VIEW, trailer.getAction());
		assertEquals("video/mp4", trailer.getType());
		// The trailer opens as a video/mp4 view intent rather than in the app's web view.
		assertTrue(trailer.getDataString().endsWith("/web/trailer-f101"));
		Intent website = clickRow(activity, OtherUi.row(list, "/web/film-f101"));
		assertEquals(CustomWebView.class.getName(), website.getComponent().getClassName());
		assertTrue(website.getStringExtra("uri").endsWith("/web/film-f101"));
		Intent critics = clickRow(activity, OtherUi.row(list, "Atmospheric"));
		assertEquals("Rotten Tomatoes", critics.getStringExtra("title"));
		assertTrue(critics.getStringExtra("uri").endsWith("/web/reviews-f101"));

		List<View> views = OtherUi.rows(list);
		// Row texts and row views share indexes, so the posters row is reached by its position
		// after the POSTERS title.
		Intent gallery = clickRow(activity, views.get(rows.indexOf("POSTERS") + 1));
		assertEquals(PhotoGallery.class.getName(), gallery.getComponent().getClassName());
		assertEquals(3, new JSONArray(gallery.getBundleExtra("Photo").getString("ArrayListPhoto")).length());
		Intent cast = clickRow(activity, views.get(rows.indexOf("CAST AND CREW") + 1));
		assertEquals(CastAndCrew.class.getName(), cast.getComponent().getClassName());
		assertEquals("The Last Lighthouse", cast.getBundleExtra("data").getString("back"));
		assertEquals(3, new JSONArray(cast.getBundleExtra("data").getString("casts")).length());
		// The clickable part of the theater row is its detail_item_layout child, not the row
		// itself.
		Intent theater = clickRow(activity, OtherUi.row(list, "Mission Bay Cinema 8").findViewById(R.id.detail_item_layout));
		assertEquals(DetailActivity.class.getName(), theater.getComponent().getClassName());
		assertEquals("Mission Bay Cinema 8", new JSONObject(theater.getStringExtra("Details")).getString("titleNoFormatting"));
		// The theater detail receives a category bundle with the film title as its label and movie
		// as its query.
		assertEquals("The Last Lighthouse", theater.getBundleExtra("category").getString("category"));
		assertEquals("movie", theater.getBundleExtra("category").getString("query"));
	}

	@Test
	public void failedMatchKeepsWhatTheFilmRowGave() throws Exception {
		JSONObject film = film("Orbit of Ash");
		// The failure is armed after film() has fetched the list, so that fetch is unaffected and
		// the next request answers 500.
		StubServer.failNext(500);
		DetailCinemaItem activity = open(film);
		ListView list = activity.getListView();
		// Waits until the match has been requested, then lets the failed reply be handled before
		// the rows are read.
		assertTrue(Settle.until(() -> StubServer.requests().toString().contains("/v2/match?"), 20000));
		Settle.run(500);
		List<String> rows = OtherUi.texts(list);
		assertFalse(rows.contains("CAST AND CREW"));
		assertFalse(rows.contains("CRITICS"));
		// The synopsis falls back to the film row's own text.
		assertEquals("Two engineers race to bring a failing space station home.", rows.get(rows.indexOf("SYNOPSIS") + 1));
		assertTrue(rows.contains("MOVIE THEATRES"));
	}

	@Test
	public void castAndCrewListsBothGroups() throws Exception {
		JSONObject tmdb = tmdb();
		Bundle data = new Bundle();
		// These are the three extras DetailCinemaItem builds: crew and cast as JSON text, and back
		// as the film title.
		data.putString("crew", tmdb.getJSONArray("crew").toString());
		data.putString("casts", tmdb.getJSONArray("casts").toString());
		data.putString("back", "The Last Lighthouse");
		Intent start = new Intent(RuntimeEnvironment.getApplication(), CastAndCrew.class).putExtra("data", data);
		CastAndCrew activity = Robolectric.buildActivity(CastAndCrew.class, start).setup().get();

		assertEquals("Cast and crew", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
		assertEquals("The Last Lighthouse", ((TextView) activity.findViewById(R.id.backButton)).getText().toString());
		// Cast rows show names only; crew rows add the job after " | ".
		assertEquals("[CAST, Mara Ellison, Tom Reyes, Ivy Chen, CREW, Paula Grant | Director]",
				OtherUi.texts(activity.getListView()).toString());
	}

	@Test
	public void photoGalleryPagesThroughThePosters() throws Exception {
		Bundle photo = new Bundle();
		photo.putString("ArrayListPhoto", tmdb().getJSONArray("posters").toString());
		Intent start = new Intent(RuntimeEnvironment.getApplication(), PhotoGallery.class).putExtra("Photo", photo);
		PhotoGallery activity = Robolectric.buildActivity(PhotoGallery.class, start).setup().get();
		ViewPager pager = activity.findViewById(R.id.pager);
		// Three posters make three pages, and the pager starts on the first.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		// The pager builds the page shown and its neighbour; each page loads its poster.
		assertTrue(Settle.until(() -> StubServer.requests().contains("/img/film-f101-poster-2.png"), 20000));
		// Poster 3 is not requested yet because only pages 1 and 2 are built at the start.
		assertFalse(StubServer.requests().contains("/img/film-f101-poster-3.png"));
		// Jumping to the last page makes the pager build it, which requests poster 3.
		pager.setCurrentItem(2);
		assertEquals(2, pager.getCurrentItem());
		assertTrue(Settle.until(() -> StubServer.requests().contains("/img/film-f101-poster-3.png"), 20000));
	}
}

/*
 * Robolectric tests of the detail screen's general sections: contact, web, social, video, offer,
 * payment and description rows for pub and bar rows, hotel booking and photo rows, and fuel prices
 * for gas stations. Each test looks a row up by title from a StubServer query, builds the launch
 * intent as a category screen would, opens DetailActivity and checks either the list's texts or
 * the intent a tap starts. One hotel test starts from CategoryActivityHotel's own tap. Link taps
 * start something only when DetailScreen.install has registered an app for them.
 */
package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prilevel.aroundme.database.DatabaseHotel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** J28 contacts, social, offer, videos, payments, description; J29 hotel booking; J30 fuel prices. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class DetailSectionsTest {

	/**
	 * Coordinates of the point where setUp places the device, appended to each query so the rows
	 * come from that area.
	 */
	private static final String NEAR = "lat=37.7749&lon=-122.4194";
	private String base;

	@Before
	public void setUp() {
		base = DetailScreen.inSanFrancisco();
	}

	@Test
	public void contactSocialOfferVideoPaymentAndDescriptionRows() throws Exception {
		// Registers apps for dial, chooser and http VIEW so each tap below resolves and the shadow
		// records the started intent.
		DetailScreen.install(Intent.ACTION_DIAL, "tel");
		DetailScreen.install(Intent.ACTION_CHOOSER, null);
		DetailScreen.install(Intent.ACTION_VIEW, "http");
		JSONObject pub = DetailScreen.row("/v3/categorysearch/pub?" + NEAR + "&skip=0&limit=8", "The Irish Anchor");
		DetailActivity detail = DetailScreen.open(DetailScreen.intent(pub, "Pubs", "pub"));
		// The video row shows up only after a later answer, so the test waits on it before tapping
		// anything.
		assertTrue(Settle.until(() -> DetailScreen.texts(detail).contains("Trivia night highlights"), 20000));

		DetailScreen.rowWith(detail, "+1 415-555-0191").performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+1 415-555-0191", dial.getDataString());
		DetailScreen.rowWith(detail, "pints@irishanchor.example").performClick();
		// The email tap starts a chooser; the SENDTO intent it wraps sits under EXTRA_INTENT, and
		// its scheme-specific part is the bare address.
		Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("pints@irishanchor.example", mail.getData().getSchemeSpecificPart());
		// The website row is found by its full URL text, which starts with the StubServer base.
		DetailScreen.rowWith(detail, base + "/web/sf-pub-1").performClick();
		assertEquals(base + "/web/sf-pub-1", shadowOf(detail).getNextStartedActivity().getDataString());
		DetailScreen.rowWith(detail, "Facebook").performClick();
		assertEquals(base + "/web/facebook-irishanchor", shadowOf(detail).getNextStartedActivity().getDataString());
		DetailScreen.rowWith(detail, "Trivia night highlights").performClick();
		assertEquals(base + "/web/video-irishanchor", shadowOf(detail).getNextStartedActivity().getDataString());

		JSONObject bar = DetailScreen.row("/v3/categorysearch/bar?" + NEAR + "&skip=0&limit=8", "The Foghorn Tavern");
		DetailActivity tavern = DetailScreen.open(DetailScreen.intent(bar, "Bars", "bar"));
		// Waits until the payment text shows before reading the tavern's sections.
		assertTrue(Settle.until(() -> DetailScreen.texts(tavern).contains("Visa, MasterCard, Cash"), 20000));
		List<String> texts = DetailScreen.texts(tavern);
		assertTrue(texts.toString(), texts.containsAll(List.of("SPECIAL OFFER", "PAYMENT METHODS", "DESCRIPTION",
				"Neighbourhood tavern with live music on weekends.")));
		// Tapping the offer opens its link as a VIEW intent.
		DetailScreen.rowWith(tavern, "Happy hour 4-7pm: half-price draft beer").performClick();
		assertEquals(base + "/web/foghorn-happy-hour", shadowOf(tavern).getNextStartedActivity().getDataString());
	}

	@Test
	public void linksStartNothingWithoutAnAppForThem() throws Exception {
		JSONObject pub = DetailScreen.row("/v3/categorysearch/pub?" + NEAR + "&skip=0&limit=8", "The Irish Anchor");
		DetailActivity detail = DetailScreen.open(DetailScreen.intent(pub, "Pubs", "pub"));
		// No apps are installed here, so the dial, website and video taps all resolve to nothing;
		// getNextStartedActivity returns the first intent started, so null shows that none of the
		// three started one.
		DetailScreen.rowWith(detail, "+1 415-555-0191").performClick();
		DetailScreen.rowWith(detail, base + "/web/sf-pub-1").performClick();
		assertTrue(Settle.until(() -> DetailScreen.texts(detail).contains("Trivia night highlights"), 20000));
		DetailScreen.rowWith(detail, "Trivia night highlights").performClick();
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void specialOfferWithoutAMessageShowsItsLink() throws Exception {
		JSONObject bar = DetailScreen.row("/v3/categorysearch/bar?" + NEAR + "&skip=0&limit=8", "The Foghorn Tavern");
		// Removing the offer's message before opening makes the row under SPECIAL OFFER show the
		// offer link instead.
		bar.getJSONObject("specialOffer").remove("message");
		DetailActivity tavern = DetailScreen.open(DetailScreen.intent(bar, "Bars", "bar"));
		assertEquals(base + "/web/foghorn-happy-hour", ((TextView) DetailScreen.rowAfter(tavern, "SPECIAL OFFER", 1)
				.findViewById(R.id.detail_item_contents)).getText().toString());
	}

	@Test
	public void hotelBookNowInfoAndPhotoStrip() throws Exception {
		// The hotel category screen is built as the main list starts it, with a category Bundle
		// and a DatabaseHotel at the San Francisco point, so the detail intent comes from that
		// screen's own tap handling.
		Bundle category = new Bundle();
		category.putString("category", "Hotels");
		category.putString("query", "hotel");
		Intent start = new Intent(RuntimeEnvironment.getApplication(), CategoryActivityHotel.class);
		start.putExtra("Category", category);
		start.putExtra("Database", new DatabaseHotel(37.7749, -122.4194, RuntimeEnvironment.getApplication()));
		Intent tap = DetailScreen.tap(Robolectric.buildActivity(CategoryActivityHotel.class, start).setup().get(), "Union Square Grand Hotel");
		DetailActivity detail = DetailScreen.open(tap);
		List<String> texts = DetailScreen.texts(detail);
		assertTrue(texts.toString(), texts.contains("Rated 8/10 from 1843 reviews on Booking.com"));
		assertTrue(texts.contains("Historic hotel on Union Square with a rooftop bar."));
		// the hotel screen's defaults: from today, one night, one guest
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		// The booking URI carries hotel_id, interval=1 for one night and today's date as checkin,
		// and opens in CustomWebView with request code 5.
		DetailScreen.rowWith(detail, "Rooms available from $289").performClick();
		IntentForResult book = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(5, book.requestCode);
		assertEquals(CustomWebView.class.getName(), book.intent.getComponent().getClassName());
		assertEquals("Book hotel", book.intent.getStringExtra("title"));
		assertEquals("Union Square Grand Hotel", book.intent.getStringExtra("back"));
		assertEquals("https://secure.booking.com/book.html?lang=en&hostname=m.booking.com&aid=YOUR_AFFILIATE_ID&hotel_id=10001"
				+ "&stage=0&interval=1&checkin=" + today + "&stid=YOUR_STID#", book.intent.getStringExtra("uri"));

		// The photo strip below HOTEL PHOTOS starts PhotoGallery directly, not for result, with
		// three photos.
		DetailScreen.rowAfter(detail, "HOTEL PHOTOS", 1).performClick();
		Intent gallery = shadowOf(detail).getNextStartedActivity();
		assertEquals(PhotoGallery.class.getName(), gallery.getComponent().getClassName());
		assertEquals(3, new JSONArray(gallery.getBundleExtra("Photo").getString("ArrayListPhoto")).length());
	}

	@Test
	public void hotelWithoutAPriceHasNoBookNowRow() throws Exception {
		// The search starts tomorrow (now plus 86400000 ms) for 2 nights and 4 guests; hotel()
		// puts the same start into the intent so the price text shows matching dates.
		long start = System.currentTimeMillis() + 86400000L;
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(start);
		// Traced: 289 * 2 = 578, times 1.75 is 1011.5, shown as $1012; the dates read start and
		// start plus two days in dd MMM form.
		String query = "/v3/getnearby?" + NEAR + "&startdate=" + day + "&nights=2&guests=4&stars=1,2,3,4,5&sort=s&lang=en";
		// 289 a night, 2 nights, 4 guests: 289 * 2 * (1 + 3 / 4)
		assertTrue(DetailScreen.texts(DetailScreen.open(hotel(DetailScreen.row(query, "Union Square Grand Hotel"), start)))
				.contains("Rooms available from $1012\nPrices for 2 nights, " + new SimpleDateFormat("dd MMM", Locale.US).format(start)
						+ " - " + new SimpleDateFormat("dd MMM", Locale.US).format(start + 2 * 86400000L)));
		// Nob Hill Inn takes at most 3 guests: no price, so no book-now row, but its info stays
		DetailActivity full = DetailScreen.open(hotel(DetailScreen.row(query, "Nob Hill Inn"), start));
		assertFalse(DetailScreen.texts(full).contains("BOOK NOW"));
		assertTrue(DetailScreen.texts(full).contains("Small Victorian inn near the cable car line."));
	}

	@Test
	public void fuelPricesWithTheirAge() throws Exception {
		String query = "/v2/search?" + NEAR + "&filter=n";
		// Gas station rows come from the search with filter=n; each price is read from the row
		// under FUEL PRICES.
		DetailActivity bayview = DetailScreen.open(fuel(DetailScreen.row(query, "Bayview Fuel")));
		assertEquals("$4.59", text(bayview, R.id.text_item_unleaded_fuel_price));
		assertEquals("$4.79", text(bayview, R.id.text_item_midgrade_fuel_price));
		assertEquals("$4.99", text(bayview, R.id.text_item_premium_fuel_price));
		assertEquals("$5.19", text(bayview, R.id.text_item_diesel_fuel_price));
		// The age of the prices is shown in hours here and in days for Sunset Petroleum.
		assertEquals("Updated 3 hours ago", text(bayview, R.id.text_item_updated));

		DetailActivity sunset = DetailScreen.open(fuel(DetailScreen.row(query, "Sunset Petroleum")));
		assertEquals("Updated 2 days ago", text(sunset, R.id.text_item_updated));
		DetailActivity mission = DetailScreen.open(fuel(DetailScreen.row(query, "Mission Gas and Go")));
		// With no diesel price the price text stays empty and its last-digit view is GONE.
		assertEquals("", text(mission, R.id.text_item_diesel_fuel_price));
		assertEquals(View.GONE, DetailScreen.rowWith(mission, "Diesel").findViewById(R.id.text_item_diesel_fuel_price_last_digit).getVisibility());
	}

	/** The extras of CategoryActivityHotel.openDetailsPage for a search of 2 nights from start. */
	private static Intent hotel(JSONObject row, long start) {
		// Both extras go in as strings: the night count, and the start as epoch milliseconds.
		Intent intent = DetailScreen.intent(row, "Hotels", "hotel");
		intent.putExtra("n_nights", "2");
		intent.putExtra("start_date", Long.toString(start));
		return intent;
	}

	/** CategoryActivityFuel.openDetailsPage passes the row and the category, no database. */
	private static Intent fuel(JSONObject row) {
		return DetailScreen.intent(row, "Gas stations", "gasstation");
	}

	/**
	 * Reads a text view by id from the fuel price row, the row directly below the FUEL PRICES
	 * label.
	 */
	private static String text(DetailActivity detail, int id) {
		return ((TextView) DetailScreen.rowAfter(detail, "FUEL PRICES", 1).findViewById(id)).getText().toString();
	}
}

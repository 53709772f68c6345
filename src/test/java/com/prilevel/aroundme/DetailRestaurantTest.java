/*
 * Robolectric tests of the detail screen for restaurant rows from the StubServer category search
 * around San Francisco. Each test builds the launch intent from a listed row, opens DetailActivity
 * through a Parcel and waits for the asynchronous answers. It then reads the merged list's texts
 * or taps rows and checks the intent the shadow activity records as started for result: its
 * request code and extras. Screens started that way (vendor list, tips) are built in turn from the
 * parceled intent, and their rows are read as well.
 */
package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.List;

import stubserver.StubServer;

/** J32 restaurant, J34 vendor lists, J35 review summary, J36 tips and photos. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class DetailRestaurantTest {

	/**
	 * First page of 8 restaurant rows around the point where setUp places the device; every test
	 * looks its restaurant up here by title.
	 */
	private static final String RESTAURANTS = "/v3/categorysearch/restaurant?lat=37.7749&lon=-122.4194&skip=0&limit=8";
	/**
	 * StubServer base URL from setUp; the absolute image, list and page URLs in the answers begin
	 * with it.
	 */
	private String base;

	@Before
	public void setUp() {
		// Runs before each test: fresh AppState, hosts pointed at StubServer, device located in
		// San Francisco by GPS, then StubServer.reset.
		base = DetailScreen.inSanFrancisco();
	}

	/**
	 * Opens the titled row and blocks up to 20 s until four section labels show, failing the test
	 * on timeout. A row without a menu field never shows MENU, so this helper only fits rows that
	 * have one; the taqueria case waits on FEEDBACK alone instead.
	 */
	private DetailActivity open(String title) throws Exception {
		DetailActivity detail = DetailScreen.open(DetailScreen.intent(DetailScreen.row(RESTAURANTS, title), "Restaurants", "restaurant"));
		// the menu, review, tips and detail answers have all arrived
		assertTrue(Settle.until(() -> {
			List<String> t = DetailScreen.texts(detail);
			return t.contains("MENU") && t.contains("YELP") && t.contains("FEEDBACK") && t.contains("PAYMENT METHODS");
		}, 20000));
		return detail;
	}

	@Test
	public void restaurantMenuHoursPhotosAndBooking() throws Exception {
		DetailActivity detail = open("Trattoria Nonna Rosa");
		List<String> texts = DetailScreen.texts(detail);
		// In the collected texts each day label is followed directly by its hours, so indexOf(day)
		// + 1 reads that day's hours.
		assertEquals("Closed", texts.get(texts.indexOf("Monday") + 1));
		assertEquals("17:00 - 22:00", texts.get(texts.indexOf("Tuesday") + 1));
		assertTrue(texts.contains("Closed December 24-26"));
		assertTrue(texts.contains("Classic Italian cooking. Recipes from Nonna Rosa's kitchen in Trastevere."));

		// The menu tap passes a Bundle under Menu holding the title and the menu as a JSON string,
		// whose first section's first entry is read back.
		DetailScreen.rowWith(detail, "MENU").performClick();
		IntentForResult menu = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(4, menu.requestCode);
		Bundle b = menu.intent.getBundleExtra("Menu");
		assertEquals("Trattoria Nonna Rosa", b.getString("title"));
		assertEquals("Antipasti", new JSONArray(b.getString("jsonMenu")).getJSONObject(0).getJSONArray("entries").getJSONObject(0).getString("title"));

		// The photo strip is the row directly below the PHOTOS label, hence an offset of 1.
		DetailScreen.rowAfter(detail, "PHOTOS", 1).performClick();
		IntentForResult gallery = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(11, gallery.requestCode);
		JSONArray photos = new JSONArray(gallery.intent.getBundleExtra("Photo").getString("ArrayListPhoto"));
		// the menu server's two photos first, then the place's three
		assertEquals(5, photos.length());
		// Index 0 is the menu server's first photo; index 2, right after its two, is the place's
		// first.
		assertEquals(base + "/img/sf-restaurant-1-dish-1.png", photos.getJSONObject(0).getString("url"));
		assertEquals(base + "/img/nonna-rosa-room.png", photos.getJSONObject(2).getString("url"));

		// Booking opens in-app with request code 5, the code the review page also uses, carrying
		// the booking URI, the title and Details as the back label.
		DetailScreen.rowWith(detail, "BOOK NOW").performClick();
		IntentForResult book = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(5, book.requestCode);
		assertEquals("http://mobile.opentable.com/opentable/?restId=48213&ref=REF_ID", book.intent.getStringExtra("uri"));
		assertEquals("Trattoria Nonna Rosa", book.intent.getStringExtra("title"));
		assertEquals("Details", book.intent.getStringExtra("back"));
	}

	@Test
	public void hoursFromTheMenuServerAndReviewsFoundBySearchWithoutAReviewId() throws Exception {
		// Hours here come from another source than the Italian row's, and this row has no booking
		// link, so no BOOK NOW row is drawn.
		DetailActivity detail = open("Golden Dragon Dim Sum");
		List<String> texts = DetailScreen.texts(detail);
		assertEquals("09:00 - 15:00", texts.get(texts.indexOf("Monday") + 1));
		assertEquals("Closed", texts.get(texts.indexOf("Tuesday") + 1));
		assertTrue(texts.contains("Open on Lunar New Year"));
		assertFalse(texts.contains("BOOK NOW"));
		assertTrue(texts.contains("867 reviews"));
		// The review search request is checked whole: title, coordinates, phone, PID and country,
		// with the phone's plus and spaces percent-encoded as %2B and %20.
		assertTrue(StubServer.requests().contains("/v2/search?term=Golden%20Dragon%20Dim%20Sum&lat=37.7947&lon=-122.406"
				+ "&phonearray=%2B1%20415-555-0202&PID=US-2002&country=US"));

		// no "menu" field: no menu server request and no menu row
		StubServer.reset();
		// Opened without the open helper, which would wait for MENU forever; FEEDBACK alone marks
		// this screen as loaded.
		DetailActivity taqueria = DetailScreen.open(DetailScreen.intent(DetailScreen.row(RESTAURANTS, "Mission Taqueria Verde"), "Restaurants", "restaurant"));
		assertTrue(Settle.until(() -> DetailScreen.texts(taqueria).contains("FEEDBACK"), 20000));
		assertFalse(DetailScreen.texts(taqueria).contains("MENU"));
		// The reset before this screen left only its own traffic in the log, so no /v4/restaurant
		// path shows the menu server was never asked.
		assertFalse(StubServer.requests().toString().contains("/v4/restaurant"));
	}

	@Test
	public void vendorListRowsOpenTheirListsFromTheListServer() throws Exception {
		DetailActivity detail = open("Trattoria Nonna Rosa");
		// The eight texts from STAFF on alternate between a group label and the description of
		// that group's first list.
		List<String> texts = DetailScreen.texts(detail);
		// grouped by type, each group under the description of its first list
		assertEquals(List.of("STAFF", "Our kitchen team", "EVENTS", "Cooking classes", "MENUS", "Dinner menu", "PRODUCTS", "Take-home pantry"),
				texts.subList(texts.indexOf("STAFF"), texts.indexOf("STAFF") + 8));

		// A list row starts VendorList with request code 16, a remote URL built from the vendor id
		// and list id, the list type, and the restaurant title as the back label.
		DetailScreen.rowWith(detail, "Dinner menu").performClick();
		IntentForResult open = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(16, open.requestCode);
		assertEquals(base + "/getlist?yextId=yx-201&listId=menu#", open.intent.getStringExtra("remoteUrl"));
		assertEquals("MENU", open.intent.getStringExtra("type"));
		assertEquals("Trattoria Nonna Rosa", open.intent.getStringExtra("back"));
		// Building the list screen from that intent checks that the list server's items and the
		// list title actually arrive.
		assertTrue(vendorList(open.intent).containsAll(List.of("Dinner menu", "Cacio e pepe", "Chianti Classico")));

		DetailScreen.rowWith(detail, "Our kitchen team").performClick();
		assertTrue(vendorList(shadowOf(detail).getNextStartedActivityForResult().intent).containsAll(List.of("Rosa Bellini", "Founder and head chef")));
	}

	/**
	 * Builds VendorList from the parceled intent and waits up to 20 s for at least one row. It
	 * returns every row's texts plus the screen title, so one containsAll can check both.
	 */
	private static List<String> vendorList(Intent intent) {
		VendorList screen = Robolectric.buildActivity(VendorList.class, DetailScreen.parceled(intent)).setup().get();
		ListView list = screen.getListView();
		assertTrue(Settle.until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0, 20000));
		List<String> texts = DetailScreen.texts(list);
		texts.add(((android.widget.TextView) screen.findViewById(R.id.main_title)).getText().toString());
		return texts;
	}

	@Test
	public void reviewSummaryOpensItsPage() throws Exception {
		// Registers an app for http VIEW intents; without it the review tap would start nothing.
		DetailScreen.install(Intent.ACTION_VIEW, "http");
		DetailActivity detail = open("Trattoria Nonna Rosa");
		// With a review id the screen looks the review up by id and PID rather than searching.
		assertTrue(StubServer.requests().contains("/v1/lookup?id=trattoria-nonna-rosa-sf&PID=US-2001"));
		assertTrue(DetailScreen.texts(detail).containsAll(List.of("1288 reviews", "Handmade pasta like in Rome. Book ahead!")));
		DetailScreen.rowWith(detail, "1288 reviews").performClick();
		IntentForResult page = shadowOf(detail).getNextStartedActivityForResult();
		// The review page opens as a VIEW intent whose data is the page URL under the StubServer
		// base.
		assertEquals(5, page.requestCode);
		assertEquals(base + "/web/review-trattoria-nonna-rosa-sf", page.intent.getDataString());
	}

	@Test
	public void reviewSearchSendsATitleWithAnAmpersandWhole() throws Exception {
		// The title is changed to contain an ampersand, which the search term must carry as %26; a
		// bare & would split Tea off into a separate query parameter.
		JSONObject row = DetailScreen.row(RESTAURANTS, "Golden Dragon Dim Sum").put("titleNoFormatting", "Dim Sum & Tea");
		DetailScreen.open(DetailScreen.intent(row, "Restaurants", "restaurant"));
		// Only the outgoing request is checked, so the test waits for it in the log and not for
		// the screen.
		assertTrue(Settle.until(() -> StubServer.requests().toString().contains("/v2/search?term=Dim%20Sum%20%26%20Tea&lat="), 20000));
	}

	@Test
	public void tipsAndTheirPhotosOpenTheirScreens() throws Exception {
		DetailActivity detail = open("Trattoria Nonna Rosa");
		// The tips footer text arrives after the four labels open waits on, so it gets its own
		// wait.
		assertTrue(Settle.until(() -> DetailScreen.texts(detail).contains("All tips and photos"), 20000));
		// A tip tap starts FourSquareTips with request code 12; built from the parceled intent, it
		// takes the place as its title and lists three tips.
		DetailScreen.rowWith(detail, "The cacio e pepe is worth the wait.").performClick();
		IntentForResult tips = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(12, tips.requestCode);
		FourSquareTips screen = Robolectric.buildActivity(FourSquareTips.class, DetailScreen.parceled(tips.intent)).setup().get();
		assertEquals("Trattoria Nonna Rosa", screen.getTitle().toString());
		assertEquals(3, ((ListView) screen.findViewById(R.id.foursquare_list)).getAdapter().getCount());

		// The tip's photo strip sits two rows below the row containing the tip text.
		DetailScreen.rowAfter(detail, "worth the wait", 2).performClick();
		IntentForResult gallery = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(PhotoGallery.class.getName(), gallery.intent.getComponent().getClassName());
		JSONArray photos = new JSONArray(gallery.intent.getBundleExtra("Photo").getString("ArrayListPhoto"));
		assertEquals(4, photos.length());
		assertEquals(base + "/img/sf-restaurant-1-tip-1.png", photos.getJSONObject(0).getString("url"));
	}
}

/*
 * Covers the feedback rows on a place's detail page. For US places from the stub server, a claim
 * row opens a claim screen and then its web page. Their problem report offers three reasons in a
 * dialog and sends the chosen code. Berlin places open an edit page whose URI carries the
 * listing's fields URL-encoded. The last test builds the feedback section directly on a
 * MergeAdapter, to check that a later update removes its rows and notifies observers.
 */
package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.DataSetObserver;
import android.net.Uri;
import android.widget.TextView;

import com.prilevel.cwacmergeadapter.MergeAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import stubserver.StubServer;

/** J37: claim the business, report a problem, edit the listing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class DetailFeedbackTest {

	/**
	 * Paths of the first restaurant page in each city; rows are looked up by name in what the stub
	 * server returns for them.
	 */
	private static final String SF = "/v3/categorysearch/restaurant?lat=37.7749&lon=-122.4194&skip=0&limit=8";
	private static final String BERLIN = "/v3/categorysearch/restaurant?lat=52.52&lon=13.405&skip=0&limit=8";
	private String base;

	@Before
	public void setUp() {
		// Places the device in San Francisco and keeps the stub server's base URL; the Berlin
		// tests move the device with locate.
		base = DetailScreen.inSanFrancisco();
	}

	@Test
	public void claimRowOpensScootClaimAndItsPage() throws Exception {
		DetailActivity detail = DetailScreen.open(DetailScreen.intent(DetailScreen.row(SF, "Mission Taqueria Verde"), "Restaurants", "restaurant"));
		assertTrue(Settle.until(() -> DetailScreen.texts(detail).contains("Is this your Business? Claim it now."), 20000));
		DetailScreen.rowWith(detail, "Claim it now").performClick();
		IntentForResult claim = shadowOf(detail).getNextStartedActivityForResult();
		// The claim screen is started for a result with request code 3.
		assertEquals(3, claim.requestCode);
		// 90210 is the listing's advert id taken from the row; the getter returns 0 if the extra
		// is missing.
		assertEquals(90210L, claim.intent.getLongExtra("scootAdvertId", 0));
		ScootClaim screen = Robolectric.buildActivity(ScootClaim.class, DetailScreen.parceled(claim.intent)).setup().get();
		assertEquals("Is Mission Taqueria Verde your business? Claim listing 90210 to manage its details.",
				((TextView) screen.findViewById(R.id.claim_text)).getText().toString());
		screen.findViewById(R.id.claim_button).performClick();
		String page = shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("uri");
		// Only the prefix is checked, because the amii value that follows depends on the install.
		assertTrue(page, page.startsWith(base + "/claim?scootAdvertId=90210&amii="));
	}

	@Test
	public void reportAProblemSendsTheChosenCodeAndThanks() throws Exception {
		DetailActivity detail = DetailScreen.open(DetailScreen.intent(DetailScreen.row(SF, "Trattoria Nonna Rosa"), "Restaurants", "restaurant"));
		DetailScreen.rowWith(detail, "Report a problem with this place").performClick();
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists three reasons.
		assertEquals(3, choices.getListView().getAdapter().getCount());
		// "The phone number is wrong" is sent as code 2
		shadowOf(choices).clickOnItem(1);
		assertEquals("Thank you for your feedback.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Waits for the stub server to count one report for the place's PID.
		assertTrue(Settle.until(() -> StubServer.feedbackCount("US-2001") == 1, 20000));
		assertEquals(List.of("2"), StubServer.feedbackCodes("US-2001"));
		// The request carries the install's uiid, the place's pid and the chosen code.
		assertTrue(StubServer.requests().contains("/v2/sendfeedback?uiid=" + AroundMeApplication.getInstance().getAmui() + "&pid=US-2001&fbk_code=2"));
	}

	@Test
	public void webReportPlacesOpenTheEditPageInstead() throws Exception {
		DetailScreen.locate(52.52, 13.405, "DE", false);
		DetailActivity detail = DetailScreen.open(DetailScreen.intent(DetailScreen.row(BERLIN, "Gasthaus Zur Linde"), "Restaurants", "restaurant"));
		DetailScreen.rowWith(detail, "Report a problem with this place").performClick();
		IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(5, edit.requestCode);
		assertEquals("Edit this place", edit.intent.getStringExtra("title"));
		assertEquals("Details", edit.intent.getStringExtra("back"));
		String uri = edit.intent.getStringExtra("uri");
		// Each field is percent-encoded: a space becomes %20, ß its UTF-8 bytes %C3%9F, @ %40 and
		// + %2B. The homepage is encoded as a whole with Uri.encode, so its own slashes and colon
		// are escaped too.
		assertTrue(uri, uri.startsWith(base + "/edit_venue?lat=52.518&lon=13.4&country=DE&entryid=DE-6001&tradeid=600"
				+ "&company=Gasthaus%20Zur%20Linde&category=Restaurants&zip=10178&city=Berlin&street=Spandauer%20Stra%C3%9Fe%203"
				+ "&owner=true&homepage=" + Uri.encode(base + "/web/de-restaurant-1") + "&email=tisch%40zurlinde.example"
				+ "&phone_number=%2B49%2030%205550201&amii="));
		// Places with a web report get no feedback request.
		assertEquals(0, StubServer.feedbackCount("DE-6001"));
	}

	@Test
	public void editPageKeepsAnAmpersandInTheName() throws Exception {
		DetailScreen.locate(52.52, 13.405, "DE", false);
		// put returns the same JSONObject, so the row now carries a name with an ampersand.
		JSONObject row = DetailScreen.row(BERLIN, "Gasthaus Zur Linde").put("titleNoFormatting", "Zur Linde & Sohn");
		DetailActivity detail = DetailScreen.open(DetailScreen.intent(row, "Restaurants", "restaurant"));
		DetailScreen.rowWith(detail, "Report a problem with this place").performClick();
		Uri edit = Uri.parse(shadowOf(detail).getNextStartedActivityForResult().intent.getStringExtra("uri"));
		assertEquals("Zur Linde & Sohn", edit.getQueryParameter("company"));
		// The category still parses, so the encoded ampersand did not cut the query short.
		assertEquals("Restaurants", edit.getQueryParameter("category"));
	}

	@Test
	public void reportRowLeavesTheListWhenARefreshBringsAnotherWebReport() throws Exception {
		JSONObject row = DetailScreen.row(SF, "Trattoria Nonna Rosa");
		// A bare activity only supplies a context and a layout inflater.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		MergeAdapter rows = new MergeAdapter();
		DetailPageFeedback feedback = new DetailPageFeedback(screen, row, rows, screen.getLayoutInflater(), 37.8, -122.41, "US");
		// The feedback section adds two rows to the adapter as soon as it is built.
		assertEquals(2, rows.getCount());
		// A one-element array lets the anonymous observer change the count.
		int[] changes = { 0 };
		rows.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		// Updating with webReport "2" empties the adapter of the section's rows.
		feedback.updateClaim(row.put("webReport", "2"));
		assertEquals(0, rows.getCount());
		// At least one change notification must reach the observer, so a list showing the adapter
		// would redraw.
		assertTrue(changes[0] > 0);
	}
}

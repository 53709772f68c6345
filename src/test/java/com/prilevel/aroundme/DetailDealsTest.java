/*
 * Tests the deals section of the detail page in two markets. A US deal row from the stub server
 * shows its HTML highlights as plain text and opens the deal's web page. A German offer, reached
 * through the offers list, opens its coupon screen only when the device is close to the business
 * and its position comes from the device. The stub server's trace counters record each redeem and
 * each refusal. Consts.tracePref is a static switch that the coupon tests turn on and tearDown
 * turns off, so it does not carry into later tests.
 */
package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.prilevel.aroundme.database.DatabaseDeals;
import com.prilevel.aroundme.host.Host;
import com.prilevel.consts.Consts;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

/** J33: the US deal section and its page; the German offer's coupon and its refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class DetailDealsTest {

	/**
	 * Base URL of the stub server, as returned by pointAtStubServer; expected page URIs are built
	 * from it.
	 */
	private String base;

	@Before
	public void setUp() {
		AppState.reset();
		base = Host.pointAtStubServer(RuntimeEnvironment.getApplication());
		StubServer.reset();
	}

	@After
	public void tearDown() {
		// A static flag outlives the test in the same JVM, so it is cleared after each one.
		Consts.tracePref = false;
	}

	@Test
	public void usDealSectionOpensTheDealPage() throws Exception {
		// The last argument false places the device by its own position; the refusal test passes
		// true for a position set by hand.
		DetailScreen.locate(37.7749, -122.4194, "US", false);
		// Takes the raw JSON of the named row from what the stub server returns for that search
		// path.
		JSONObject row = DetailScreen.row("/v1/search?lat=37.7749&lon=-122.4194&skip=0", "Harbor Kayak Tours");
		DetailActivity detail = DetailScreen.open(DetailScreen.intent(row, "Deals", "deals"));
		assertTrue(Settle.until(() -> DetailScreen.texts(detail).contains("DEALS"), 20000));
		// highlightsHtml is shown as the text its markup stands for
		TextView highlights = DetailScreen.rowAfter(detail, "DEALS", 1).findViewById(R.id.detail_item_contents);
		String shown = highlights.getText().toString();
		assertTrue(shown, shown.startsWith("Guided tour under the Bay Bridge\n") && shown.contains("All gear included") && !shown.contains("<"));
		DetailScreen.rowAfter(detail, "DEALS", 1).performClick();
		IntentForResult page = shadowOf(detail).getNextStartedActivityForResult();
		// The deal's web page is started with request code 5, which the edit page in the feedback
		// tests also uses.
		assertEquals(5, page.requestCode);
		// The page URI is the stub server's base followed by the deal's own web path.
		assertEquals(base + "/web/deal-d01", page.intent.getStringExtra("uri"));
		assertEquals("Deals", page.intent.getStringExtra("title"));
		assertEquals("Harbor Kayak Tours", page.intent.getStringExtra("back"));

		// no phone to save, and no PID to report a problem with
		detail.findViewById(R.id.favorite_btn).performClick();
		assertEquals("There is nothing to save for this place.", ShadowToast.getTextOfLatestToast());
		// No FEEDBACK section appears, because this deal carries no PID.
		assertFalse(DetailScreen.texts(detail).contains("FEEDBACK"));
	}

	@Test
	public void offerCouponRedeemsNearTheBusiness() throws Exception {
		Consts.tracePref = true;
		// 52.518, 13.4 is the business's own position, the same point its edit URI carries, so
		// this redeem is in range.
		DetailScreen.locate(52.518, 13.4, "DE", false);
		DetailActivity detail = DetailScreen.open(offerTap());
		List<String> texts = DetailScreen.texts(detail);
		assertTrue(texts.toString(), texts.containsAll(List.of("DEALS", "15.00% off", "15 % Rabatt auf alle Hauptgerichte")));
		DetailScreen.rowWith(detail, "15.00% off").performClick();
		IntentForResult coupon = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(14, coupon.requestCode);
		// The intent goes through a Parcel so the screen gets its extras as the system would hand
		// them over.
		DealsActiveActivity screen = Robolectric.buildActivity(DealsActiveActivity.class, DetailScreen.parceled(coupon.intent)).setup().get();
		assertEquals("Gasthaus Zur Linde", ((TextView) screen.findViewById(R.id.main_title)).getText().toString());
		assertEquals("15.00% off", ((TextView) screen.findViewById(R.id.deal_title)).getText().toString());
		assertTrue(((TextView) screen.findViewById(R.id.deal_expire)).getText().toString().startsWith("This coupon expires on "));
		// Opening the coupon traces exactly one redeem for the offer and at least one detail view.
		assertTrue(Settle.until(() -> StubServer.traceCount("redeem", "T7001") == 1 && StubServer.traceCount("detail", "T7001") >= 1, 20000));
	}

	@Test
	public void offerCouponRefusedFarAwayOrWithAHandSetLocation() throws Exception {
		Consts.tracePref = true;
		// about 400 m from the business, which allows 200 m
		DetailScreen.locate(52.52, 13.405, "DE", false);
		// The same tap intent is reused for both refusals; each open builds a new detail screen
		// from it.
		Intent tap = offerTap();
		DetailActivity far = DetailScreen.open(tap);
		DetailScreen.rowWith(far, "15.00% off").performClick();
		assertEquals("You must be less than 200 meters away to redeem the coupon.", message());

		DetailScreen.locate(52.518, 13.4, "DE", true);
		DetailActivity byHand = DetailScreen.open(tap);
		DetailScreen.rowWith(byHand, "15.00% off").performClick();
		assertEquals("To redeem the coupon, your position must come from the device, not be set by hand.", message());
		// Neither refusal may start the coupon screen.
		assertEquals(null, shadowOf(far).getNextStartedActivity());
		assertEquals(null, shadowOf(byHand).getNextStartedActivity());
		// Each refusal is traced once as redeemfalse, making two, and no redeem is traced.
		assertTrue(Settle.until(() -> StubServer.traceCount("redeemfalse", "T7001") == 2, 20000));
		assertEquals(0, StubServer.traceCount("redeem", "T7001"));
	}

	/** The German offers screen as AroundMe starts it, and the tap on Gasthaus Zur Linde there. */
	private static Intent offerTap() {
		Bundle category = new Bundle();
		category.putString("category", "Deals");
		category.putString("query", "deals");
		Intent start = new Intent(RuntimeEnvironment.getApplication(), CategoryActivityDeals.class);
		start.putExtra("Category", category);
		start.putExtra("Database", new DatabaseDeals(52.52, 13.405, RuntimeEnvironment.getApplication()));
		// The offers screen is built straight from this intent, with no parcel round trip; setup
		// runs its query before the row is looked up.
		return DetailScreen.tap(Robolectric.buildActivity(CategoryActivityDeals.class, start).setup().get(), "Gasthaus Zur Linde");
	}

	private static String message() {
		// The refusal text is read from the most recent alert dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}
}

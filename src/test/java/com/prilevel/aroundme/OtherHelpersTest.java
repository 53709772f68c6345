/*
 * Robolectric tests that drive helper classes directly. banner builds a TelegateBanner, collects
 * its listener's answer and returns once one arrives; the tests read the banner view, click
 * through to the detail intent and check the failure answer. Other tests join two spinner
 * adapters, build the tips section into a MergeAdapter and follow its click, and hand a
 * connectivity broadcast to the forwarding receiver to check that it reaches a local receiver.
 */
package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidquery.AQuery;
import com.prilevel.aroundme.host.Host;
import com.prilevel.cwacmergeadapter.MergeAdapter;
import com.prilevel.cwacmergeadapter.MergeSpinnerAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.lorrara.networkreachability.receiver.ForwardLocalBroadcastReceiver;
import stubserver.StubServer;

/** J51: the public helpers nothing in the app calls yet, each called as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class OtherHelpersTest {

	@Before
	public void setUp() {
		AppState.reset();
		StubServer.reset();
		Host.pointAtStubServer(RuntimeEnvironment.getApplication());
	}

	/** A category screen in Berlin (its "Category" extra) asks for the banner of its category. */
	private static List<Object> banner(double lat, double lng, Activity activity) {
		// The list receives either the banner view or the word failed, so a test can tell the two
		// outcomes apart from its content.
		List<Object> answers = new ArrayList<>();
		TelegateBanner banner = new TelegateBanner(lat, lng, "restaurant", activity.getResources(), activity.getLayoutInflater(), activity);
		banner.setAdListener(new TelegateBanner.TelegateBannerListener() {
			public void onReceiveTelegateBanner(LinearLayout telegateBanner) {
				answers.add(telegateBanner);
			}

			public void onFailedToReceiveTelegateBanner() {
				answers.add("failed");
			}
		});
		banner.startDownloadBanner();
		// The download runs asynchronously, so the test waits until a listener call has landed.
		assertTrue(Settle.until(() -> !answers.isEmpty(), 20000));
		return answers;
	}

	@Test
	public void telegateBannerShowsTheNearestOfferAndOpensItsDetail() throws Exception {
		Bundle category = new Bundle();
		category.putString("category", "Restaurants");
		category.putString("query", "restaurant");
		// The activity carries the Category bundle, which is later passed on in the detail intent.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), Activity.class).putExtra("Category", category);
		Activity activity = Robolectric.buildActivity(Activity.class, start).setup().get();

		LinearLayout view = (LinearLayout) banner(52.52, 13.405, activity).get(0);
		// The first request must hold the coordinates and the category; the amii value after them
		// is not checked.
		assertTrue(StubServer.requests().get(0).startsWith("/v2/resultlist?lat=52.52&lon=13.405&category=restaurant&amii="));
		assertEquals("15.00% off | 15 % Rabatt auf alle Hauptgerichte | Gasthaus Zur Linde | Spandauer Straße 3, Berlin",
				OtherUi.text(view));
		view.performClick();
		ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
		// The detail screen is started for a result with request code 2.
		assertEquals(2, detail.requestCode);
		assertEquals(DetailActivity.class.getName(), detail.intent.getComponent().getClassName());
		// The Details extra is the offer's JSON, whose telegate block names the offer.
		assertEquals("T7001", new JSONObject(detail.intent.getStringExtra("Details")).getJSONObject("telegate").getString("offerId"));
		assertEquals("Restaurants", detail.intent.getBundleExtra("category").getString("category"));

		// Outside the served countries (Paris answers HTTP 423) no banner is given.
		assertEquals("[failed]", banner(48.8566, 2.3522, activity).toString());
	}

	@Test
	public void telegateBannerOfAPlaceWithoutAnOfferFails() {
		// No offer near San Francisco: the server answers the nearest restaurant, without one.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals("[failed]", banner(37.7749, -122.4194, activity).toString());
	}

	@Test
	public void mergeSpinnerAdapterJoinsTheDropDownsOfItsPieces() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Three items followed by two: positions 0 to 2 come from the first adapter and positions
		// 3 and 4 from the second.
		MergeSpinnerAdapter merged = new MergeSpinnerAdapter();
		merged.addAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, Arrays.asList("Unleaded", "Midgrade", "Premium")));
		merged.addAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, Arrays.asList("Diesel", "Electric")));
		Spinner spinner = new Spinner(activity);
		spinner.setAdapter(merged);
		assertEquals(5, spinner.getCount());
		// Position 3 is the first item of the second adapter, which is Diesel.
		assertEquals("Diesel", ((TextView) merged.getDropDownView(3, null, spinner)).getText().toString());
		assertEquals("Premium", ((TextView) merged.getDropDownView(2, null, spinner)).getText().toString());
		// Position 5 is past the end of both pieces and gives null rather than an exception.
		assertNull(merged.getDropDownView(5, null, spinner));
		try {
			// Adding a plain view is refused with a RuntimeException carrying the message checked
			// below.
			merged.addView(new View(activity));
			fail();
		} catch (RuntimeException e) {
			assertEquals("Not supported with MergeSpinnerAdapter", e.getMessage());
		}
	}

	@Test
	public void googlePlusSectionShowsTheFirstTipAndOpensAllTips() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The tips reply for the restaurant, used to build the details item the way the detail
		// page receives it.
		JSONObject tips = OtherUi.get("/v2/match_get_tips_and_reviews/Trattoria%20Nonna%20Rosa?lat=37.7749&lon=-122.4194&PID=US-2001")
				.getJSONObject("result");
		JSONObject item = new JSONObject().put("titleNoFormatting", "Trattoria Nonna Rosa").put("tips", tips.getJSONArray("tips"));
		MergeAdapter adapter = new MergeAdapter();
		// The constructor alone adds its rows to the adapter, so no reference to the section is
		// kept.
		new DetailPageGogolePlus(activity, item, adapter, activity.getLayoutInflater(), new AQuery(activity));
		ListView list = new ListView(activity);
		list.setAdapter(adapter);

		// The adapter holds two rows: the TIPS title and the first tip.
		assertEquals(2, adapter.getCount());
		assertEquals("TIPS", OtherUi.texts(list).get(0));
		View tip = OtherUi.row(list, "The cacio e pepe is worth the wait.");
		assertTrue(OtherUi.text(tip).endsWith(" by Priya S."));
		tip.performClick();
		ShadowActivity.IntentForResult all = shadowOf(activity).getNextStartedActivityForResult();
		// The tip opens FourSquareTips for a result with code 12, passing the title and the full
		// tips array as JSON text.
		assertEquals(12, all.requestCode);
		assertEquals(FourSquareTips.class.getName(), all.intent.getComponent().getClassName());
		Bundle extras = all.intent.getBundleExtra("Foursquare_Tips");
		assertEquals("Trattoria Nonna Rosa", extras.getString("title"));
		assertEquals(tips.getJSONArray("tips").toString(), extras.getString("ArrayListTips"));
	}

	@Test
	public void forwardReceiverRelaysTheBroadcastToLocalReceivers() {
		Context app = RuntimeEnvironment.getApplication();
		List<Intent> heard = new ArrayList<>();
		BroadcastReceiver local = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		};
		// The local receiver listens for the same action that the system broadcast carries.
		LocalBroadcastManager.getInstance(app).registerReceiver(local, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		// As delivered to the receiver: addressed to its component.
		Intent system = new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("noConnectivity", true)
				.setClass(app, ForwardLocalBroadcastReceiver.class);
		// onReceive is called directly, and the main looper then runs so the local broadcast is
		// delivered.
		new ForwardLocalBroadcastReceiver().onReceive(app, system);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, heard.size());
		assertTrue(heard.get(0).getBooleanExtra("noConnectivity", false));
		// Unregistered so the receiver does not outlive this test in the LocalBroadcastManager
		// instance.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(local);
	}
}

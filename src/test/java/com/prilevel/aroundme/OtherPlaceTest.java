/*
 * Robolectric tests of the menu, tips and add-place screens, all run in en-US with the device
 * placed in San Francisco. The menu and tips screens are started with extras built from stub
 * server replies, the way the detail pages pass them. send fills in and submits the add-place
 * form, and answer waits past the progress dialog for the result dialog. The first add-place test
 * then searches through DatabaseGeneral to show that the stub kept the new place.
 */
package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilevel.aroundme.database.DatabaseGeneral;
import com.prilevel.aroundme.database.DatabaseInterface;
import com.prilevel.aroundme.host.Host;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.StubServer;

/** J43 Menu, J44 FourSquareTips, J45 GooglePlaceAddActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class OtherPlaceTest {

	private static final String NONNA = "Trattoria Nonna Rosa";

	@Before
	public void setUp() {
		AppState.reset();
		StubServer.reset();
		Host.pointAtStubServer(RuntimeEnvironment.getApplication());
		LocationInfo.getLocationInfo().setLocation(Host.placeDevice(37.7749, -122.4194, "San Francisco", "US"));
	}

	@Test
	public void menuShowsSectionsItemsPricesAndAttribution() throws Exception {
		// DetailPageRestaurant's menu row: the place's title and its /v4/restaurant restaurantMenu.
		JSONArray menu = OtherUi.get("/v4/restaurant?country=US&PID=US-2001").getJSONArray("result").getJSONObject(0)
				.getJSONArray("restaurantMenu");
		// Menu reads its title and its menu JSON text from a bundle under the Menu extra.
		Bundle extras = new Bundle();
		extras.putString("title", NONNA);
		extras.putString("jsonMenu", menu.toString());
		Intent start = new Intent(RuntimeEnvironment.getApplication(), Menu.class).putExtra("Menu", extras);
		Menu activity = Robolectric.buildActivity(Menu.class, start).setup().get();

		assertEquals("Menu", ((TextView) activity.findViewById(R.id.main_title)).getText().toString());
		assertEquals(NONNA, ((TextView) activity.findViewById(R.id.backButton)).getText().toString());
		ListView list = activity.getListView();
		// Sections show their name and note, and dishes show their name, description and price.
		// Gnocchi al pesto has no description and so has two parts, and Dolci has no note.
		assertEquals("[Antipasti | To share, Burrata | Heirloom tomatoes, basil oil | $14.00, Arancini | Saffron rice, mozzarella | $11.50,"
				+ " Primi | Pasta made fresh every day, Cacio e pepe | Tonnarelli, pecorino, black pepper | $19.00,"
				+ " Lasagna della nonna | Beef ragù, béchamel | $22.00, Gnocchi al pesto | $18.00, Dolci,"
				+ " Tiramisù | Mascarpone, espresso | $9.00, Panna cotta | Seasonal berries | $8.50, Prices and availability may change.]",
				OtherUi.texts(list).toString());
		OtherUi.row(list, "Prices and availability").performClick();
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// The attribution row opens the partner link as a view intent on the stub server's
		// address.
		assertEquals(StubServer.start() + "/web/menu-partner-sf-restaurant-1", link.getDataString());
	}

	@Test
	public void reusedMenuRowOfADishWithoutPriceShowsNoPrice() throws Exception {
		JSONArray menu = OtherUi.get("/v4/restaurant?country=US&PID=US-2001").getJSONArray("result").getJSONObject(0)
				.getJSONArray("restaurantMenu");
		// Removes the price of the entry that is shown as Arancini.
		menu.getJSONObject(0).getJSONArray("entries").getJSONObject(2).remove("prices");
		Bundle extras = new Bundle();
		extras.putString("title", NONNA);
		extras.putString("jsonMenu", menu.toString());
		Intent start = new Intent(RuntimeEnvironment.getApplication(), Menu.class).putExtra("Menu", extras);
		ListView list = Robolectric.buildActivity(Menu.class, start).setup().get().getListView();
		// The Burrata row is handed back for the Arancini, as a scrolling list does.
		View burrata = list.getAdapter().getView(1, null, list);
		// Reusing the Burrata row as the convertView must not keep its $14.00, so the Arancini row
		// shows no price part.
		assertEquals("Arancini | Saffron rice, mozzarella", OtherUi.text(list.getAdapter().getView(2, burrata, list)));
	}

	@Test
	public void tipsListShowsEveryTip() throws Exception {
		JSONArray tips = OtherUi.get("/v2/match_get_tips_and_reviews/Trattoria%20Nonna%20Rosa?lat=37.7749&lon=-122.4194&PID=US-2001")
				.getJSONObject("result").getJSONArray("tips");
		// As DetailPageFoursqare and DetailPageGogolePlus put them.
		Bundle extras = new Bundle();
		// The tips go in as a Serializable String, the way the detail pages put them, and
		// FourSquareTips must read them in that form.
		extras.putSerializable("ArrayListTips", tips.toString());
		extras.putString("title", NONNA);
		Intent start = new Intent(RuntimeEnvironment.getApplication(), FourSquareTips.class).putExtra("Foursquare_Tips", extras);
		FourSquareTips activity = Robolectric.buildActivity(FourSquareTips.class, start).setup().get();

		assertEquals(NONNA, activity.getTitle().toString());
		assertEquals("Details", ((TextView) activity.findViewById(R.id.backButton)).getText().toString());
		List<String> rows = OtherUi.texts(activity.findViewById(R.id.foursquare_list));
		assertEquals(3, rows.size());
		// Each row shows the tip, then " | ", the date and time in en-US short form, and " by "
		// with the author. The "." between the minutes and AM/PM accepts any separator character.
		assertTrue(rows.get(0), rows.get(0).matches("The cacio e pepe is worth the wait\\. \\| \\d+/\\d+/\\d+ \\d+:\\d+.[AP]M by Priya S\\."));
		assertTrue(rows.get(2), rows.get(2).matches("Cash tips are shared with the kitchen\\. \\| .* by Rosa B\\."));
	}

	private static GooglePlaceAddActivity send(String name, int type) {
		GooglePlaceAddActivity activity = Robolectric.buildActivity(GooglePlaceAddActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.edittxt_google_place_name)).setText(name);
		((Spinner) activity.findViewById(R.id.spinner_google_place_type)).setSelection(type);
		// Presses send after the name is filled in and the type is picked by spinner position;
		// position 2 is sent as types=cafe.
		activity.findViewById(R.id.btn_google_place_send).performClick();
		return activity;
	}

	private static AlertDialog answer() {
		// The progress dialog comes first; the answer's dialog follows it.
		assertTrue(Settle.until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 20000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void addedPlaceIsFoundByALaterSearch() {
		GooglePlaceAddActivity activity = send("Golden Gate Noodle Bar", 2);
		AlertDialog dialog = answer();
		assertEquals("The place was added.", shadowOf(dialog).getMessage().toString());
		// The name is URL-encoded in the query, together with the device's location and an
		// accuracy of 10.0.
		assertEquals("[/v1/addplace?lat=37.7749&lon=-122.4194&name=Golden%20Gate%20Noodle%20Bar&accuracy=10.0&language=en&types=cafe]",
				StubServer.requests().toString());
		// The first dialog shown, the progress dialog, must be closed once the answer arrives.
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Settle.run(100);
		// Confirming success closes the form.
		assertTrue(activity.isFinishing());

		// Searches for noodle near the same point; databaseUpdated marks when the results are in.
		DatabaseGeneral search = new DatabaseGeneral(37.7749, -122.4194, "noodle", activity, true);
		boolean[] updated = { false };
		search.setDatabaseListener(new DatabaseInterface() {
			public void beginQuery() {
			}

			public void databaseUpdated() {
				updated[0] = true;
			}

			public void databaseQueryError() {
			}
		});
		search.query();
		assertTrue(Settle.until(() -> updated[0], 20000));
		// The added place comes back first in the results.
		assertEquals("Golden Gate Noodle Bar", search.getDatabase().optJSONObject(0).optString("titleNoFormatting"));
	}

	@Test
	public void emptyNameSendsNothingAndServerFailureLetsTheUserRetry() {
		GooglePlaceAddActivity activity = send("", 0);
		Settle.run(300);
		// An empty name stops before any dialog opens or any request is sent.
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(StubServer.requests().isEmpty());

		// The next request fails with 500, so the error dialog appears, and confirming it leaves
		// the form open for a retry.
		StubServer.failNext(500);
		((EditText) activity.findViewById(R.id.edittxt_google_place_name)).setText("Golden Gate Noodle Bar");
		activity.findViewById(R.id.btn_google_place_send).performClick();
		AlertDialog dialog = answer();
		assertEquals("The place could not be added. Please try again later.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Settle.run(100);
		assertFalse(activity.isFinishing());
		// The failed add stored nothing.
		assertTrue(StubServer.addedPlaces().isEmpty());
	}

	@Test
	public void nameWithAnAmpersandIsSentWhole() {
		send("Fish & Chips", 2);
		assertEquals("The place was added.", shadowOf(answer()).getMessage().toString());
		// The stored title keeps the ampersand, so it was encoded rather than read as a query
		// separator.
		assertEquals("Fish & Chips", StubServer.addedPlaces().get(0).optString("titleNoFormatting"));
	}

	@Test
	public void refusedAuthenticationShowsTheErrorDialog() {
		// Volley tries a refused request once more, so both tries are refused.
		StubServer.failNext(401, 2);
		send("Golden Gate Noodle Bar", 2);
		assertEquals("The place could not be added. Please try again later.", shadowOf(answer()).getMessage().toString());
	}
}

/*
 * Robolectric tests of the main screen's first start. Before each test the app state is reset, the
 * network is pointed at the stub server and the device is placed in San Francisco; the test then
 * builds AroundMe and checks the category list and the preferences written on start. The locale
 * qualifier of each test picks the default distance units. Building the activity twice in one test
 * shows the run count going up by one per start.
 */
package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prilevel.aroundme.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** J1: the app starts, lists the categories and keeps its first-run settings. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenStartTest {

	@Before
	public void setUp() {
		// Starting from the reset state is what lets the run counts below come out as exactly 1
		// and then 2.
		AppState.reset();
		Host.pointAtStubServer(RuntimeEnvironment.getApplication());
		Host.placeDevice(37.7749, -122.4194, "San Francisco", "US");
	}

	@Test
	@Config(qualifiers = "en-rUS")
	public void startListsCategoriesSortedAndWritesFirstRunDefaults() {
		AroundMe activity = Robolectric.buildActivity(AroundMe.class).setup().get();
		Settle.run(200);

		ListAdapter adapter = ((ListView) activity.findViewById(R.id.main_list)).getAdapter();
		List<String> labels = new ArrayList<>();
		List<String> queries = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Bundle row = (Bundle) adapter.getItem(i);
			labels.add(row.getString("category"));
			queries.add(row.getString("query"));
		}
		// The list must hold 17 rows that are already in alphabetical order; sorting a copy and
		// comparing it catches any row out of place.
		assertEquals(17, labels.size());
		List<String> sorted = new ArrayList<>(labels);
		java.util.Collections.sort(sorted);
		assertEquals(sorted, labels);
		assertTrue(queries.contains("deals"));

		// Each row shows its label and its icon, tinted with the palette colour of its position.
		View row = adapter.getView(12, null, (ListView) activity.findViewById(R.id.main_list));
		assertEquals(labels.get(12), ((TextView) row.findViewById(R.id.text)).getText().toString());
		ImageView icon = row.findViewById(R.id.icon);
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		// The filters compare equal only when both the colour and the SRC_ATOP mode match, so row
		// 12 pins down one palette entry.
		assertEquals(new PorterDuffColorFilter(Color.rgb(87, 112, 196), PorterDuff.Mode.SRC_ATOP), icon.getColorFilter());

		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Under en-US the first start writes miles; the de-DE test below expects km.
		assertEquals("mi", prefs.getString(activity.getString(R.string.pref_UpdateUnits_key), null));
		assertEquals(1L, prefs.getLong(activity.getString(R.string.pref_RunsCount_key), 0));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void elsewhereTheUnitsAreKilometresAndEveryStartCounts() {
		// The first activity goes through its whole lifecycle, so the second build is the second
		// start and the run count becomes 2.
		Robolectric.buildActivity(AroundMe.class).setup().pause().stop().destroy();
		AroundMe activity = Robolectric.buildActivity(AroundMe.class).setup().get();
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("km", prefs.getString(activity.getString(R.string.pref_UpdateUnits_key), null));
		assertEquals(2L, prefs.getLong(activity.getString(R.string.pref_RunsCount_key), 0));
	}
}

package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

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

/** J1: the app starts and lists the categories. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenStartTest {

	@Before
	public void setUp() {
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
		assertEquals(17, labels.size());
		List<String> sorted = new ArrayList<>(labels);
		java.util.Collections.sort(sorted);
		assertEquals(sorted, labels);
		assertTrue(queries.contains("deals"));

		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("mi", prefs.getString(activity.getString(R.string.pref_UpdateUnits_key), null));
		assertEquals(1L, prefs.getLong(activity.getString(R.string.pref_RunsCount_key), 0));
	}
}

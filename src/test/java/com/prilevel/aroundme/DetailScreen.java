package com.prilevel.aroundme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Parcel;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prilevel.aroundme.database.DatabaseDetails;
import com.prilevel.aroundme.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * The detail screen as its callers open it, and what its list shows, for the Detail*Test classes.
 */
final class DetailScreen {

	private DetailScreen() {
	}

	/** The row titled title in the list reply of the stand-in server to pathAndQuery. */
	static JSONObject row(String pathAndQuery, String title) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(StubServer.start() + pathAndQuery).openConnection();
		try (InputStream in = c.getInputStream()) {
			JSONArray rows = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("result");
			for (int i = 0; i < rows.length(); i++) {
				if (title.equals(rows.getJSONObject(i).optString("titleNoFormatting"))) return rows.getJSONObject(i);
			}
		}
		throw new AssertionError(title + " not in " + pathAndQuery);
	}

	/** Taps the row titled title in a category screen's list; returns the intent the tap starts. */
	static Intent tap(Activity screen, String title) {
		ListView rows = screen.findViewById(R.id.category_list);
		int[] at = { -1 };
		boolean found = Settle.until(() -> {
			for (int i = 0; i < rows.getAdapter().getCount(); i++) {
				Object row = rows.getAdapter().getItem(i);
				if (row instanceof JSONObject && title.equals(((JSONObject) row).optString("titleNoFormatting"))) at[0] = i;
			}
			return at[0] >= 0;
		}, 20000);
		if (!found) throw new AssertionError(title + " not listed");
		rows.performItemClick(rows.getAdapter().getView(at[0], null, rows), at[0], at[0]);
		return shadowOf(screen).getNextStartedActivity();
	}

	/** The extras of CategoryActivityGeneral/Groupon.openDetailsPage for a row of the category query. */
	static Intent intent(JSONObject row, String label, String query) {
		Bundle category = new Bundle();
		category.putString("category", label);
		category.putString("query", query);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
		intent.putExtra("Details", row.toString());
		intent.putExtra("category", category);
		if (row.optString("detailUrl").length() > 0) {
			intent.putExtra("database", new DatabaseDetails(row.optString("detailUrl")));
		}
		return intent;
	}

	/** A fresh app, its servers at the stand-in server, located in San Francisco by the device; returns the server's base URL. */
	static String inSanFrancisco() {
		AppState.reset();
		String base = Host.pointAtStubServer(RuntimeEnvironment.getApplication());
		locate(37.7749, -122.4194, "US", false);
		StubServer.reset();
		return base;
	}

	/** The location as AroundMe leaves it in LocationInfo: from the device, or set by hand. */
	static void locate(double lat, double lng, String country, boolean manual) {
		Location l = new Location(manual ? "" : "gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		LocationInfo info = LocationInfo.getLocationInfo();
		info.setLocation(l);
		info.setLocationCountry(country);
		info.setSet(true);
		info.setManualSet(manual);
	}

	/** An app on the device that handles action (for data of that scheme, or any when null). */
	static void install(String action, String scheme) throws Exception {
		ComponentName c = new ComponentName("org.example.apps", "org.example.apps." + action + "." + scheme);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (scheme != null) filter.addDataScheme(scheme);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, filter);
	}

	/** The intent as the started activity gets it: through a Parcel, as the system hands it over. */
	static Intent parceled(Intent intent) {
		Parcel p = Parcel.obtain();
		try {
			intent.writeToParcel(p, 0);
			p.setDataPosition(0);
			return Intent.CREATOR.createFromParcel(p);
		} finally {
			p.recycle();
		}
	}

	static DetailActivity open(Intent intent) {
		DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, parceled(intent)).setup().get();
		Settle.run(100);
		return activity;
	}

	static ListAdapter sections(DetailActivity activity) {
		ListView list = activity.findViewById(R.id.detail_list);
		return list.getAdapter();
	}

	/** The texts of the merged list's rows (header map and footer left out), in order. */
	static List<String> texts(DetailActivity activity) {
		List<String> out = new ArrayList<>();
		ListAdapter adapter = sections(activity);
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof View) collect((View) item, out);
		}
		return out;
	}

	/** The texts of every row of a list (as its adapter draws them). */
	static List<String> texts(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) collect(list.getAdapter().getView(i, null, list), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** The list row showing text (a row's texts joined by spaces contain it). */
	static View rowWith(DetailActivity activity, String text) {
		return (View) sections(activity).getItem(indexOf(activity, text));
	}

	/** The row n rows below the one showing text, e.g. 1 for the section below its label. */
	static View rowAfter(DetailActivity activity, String text, int n) {
		return (View) sections(activity).getItem(indexOf(activity, text) + n);
	}

	private static int indexOf(DetailActivity activity, String text) {
		ListAdapter adapter = sections(activity);
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			List<String> t = new ArrayList<>();
			if (item instanceof View) collect((View) item, t);
			if (String.join(" ", t).contains(text)) return i;
		}
		throw new AssertionError("no row with " + text + " in " + texts(activity));
	}
}

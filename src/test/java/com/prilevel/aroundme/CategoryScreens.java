package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prilevel.aroundme.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Opens the category screens as the user does (a tap on AroundMe's list) and reads what they show. */
final class CategoryScreens {

	static final double SF_LAT = 37.7749, SF_LNG = -122.4194;

	private CategoryScreens() {
	}

	/** AroundMe running on a device at the point, its servers pointed at the stand-in server. */
	static AroundMe main(double lat, double lng, String locality, String country) {
		AppState.reset();
		Host.pointAtStubServer(RuntimeEnvironment.getApplication());
		Host.placeDevice(lat, lng, locality, country);
		StubServer.reset();
		AroundMe main = Robolectric.buildActivity(AroundMe.class).setup().get();
		LocationInfo info = LocationInfo.getLocationInfo();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// The settings download (RemoteSetting) rewrites the server preferences, so it lands first,
		// and the message download (RemoteDialog) is out of the way of the failures tests ask for.
		assertTrue(Settle.until(() -> info.isSet() && country.equals(info.getLocationCountry()) && info.getLocationName() != null
				&& prefs.contains("RemoteSettingLastDownload") && !requests("/v1/message").isEmpty(), 20000));
		StubServer.reset();
		return main;
	}

	static AroundMe sanFrancisco() {
		return main(SF_LAT, SF_LNG, "San Francisco", "US");
	}

	/** Taps the category row of the query on AroundMe; returns the intent it starts. */
	static Intent tap(AroundMe main, String query) {
		ListView list = main.findViewById(R.id.main_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (query.equals(((Bundle) list.getAdapter().getItem(i)).getString("query"))) {
				shadowOf(list).performItemClick(i);
				return shadowOf(main).getNextStartedActivity();
			}
		}
		throw new AssertionError("no row " + query);
	}

	/** Searches the text through AroundMe's search button and SearchActivity; returns what AroundMe starts. */
	static Intent search(AroundMe main, String text) {
		main.findViewById(R.id.search_button).performClick();
		Intent toSearch = shadowOf(main).getNextStartedActivity();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, toSearch).setup().get();
		((TextView) search.findViewById(R.id.search_query_text)).setText(text);
		search.findViewById(R.id.search_query_button).performClick();
		shadowOf(main).receiveResult(toSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		return shadowOf(main).getNextStartedActivity();
	}

	/** Starts the screen with the intent, its extras parcelled as the system hands them over, and waits for its query. */
	static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		T screen = Robolectric.buildActivity(type, Intent.CREATOR.createFromParcel(parcel)).setup().get();
		parcel.recycle();
		settle();
		return screen;
	}

	/** Waits until no progress dialog shows. */
	static void settle() {
		Settle.run(50);
		Settle.until(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d == null || !d.isShowing();
		}, 20000);
		Settle.run(50);
	}

	/** Like Settle.until, but the app's clock runs too (delayed posts, System.currentTimeMillis). */
	static boolean clockUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Settle.run(20);
		}
		return condition.getAsBoolean();
	}

	/** The stand-in server's requests so far whose path starts with the prefix. */
	static List<String> requests(String prefix) {
		List<String> list = new ArrayList<>();
		for (String r : StubServer.requests())
			if (r.startsWith(prefix))
				list.add(r);
		return list;
	}

	/** The install id the app sends as amii. */
	static String amii() {
		return AroundMeApplication.getInstance().getExtraParam();
	}

	static ListView list(Activity screen) {
		return screen.findViewById(R.id.category_list);
	}

	/** The texts of the list's rows after its header (the ad header), each row joined by " | ". */
	static List<String> rows(Activity screen) {
		ListView list = list(screen);
		List<String> rows = new ArrayList<>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
			rows.add(texts(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	/** The row view at index (after the header), as the list shows it. */
	static View row(Activity screen, int index) {
		ListView list = list(screen);
		return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
	}

	/** Taps the row at index (after the header). */
	static void click(Activity screen, int index) {
		ListView list = list(screen);
		int position = list.getHeaderViewsCount() + index;
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** The message the screen shows instead of its (hidden) list. */
	static String message(Activity screen) {
		ListView list = list(screen);
		return list.getVisibility() == View.VISIBLE || list.getEmptyView() == null ? null : texts(list.getEmptyView());
	}

	/** The visible texts under the view, joined by " | ". */
	static String texts(View view) {
		StringBuilder b = new StringBuilder();
		collect(view, b);
		return b.toString();
	}

	private static void collect(View view, StringBuilder b) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			b.append(b.length() > 0 ? " | " : "").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), b);
	}

	/** The first view of the type under the view. */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}
}

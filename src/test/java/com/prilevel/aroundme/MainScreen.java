package com.prilevel.aroundme;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.prilevel.aroundme.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Drives AroundMe, the main screen, as its user and the device do. */
public final class MainScreen {

	static final double SF_LAT = 37.7749, SF_LNG = -122.4194, BERLIN_LAT = 52.52, BERLIN_LNG = 13.405;

	private MainScreen() {
	}

	/** A device in San Francisco, the servers at the stand-in server: AroundMe starts and finds its place. */
	public static ActivityController<AroundMe> startInSanFrancisco() {
		AppState.reset();
		Host.pointAtStubServer(RuntimeEnvironment.getApplication());
		Host.placeDevice(SF_LAT, SF_LNG, "San Francisco", "US");
		ActivityController<AroundMe> controller = launch();
		Settle.until(() -> "San Francisco".equals(LocationInfo.getLocationInfo().getLocationName()), 20000);
		return controller;
	}

	/** Starts AroundMe as the launcher does (another run of the app). */
	static ActivityController<AroundMe> launch() {
		ActivityController<AroundMe> controller = Robolectric.buildActivity(AroundMe.class).setup();
		Settle.run(100);
		return controller;
	}

	/** Switches the device's location providers. */
	static void providers(boolean on) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
	}

	/** The queries of the listed categories, in list order. */
	static List<String> queries(AroundMe main) {
		ListAdapter adapter = ((ListView) main.findViewById(R.id.main_list)).getAdapter();
		List<String> queries = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			queries.add(((Bundle) adapter.getItem(i)).getString("query"));
		}
		return queries;
	}

	/** Taps the category row of the query and returns what it starts (null if nothing). */
	static ShadowActivity.IntentForResult tap(AroundMe main, String query) {
		shadowOf((ListView) main.findViewById(R.id.main_list)).performItemClick(queries(main).indexOf(query));
		Settle.run(50);
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** Opens the options popup of the screen and picks the item. */
	static void menu(android.app.Activity screen, int itemId) {
		screen.findViewById(R.id.optionsButton).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		Settle.run(50);
	}

	/** The id of the MyAlertDialogFragment showing under the tag, or 0. */
	static int dialogId(FragmentActivity screen, String tag) {
		DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
		return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()
				? dialog.requireArguments().getInt("id") : 0;
	}

	/** An address as the Geocoder answers it. */
	static Address address(String line, String locality, String countryCode, String countryName, double lat, double lng) {
		Address address = new Address(Locale.getDefault());
		address.setAddressLine(0, line);
		address.setLocality(locality);
		address.setCountryCode(countryCode);
		address.setCountryName(countryName);
		address.setLatitude(lat);
		address.setLongitude(lng);
		return address;
	}

	/** Opens Settings from the main screen's menu. */
	public static SettingActivity settings(AroundMe main) {
		menu(main, R.id.menu_settings);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		if (started.requestCode != 19)
			throw new AssertionError("request " + started.requestCode);
		return Robolectric.buildActivity(SettingActivity.class, started.intent).setup().get();
	}

	/** Taps the row of the preference with the key on a preference screen. */
	public static void tapPreference(PreferenceActivity screen, String key) {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				shadowOf(list).performItemClick(i);
				Settle.run(50);
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	public static void click(View view) {
		view.performClick();
		Settle.run(50);
	}
}

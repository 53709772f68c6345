/*
 * Host side of the run command and the tests: Robolectric stands in for the device, and this class
 * does what the device and its user would do before the app runs: it starts the stand-in server of
 * stubs/server and points every server preference of the app at it (the preferences are the
 * setting that points the app at this machine), and it gives the device a location.
 */
package com.prilevel.aroundme.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.prilevel.aroundme.R;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Locale;

import stubserver.StubServer;

public final class Host {

	/** The server preferences of the app (pref_*_key), each a scheme://host:port. */
	public static final int[] SERVER_KEYS = {
			R.string.pref_Aroundmedb_key, R.string.pref_Betadb_key, R.string.pref_Booking_key,
			R.string.pref_Cinema_key, R.string.pref_Cinemaextra_key, R.string.pref_Feedback_key,
			R.string.pref_Foursquare_key, R.string.pref_Gas_key, R.string.pref_Menu_key,
			R.string.pref_Telegate_key, R.string.pref_Wheater_key, R.string.pref_Yelp_key,
			R.string.pref_Yext_key };

	private Host() {
	}

	/** Starts the stand-in server (once) and writes its address into every server preference. */
	public static String pointAtStubServer(Context context) {
		String base = StubServer.start();
		android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		for (int key : SERVER_KEYS) {
			editor.putString(context.getString(key), base);
		}
		editor.commit();
		return base;
	}

	/**
	 * Grants the location permission and gives the GPS provider a fresh, accurate fix; the
	 * Geocoder answers with the given locality and country.
	 */
	public static Location placeDevice(double lat, double lng, String locality, String countryCode) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		Address address = new Address(Locale.getDefault());
		address.setLatitude(lat);
		address.setLongitude(lng);
		address.setLocality(locality);
		address.setCountryCode(countryCode);
		address.setCountryName(new Locale("", countryCode).getDisplayCountry(Locale.US));
		DeviceGeocoder.setFromLocation(Collections.singletonList(address));
		return location;
	}
}

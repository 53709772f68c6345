/*
 * Tests for how the main screen gets its location. A fix sets the place and country, and a new
 * country changes the category list. A missing permission is requested with request code 0, or
 * preceded by a rationale dialog. Both providers off shows dialog 1, which links to the location
 * settings. setUp resets AppState and points Host at the stub server, and each test places the
 * device and sets the permissions before launching.
 */
package com.prilevel.aroundme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.prilevel.aroundme.host.DeviceGeocoder;
import com.prilevel.aroundme.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/** J2: the location and its country, the permission request and the providers-off dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class MainScreenLocationTest {

	private final android.app.Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AppState.reset();
		Host.pointAtStubServer(app);
	}

	@Test
	public void aFixSetsThePlaceAndANewCountryRefiltersTheList() {
		AroundMe main = MainScreen.startInSanFrancisco().get();
		LocationInfo info = LocationInfo.getLocationInfo();
		assertTrue(info.isSet());
		assertEquals("US", info.getLocationCountry());
		assertTrue(MainScreen.queries(main).contains("deals"));

		// The device moves to Berlin, where the Geocoder has no answer: the native lookup gives DE.
		DeviceGeocoder.setFromLocation(Collections.emptyList());
		Location berlin = new Location(LocationManager.GPS_PROVIDER);
		berlin.setLatitude(MainScreen.BERLIN_LAT);
		berlin.setLongitude(MainScreen.BERLIN_LNG);
		// Accuracy, wall time and elapsed-realtime stamps are all set on the simulated GPS fix.
		berlin.setAccuracy(5);
		berlin.setTime(System.currentTimeMillis());
		berlin.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// simulateLocation delivers the fix to the listeners registered with the shadow
		// LocationManager.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(berlin);
		assertTrue(Settle.until(() -> "DE".equals(info.getLocationCountry()), 20000));
		assertEquals(MainScreen.BERLIN_LAT, info.getLocation().getLatitude(), 1e-9);
		// The Geocoder gave no address, so no place name is set, only the country.
		assertNull(info.getLocationName());
		assertFalse(MainScreen.queries(main).contains("deals"));
		// Outside the US the list holds 16 queries, and "deals" is not among them.
		assertEquals(16, MainScreen.queries(main).size());
	}

	@Test
	public void withoutPermissionTheRequestShowsAndAGrantFindsThePlace() {
		Host.placeDevice(MainScreen.SF_LAT, MainScreen.SF_LNG, "San Francisco", "US");
		// With the permission denied, launching must request it instead of finding a place.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AroundMe main = MainScreen.launch().get();
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(0, request.requestCode);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
		assertFalse(LocationInfo.getLocationInfo().isSet());

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Robolectric does not answer permission requests, so the result is delivered by hand
		// after granting. The grant must come first so the activity's own permission check passes.
		main.onRequestPermissionsResult(0, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(Settle.until(() -> "San Francisco".equals(LocationInfo.getLocationInfo().getLocationName()), 20000));
		assertTrue(LocationInfo.getLocationInfo().isSet());
	}

	@Test
	public void afterADenialTheRationaleAsksFirst() {
		Host.placeDevice(MainScreen.SF_LAT, MainScreen.SF_LNG, "San Francisco", "US");
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// With the rationale flag set, launch shows the rationale dialog and holds back the
		// request.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		AroundMe main = MainScreen.launch().get();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// The request is only made once the rationale's positive button is clicked.
		assertNull(shadowOf(main).getLastRequestedPermission());
		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.title_fine_location_permission), shadowOf(rationale).getTitle().toString());
		MainScreen.click(rationale.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void withBothProvidersOffDialogOneShowsAndLeadsToTheLocationSettings() {
		Host.placeDevice(MainScreen.SF_LAT, MainScreen.SF_LNG, "San Francisco", "US");
		MainScreen.providers(false);
		AroundMe main = MainScreen.launch().get();
		assertEquals(1, MainScreen.dialogId(main, "dialog"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.locationserviceoffpleaseenable), shadowOf(dialog).getMessage().toString());
		MainScreen.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		// The positive button opens the system's location source settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}
}

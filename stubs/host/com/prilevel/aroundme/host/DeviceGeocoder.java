/*
 * Host side: stands in for the device's geocoding service behind android.location.Geocoder (a
 * Robolectric shadow, registered for every test in src/test/resources/robolectric.properties).
 * Robolectric's own ShadowGeocoder keeps its answer per Geocoder object and lets the synchronous
 * getFromLocationName time out, so an answer given by a test never reached the Geocoders that the
 * app makes itself. Here, as on a device, every Geocoder gets the same answers: the address list
 * set by setFromLocation for any point (null: the service fails with an IOException, as without a
 * network), and the one set by setFromLocationName for that name (an empty list for other names).
 */
package com.prilevel.aroundme.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(Geocoder.class)
public class DeviceGeocoder {

	private static volatile List<Address> fromLocation = Collections.emptyList();
	private static final Map<String, List<Address>> fromLocationName = new ConcurrentHashMap<>();

	/** The addresses answered for any point from now on; null makes the lookup fail. */
	public static void setFromLocation(List<Address> addresses) {
		fromLocation = addresses != null ? new ArrayList<>(addresses) : null;
	}

	/** The addresses answered for the name from now on. */
	public static void setFromLocationName(String name, List<Address> addresses) {
		fromLocationName.put(name, new ArrayList<>(addresses));
	}

	/** No answers, as at the start of a test. */
	public static void reset() {
		fromLocation = Collections.emptyList();
		fromLocationName.clear();
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		List<Address> addresses = fromLocation;
		if (addresses == null)
			throw new IOException("Service not Available");
		return first(addresses, maxResults);
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		List<Address> addresses = fromLocationName.get(locationName);
		return first(addresses != null ? addresses : Collections.<Address>emptyList(), maxResults);
	}

	private static List<Address> first(List<Address> addresses, int maxResults) {
		return new ArrayList<>(addresses.subList(0, Math.min(maxResults, addresses.size())));
	}
}

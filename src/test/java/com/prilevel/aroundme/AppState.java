package com.prilevel.aroundme;

import com.prilevel.aroundme.host.DeviceGeocoder;

import java.lang.reflect.Field;

/**
 * Each test gets a new Application from Robolectric, but the app's static fields live on in the
 * shared sandbox: a new process would start without them, so tests clear them first.
 */
public final class AppState {

	private AppState() {
	}

	public static void reset() {
		set(AroundMe.class, "_locationManager", null);
		set(AroundMe.class, "_geocoder", null);
		set(AroundMe.class, "_gpsOn", false);
		set(AroundMe.class, "_networkProviderEnable", false);
		set(AroundMe.class, "_gpsProviderEnable", false);
		set(LocationInfo.class, "_singleton", null);
		// The geocoding service of the device, too, starts each test without answers.
		DeviceGeocoder.reset();
	}

	private static void set(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}

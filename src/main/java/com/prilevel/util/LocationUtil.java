package com.prilevel.util;

import android.location.Location;

public class LocationUtil {
	/**
	 * Two minutes in milliseconds (120000), the same unit as the difference of Location.getTime()
	 * values.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	

	/** Determines whether one Location reading is better than the current
	 * Location fix.
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare
	 *                             the new one
	 */
	public static boolean isBetterLocation(final Location location,
			final Location currentBestLocation) {
		if (currentBestLocation == null) {
			// A new location is always better than no location
			return true;
		}
		if (location == null) {
			// All null locations should be rejected
			return false;
		}

		// Check whether the new location fix is newer or older
		final long timeDelta = location.getTime() - currentBestLocation.getTime();
		final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		final boolean isNewer = timeDelta > 0;
		
		if (isSignificantlyNewer) {
			// If it's been more than two minutes since the current location, use the new location
			return true;
		}
		if (isSignificantlyOlder) {
			// If the new location is more than two minutes older, it must be worse
			return false;
		}

		// Accuracy is a radius in meters, and the int cast truncates the difference: 10.6 - 10.0
		// gives 0, so the two fixes count as equally accurate.
		final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		final boolean isLessAccurate = accuracyDelta > 0;
		final boolean isMoreAccurate = accuracyDelta < 0;
		final boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		
		final boolean isFromSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());
		// This runs before the newness checks, so a fix up to two minutes older still wins if it
		// is more accurate.
		if (isMoreAccurate) {
			return true;
		}
		if (isNewer && !isLessAccurate) {
			return true;
		}
		// A fix from the same provider may be up to 200 m less accurate and still replace the
		// current one.
		if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}
		

	/** Checks whether two providers are the same
	 */
	private static boolean isSameProvider(final String provider1, final String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}

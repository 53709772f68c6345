/*
 * Stand-in for com.mopub.mobileads.GooglePlayServicesAdapterConfiguration (MoPub's AdMob adapter,
 * retired and not served by any registry here). setNpaBundle keeps the "npa" extra that AdMob
 * requests would carry ("1" asks for non-personalized ads; null clears it). No ad is requested by
 * the stand-ins, so it is only kept; getNpaBundle() lets tests read it.
 */
package com.mopub.mobileads;

import android.os.Bundle;

public final class GooglePlayServicesAdapterConfiguration {

	private static Bundle sNpaBundle;

	private GooglePlayServicesAdapterConfiguration() {}

	public static void setNpaBundle(String npaValue) {
		if (npaValue == null) {
			sNpaBundle = null;
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("npa", npaValue);
			sNpaBundle = bundle;
		}
	}

	public static Bundle getNpaBundle() {
		return sNpaBundle;
	}
}

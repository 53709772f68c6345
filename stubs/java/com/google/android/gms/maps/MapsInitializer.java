/*
 * Stand-in for com.google.android.gms.maps.MapsInitializer (Google Play services maps, not served
 * by any registry here). The stand-in maps need no set-up: initialize always reports success (0,
 * ConnectionResult.SUCCESS).
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {}

	public static int initialize(Context context) {
		return 0;
	}
}

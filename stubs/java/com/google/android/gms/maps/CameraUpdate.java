/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services maps, not served by
 * any registry here). A camera move made by CameraUpdateFactory: the new target, and the new zoom
 * or NaN to keep the current one.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}

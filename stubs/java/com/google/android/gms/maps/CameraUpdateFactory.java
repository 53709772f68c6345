/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services maps, not
 * served by any registry here). Makes CameraUpdates for the stand-in GoogleMap: newLatLng moves the
 * target, newLatLngZoom moves target and zoom, newLatLngBounds moves the target to the centre of
 * the bounds (size and padding are accepted; the stand-in computes no zoom for them).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {}

	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, Float.NaN);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
		return new CameraUpdate(bounds.getCenter(), Float.NaN);
	}
}

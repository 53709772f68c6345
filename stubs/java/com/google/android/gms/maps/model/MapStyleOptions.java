/*
 * Stand-in for com.google.android.gms.maps.model.MapStyleOptions (Google Play services maps, not
 * served by any registry here). Holds a map style JSON text; loadRawResourceStyle reads it from a
 * raw resource (a missing resource throws Resources.NotFoundException, as the platform does).
 */
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class MapStyleOptions {

	private final String json;

	public MapStyleOptions(String json) {
		this.json = json;
	}

	public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
		try (InputStream in = context.getResources().openRawResource(resourceId)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return new MapStyleOptions(new String(out.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalArgumentException("Failed to read resource " + resourceId, e);
		}
	}
}

/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps, not served by
 * any registry here). A marker kept by the stand-in GoogleMap: its id ("m0", "m1", ... in the order
 * the map added them) and the position, title and snippet of the MarkerOptions it came from.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final String id;
	private final LatLng position;
	private final String title;
	private final String snippet;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}

/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services maps, not served by any
 * registry here). It renders nothing: it keeps what the app gives it (markers, camera target and
 * zoom, map type, traffic and my-location flags, map style, listeners) so that tests can read it.
 *
 * Test hooks (not in the real API): getMarkers(), getCameraTarget(), getCameraZoom(),
 * isMyLocationEnabled(), performInfoWindowClick(Marker) and performMapClick(LatLng); the last two
 * call the listener the app set, as a tap on an info window or on the map would. A test reaches the
 * map of a MapView through mapView.getMapAsync(callback) followed by idling the main looper.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<>();
	// Ids go on counting across clear(), so an id is never handed out twice by one map.
	private int nextMarkerId = 0;
	private LatLng cameraTarget;
	private float cameraZoom;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean trafficEnabled;
	private boolean myLocationEnabled;
	private MapStyleOptions mapStyle;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMapClickListener onMapClickListener;

	GoogleMap() {}

	public boolean setMapStyle(MapStyleOptions style) {
		mapStyle = style;
		return true;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void clear() {
		markers.clear();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options);
		markers.add(marker);
		return marker;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		if (!Float.isNaN(update.zoom))
			cameraZoom = update.zoom;
	}

	// No animation: the camera is where the update puts it at once.
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	/** Test hook: the markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<>(markers));
	}

	/** Test hook: the camera target of the last camera update, or null before the first one. */
	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	/** Test hook: the zoom of the last camera update that set one, or 0 before that. */
	public float getCameraZoom() {
		return cameraZoom;
	}

	/** Test hook: whether the app turned on the my-location layer. */
	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	/** Test hook: the style the app set, or null. */
	public MapStyleOptions getMapStyle() {
		return mapStyle;
	}

	/** Test hook: a tap on the marker's info window; calls the app's listener, if any. */
	public void performInfoWindowClick(Marker marker) {
		if (onInfoWindowClickListener != null)
			onInfoWindowClickListener.onInfoWindowClick(marker);
	}

	/** Test hook: a tap on the map at the point; calls the app's listener, if any. */
	public void performMapClick(LatLng point) {
		if (onMapClickListener != null)
			onMapClickListener.onMapClick(point);
	}
}

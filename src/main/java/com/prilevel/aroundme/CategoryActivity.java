/*
 * Base activity for one category of places, shown either as a list supplied by a subclass or as
 * markers on a MapView. A focusable popup holding a segmented control switches between list,
 * standard, satellite and traffic modes. Each choice updates idRadioButton and _mapShown and
 * reports the mode to the subclass through visualizationModeChanged. The GoogleMap arrives
 * asynchronously, so populateMap, mapIsShowing and the mode handler all do nothing with the map
 * while mMap is null, and onMapReady replays a map mode chosen earlier. The same screen hosts a
 * search banner placed as a list header and a native-ad wrapper around the subclass's list
 * adapter. The shared location state and the selected mode survive recreation through the
 * saved-instance bundle.
 */
package com.prilevel.aroundme;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.search.DynamicHeightSearchAdRequest;
import com.google.android.gms.ads.search.SearchAdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.prilevel.aroundme.database.Database;
import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;
import com.prilevel.util.MoPubUtil;

import java.util.EnumSet;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for list items, clicks, the segmented control and info-window taps. It
 * is also the Runnable posted to dismiss the popup once its exit animation ends. Subclasses
 * provide the data, the list, the details page and the reaction to mode changes.
 */
public abstract class CategoryActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener, Runnable, GoogleMap.OnInfoWindowClickListener {
	
	private static final String TAG = "CategoryActivity";

	/**
	 * True while the MapView is visible. It keeps each map button from toggling visibility and
	 * re-fitting the camera more than once, and lets populateMap re-fit a map that is already on
	 * screen.
	 */
	private boolean _mapShown = false;
	
	private MoPubAdAdapter adAdapter;
	
	private GoogleMap mMap;

	private MapView mMapView;

	private Handler handler;
	private PopupWindow popUp;
	private RelativeLayout popUp_layout_background;
	private LinearLayout popUp_layout_content;
	private Animation slideInBottomAnimation;
	private Animation slideOutBottomAnimation;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	/**
	 * Map type and traffic flag last read from the map in onCheckedChanged. The start value 1
	 * equals GoogleMap.MAP_TYPE_NORMAL.
	 */
	private int mapType = 1;
	private boolean trafficMap = false;
	/**
	 * Id of the selected segmented button. It starts on the list and is restored from the saved
	 * state.
	 */
	private int idRadioButton = R.id.segmented_button_list;

	private SearchAdView adView;
	/**
	 * Smallest bounds holding every marker with a valid position. It stays null until populateMap
	 * finds one.
	 */
	private LatLngBounds markerBounds;
	
	/**
	 * Maps a marker id to the JSON item it was built from, so an info-window tap can find its
	 * place.
	 */
	private HashMap<String, JSONObject> extraMarkerInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean restore = false;
		
		// onSaveInstanceState writes "restore" as true only when a location was saved. Without it
		// the saved location fields and idRadioButton are not read back.
		if (savedInstanceState != null) {
			restore = savedInstanceState.getBoolean("restore");
			
			if (restore) {
        	    // The saved fields are rebuilt into a Location object and pushed back into the
        	    // shared LocationInfo before any code below reads it.
        	    Location l = new Location("");

        	    l.setBearing(savedInstanceState.getFloat("bearing"));
        	    l.setLatitude(savedInstanceState.getDouble("lat"));
        	    l.setLongitude(savedInstanceState.getDouble("lng"));
        	    l.setTime(savedInstanceState.getLong("time"));
				
				LocationInfo locationInfo = LocationInfo.getLocationInfo();
				
				locationInfo.setLocation(l);
				locationInfo.setLocationName(savedInstanceState.getString("_locationName"));
				locationInfo.setLocationCountry(savedInstanceState.getString("_locationCountry"));
				locationInfo.setLocationCountryName(savedInstanceState.getString("_locationCountryName"));
				locationInfo.setLocationTime(savedInstanceState.getLong("_locationTime"));
				locationInfo.setSet(savedInstanceState.getBoolean("_set"));
				locationInfo.setManualSet(savedInstanceState.getBoolean("_manualSet"));
				
				idRadioButton = savedInstanceState.getInt("idRadioButton");
				
				savedInstanceState.remove("_database");
			}
		}
		
        // Window features have to be requested before setContentView, because the window raises an
        // exception once content is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		
        setContentView(R.layout.category);
        
        extraMarkerInfo = new HashMap<>();
       	MapsInitializer.initialize(this);
        
		LayoutInflater inflater = LayoutInflater.from(this);

		Intent intent = getIntent();
		intent.getExtras();
		
		Bundle bundle = intent.getBundleExtra("Category");
		String category = "";
		String freeQuery = null;
		
		// With no "Category" bundle the title stays empty and freeQuery stays null, so the banner
		// query falls back to the category text.
		if (bundle != null) {
			category = bundle.getString("category");
			freeQuery = bundle.getString("freeQuery");
		}
		
		TextView textTitle = (TextView)findViewById(R.id.main_title);
		textTitle.setText(category);

		// loadGoogleBanner calls getListView while onCreate is still running, so a subclass must
		// be able to return its list at this point.
		LocationInfo locationInfo = LocationInfo.getLocationInfo();
		
		// Banner
		if (!checkUpgrade())
			loadGoogleBanner(freeQuery != null ? freeQuery : category, locationInfo);
		
		
		
		
		RelativeLayout popUpLayout = null;

		popUpLayout = (RelativeLayout) inflater.inflate(
				R.layout.dialog_show_map, null);
		mMapView = findViewById(R.id.category_map);
		SegmentedRadioGroup segMap = null;
		
		if (popUpLayout != null) {
			
			
			popUp_layout_background = (RelativeLayout) popUpLayout.findViewById(R.id.popUp_layout_background);
			popUp_layout_content = (LinearLayout) popUpLayout.findViewById(R.id.popUp_layout_content);
			segMap = (SegmentedRadioGroup)popUpLayout.findViewById(R.id.segment_radio_map_type);
		}
		
		

		// A full-screen focusable popup built from the inflated dialog layout. It is created here
		// but shown only when the search button is tapped.
		popUp = new PopupWindow(
				popUpLayout, 
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT, true);

		// Style 0 turns off the window's own animation, leaving the view animations started in
		// onClick and onCheckedChanged to animate the popup.
		popUp.setAnimationStyle(0); 
		
		slideInBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_dialog_bottom);
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		slideOutBottomAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_dialog_bottom);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		
    
        // MapView needs its host's lifecycle calls forwarded, starting with onCreate before the
        // map is requested. The saved bundle lets it restore its camera.
        mMapView.onCreate(savedInstanceState);
        setUpMapIfNeeded();
    


		
        View v;

		v = findViewById(R.id.search_button);
		v.setOnClickListener(this);
		
		v = findViewById(R.id.backButton);
		v.setOnClickListener(this);
		
		// A tap on the dimmed background closes the popup. The content gets a listener too, so it
		// is clickable and a tap on it is consumed there rather than closing the popup.
		popUp_layout_background.setOnClickListener(this);
		
		popUp_layout_content.setOnClickListener(this);
		if (segMap != null) {
			segMap.setOnCheckedChangeListener(this);
		}
		
		// Created on the main thread in onCreate, so the delayed dismiss runs on the UI thread.
		handler = new Handler();
		
		if (segMap != null) {
			// With the listener set, this fires onCheckedChanged when the id differs from the
			// current selection, which restores the saved list/map mode. mMap is usually still
			// null here, since the map arrives asynchronously; onMapReady then shows the map.
			segMap.check(idRadioButton);
		}
	}
	
	/**
	 * Called from onCreate and again from each onResume. A request is made only while no map has
	 * been received.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			// Obtain the map asynchronously from the MapView.
			mMapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					mMap = googleMap;
					
					// Check if we were successful in obtaining the map.
					if (mMap != null) {
						try {
							// Applies the raw JSON style. A false return or a missing resource is
							// only logged, and the map keeps its default look.
							boolean success = mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(CategoryActivity.this, R.raw.style_json));
							if (!success) {
								Consts.LogV(TAG, "Style parsing failed.");
							}
							
						} catch (Resources.NotFoundException e) {
							Consts.LogV(TAG, "Can't find map style: " + e.getMessage());
						}
						
						mMap.getUiSettings().setZoomControlsEnabled(false);
						
						populateMap();
						// A map mode chosen while the map was not ready (restored in onCreate) is shown now.
						if (idRadioButton != R.id.segmented_button_list && !_mapShown)
							onCheckedChanged(null, idRadioButton);
					}
				}
			});
		}
	}
	
	/**
	 * Rebuilds every marker from getArrayJSON and recomputes markerBounds. It does nothing until
	 * the map is ready, so a subclass can call it once new data arrives.
	 */
	protected void populateMap() {
		Consts.LogI(TAG, "populateMap");
		
		if (mMap == null) {
			Consts.LogE(TAG, "populateMap: mMap objetc null");
			return;
		}
		
		// Markers and their id lookup are cleared together, so extraMarkerInfo never holds ids of
		// removed markers.
		mMap.clear();
		
		extraMarkerInfo.clear();

		JSONArray arrayJSON = getArrayJSON();
		
		if (arrayJSON == null) {
			Consts.LogE(TAG, "populateMap: arrayJSON is null!");
			return;
		}

		markerBounds = null;
		
		for (int i = 0; i < arrayJSON.length(); i++) {
			JSONObject jsonObject = arrayJSON.optJSONObject(i);
			Marker m = addMarker(mMap, jsonObject);
			
			// optDouble gives NaN for a missing or non-numeric coordinate. Such items still get a
			// marker, but they are left out of the bounds so the camera fit is not broken.
			if ((Double.isNaN(m.getPosition().longitude) || Double.isNaN(m.getPosition().latitude))) {
				continue;
			}
			
			// The first valid position seeds a zero-size bounds, and later ones widen it. With no
			// valid position, markerBounds stays null and mapIsShowing does nothing.
			if (markerBounds == null)
				markerBounds = new LatLngBounds(m.getPosition(), m.getPosition());
			else
				markerBounds = markerBounds.including(m.getPosition());
		}
		
		// The my-location layer needs a location permission, and either coarse or fine access is
		// enough. Without one it stays off rather than throwing a SecurityException.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || 
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			
			mMap.setMyLocationEnabled(true);
		}
		
		mMap.setOnInfoWindowClickListener(this);

		// A map that is already shown, for example chosen before the places arrived, is fitted to
		// the places now.
		if (_mapShown)
			mapIsShowing();
	}
	
	/**
	 * Fits the camera to all valid markers. It needs both the map and the bounds, and otherwise
	 * does nothing.
	 */
	private void mapIsShowing() {
		if (mMap == null || markerBounds == null)
			return;

		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		// The height for the fit is the screen height minus 130dp. For example, at 1920px with a
		// 3x display scale that is 1920 - 390 = 1530px.
		Float height = dm.heightPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130f, dm);
		
		// The camera first jumps to the bounds' northeast corner and then animates into the fitted
		// view, with 40px of padding on each side.
		mMap.moveCamera(CameraUpdateFactory.newLatLng(markerBounds.northeast));
		mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(markerBounds,
						width,
						height.intValue(), 40));
	}
	
	@Override
	public void onInfoWindowClick(Marker marker) {
		// Looks up the tapped marker's JSON item. If the item has "venueStats", its "urlMap" is
		// traced first; then the details page opens with the item, which is null when the id is
		// unknown.
		JSONObject info = extraMarkerInfo.get(marker.getId());

		JSONObject venueStats = null;
		
		if (info != null)
			venueStats = info.optJSONObject("venueStats");
		   
		if (venueStats != null) {
			Trace.traceLink(venueStats.optString("urlMap"));
		}

		openDetailsPage(info);
	}
	
	/**
	 * The snippet joins street and city, for example "Via Roma 1, Milan". optString returns an
	 * empty string for a missing key, so the comma is always present.
	 */
	private Marker addMarker(GoogleMap googleMap, JSONObject item) {
		
		Marker m = googleMap.addMarker(new MarkerOptions()
				.position(new LatLng(item.optDouble("lat"), item.optDouble("lng")))
				.title(item.optString("titleNoFormatting"))
                .snippet(item.optString("streetAddress") +", "+item.optString("city")));
		
		// The id-to-item entry is how onInfoWindowClick gets back to the place behind a marker.
		extraMarkerInfo.put(m.getId(), item);
		
		return m;		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Native ads are requested on every resume, but only after setupMopubAdapter has created
		// the wrapper, asking for title, main image and call-to-action assets.
		if (adAdapter != null) {
			RequestParameters requestParameters = new RequestParameters.Builder()
					.desiredAssets(EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
							RequestParameters.NativeAdAsset.MAIN_IMAGE,
							RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT))
					.build();
			adAdapter.loadAds("YOUR_MOPUB_AD_UNIT_ID", requestParameters);
		}
		
		
		if (mMapView != null) {
			mMapView.onResume();
		}
		
		if (adView != null) {
			adView.resume();
		}
		// Retried here in case the map has not been received yet.
		setUpMapIfNeeded();
	}

	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	    if (mMapView != null) {
	    	mMapView.onLowMemory();
	    }
	}
	
	@Override
	protected void onPause() {
		// Pauses the map and the banner before the superclass call, the reverse of onResume's
		// order.
		if (mMapView != null) {
			mMapView.onPause();
		}
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// The ad wrapper, the map and the banner are each released only if they were created.
		if (adAdapter != null) {
			adAdapter.destroy();
		}

		if (mMapView != null) {
			mMapView.onDestroy();
		}
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The map state and the selected mode are always written. The location fields and the
		// "restore" flag are written only when LocationInfo has a location.
		super.onSaveInstanceState(outState);
		
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
			
		outState.putInt("idRadioButton", idRadioButton);
		
		LocationInfo locationInfo = LocationInfo.getLocationInfo();
		
		if (locationInfo == null)
			return;
		
		Location savedLocation = locationInfo.getLocation();
		if (savedLocation == null)
			return;
		
		outState.putDouble("lat", savedLocation.getLatitude());
		outState.putDouble("lng", savedLocation.getLongitude());
		outState.putLong("time", savedLocation.getTime());
		outState.putFloat("bearing", savedLocation.getBearing());
		
		outState.putString("_locationName", locationInfo.getLocationName());
		outState.putString("_locationCountry", locationInfo.getLocationCountry());
		outState.putString("_locationCountryName", locationInfo.getLocationCountryName());
		outState.putBoolean("_set", locationInfo.isSet());
		outState.putBoolean("_manualSet", locationInfo.isManualSet());
		outState.putLong("_locationTime", locationInfo.getLocationTime());
		
		// Written last, so it is true only after every field that onCreate reads has been stored.
		outState.putBoolean("restore", true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {   
		// The slide transition runs for every returning activity, whatever the request code.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		
		switch (requestCode) {
		// Request code 0 comes from the ad-free link in SearchAdListener. If the user is now
		// ad-free, the banner area is hidden.
		case 0: {
				if (checkUpgrade()) {
		 		    LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.bannerspace);
					if (bannerLayout != null) {
						bannerLayout.setVisibility(View.GONE);
					}
				}
				break;
		}
		
		// Reapplies the map type and traffic setting recorded in onCheckedChanged when returning
		// from a details screen.
		case Consts.DETAIL_ACTIVITY: {
			if (mMap != null) {
				mMap.setTrafficEnabled(trafficMap);
				mMap.setMapType(mapType);
			}
			break;
		}
		
		default:
			break;
   	  }
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Also called with a null group from onMapReady and through segMap.check in onCreate. Each
		// map case only shows the map and fits the camera when it was hidden and mMap exists.
		// Before the map is ready, only idRadioButton and the subclass's mode are updated.
		switch (checkedId) {
		case R.id.segmented_button_list:
			visualizationModeChanged(Database.VisualizationMode.LIST);
			idRadioButton = R.id.segmented_button_list;
			if (_mapShown) {
				mMapView.setVisibility(View.GONE);
				_mapShown = false;
			}
			break;

		case R.id.segmented_button_standard:
			visualizationModeChanged(Database.VisualizationMode.MAP);
			idRadioButton = R.id.segmented_button_standard;
			if (mMap != null) {
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				mMap.setTrafficEnabled(false);
				if (!_mapShown) {
					mMapView.setVisibility(View.VISIBLE);
					_mapShown = true;
					mapIsShowing();
				}
			}
			break;
			
		case R.id.segmented_button_satellite:
			visualizationModeChanged(Database.VisualizationMode.MAP);
			idRadioButton = R.id.segmented_button_satellite;
			if (mMap != null) {
				mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				mMap.setTrafficEnabled(false);
				if (!_mapShown) {
					mMapView.setVisibility(View.VISIBLE);
					_mapShown = true;
					mapIsShowing();
				}
			}
			break;
			
		case R.id.segmented_button_traffic:
			visualizationModeChanged(Database.VisualizationMode.MAP);
			idRadioButton = R.id.segmented_button_traffic;
			if (mMap != null) {
				mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				mMap.setTrafficEnabled(true);
				if (!_mapShown) {
					mMapView.setVisibility(View.VISIBLE);
					_mapShown = true;
					mapIsShowing();
				}
			}
			break;
		}

		if (mMap != null) {
			// Recorded for reapplying in onActivityResult for DETAIL_ACTIVITY.
			mapType 	= mMap.getMapType();
			trafficMap 	= mMap.isTrafficEnabled();
		}
		
		// The popup closes through the same exit animation as a background tap, even when the
		// change came from onCreate or onMapReady and the popup is not showing.
		popUp_layout_content.startAnimation(slideOutBottomAnimation);
		popUp_layout_background.startAnimation(fadeOutAnimation);

		handler.postDelayed(this, fadeOutAnimation.getDuration());
	}

	@Override
	public void run() {
		if (popUp != null)
			if (popUp.isShowing())
				popUp.dismiss();
	}

	@Override
	public void onClick(View v) {
		// The search button opens the popup from the bottom of the root view and animates it in.
		// Clicks from other views, such as the popup content, match no case and are ignored.
		switch (v.getId()) {
			case R.id.search_button:
				popUp.showAtLocation(v.getRootView(), Gravity.BOTTOM, 0, 0);
				popUp_layout_background.startAnimation(fadeInAnimation);
				popUp_layout_content.startAnimation(slideInBottomAnimation);
				break;
			case R.id.popUp_layout_background: {
				popUp_layout_content.startAnimation(slideOutBottomAnimation);
				popUp_layout_background.startAnimation(fadeOutAnimation);
				handler.postDelayed(this, fadeOutAnimation.getDuration());
				break;
			} 
			case R.id.backButton: {
				finish();
				break;
			}
		}
	}
	
	/**
	 * Subclass hooks: the places to map, the list for the banner header, mode-change notification,
	 * and opening a place's details, which may receive null.
	 */
	protected abstract JSONArray getArrayJSON();
	protected abstract ListView getListView();
	protected abstract void visualizationModeChanged(Database.VisualizationMode vm);
	protected abstract void openDetailsPage(JSONObject info);
	
	/**
	 * Wraps the subclass's adapter in a native-ad adapter whose ad positions come from the server.
	 */
	public BaseAdapter setupMopubAdapter(BaseAdapter adapter) {

		// After the first call the stored wrapper is returned and the new argument is ignored.
		if (adAdapter != null)
			return adAdapter;

		// Ad-free users get their own adapter back unwrapped, and nothing is stored, so later
		// calls check again.
		if (checkUpgrade())
			return adapter;

		MoPubAdAdapter adAdapter;

		// a MoPubAdAdapter can be constructed from any existing BaseAdapter (Android or MoPub)
		adAdapter = new MoPubAdAdapter(this, adapter,
				MoPubNativeAdPositioning.serverPositioning());

		// construct the renderers that describe the native ad layouts

			final GooglePlayServicesAdRenderer googlePlayServicesAdRenderer = new GooglePlayServicesAdRenderer(
					new MediaViewBinder.Builder(R.layout.native_advideo_layout)
							.mediaLayoutId(R.id.native_advideo_mainMedia)
							.titleId(R.id.native_advideo_titleTxt)
							.callToActionId(R.id.native_advideo_ctaTxt)
							.privacyInformationIconImageId(R.id.native_advideo_privacyImg)
							.build());

			// Two layouts are registered: one with a media view for video ads and one with a
			// static main image.
			final MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(
					new ViewBinder.Builder(R.layout.native_ad_layout)
							.mainImageId(R.id.native_ad_mainImg)
							.titleId(R.id.native_ad_titleTxt)
							.callToActionId(R.id.native_ad_ctaTxt)
							.privacyInformationIconImageId(R.id.native_ad_privacyImg)
							.build());

			// register the renderers with the adapter
			adAdapter.registerAdRenderer(googlePlayServicesAdRenderer);
			adAdapter.registerAdRenderer(moPubStaticNativeAdRenderer);

		// The local wrapper is stored in the field, which is what onResume and onDestroy use.
		this.adAdapter = adAdapter;
		return adAdapter;
	}

	public void showMapButton(boolean show) {
		// Moves the title's right margin out of the button's way. The value is rounded to whole
		// pixels; with SCALE 2, 82 * 2 + 0.5 = 164.5, and the int cast gives 164.
		if (show) {
			findViewById(R.id.search_button).setVisibility(View.VISIBLE);

			ViewGroup.MarginLayoutParams titleLp = (ViewGroup.MarginLayoutParams) ((TextView)findViewById(R.id.main_title)).getLayoutParams();
			titleLp.setMargins(0, 0, (int) ((82 * Consts.SCALE) + 0.5f), 0);
		} else {
			findViewById(R.id.search_button).setVisibility(View.GONE);

			ViewGroup.MarginLayoutParams titleLp = (ViewGroup.MarginLayoutParams) ((TextView)findViewById(R.id.main_title)).getLayoutParams();
			titleLp.setMargins(0, 0, (int) ((130 * Consts.SCALE) + 0.5f), 0);
		}
	}
	
	/**
	 * The application-wide ad-free flag. It decides whether the banner, the native ads and the
	 * banner area shown after a return are used.
	 */
	protected boolean checkUpgrade() {
		return AroundMeApplication.getInstance().getAdFree();
	}
	
	/**
	 * Static nested class that reaches the activity only through the reference passed in.
	 */
	private static class SearchAdListener extends AdListener {
    	private final CategoryActivity activity;

    	private SearchAdListener(CategoryActivity activity) {
    		this.activity = activity;
    	}

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
		    LinearLayout bannerLayout = (LinearLayout) activity.findViewById(R.id.bannerspace);
		    if (bannerLayout != null) {
		    	TextView txtAd = (TextView) bannerLayout.findViewById(R.id.txtAdFree);
		    	bannerLayout.removeView(txtAd);
		    	bannerLayout.setVisibility(View.VISIBLE);
		    }
		}
		
	    @Override
	    public void onAdFailedToLoad(int errorCode) {
	        super.onAdFailedToLoad(errorCode);
	        
        	if (BuildConfig.SAMSUNG_APPS_VERSION)
        		return;
        	
    	    LinearLayout bannerLayout = (LinearLayout) activity.findViewById(R.id.bannerspace);
 		    if (bannerLayout == null)
 		    	return;
 		    
 		    bannerLayout.setVisibility(View.VISIBLE);

 		    TextView txtAd = (TextView) bannerLayout.findViewById(R.id.txtAdFree);
 		    if (txtAd == null)
 		    	return;
 		    
 		    txtAd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
 		    		Intent intent = new Intent(v.getContext(), SettingActivity.class);
 		    		
 		    		intent.putExtra("adFreeButton", true);
 		    		
 		    		// Request code 0 is handled in onActivityResult, which hides the banner if the
 		    		// user became ad-free.
 		    		activity.startActivityForResult(intent, 0);
				}
			});
	    }
    }
	
	/**
	 * Builds a search ad from the query and the current place, adds it as a list header, and loads
	 * it with colors and fonts taken from resources.
	 */
	private void loadGoogleBanner(String freeQuery, LocationInfo locationInfo) {
	
		// The location name and country name are appended to the query. For example, "Bars"
		// becomes "Bars Milan Italy".
		freeQuery += " " + locationInfo.getLocationName() + " " + locationInfo.getLocationCountryName();
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// The combined left and right padding is taken from the screen width to work out the ad's
		// width.
		int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.adsPaddingLeft) + getResources().getDimensionPixelSize(R.dimen.adsPaddingRight);
		
		adView = new SearchAdView(this);

		adView.setAdUnitId("YOUR_SEARCH_AD_UNIT_ID");
		
		adView.setAdSize(AdSize.SEARCH);

		if (adView.getParent() == null) {
			LayoutInflater inflater = LayoutInflater.from(this);

			if (inflater == null)
				return;

			// The banner is wrapped in a header view and added to the subclass's list, so it
			// scrolls with the places.
			ListView listView = getListView();

			View adsHeader = inflater.inflate(R.layout.ads_category_layout, null);
			LinearLayout adsLayout = adsHeader.findViewById(R.id.adsLayout);

			adsLayout.addView(adView);

			listView.addHeaderView(adsHeader);
		}

		// Gets a request builder.
		DynamicHeightSearchAdRequest.Builder requestbuilder = new DynamicHeightSearchAdRequest.Builder();
		
		// Sets the search query to be used for the request.
		requestbuilder.setQuery(freeQuery);
		
		requestbuilder.setChannel("YOUR_AD_CHANNEL_ID");

		// Asks for a single ad. The width is then given in dp: at 1080px with 64px of padding and
		// SCALE 3, (1016 / 3) + 1 gives 339.
		requestbuilder.setNumber(1);

		// Sets the maximum width of the ad in dp units.
		requestbuilder.setCssWidth((int)(((displayMetrics.widthPixels - horizontalPadding)/Consts.SCALE)+1));
		requestbuilder.setIsSellerRatingsEnabled(false);
		requestbuilder.setIsSiteLinksEnabled(false);
		// Sets the font size for the title of the ad.
		requestbuilder.setFontSizeTitle(16);
		// Sets the font size for the domain link of the ad.
		requestbuilder.setFontSizeDomainLink(16);
		// Sets the font size for the attribution line of the ad.
		requestbuilder.setFontSizeAttribution(11);
		// Sets the font size for the description of the ad.
		requestbuilder.setFontSizeDescription(11);
		// Sets the font color for the text of the ad.
		requestbuilder.setColorText(IntColorToHexRGB(ContextCompat.getColor(this, R.color.AD_TEXT)));
		// Sets the font color for the title link of the ad.
		requestbuilder.setColorTitleLink(IntColorToHexRGB(ContextCompat.getColor(this, R.color.AD_TEXT)));
		// Sets the background color of the ad.
		requestbuilder.setColorBackground(IntColorToHexRGB(ContextCompat.getColor(this, R.color.AD_BACKGROUND)));
		// Sets the font color of the domain link text within the ad.
		requestbuilder.setColorDomainLink(IntColorToHexRGB(ContextCompat.getColor(this, R.color.AD_LINK)));
		
		// When personal information may not be collected, the "npa" extra set to "1" requests
		// non-personalized ads.
		if (!MoPubUtil.canCollectPersonalInformation()) {
			Bundle bundle = new Bundle();
			bundle.putString("npa", "1");
			requestbuilder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
		}
	
		
		adView.setAdListener(new SearchAdListener(this));
		
		// Loads a DynamicHeightSearchAd using the request.
		adView.loadAd(requestbuilder.build());
	}

	/**
	 * Formats an ARGB int as "#RRGGBB" by dropping the two alpha digits from the hex string. For
	 * example, 0xFF336699 gives "ff336699" and then "#336699". Strings of four characters or fewer
	 * are used unchanged.
	 */
	private String IntColorToHexRGB(final int colorValue) {
		final String hexColor = Integer.toHexString(colorValue);
		return("#" + (hexColor.length() > 4 ? hexColor.substring(2) : hexColor));		
	}
}

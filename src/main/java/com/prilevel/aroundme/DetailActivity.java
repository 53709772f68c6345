/*
 * Shows the details of one business passed in as JSON through the launching intent. onCreate
 * parses that JSON and, after a recreation, restores the shared LocationInfo from the saved
 * bundle. init then builds a ListView whose header is a map, whose body is one MergeAdapter that
 * the actions row and the detail page objects fill, and whose footer shows attribution. The
 * intent's database is queried last, and databaseUpdated merges its first record into the shared
 * item and refreshes most pages. Each onResume requests the map, and populateMap centres it on the
 * business at a zoom that fits the user's distance.
 */
package com.prilevel.aroundme;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.prilevel.aroundme.database.Database;
import com.prilevel.aroundme.database.DatabaseInterface;
import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;
import com.prilevel.cwacmergeadapter.MergeAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for the favorite, route and back buttons, for banner ad events,
 * for database results and for map readiness.
 */
public class DetailActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		MoPubView.BannerAdListener,DatabaseInterface,OnMapReadyCallback
{
	private static final long serialVersionUID = 1801553288441447094L;
	private static final String TAG="DetailActivity";

    /**
     * Business coordinates read with optDouble, so a missing value becomes NaN, which populateMap
     * checks before placing the marker or moving the camera.
     */
    private double lat;
    private double lng;
    /**
     * User location taken from LocationInfo once in onCreate; null means no fix, which disables
     * the route button, the saved state and distance-based map fitting.
     */
    private Location loc;

	private String country;
	/**
	 * Business JSON assigned in init and passed to every detail page; databaseUpdated writes the
	 * first database record's keys into it before calling the page update methods.
	 */
	private JSONObject item;

	private LayoutInflater mInflater;
	private Resources resources;
    private Database database;

	/**
	 * The actions row is added in onCreate before init passes this adapter to the detail pages,
	 * and it becomes the ListView adapter at the end of init.
	 */
	private MergeAdapter madapter;

	private AQuery aq;
	private Context context;

    private RelativeLayout adLayout;
	private MoPubView _moPubAdView;
	/**
	 * Reset to false when the ad is created, so onBannerLoaded attaches the banner on the first
	 * load only and ignores later loads.
	 */
	private boolean firstload;
	
	private DetailPageContacts detailContacts;
	private DetailPageExtraInformation detailExtraInformation;
	private DetailPageDeals detailDeals;
	private DetailPageBooking detailBooking;
	private DetailPageFuelPrice detailFuelPrice;
	private DetailPageClaim detailClaim;
    private DetailPageFoursqare detailFoursquare;
    private DetailPageSpecialOffer detailSpecialOffer;
    private DetailPageYelp detailYelp;
    private DetailPagePayments detailPayments;
    private DetailPageCinema detailPageCinema;
    private DetailPageVideo detailVideo;
    private DetailPageFeedback detailFeedback;
    private DetailPageVendorList detailList;
    private DetailPageSocial detailSocial;
    private DetailPageRestaurant detailPageRestaurant;
    private DetailPageGroupon detailGroupon;
    // we only have one marker per map...
    private MapView mapView;
    /**
     * populateMap runs after every onResume, so the marker is kept here and added only when this
     * is still null, which prevents duplicate markers.
     */
    private Marker _mapMarkersOverlay = null;
	
	
	@Override
	public void onCreate(Bundle icicle) {
		// Only onSaveInstanceState writes "restore", and only when a location fix existed, so
		// restore is false on a first launch and after a save without a fix.
		super.onCreate(icicle);

		// If our activity was recreated (e.g. after a screen rotate)
		// restore the location info saved in onSaveInstanceState
		boolean restore = (icicle != null && icicle.getBoolean("restore"));
		if (restore) {
		  Location icicleLoc = new Location("");
		  icicleLoc.setBearing(icicle.getFloat("bearing"));
		  icicleLoc.setLatitude(icicle.getDouble("lat"));
		  icicleLoc.setLongitude(icicle.getDouble("lng"));
		  icicleLoc.setTime(icicle.getLong("time"));
		  // The saved values are written back into the shared LocationInfo, so code that reads it
		  // sees the location from before the recreation.
		  LocationInfo locationInfo=LocationInfo.getLocationInfo();
		  locationInfo.setLocation(icicleLoc);
		  locationInfo.setLocationName(icicle.getString("_locationName"));
		  locationInfo.setLocationCountry(icicle.getString("_locationCountry"));
		  locationInfo.setLocationCountryName(icicle.getString("_locationCountryName"));
		  locationInfo.setLocationTime(icicle.getLong("_locationTime"));
          locationInfo.setSet(icicle.getBoolean("_set"));
          locationInfo.setManualSet(icicle.getBoolean("_manualSet"));
		}

		this.setContentView(R.layout.detail_layout);
		context = this;
		mInflater = LayoutInflater.from(this);
		resources = context.getResources();

		madapter = new MergeAdapter();
		
		aq = new AQuery(this);
		View v = mInflater.inflate(R.layout.detail_actions_layout, null);
		v.findViewById(R.id.favorite_btn).setOnClickListener(this);
		v.findViewById(R.id.route_btn).setOnClickListener(this);

		// Added before init runs, so the actions row comes ahead of every view the detail pages
		// add.
		madapter.addView(v);

		Intent i = getIntent();
        country=i.getStringExtra("country");

		JSONObject jsonResult;
		try {
			// On a parse failure the method returns before init, which leaves mapView, the pages
			// and the ad null; the null checks in the lifecycle methods cover that state.
			jsonResult = new JSONObject(i.getStringExtra("Details"));
			lat = jsonResult.optDouble("lat");
			lng = jsonResult.optDouble("lng");
		} catch (JSONException e) {
			Consts.LogV(TAG,"onCreate error: "+e.getMessage());
			return;
		}

		Button back = (Button) findViewById(R.id.backButton);
		back.setOnClickListener(this);
		Bundle bd = i.getBundleExtra("category");
		if (bd != null) {
			// The back button shows the category name when the caller passed one.
			back.setText(bd.getString("category"));
		}

		setTitle(jsonResult.optString("titleNoFormatting"));
		final TextView tv = (TextView) findViewById(R.id.main_title);
		tv.setText(jsonResult.optString("titleNoFormatting"));

		String subtitle = jsonResult.optString("streetAddress");
		// For example street "1 Main St" and city "Rome" give "1 Main St, Rome"; an empty city
		// leaves only the street.
		if (jsonResult.optString("city").length() > 0) {
			subtitle += ", " + jsonResult.optString("city");
		}

		final TextView subtitletv = (TextView) findViewById(R.id.subtitle);
		subtitletv.setText(subtitle);

        LocationInfo locationInfo=LocationInfo.getLocationInfo();
        loc=null;
        if (locationInfo!=null) {
            loc=locationInfo.getLocation();
            if (country==null) {
                // fall back to the country of the current location
                country=locationInfo.getLocationCountry();
            }
        }

		// The database is read before init, which hands it to the deals page for its offer traces.
		// The detail pages must exist before database.query() runs, because databaseUpdated
		// refreshes them.
        database = (Database) i.getSerializableExtra("database");
		// init needs the parsed JSON, the saved bundle (for the map and the cinema tab) and the
		// intent (for the category query).
		init(jsonResult, icicle, i);
        if (database!=null) {
            database.setDatabaseListener(this);

            database.query();
        }

		Trace.traceLink(jsonResult.optString("statUrl"));
	}

	private void init(JSONObject jsonResult, Bundle icicle, Intent i) {
		item = jsonResult;

		boolean restore = (icicle != null && icicle.getBoolean("restore"));
		ListView list = (ListView) findViewById(R.id.detail_list);
		Bundle bd = i.getBundleExtra("category");
		// A missing bundle or query becomes an empty string, so the "movie" comparison below never
		// sees null.
		String query = bd != null ? bd.getString("query") : null;
		if (query==null) {
			query="";
		}
        /* DETAIL ITEMS */
		detailSpecialOffer = new DetailPageSpecialOffer(this, item,madapter, mInflater);

		detailDeals = new DetailPageDeals(this,item,madapter, mInflater, resources,database);
		detailBooking = new DetailPageBooking(this,item, madapter,mInflater, resources,aq);
		detailFuelPrice = new DetailPageFuelPrice(this,item, madapter,mInflater, resources);
		
		// The cinema page exists only for the "movie" query; after a restore it opens on the tab
		// saved in onSaveInstanceState.
		if ("movie".equals(query)) {
			if (restore) {
				detailPageCinema = new DetailPageCinema(this,item,madapter, aq, icicle.getInt("currentCinemaTab"), mInflater, resources,country);
			} else {
				detailPageCinema = new DetailPageCinema(this,item,madapter, aq, mInflater, resources,country);
			}
		}
        
		detailContacts = new DetailPageContacts(this,item, madapter, aq, mInflater);
		detailSocial = new DetailPageSocial(this,item, madapter, mInflater);
		detailPageRestaurant = new DetailPageRestaurant(this,item, madapter, aq, mInflater, resources,country);
		detailGroupon = new DetailPageGroupon(this,item, madapter, mInflater, resources);
		detailExtraInformation = new DetailPageExtraInformation(this,item, madapter, mInflater);
		detailList = new  DetailPageVendorList(this,item, madapter, mInflater);
		detailPayments = new DetailPagePayments(this,item, madapter, mInflater);
		detailVideo = new DetailPageVideo(this,item, madapter, mInflater);
		detailYelp = new DetailPageYelp(this,item, madapter, mInflater, aq,country, resources);
        detailFoursquare = new DetailPageFoursqare(this,item, madapter, mInflater, aq, lat, lng,resources);
        detailClaim = new DetailPageClaim(this,item, madapter, mInflater);
        detailFeedback = new DetailPageFeedback(this,item, madapter, mInflater, lat, lng, country);

		// Ads are set up only when the application reports no ad-free upgrade.
		boolean upgrade = checkUpgrade();
		if (!upgrade) {
			firstload = false;
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.mopubadview);
			adLayout = rl;
			TextView btnupgrade=(TextView)rl.findViewById(R.id.btnAdFree);
			btnupgrade.setOnClickListener(new View.OnClickListener() {
				@Override
                public void onClick(View v) {
					Intent i = new Intent(context, SettingActivity.class);
					i.putExtra("adFreeButton", true);
					// Request code 0 tells onActivityResult to recheck the upgrade and remove the
					// ad when returning from settings.
					startActivityForResult(i, 0);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
				}
			});

			// Builds without SAMSUNG_APPS_VERSION show the ad area, with its upgrade button, at
			// once; the other builds make it visible in onBannerLoaded.
			if (!BuildConfig.SAMSUNG_APPS_VERSION) {
				rl.setVisibility(View.VISIBLE);
			}

			_moPubAdView = new MoPubView(this);
			_moPubAdView.setAdUnitId("YOUR_MOPUB_AD_UNIT_ID");
			_moPubAdView.loadAd();
			_moPubAdView.setBannerAdListener(this);
		}

		ImageView iv;
		JSONObject attributionData;

		View listHeader = new View(this);
		listHeader.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, resources
						.getDimensionPixelSize(R.dimen.blankSpaceBottomList)));
		View footer = mInflater.inflate(R.layout.detail_footer_layout, null);
		attributionData = item.optJSONObject("footerAttribution");
		// Footer attribution: an image when titleImage is not empty, and when Type is "u" (any
		// case) with a non-empty Attribute, a tap opens Attribute as a URI.
		if (attributionData != null) {
			String src = attributionData.optString("titleImage");
			if (src.length() > 0) {
				iv = (ImageView) footer.findViewById(R.id.image_footer);
				aq.id(iv).image(src, true, true, 0, 0, null, android.R.anim.fade_in);
			}
			if ("u".equalsIgnoreCase(attributionData.optString("Type"))) {
				final String attribute = attributionData
						.optString("Attribute");
				if (attribute.length() > 0) {
					footer.setOnClickListener(new View.OnClickListener() {
						@Override
                        public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_VIEW,
									Uri.parse(attribute));
							startActivity(i);
						}
					});
				}
			}
		}

		/* MAP */
		View mapHolder = mInflater.inflate(R.layout.detail_map_layout, list,false);
	
		mapView = (MapView) mapHolder.findViewById(R.id.detail_map);
		// MapView needs the activity lifecycle forwarded to it; this call receives the same bundle
		// that onSaveInstanceState wrote the map state into.
		mapView.onCreate(icicle);


		// The footer is added as not selectable, and both the header and footer views are added
		// before setAdapter.
		list.addFooterView(footer, null, false);
		list.addHeaderView(mapHolder);

		list.setDivider(null);
		list.setDividerHeight(0);

		list.setAdapter(madapter);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
            // The map writes its state into the same bundle that mapView.onCreate reads back on
            // recreation.
            mapView.onSaveInstanceState(outState);
        }

        // Without a location fix (or after the details failed to parse) there is nothing to
        // restore, so "restore" is not written either.
        if (loc == null) {
            return;
        }
        LocationInfo locationInfo=LocationInfo.getLocationInfo();
		// These keys match the ones onCreate reads when restore is true.
		outState.putDouble("lat", loc.getLatitude());
		outState.putDouble("lng", loc.getLongitude());
		outState.putLong("time", loc.getTime());
		outState.putFloat("bearing", loc.getBearing());
		outState.putString("_locationName", locationInfo.getLocationName());
		outState.putString("_locationCountry", locationInfo.getLocationCountry());
		outState.putString("_locationCountryName", locationInfo.getLocationCountryName());
        outState.putBoolean("_set",locationInfo.isSet());
        outState.putBoolean("_manualSet", locationInfo.isManualSet());
		outState.putLong("_locationTime", locationInfo.getLocationTime());

		if (detailPageCinema != null) {
			// Saved only when the cinema page exists, which is the same "movie" query case where
			// init reads it back.
			outState.putInt("currentCinemaTab", detailPageCinema.getCurrentTab());
		}
		// Written last, so a bundle that holds "restore" also holds every location key above.
		outState.putBoolean("restore", true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	    if (mapView != null) {
			mapView.onDestroy();
        }

		if (_moPubAdView != null) {
			_moPubAdView.destroy();
		}
		// The AQuery file cache is cleared only when this activity is the root of its task.
		if (isTaskRoot()) {
			AQUtility.cleanCacheAsync(this);
		}

        // Pages that run their own background tasks are stopped here; the null checks cover the
        // early return in onCreate and the cinema page, which exists only for movies.
        if (detailFoursquare!=null) {
            detailFoursquare.stopCurrentTask();
        }

        if (detailYelp!=null) {
            detailYelp.stopCurrentTask();
        }

		if (detailPageRestaurant!=null) {
			detailPageRestaurant.stopCurrentTask();
		}
		if (detailPageCinema!=null) {
			detailPageCinema.stopCurrentTask();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Drops AQuery's in-memory bitmap cache and passes the low-memory signal to the map.
		BitmapAjaxCallback.clearCache();
		if (mapView != null) {
			mapView.onLowMemory();
		}

	}
	@Override
	public void onItemClick(AdapterView<?> adapterview, View view, int position,
			long id) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.favorite_btn:
			// The favorite button saves the business as a contact and traces urlContact first when
			// venueStats is present.
			JSONObject stats=item.optJSONObject("venueStats");
			if (stats!=null) {
				Trace.traceLink(stats.optString("urlContact"));				
			}

            ArrayList<Bundle> phones=detailContacts.getPhoneNumbers();
            // At least one phone with a non-null number is required; otherwise a toast is shown
            // and no contact screen opens.
            if (phones==null || phones.size()<=0) {
                Toast.makeText(context, resources.getString(R.string.nothingtosaveforthisbusiness), Toast.LENGTH_SHORT).show();
                return;
            }

            String originalPhoneNumber=phones.get(0).getString("number");
            if (originalPhoneNumber==null) {
                Toast.makeText(context, resources.getString(R.string.nothingtosaveforthisbusiness), Toast.LENGTH_SHORT).show();
                return;
            }
			// The contacts app looks up the tel: number and offers to create a contact when none
			// matches.
			Intent contactIntent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT",Uri.parse("tel:"+originalPhoneNumber));

            // Cases fall through: three or more phones fill tertiary, secondary and primary
            // (phones past the third are ignored), two fill secondary and primary, and one fills
            // primary. A slot is skipped when its number is null, the text "null" or empty, and
            // Uri.decode turns percent escapes back into characters.
            switch (phones.size()) {
                default:
                case 3: {
                    final String tertiaryPhoneNumber=phones.get(2).getString("number");
                    if (tertiaryPhoneNumber!=null && !"null".equals(tertiaryPhoneNumber) && !tertiaryPhoneNumber.equals("")) {
                        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                        contactIntent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, Uri.decode(tertiaryPhoneNumber));
                    }
                }
                case 2: {
                    final String secondaryPhoneNumber=phones.get(1).getString("number");
                    if (secondaryPhoneNumber!=null && !"null".equals(secondaryPhoneNumber) && !secondaryPhoneNumber.equals("")) {
                        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                        contactIntent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, Uri.decode(secondaryPhoneNumber));
                    }
                }
                case 1: {
                    final String primaryPhoneNumber=phones.get(0).getString("number");
                    if (primaryPhoneNumber!=null && !"null".equals(primaryPhoneNumber) && !primaryPhoneNumber.equals("")) {
                        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                        contactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, Uri.decode(primaryPhoneNumber));
                    }
                }

            }

            // The company name is the activity title, which onCreate set from titleNoFormatting.
            contactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, getTitle().toString());
            contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            contactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, item.optString("streetAddress")+", "+item.optString("city"));
            // The intent is started only when some app can handle it, which avoids
            // ActivityNotFoundException.
            if (contactIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(contactIntent);
            }

			break;
		case R.id.route_btn:
			stats=item.optJSONObject("venueStats");
			if (stats!=null) {
				Trace.traceLink(stats.optString("urlTowards"));				
			}
			// Directions are offered only when a user location existed at creation; the URL
			// carries only the destination coordinates.
			if (loc==null) {
				return;
			}

			// Locale.US keeps a dot as the decimal separator, for example lat 41.9 and lng 12.5
			// give daddr=41.900000,12.500000.
			final String urlRoadAddrs = String.format(Locale.US,"http://maps.google.com/maps?daddr=%f,%f&directionsmode=driving", lat, lng);
			final Intent mIntentRoads = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(urlRoadAddrs));
			if (mIntentRoads.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(mIntentRoads, Consts.ACTION_VIEW);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
			break;

		case R.id.backButton:
			finish();
			break;

		}
	}
	@Override
	protected void onStart() {
		 super.onStart();
		 // Paired with the stop call in onStop, so each visible period is reported.
		 Trace.sendAnalyticsActivityStart(this);
	   }

	    @Override
	    protected void onStop() {
			Trace.sendAnalyticsActivityStop(this);
	       super.onStop();
	    }
	@Override
	protected void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}

		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();

		if (mapView!=null) {
			// The map is requested on every resume, so populateMap runs again each time; the
			// marker field stops it from adding a second marker.
			mapView.onResume();
			// Use this to do any map related operations
			mapView.getMapAsync(this);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// DEALS_ACTIVE_ACTIVITY closes with a slide down; every other request reverses the forward slide.
		if (requestCode == Consts.DEALS_ACTIVE_ACTIVITY) {
			overridePendingTransition(0, R.anim.slide_out_bottom);
		} else {
			overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
		}
		// Request code 0 comes from the ad-free button; if the upgrade is now active, the banner
		// is destroyed and its area hidden.
		if (requestCode == 0) {
			boolean upgrade = checkUpgrade();
			if (upgrade) {

				if (_moPubAdView!=null) {
					_moPubAdView.destroy();
				}

				if (adLayout!=null) {
					adLayout.removeAllViews();
					adLayout.setVisibility(View.GONE);
				}

			}
		}
	}

    @Override
    public void onMapReady(GoogleMap gMap) {
        // item is assigned only by init, so the map is filled only for details that parsed.
        if (item != null) {
            populateMap(gMap);
        }
    }

	public void populateMap(GoogleMap gMap) {
		if (gMap==null) {
			return;
		}
        // A tap on the map traces urlMapSel and opens the business coordinates in an external maps
        // app.
        gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng loc) {
                JSONObject stats=item.optJSONObject("venueStats");
                if (stats!=null) {
                    Trace.traceLink(stats.optString("urlMapSel"));
                }
                final String urlDetailActIntent = String.format(Locale.US,"http://maps.google.com/maps?q=%f,%f", lat, lng);
                final Intent mIntentDetailAct = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(urlDetailActIntent));
                startActivityForResult(mIntentDetailAct, Consts.ACTION_VIEW);
                overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
            }
        });
        // setMyLocationEnabled needs a location permission, so the blue-dot layer is turned on
        // only when coarse or fine access is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED) {

            //(re)enable location (layer)
            gMap.setMyLocationEnabled(true);
        }

        UiSettings uiSettings = gMap.getUiSettings();
        if (uiSettings!=null) {
            // The layer stays visible, but the button that recentres on the user is hidden.
            uiSettings.setMyLocationButtonEnabled(false);
        }

        LatLng target=new LatLng(lat, lng);
        // NaN coordinates return before any marker or camera move, so the map stays at its default
        // view.
        if (Double.isNaN(target.latitude) || Double.isNaN(target.longitude)) {
            // invalid business coordinates
            return;
        }

        if (_mapMarkersOverlay == null) {
            final MarkerOptions marker = new MarkerOptions().position(target);
            if (Double.isNaN(marker.getPosition().longitude) || Double.isNaN(marker.getPosition().latitude)) {
                return;
            }

            _mapMarkersOverlay = gMap.addMarker(marker);
        }

        // at least 100 meters to fit
        double fitRadius=100;
        // A manually set location is not the user's real position, so only a real fix widens the
        // fit radius.
        if (loc!=null && !LocationInfo.getLocationInfo().isManualSet()) {
            // my position
            final LatLng _mylocation = new LatLng(loc.getLatitude(), loc.getLongitude());

            if (Double.isNaN(_mylocation.latitude) || Double.isNaN(_mylocation.longitude)) {
                return;
            }

            // distance to business
            double distance = SphericalUtil.computeDistanceBetween(_mylocation, target);

            // sanity check
            if (distance>100 && distance<1000*300)
                fitRadius = distance;
        }

		// half of the map width in dp, capped at 200
		double halfMapWidth = Math.min(getScreenWidthPx()/ Consts.SCALE, 200f) / 2f;
		// Starting at zoom 19 (about 0.2986 m per pixel), each step multiplies the metres per
		// pixel by 1.95 until half the map width covers fitRadius. With halfMapWidth 100 and
		// fitRadius 2500, the loop runs 7 times to zoom 12; with fitRadius 100 it runs twice to
		// zoom 17.
		int finalZoom=19;
		// meters per tile pixel at the equator (earth circumference / world width in pixels)
		double metersPerPixel=40075160.0/(Math.pow(2,finalZoom)*256);
		while (metersPerPixel*halfMapWidth < fitRadius) {
			metersPerPixel*=1.95;
			finalZoom-=1;
		}
		Consts.LogV(TAG,"Zoom Level: "+finalZoom+" to fit: "+fitRadius);
		// The camera jumps straight to the business at the computed zoom, with no animation.
		gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, finalZoom));
		gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

	}

	/**
	 * @return screen width in pixel
	 */
	private int getScreenWidthPx() {
		// Returns 240 when the window manager, the display or a positive width is unavailable.
		final WindowManager window = getWindowManager();
		if (window == null) {
			return 240;
		}
		final Display display = window.getDefaultDisplay();
		if (display == null) {
			return 240;
		}
		final DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		final int width = metrics.widthPixels;
		return width > 0 ? width : 240;
	}

	private boolean checkUpgrade() {
		// The ad-free flag comes from the application singleton, so it reflects a purchase made in
		// settings.
		return AroundMeApplication.getInstance().getAdFree();
	}

	@Override
	public void onBannerLoaded(MoPubView moPubView) {
		if (!firstload) {
			firstload = true;
			// Removes every child of the ad area, including the upgrade button, before attaching
			// the banner.
			adLayout.removeAllViews();

			if (BuildConfig.SAMSUNG_APPS_VERSION) {
				adLayout.setVisibility(View.VISIBLE);
			}
			// 50 dp in pixels for the banner height, for example 100 px at density 2.
			float h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) 50,resources.getDisplayMetrics());
			RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,(int)h);
			adLayout.addView(_moPubAdView, params);
		}
	}

		@Override
	public void onBannerClicked(MoPubView moPubView) {
	}

		@Override
	public void onBannerFailed(MoPubView moPubView, MoPubErrorCode errorCode) {

	}

	@Override
	public void onBannerCollapsed(MoPubView moPubView) {

	}

	@Override
	public void onBannerExpanded(MoPubView moPubView) {

	}

    @Override
    public void beginQuery() {

    }

	@Override
	public void databaseQueryError() {

	}

	@Override
	public void databaseUpdated() {
		JSONArray records = null;
		if (database != null) {
			records = database.getDatabase();
		}
		// A missing database or record array goes to databaseQueryError, which does nothing here.
		if (records == null) {
			databaseQueryError();
		} else {
			boolean updated=false;
			// Only the first record is merged; each of its keys overwrites the same key in item.
			for (int count = 0; count < records.length() && count < 1; count++) {
				JSONObject vendorObj = records.optJSONObject(count);
				if (vendorObj != null) {
					Iterator<String> keys = vendorObj.keys();
					while (keys.hasNext()) {
						String key = keys.next();

						try {
							item.putOpt(key, vendorObj.opt(key));
						} catch (JSONException e) {
							Consts.LogE(TAG,"databaseUpdated parse error: "+e.getMessage());
						}
					}
					updated=true;
				}
			}

			// The pages are refreshed only when a record was merged; the cinema, Foursquare and
			// Yelp pages get no update call here.
			if (updated) {
				detailContacts.updateContacts(item);
				detailDeals.updateDeals(item);
				detailBooking.updateBooking(item);
				detailFuelPrice.updateFuelPrice(item);
				detailClaim.updateClaim(item);
				detailGroupon.updateGroupon(item);
				detailFeedback.updateClaim(item);
				detailPageRestaurant.updateRestaurant(item);
				detailPayments.updatePayments(item);
				detailExtraInformation.updateExtraInformation(item);
				detailSpecialOffer.updateSpecialOffers(item);
				detailVideo.updateVideo(item);
				detailList.updateList(item);
				detailSocial.updateSocial(item);
			}
		}
	}
}

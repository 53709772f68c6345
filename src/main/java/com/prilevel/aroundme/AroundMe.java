/*
 * Main screen: shows a list of place categories, keeps a current location up to date and opens a
 * category activity for the tapped entry. The location comes from GPS and network updates, from a
 * recent last-known fix, or from a place chosen in SearchLocation. Every source goes through
 * setLocationInfo, which copies it into the shared LocationInfo singleton and rebuilds the visible
 * categories when the country code changes. GeocoderTask then fills in the locality and country
 * name off the main thread, falling back to the native countryFromJNI lookup for the country code.
 * The static _gpsOn flag decides whether onResume starts location updates, and onPause always
 * stops them. onCreate must build the adapter and _menuList before filterCategories runs.
 */
package com.prilevel.aroundme;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.GooglePlayServicesAdapterConfiguration;
import com.tjeannin.apprate.AppRate;
import com.prilevel.aroundme.consent.ConsentFormDialog;
import com.prilevel.aroundme.consent.ConsentFormListener;
import com.prilevel.aroundme.consent.ConsentStatus;
import com.prilevel.aroundme.database.DatabaseCinema;
import com.prilevel.aroundme.database.DatabaseDeals;
import com.prilevel.aroundme.database.DatabaseFilm;
import com.prilevel.aroundme.database.DatabaseFuelStation;
import com.prilevel.aroundme.database.DatabaseGeneral;
import com.prilevel.aroundme.database.DatabaseGroupon;
import com.prilevel.aroundme.database.DatabaseHotel;
import com.prilevel.aroundme.database.DatabaseWeather;
import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;
import com.prilevel.util.AlertDialogUtils;
import com.prilevel.util.LocationUtil;
import com.prilevel.util.PrefsUtils;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Main activity
 */
public class AroundMe extends FragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
							  			  				  ActivityCompat.OnRequestPermissionsResultCallback
{
	private static final String TAG = "AroundMe";
	/**
	 * Request code passed to requestPermissions; onRequestPermissionsResult acts only on results
	 * carrying this code.
	 */
	private static final int REQUEST_LOCATION = 0;
	/**
	 * Static, so the location manager and geocoder are shared by every instance of the activity in
	 * the process; onCreate creates each one only while it is still null.
	 */
	private static LocationManager _locationManager;
	private static Geocoder _geocoder;
	/**
	 * Static flag that survives recreation: onResume calls turnOnGPS only while it is true, and
	 * picking a manual location in SearchLocation sets it false so a restart doesn't replace that
	 * place with a GPS fix.
	 */
	private static boolean _gpsOn;
	
	/**
	 * Full category list, sorted by display name in loadMenuArray; filterCategories copies from it
	 * into _categories.
	 */
	private ArrayList<Bundle> _menuList;
	/**
	 * Subset of _menuList the list view shows; the adapter holds this same list instance, so it is
	 * cleared and refilled in place, never replaced.
	 */
	private ArrayList<Bundle> _categories;
	private EfficientAdapter _efficientAdapter;
	
	/**
	 * Non-null while a consent form is loading or on screen; showConsentDialog returns early in
	 * that state so only one form exists.
	 */
	private ConsentFormDialog consendDialog;

	/**
	 * Snapshots of provider state, refreshed only by checkProviderState; read to choose between
	 * the "location off" and "location low" dialogs.
	 */
	private static boolean _networkProviderEnable;
	private static boolean _gpsProviderEnable;

	/**
	 * Minimum interval between updates requested from each provider in turnOnGPS.
	 */
	private static final long TIME_LOCATION_UPDATE = 3 * 60 * 1000;	// 3 min
	/**
	 * A last-known fix older than this is ignored at start-up: turnOnGPS uses now minus this value
	 * as the cut-off.
	 */
	private static final long TIME_BEST_LAST_LOCATION_VALID = 60 * 60 * 1000; // 1 hour
	/**
	 * Used twice: as the minimum distance between provider updates and as the accuracy limit, in
	 * meters, above which a last-known fix is rejected in turnOnGPS.
	 */
	private static final int MIN_DISTANCE_LOCATION_UPDATE = 100; // meter

	/**
	 * Holds only the most recently started reverse-geocoding task; onPause and onDestroy cancel
	 * that one.
	 */
	private AsyncTask<LocationInfo, Void, LocationInfo> geocoderTask;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
				
		//remove title bar - must stay before setContentView
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		new RemoteSetting(this).startDownload();
		new RemoteDialog(this).startDownload();
		
		/*
		 * To check if the activity has been started by the system or previously killed
		 * it needs to save a variable in the bundle and check if exists
		 */
		boolean restore = ( savedInstanceState != null && savedInstanceState.getBoolean( "restore" ) );
				
		Consts.LogV( TAG, "onCreate: " + restore );
		
		// Restores a manually chosen location into the LocationInfo singleton; onSaveInstanceState
		// writes these keys only when the location was set by hand.
		if ( restore )
		{
			Location loc = savedInstanceState.getParcelable( "location" );
			LocationInfo info = LocationInfo.getLocationInfo();
			info.setLocation( loc );
			info.setLocationName( savedInstanceState.getString( "_locationName" ) );
			info.setLocationCountry( savedInstanceState.getString( "_locationCountry" ) );
			info.setLocationCountryName( savedInstanceState.getString( "_locationCountryName" ) );
			info.setLocationTime( savedInstanceState.getLong( "_locationTime" ) );
			info.setSet( savedInstanceState.getBoolean( "_set" ) );
			info.setManualSet( savedInstanceState.getBoolean( "_manualSet" ) );			
		}

		// Must run before the findViewById calls below, which look up views in this layout.
		setContentView( R.layout.aroundme );
		
		// Reset before checkProviderState reads the real values; the fields are static and may
		// still hold values from an earlier instance.
		_networkProviderEnable = false;
		_gpsProviderEnable = false;
		
		if ( _geocoder == null )
			_geocoder = new Geocoder( this );
		
        if (_locationManager == null)
        	_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		setProgressBarVisibility( true );

		// The adapter keeps a reference to this list, so it has to exist before filterCategories
		// fills it.
		_categories = new ArrayList<Bundle>();
        _efficientAdapter = new EfficientAdapter( this, _categories );

		((ImageButton) findViewById( R.id.search_button )).setOnClickListener( this );
        
        ImageButton optionsButton = (ImageButton) findViewById(R.id.optionsButton);
        optionsButton.setVisibility( View.VISIBLE );
        optionsButton.setOnClickListener( this );
        
        // loadMenuArray must run before filterCategories, which iterates _menuList and calls
        // notifyDataSetChanged on the adapter created above.
        loadMenuArray();
		filterCategories();
        
		ListView listView = (ListView) findViewById( R.id.main_list );

		// -1 means no row starts out selected.
		listView.setSelection( -1 );
		listView.setAdapter( _efficientAdapter );
		listView.setOnItemClickListener( this );
		
		/*
		 * Turn on GPS only if the activity is not being restored: onResume turns it on while
		 * _gpsOn is set
		 */ 
		
		if ( !restore )
		{
			// On a restore the previous _gpsOn value is kept, so a manually chosen location is not
			// overridden when onResume runs.
			_gpsOn = true;
		}
		
		checkProviderState();
		// With neither network nor GPS enabled, the user is told location services are off; the
		// activity still finishes starting.
		if ( !_networkProviderEnable && !_gpsProviderEnable )
		{
			// no location provider enabled
			showDialog( MyAlertDialogFragment.newInstance( Consts.LOCATION_SERVICE_OFF, getApplicationContext() ) );
		}
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( this );

		// Sets the distance unit only when none is stored yet: "km" by default and "mi" only for
		// the exact US or UK locale; for example, en_CA gets "km".
		if ( "".equals( PrefsUtils.getStringFromPreference( R.string.pref_UpdateUnits_key, this, "" ) ) )
		{
			String units = "km";
			Locale userLocale = Locale.getDefault();
			if ( Locale.US.equals( userLocale ) || Locale.UK.equals( userLocale ) )
				units = "mi";
			
			preferences.edit()
				.putString( getResources().getString( R.string.pref_UpdateUnits_key ), units )
				.apply();
		}
		
		long runs = preferences.getLong( getResources().getString( R.string.pref_RunsCount_key ), 0 );
		// Stops counting just below Long.MAX_VALUE so the increment can never overflow.
		if ( Long.MAX_VALUE - 1 > runs )
		{
			runs++;
			preferences.edit() 
				.putLong( getResources().getString( R.string.pref_RunsCount_key ), runs )
				.apply();
		}
		
		Consts.LogD( TAG, "Application started " + runs + " times." );
		
		// every 2 times, showing a dialog until all have been shown
		if ( runs % 2 == 0 && runs > 2 )
		{
			// On launches 4, 6, 8 and later even counts, the first notification key not yet marked
			// true is shown and marked; launch 2 shows nothing because runs must exceed 2.
			for ( String notificationKey : Consts.NOTIFICATIONS )
			{
				if ( !preferences.getBoolean( notificationKey, false ) )
				{
					final MyAlertDialogFragment dialog =
							MyAlertDialogFragment.newInstance( notificationKey, getApplicationContext() );
					// newInstance may return null for a key; the key is then left unmarked and the
					// loop still stops, so the same key is tried again on a later even launch.
					if ( dialog != null )
					{
						preferences.edit()
							.putBoolean( notificationKey, true )
							.apply();
						showDialog( dialog );
					}
					// At most one notification dialog per launch: the loop ends at the first
					// unseen key, whether it was shown or not.
					break;
				}
			}
		}

		// Custom rating dialog handed to AppRate below; the buttons are given no listeners here.
		AlertDialog.Builder dlgAlert = AlertDialogUtils.builder( this );
		dlgAlert.setTitle( R.string.ratearoundme )
				.setIcon( R.drawable.ic_launcher )
				.setMessage( R.string.reviewad )
				.setPositiveButton( R.string.rateit, null )
				.setNegativeButton( R.string.nothanks, null )
				.setNeutralButton( R.string.remindmelater, null );

		AppRate appRate;
		// The build flag selects which store the rating prompt targets.
		if ( BuildConfig.SAMSUNG_APPS_VERSION ) {
			appRate = new AppRate( this, AppRate.AppVersion.SAMSUNG_STORE );
		} else {
			appRate = new AppRate( this, AppRate.AppVersion.GOOGLE_PLAY_STORE );
		}
		// The prompt is configured to appear only after at least one day and two launches.
		appRate.setCustomDialog( dlgAlert )
				.setMinDaysUntilPrompt( 1 )
				.setMinLaunchesUntilPrompt( 2 )
				.init();

		// The consent check runs again when the ad SDK signals initialization; the receiver is
		// unregistered in onDestroy.
		IntentFilter intentFilter = new IntentFilter( Consts.MOPUB_INITIALIZED );
		LocalBroadcastManager.getInstance( this ).registerReceiver( mLocalBroadcastReceiver, intentFilter );

		// The consent check can run both here and when the MOPUB_INITIALIZED broadcast arrives.
		// showConsentDialog ignores the second call while a form is pending.
		PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
		// The personal info manager can be null here, for example before the SDK is ready; the
		// broadcast path then covers the consent check.
		if ( personalInfoManager != null ) {
			if ( personalInfoManager.shouldShowConsentDialog() ) {
				showConsentDialog();
			}
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		//show notification dialog if needed
		RemoteDialog.showDialogIfNeeded(this);
	
		Trace.sendAnalyticsActivityStart(this);
	}
	
	@Override
	protected void onStop()
	{
		Trace.sendAnalyticsActivityStop(this);
		super.onStop();
	}
	 
	@Override
	protected void onResume()
	{		
		super.onResume(); 
		
		// Also runs after onCreate, because onResume follows it; this is where location updates
		// actually begin.
		if ( _gpsOn )
			turnOnGPS();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// A lookup still running is cancelled so its result is not applied after the activity has
		// left the foreground.
		if ( geocoderTask != null )
			geocoderTask.cancel( true );
		
		// Stops updates from both providers, because turnOnGPS registered the same listener with
		// each of them.
		turnOffGPS();
	}

	@Override
    protected void onDestroy()
	{
		// Pairs with the registerReceiver call in onCreate.
		LocalBroadcastManager.getInstance( this ).unregisterReceiver( mLocalBroadcastReceiver );

		if ( geocoderTask != null )
			geocoderTask.cancel( true );

		turnOffGPS();
		
		super.onDestroy();
    }

	// To preserve state in case is recreated
	@Override 
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		LocationInfo info = LocationInfo.getLocationInfo();
		// Only a hand-picked location is saved; a GPS location is found again after recreation
		// because onCreate then sets _gpsOn.
		if ( info.isManualSet() )
		{
			outState.putParcelable( "location", info.getLocation() );
			outState.putString( "_locationName", info.getLocationName() );
			outState.putString( "_locationCountry", info.getLocationCountry() );
			outState.putString( "_locationCountryName", info.getLocationCountryName() );
			outState.putBoolean( "_set", info.isSet() );
			outState.putBoolean( "_manualSet", info.isManualSet() );
			outState.putLong( "_locationTime", info.getLocationTime() );
			outState.putBoolean( "restore", true );
		}
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent )
	{
		super.onActivityResult( requestCode, resultCode, intent );
						
		// Every other request code gets the slide-back animation; the two search screens keep
		// their default transition.
		if ( requestCode != Consts.CITY_SEARCH_MENU &&
			 requestCode != Consts.LOCAL_SEARCH_MENU )
			overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_right );
		
		// A cancelled child activity usually returns no intent, and nothing else is done then.
		if ( intent == null )
	        return;
	        
		if ( requestCode == Consts.CITY_SEARCH_MENU ) //returning from SearchLocation activity
		{
			Bundle result = intent.getBundleExtra( "result" );
			if ( result != null )
			{				
				// "Current location" wipes the stored location and restarts GPS, so the list works
				// on live fixes again.
				if ( result.getBoolean( "CurrentLocation" ) == true )
				{
					//Current location was choosed
					LocationInfo info = new LocationInfo();
					info.setLocation( null );
					info.setLocationCountry( null );
					info.setLocationName( null );
					info.setManualSet( false );
					info.setSet( false );
					setLocationInfo( info );
					// resume finding location
					_gpsOn = true;
					turnOnGPS();
				} 
				else 
				{
					// Switching to a hand-picked place stops live updates, and _gpsOn false keeps
					// onResume from restarting them.
					if ( _gpsOn )
						turnOffGPS();
					_gpsOn = false;
					
					// Location built only from the latitude and longitude returned by
					// SearchLocation; it carries an empty provider name.
					Location location = new Location("");
					location.setLatitude( result.getDouble( "lat" ) );
					location.setLongitude( result.getDouble( "lng" ) );
					
					LocationInfo info = new LocationInfo( location );
					info.setSet( true );
					info.setManualSet( true );
					info.setLocationTime( System.currentTimeMillis() );
					
					// The locality name is kept only when SearchLocation supplied a non-empty
					// country name; otherwise the name stays unset until the geocoder fills it.
					String countryName = result.getString( "countryName" );
					if ( countryName == null )
						countryName = "";
					String countryCode = result.getString( "countryCode" );
					if ( countryCode == null )
						countryCode = "";
					if ( result.getString( "countryName" ) != null && !"".equals( countryName ) )
						info.setLocationName( result.getString( "name" ) );
					// If no country code came back, the native lookup derives one from the
					// coordinates, so filterCategories sees a code right away.
					if ( result.getString( "countryCode" ) != null && !"".equals( countryCode ) )
						info.setLocationCountry( result.getString( "countryCode" ) );
					else 
					{
						Consts.LogI( TAG, "onActivityResult countryFromJNI" );
						info.setLocationCountry( countryFromJNI( location.getLatitude(), location.getLongitude() ) );
					}

					// The place is applied first with the data at hand, then GeocoderTask refines
					// it and applies it again when it finishes.
					setLocationInfo( info );
					geocoderTask = new GeocoderTask().execute( info );
				}
				
				// Runs for both branches, so the list reflects the new country even when
				// setLocationInfo saw no country change.
				filterCategories();
			}
		}
		else if ( requestCode == Consts.LOCAL_SEARCH_MENU ) //returning from SearchActivity
		{
			// A free-text search is sent to CategoryActivityGeneral as a pseudo-category whose
			// query is "free_query", with the text under "freeQuery".
			Bundle b  = intent.getBundleExtra( "query" );
			if ( b != null )
			{
				String query = b.getString("query");
				if ( query == null ) 
					query = "";
				Bundle category = new Bundle();
				category.putString( "freeQuery", query );
				category.putString( "category", getString(R.string.localsearch) );
				category.putString( "query", "free_query" );
				
				DatabaseGeneral database = null;
				String country = null;				
				LocationInfo info = LocationInfo.getLocationInfo();
				Location loc;
				// Without a known location, the database and country extras stay null and the
				// activity is still started.
				if ( info != null && 
					 ( loc =  info.getLocation() ) != null )
				{
					Consts.LogI( TAG, "onActivityResult countryFromJNI" );
					database = new DatabaseGeneral( loc.getLatitude(), loc.getLongitude(), query, this, true );
					country = countryFromJNI( loc.getLatitude(), loc.getLongitude() );
				}
				
				final Intent i = new Intent( this, CategoryActivityGeneral.class );
				i.putExtra( "Database", database );
				i.putExtra( "Category", category );
				i.putExtra( "Country", country );
				startActivityForResult( i, 0 );
			}
		}
	}

	private void showConsentDialog() {
		// Only one consent form exists at a time. The field is reset to null when the form closes
		// or fails to load, which allows a later call to build a new one.
		if ( consendDialog != null) return;
		PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
		if ( personalInfoManager != null ) {
			if ( personalInfoManager.shouldShowConsentDialog() ) {
				// The privacy page language follows the device language if it is one of these
				// five, and "en" otherwise; for example, "pt" becomes "en".
				final List<String> languages = Arrays.asList("it", "de", "es", "fr", "ja");
				String language = Locale.getDefault().getLanguage();
				if ( !languages.contains( language ) ) {
					language = "en";
				}
				// The URL is built from a constant and a code from the list above, so the catch is
				// only a guard; if it fails, no form is built.
				URL privacyUrl = null;
				try {
					privacyUrl = new URL( "http://www.consent-pages.example/privacy/" + language + "/" );
				} catch ( MalformedURLException e ) {
					e.printStackTrace();
				}
				if ( privacyUrl != null ) {
					// The form loads asynchronously; the listener shows it once loaded and clears
					// the field on error or close.
					consendDialog = new ConsentFormDialog.Builder( this, privacyUrl )
							.withListener( new ConsentFormListener() {
								@Override
								public void onConsentFormLoaded() {
									// The form is shown only after it has finished loading. If
									// loading fails, nothing is shown, and consendDialog is reset
									// so that a later call tries again.
									consendDialog.show();
									Consts.LogD( TAG, "onConsentFormLoaded" );
								}

								@Override
								public void onConsentFormError( String errorDescription ) {
									Consts.LogD( TAG, "onConsentFormError " + errorDescription );
									consendDialog = null;
								}

								@Override
								public void onConsentFormOpened() {
									Consts.LogD( TAG, "onConsentFormOpened" );
								}

								@Override
								public void onConsentFormClosed( ConsentStatus consentStatus, Boolean userCanceled ) {
									Consts.LogD( TAG, "onConsentFormClosed " + consentStatus );
									PersonalInfoManager personalInfoManager = MoPub.getPersonalInformationManager();
									if ( personalInfoManager != null ) {
										// Only an explicit yes grants consent; any other status,
										// including a cancel, revokes it and passes "1" to the
										// adapter configuration instead of null.
										if ( consentStatus == ConsentStatus.EXPLICIT_YES ) {
											personalInfoManager.grantConsent();
											GooglePlayServicesAdapterConfiguration.setNpaBundle( null );
										} else {
											personalInfoManager.revokeConsent();
											GooglePlayServicesAdapterConfiguration.setNpaBundle( "1" );
										}
									}
									consendDialog = null;
								}
							} )
							.build();
					// The dialog is shown from onConsentFormLoaded, not here.
					consendDialog.load();
				}
			}
		}
	}

	private void checkProviderState()
	{
		//check state providers
		_networkProviderEnable = _locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
		_gpsProviderEnable = _locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
	}
	
	/**
	 * Cycles through all location providers and retrieves the last known location from each provider
	 * 
	 * Then the 'best' from these locations is selected as the initialLocation (used so app can
	 * display results as soon as it's loaded).  Note that this location may have expired.
	 * 
	 * @return initialLocation (may be null or stale).
	 * @param minTime time after which the best location is considered valid
	 */
	private Location getLastBestLocation( long minTime )
	{
		// Without fine location permission no last-known fix is read and the caller sees null.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			return null;
		}

	    // bestAccuracy stays at Float.MAX_VALUE until a fix newer than minTime is accepted; the
	    // stale branch uses that as its sign that no fresh fix exists yet.
	    Location bestLocation = null;
	    float bestAccuracy = Float.MAX_VALUE;
	    long bestTime = Long.MIN_VALUE;
	    
	    // Iterate through all the providers on the system, keeping
	    // note of the most accurate result within the acceptable time limit.
	    // If no result is found within minTime, return the newest Location.
	    List<String> matchingProviders = _locationManager.getAllProviders();
	    // Checks every provider on the system, enabled or not.
	    for ( String provider : matchingProviders )
	    {
	        Location location;
			if ((location = _locationManager.getLastKnownLocation(provider)) != null) 
	        {
	            
	            float accuracy = location.getAccuracy();
	            long time = location.getTime();
	            
	            // Among fixes newer than minTime the smallest accuracy radius wins: a fresh 50 m
	            // fix is replaced by a fresh 20 m one, and a later fresh 80 m fix is skipped.
	            if ( ( time > minTime && accuracy < bestAccuracy ) )
	            {
	                bestLocation = location;
	                bestAccuracy = accuracy;
	                bestTime = time;
	            }
	            else if ( ( time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime ) )
	            {
	                bestLocation = location;
	                bestTime = time;
	            }
	        }
	    }
	    return bestLocation;
	}
	
	private void turnOnGPS()
	{
		// Without permission it only asks for it; onRequestPermissionsResult calls this method
		// again once access is granted.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			requestLocationPermission();
			return;
		}

		Consts.LogV( TAG, "turnOnGPS()" );
	
		// get the best location yet found assuming it not older than maxTime
		long maxTime = System.currentTimeMillis() - TIME_BEST_LAST_LOCATION_VALID;
		Location initialLocation = getLastBestLocation( maxTime );
	    Consts.LogV( TAG, "BestLocation Found: " + initialLocation );
	    
	    if ( initialLocation != null )
	    {
	    	// The fix returned may still be stale, or imprecise, so it is checked again: a
	    	// 20-minute-old fix with 150 m accuracy is rejected because 150 is over 100.
	    	if ( initialLocation.getTime() < maxTime || initialLocation.getAccuracy() > MIN_DISTANCE_LOCATION_UPDATE )
	    	{
	    		Consts.LogV( TAG, "BestLocation not valid" );
	    		initialLocation = null;
	    	}
	    }
		
		if ( initialLocation != null )
		{
			Consts.LogD( TAG, "Found acceptable location from location manager: " + initialLocation );
			
			// An acceptable last-known fix is shown at once, with its country taken from the
			// native lookup, while live updates are requested below.
			LocationInfo info = new LocationInfo( initialLocation );
			info.setLocationTime( System.currentTimeMillis() );
			info.setManualSet( false );
			info.setSet( true );
			Consts.LogI( TAG, "turnOnGPS countryFromJNI" );
			info.setLocationCountry( countryFromJNI( initialLocation.getLatitude(), initialLocation.getLongitude() ) );
				
			setLocationInfo( info );

			// Refines the locality and country names in the background; the result goes through
			// setLocationInfo again.
			geocoderTask = new GeocoderTask().execute( info );
		}
		
		//try to start gps
		try
		{
			_locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, TIME_LOCATION_UPDATE, MIN_DISTANCE_LOCATION_UPDATE, locationListener);
		}
		catch( Exception ex )
		{
			Consts.LogE( TAG, "requestLocationUpdates GPS_PROVIDER error" );
		}
		
		//try to start network
		try
		{
			_locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, TIME_LOCATION_UPDATE, MIN_DISTANCE_LOCATION_UPDATE, locationListener);
		}
		catch( Exception ex )
		{
			Consts.LogE( TAG, "requestLocationUpdates NETWORK_PROVIDER error: " );
		}
	}

	private void turnOffGPS()
	{
		   Consts.LogV( TAG, "turnOffGPS()" );
		   try
		   {
			   // Removing the listener stops both provider registrations; a failure is only
			   // logged.
			   _locationManager.removeUpdates(locationListener);
		   }
		   catch ( Exception ex )
		   {
			   Consts.LogE( TAG, "turnOffGPS removeUpdates error" );
		   }
	}
		
	private final LocationListener locationListener = new LocationListener() {
		
		@Override
		public void onLocationChanged( Location location )
		{
			Consts.LogV( TAG, location.getProvider() + " LocationChanged: " + location );
			
			// The current location may be null, for example after "current location" was chosen in
			// SearchLocation; LocationUtil.isBetterLocation receives it as is.
			LocationInfo curLocInfo = LocationInfo.getLocationInfo();
			Location curLoc = curLocInfo.getLocation();
			
			boolean isBetter = LocationUtil.isBetterLocation( location, curLoc );

			Consts.LogV( TAG, "BetterLocation? " + isBetter );

			// A fix that is not judged better is dropped, leaving the stored location and the
			// category list untouched.
			if (isBetter) {
				LocationInfo info = new LocationInfo( location );
				info.setManualSet( false );
				info.setLocationTime( System.currentTimeMillis() );
				info.setSet( true );
				Consts.LogI( TAG, "onLocationChanged countryFromJNI" );
				info.setLocationCountry( countryFromJNI( location.getLatitude(), location.getLongitude() ) );
				setLocationInfo( info );

				geocoderTask = new GeocoderTask().execute( info );
			}
		}
		
		@Override
		public void onProviderDisabled( String provider )
		{
			Consts.LogV( TAG, provider + " onProviderDisabled" );
		}

		@Override
		public void onProviderEnabled( String provider )
		{
			Consts.LogV( TAG, provider + " onProviderEnabled" );
		}

		@Override
		public void onStatusChanged( String provider, int status, Bundle extras )
		{
			Consts.LogV( TAG, provider + " onStatusChanged" );
		}
	};
	
	private class GeocoderTask extends AsyncTask<LocationInfo, Void, LocationInfo> 
	{
		@Override
		protected LocationInfo doInBackground( LocationInfo... params ) 
		{
			// Null input or a null location yields null, and onPostExecute then applies nothing.
			if ( params[0] == null )
				return null;
			
			LocationInfo info = params[0];
			Location loc = info.getLocation();
			
			if ( loc == null )
				return null;

			List<Address> addresses = null;
			try
			{
				// Runs the lookup only if not yet cancelled and asks for one address at most.
				if ( !isCancelled() )
					addresses = _geocoder.getFromLocation( loc.getLatitude(), loc.getLongitude(), 1 );
			}
			catch (IOException e)
			{
				Consts.LogE( TAG, "GeocoderTask.doInBackground() IOException: " + e.getMessage() );
				// A failed lookup returns null so that the location applied earlier stays as it
				// was.
				return null;
			}
			catch (IllegalArgumentException e)
			{
				Consts.LogE( TAG, "GeocoderTask.doInBackground() IllegalArgumentException: " + e.getMessage() );
				return null;
			}

			// The fields are cleared before being filled from the address, so values from an
			// earlier source don't survive a geocoder answer without them.
			info.setLocationCountry( null );
			info.setLocationName( null );
			info.setLocationCountryName( null );
			
			if ( addresses != null && addresses.size() >= 1 ) 
			{
				Consts.LogV( TAG, "Country Code From Geocoder: " + addresses.get( 0 ).getCountryCode() );

				info.setLocationCountry( addresses.get( 0 ).getCountryCode() );
				info.setLocationName( addresses.get( 0 ).getLocality() );
				info.setLocationCountryName( addresses.get( 0 ).getCountryName() );
			}
			
			// When the geocoder gives no country code, or an empty one, the native lookup supplies
			// it, so the result always has a country code attempt.
			if ( info.getLocationCountry() == null || "".equals( info.getLocationCountry() ) )
			{
				Consts.LogI( TAG, "GeocoderTask countryFromJNI" );
				info.setLocationCountry( countryFromJNI( info.getLocation().getLatitude(), info.getLocation().getLongitude() ) );
			}
			
			return info;
		}

		@Override
		protected void onPostExecute( LocationInfo result ) 
		{
			// The cancel check here also covers a task cancelled while its lookup was finishing.
			if ( result == null || isCancelled() ) 
				return;

			setLocationInfo( result );
		}
	}

	private void setLocationInfo( LocationInfo info )
	{
		// null is ignored, which lets GeocoderTask results pass through without a separate check.
		if ( info == null )
			return;
		
		Consts.LogV( TAG, "setLocationInfo: " + info.getLocationCountry() );
		
		LocationInfo curInfo = LocationInfo.getLocationInfo();
		
		// The old code is read before the singleton is overwritten; afterwards both values would
		// be the same and the comparison below would never trigger.
		String oldCountry = "";
		if ( curInfo != null )
			oldCountry = curInfo.getLocationCountry();

		String country = info.getLocationCountry();
		
		if ( curInfo != null )
			curInfo.setLocationInfo( info );
		
		// Refilters only on a real change: "US" to "DE" rebuilds the list, "US" to "US" does not,
		// and a null new code never does.
		if ( country != null && !country.equals( oldCountry ) )
			filterCategories();
	}

	private void requestLocationPermission()
	{
		// True after an earlier denial without "don't ask again"; an explanation dialog is shown
		// first and its OK button requests the permission.
		if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) )
		{
			// Provide an additional rationale to the user. This would happen if the user denied the
			// request previously, but didn't check the "Don't ask again" checkbox.
			new AlertDialog.Builder(this)
					.setTitle( R.string.title_fine_location_permission )
					.setMessage(R.string.text_fine_location_permission)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							ActivityCompat.requestPermissions(AroundMe.this,
									new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
						}
					})
					.create().show();
		}
		else
		{
			// Location permission has not been granted yet. Request it directly.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
					REQUEST_LOCATION);
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == REQUEST_LOCATION)
		{
			// Received permission result for location permission.
			if ( grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
			{
				// Connect to location service now that permission is granted.
				turnOnGPS();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.actions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Used both for the options menu and for the popup built in showPopupMenu.
		switch (item.getItemId())
		{

			case R.id.menu_change_location:
				final Intent i = new Intent( this, SearchLocation.class );
				// The request code makes onActivityResult read the chosen place from the "result"
				// bundle.
				startActivityForResult( i, Consts.CITY_SEARCH_MENU );
				return true;

			case R.id.menu_settings:
				final Intent j = new Intent(this, SettingActivity.class);
				startActivityForResult(j, Consts.SETTING_MENU);
				return true;

			default:
				return super.onContextItemSelected(item);
		}

	}

	private void showDialog( DialogFragment fragment )
	{
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    // Only one dialog is shown at a time: any fragment already tagged "dialog" is removed
	    // within the same transaction.
	    Fragment prev = getSupportFragmentManager().findFragmentByTag( "dialog" );
	    if ( prev != null )
	        ft.remove( prev );
	    // Added to the back stack, so Back dismisses the dialog through the fragment manager.
	    ft.addToBackStack(null);

	    fragment.show(ft, "dialog");
	}
	
	@Override
	public void onItemClick( AdapterView<?> parent, View v, int position, long id )
	{
		LocationInfo info = LocationInfo.getLocationInfo();
		// With no location yet, the dialog says "low" when both providers are on, meaning no fix
		// has arrived, and "off" otherwise.
		if ( info == null || !info.isSet() )
		{
			checkProviderState();
			if ( _gpsProviderEnable && _networkProviderEnable )
				showDialog( MyAlertDialogFragment.newInstance( Consts.LOCATION_SERVICE_LOW, getApplicationContext() ) );
			else
				showDialog( MyAlertDialogFragment.newInstance( Consts.LOCATION_SERVICE_OFF, getApplicationContext() ) );
			return;
		}
		
		// Position indexes the filtered _categories list the adapter shows, not _menuList.
		final Bundle category = _categories.get( position );
		if ( category == null )
			return;
		
		String query = category.getString( "query" );
		if ( query == null ) 
			query = "";
		
		Location loc = info.getLocation();
		
		if ( loc == null )
			return;
		
		final double lat = loc.getLatitude();
		final double lng = loc.getLongitude();
		
		Intent intent = null;
		Serializable database = null;
		
		Trace.sendAnalyticsEvent( this, "search", "category", query, 0L );
		
		String country = info.getLocationCountry();
		// An unknown country counts as "US", the same default filterCategories uses.
		if ( country == null ) country = "US";

		// Special data sources are chosen by query and country; any case that leaves database null
		// falls back to the general search below.
		if ( "gasstation".equals( query ) && "US".equals( country ) )
		{
			database = new DatabaseFuelStation ( lat, lng, "u", this );
			intent = new Intent( this, CategoryActivityFuel.class );
		}
		else if ( "hotel".equals( query ) )
		{
			database = new DatabaseHotel( lat, lng, this );
			intent = new Intent( this, CategoryActivityHotel.class );
		}
		else if ( "movie".equals( query ) )
		{
			// Cinemas are only given a dedicated source in the countries listed in
			// isCinemaCountry; a "movie" tap in "JP" leaves database null and ends in the general
			// search.
			if ( isCinemaCountry( country ) )
			{
				database = new DatabaseCinema( lat, lng, country, this );
				intent = new Intent( this, CategoryActivityGeneral.class );
			}
			else
				intent = null;
		}
		else if ( "movies".equals( query ) )
		{
			if ( isCinemaCountry( country ) )
			{
				database = new DatabaseFilm( lat, lng, country, this );
				intent = new Intent( this, CategoryActivityMovies.class );
			}
			else
				intent = null;
		}
		else if ( "deals".equals( query ) && "DE".equals( country ) )
		{
			database = new DatabaseDeals( lat, lng, this );
			intent = new Intent( this, CategoryActivityDeals.class );
		}
		else if ( "deals".equals( query ) && "US".equals( country ) )
		{
			database = new DatabaseGroupon( lat, lng, this );
			intent = new Intent( this, CategoryActivityGroupon.class );
		}
		else if ( "weather".equals( query ) )
		{
			final String units = PrefsUtils.getStringFromPreference( R.string.pref_UpdateUnits_key, this, "" );
			// The boolean is true for every unit setting other than "mi", so "km" or an empty
			// setting both give true.
			database = new DatabaseWeather( lat, lng, ( !"mi".equals( units ) ), this );
			intent = new Intent( this, CategoryActivityWeather.class );
		}
		
		// The fallback for every query without a dedicated source, using the query string from the
		// category bundle.
		if ( database == null )
		{
			database = new DatabaseGeneral( lat, lng, query, this );
			intent = new Intent( this, CategoryActivityGeneral.class );
		}
		
		// Each database class here is assignable to Serializable, as the field type requires, so
		// it can travel as an intent extra.
		intent.putExtra( "Category", category );
		intent.putExtra( "Database", database );
		intent.putExtra( "Country", country );
		
		startActivityForResult( intent, 0 );
        
        //slide_right
        overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.optionsButton:
				showPopupMenu(v);
				break;
			case R.id.search_button:
			{
				LocationInfo info = LocationInfo.getLocationInfo();
				// The search screen needs a location; with none set, the same "low" or "off"
				// dialog as in onItemClick is shown.
				if ( info != null && !info.isSet() )
				{
					checkProviderState();
					if ( _gpsProviderEnable && _networkProviderEnable )
						showDialog( MyAlertDialogFragment.newInstance( Consts.LOCATION_SERVICE_LOW, getApplicationContext() ) );
					else
						showDialog( MyAlertDialogFragment.newInstance( Consts.LOCATION_SERVICE_OFF, getApplicationContext() ) );
					return;
				}
				final Intent i = new Intent(this, SearchActivity.class);
				// The request code makes onActivityResult treat the returned "query" bundle as a
				// free-text search.
				startActivityForResult(i, Consts.LOCAL_SEARCH_MENU);
				break;
			}
		}
	}

	private void showPopupMenu( View menuButton )
	{
		PopupMenu popup = new PopupMenu( this, menuButton );
		popup.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick( MenuItem menuItem )
			{
				// Menu items are routed to onOptionsItemSelected, so the popup and the options
				// menu share one handler.
				onOptionsItemSelected( menuItem );
				return false;
			}
		} );

		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate( R.menu.actions, popup.getMenu() );
		popup.show();
	}

	private void loadMenuArray() 
	{		
		// Each entry is a Bundle with the display name under "category", a decoded icon bitmap
		// under "icon", the search key under "query" and a "countryQuery" list.
		_menuList = new ArrayList<Bundle>();
		Resources resources = getResources();
		
		Bundle menuItem1 = new Bundle();
		menuItem1.putString( "category", getString( R.string.banks ) );
		// Icons are decoded once here and kept in the bundles; the adapter reuses these bitmaps
		// for every row.
		menuItem1.putParcelable( "icon", BitmapFactory.decodeResource( resources, R.drawable.bank ) );
		menuItem1.putString( "query", "bank" );
		ArrayList<String> countryMenuItem1 = new ArrayList<String>();
		countryMenuItem1.add( "RU" );
		countryMenuItem1.add( "" );
		countryMenuItem1.add( "" );
		menuItem1.putStringArrayList("countryQuery", countryMenuItem1);
		_menuList.add( menuItem1 );
		
		Bundle menuItem2 = new Bundle();
		menuItem2.putString( "category", getString( R.string.bars ) );
		menuItem2.putParcelable( "icon", BitmapFactory.decodeResource( resources, R.drawable.bar ) );
		menuItem2.putString( "query", "bar" );
		ArrayList<String> countryMenuItem2 = new ArrayList<String>();
		countryMenuItem2.add( "RU" );
		countryMenuItem2.add( "" );
		countryMenuItem2.add( "" );
		menuItem2.putStringArrayList("countryQuery", countryMenuItem2);
		_menuList.add( menuItem2 );
		
		Bundle menuItem3 = new Bundle();
		menuItem3.putString( "category", getString( R.string.coffee ) );
		menuItem3.putParcelable( "icon", BitmapFactory.decodeResource( resources, R.drawable.coffee ) );
		menuItem3.putString( "query", "coffee" );
		ArrayList<String> countryMenuItem3 = new ArrayList<String>();
		countryMenuItem3.add( "RU" );
		countryMenuItem3.add( "" );
		countryMenuItem3.add( "" );
		menuItem3.putStringArrayList("countryQuery", countryMenuItem3);
		_menuList.add( menuItem3 ); 
		
		Bundle menuItem4 = new Bundle();
		menuItem4.putString( "category", getString( R.string.gas_stations ) );
		menuItem4.putParcelable( "icon", BitmapFactory.decodeResource( resources, R.drawable.gasstation ) );
		menuItem4.putString( "query", "gasstation" );
		ArrayList<String> countryMenuItem4 = new ArrayList<String>();
		countryMenuItem4.add( "RU" );
		countryMenuItem4.add( "AU" );
		countryMenuItem4.add( "" );
		countryMenuItem4.add( "" );
		menuItem4.putStringArrayList( "countryQuery", countryMenuItem4 );
		_menuList.add( menuItem4 );
		
		Bundle menuItem5 = new Bundle();
		menuItem5.putString( "category", getString( R.string.hospitals ) );
		menuItem5.putParcelable( "icon", BitmapFactory.decodeResource( resources, R.drawable.hospital ) );
		menuItem5.putString( "query", "hospital" );
		ArrayList<String> countryMenuItem5 = new ArrayList<String>();
		countryMenuItem5.add( "RU" );
		countryMenuItem5.add( "" );
		countryMenuItem5.add( "" );
		menuItem5.putStringArrayList( "countryQuery", countryMenuItem5 );
		_menuList.add( menuItem5 );
		
		Bundle menuItem6 = new Bundle();
		menuItem6.putString( "category", getString( R.string.hotels ) );
		menuItem6.putParcelable( "icon", BitmapFactory.decodeResource( resources, R.drawable.hotel ) );
		menuItem6.putString( "query", "hotel" );
		ArrayList<String> countryMenuItem6 = new ArrayList<String>();
		countryMenuItem6.add( "RU" );
		countryMenuItem6.add( "" );
		countryMenuItem6.add( "" );
		menuItem6.putStringArrayList( "countryQuery", countryMenuItem6 );
		_menuList.add( menuItem6 );
		
		Bundle menuItem7 = new Bundle();
		menuItem7.putString( "category", getString( R.string.movie_theatres ) );
		menuItem7.putParcelable( "icon", BitmapFactory.decodeResource( resources, R.drawable.movie ) );
		menuItem7.putString( "query", "movie" );
		ArrayList<String> countryMenuItem7 = new ArrayList<String>();
		countryMenuItem7.add( "RU" );
		countryMenuItem7.add( "" );
		countryMenuItem7.add( "" );
		menuItem7.putStringArrayList( "countryQuery", countryMenuItem7 );
		_menuList.add( menuItem7 );
		
		Bundle menuItem8 = new Bundle();
		menuItem8.putString( "category", getString( R.string.parking ) );
		menuItem8.putParcelable( "icon", BitmapFactory.decodeResource( resources, R.drawable.parking ) );
		menuItem8.putString( "query", "parking" );
		ArrayList<String> countryMenuItem8 = new ArrayList<String>();
		countryMenuItem8.add( "RU" );
		countryMenuItem8.add( "" );
		countryMenuItem8.add( "" );
		menuItem8.putStringArrayList( "countryQuery", countryMenuItem8 );
		_menuList.add( menuItem8 );
		
		Bundle menuItem9 = new Bundle();
		menuItem9.putString( "category", getString( R.string.pharmacies ) );
		menuItem9.putParcelable( "icon", BitmapFactory.decodeResource( resources, R.drawable.pharmacy ) );
		menuItem9.putString( "query", "pharmacy" );
		ArrayList<String> countryMenuItem9 = new ArrayList<String>();
		countryMenuItem9.add( "RU" );
		countryMenuItem9.add( "" );
		countryMenuItem9.add( "" );
		menuItem9.putStringArrayList( "countryQuery", countryMenuItem9 );
		_menuList.add( menuItem9 );
		
		Bundle menuItem10 = new Bundle();
		menuItem10.putString( "category", getString( R.string.pubs ) );
		menuItem10.putParcelable( "icon", BitmapFactory.decodeResource( resources, R.drawable.pub ) );
		menuItem10.putString( "query", "pub" );
		ArrayList<String> countryMenuItem10 = new ArrayList<String>();
		countryMenuItem10.add( "RU" );
		countryMenuItem10.add( "" );
		countryMenuItem10.add( "" );
		menuItem10.putStringArrayList( "countryQuery", countryMenuItem10 );
		_menuList.add( menuItem10 );
		
		Bundle menuItem11 = new Bundle();
		menuItem11.putString( "category", getString( R.string.restaurants ) );
		menuItem11.putParcelable( "icon", BitmapFactory.decodeResource( resources, R.drawable.restaurant ) );
		menuItem11.putString( "query", "restaurant" );
		ArrayList<String> countryMenuItem11 = new ArrayList<String>();
		countryMenuItem11.add( "RU" );
		countryMenuItem11.add( "" );
		countryMenuItem11.add( "" );
		menuItem11.putStringArrayList( "countryQuery", countryMenuItem11 );
		_menuList.add( menuItem11 );
		
		Bundle menuItem12 = new Bundle();
		menuItem12.putString( "category", getString( R.string.supermarkets ) );
		menuItem12.putParcelable( "icon", BitmapFactory.decodeResource( resources, R.drawable.supermarket ) );
		menuItem12.putString( "query", "supermarket" );
		ArrayList<String> countryMenuItem12 = new ArrayList<String>();
		countryMenuItem12.add( "RU" );
		countryMenuItem12.add( "IT" );
		countryMenuItem12.add( "FR" );
		countryMenuItem12.add( "GB" );
		countryMenuItem12.add( "DE" );
		countryMenuItem12.add( "ES" );
		countryMenuItem12.add( "" );
		countryMenuItem12.add( "" );
		menuItem12.putStringArrayList( "countryQuery", countryMenuItem12 );
		_menuList.add( menuItem12 );
		
		Bundle menuItem13 = new Bundle();
		menuItem13.putString( "category", getString( R.string.taxis ) );
		menuItem13.putParcelable( "icon", BitmapFactory.decodeResource( resources, R.drawable.taxi ) );
		menuItem13.putString( "query", "taxi" );
		ArrayList<String> countryMenuItem13 = new ArrayList<String>();
		countryMenuItem13.add( "RU" );
		countryMenuItem13.add( "" );
		countryMenuItem13.add( "" );
		menuItem13.putStringArrayList( "countryQuery", countryMenuItem13 );
		_menuList.add( menuItem13 );
		
		Bundle menuItem14 = new Bundle();
		menuItem14.putString( "category", getString( R.string.theaters ) );
		menuItem14.putParcelable( "icon", BitmapFactory.decodeResource( resources, R.drawable.theater ) );
		menuItem14.putString( "query", "theater" );
		ArrayList<String> countryMenuItem14 = new ArrayList<String>();
		countryMenuItem14.add( "RU" );
		countryMenuItem14.add( "" );
		countryMenuItem14.add( "" );
		menuItem14.putStringArrayList( "countryQuery", countryMenuItem14 );
		_menuList.add( menuItem14 );
		
		Bundle menuItem15 = new Bundle();
		menuItem15.putString( "category", getString( R.string.movies ) );
		menuItem15.putParcelable( "icon", BitmapFactory.decodeResource( resources, R.drawable.film ) );
		menuItem15.putString( "query", "movies" );
		ArrayList<String> countryMenuItem15 = new ArrayList<String>();
		countryMenuItem15.add( "RU" );
		countryMenuItem15.add( "" );
		countryMenuItem15.add( "" );
		menuItem15.putStringArrayList( "countryQuery", countryMenuItem15 );
		_menuList.add( menuItem15 );
		
		Bundle menuItem16 = new Bundle();
		menuItem16.putString( "category", getString( R.string.deals ) );
		menuItem16.putParcelable( "icon", BitmapFactory.decodeResource( resources, R.drawable.deals ) );
		menuItem16.putString( "query", "deals" );
		ArrayList<String> countryMenuItem16 = new ArrayList<String>();
		countryMenuItem16.add( "" );
		menuItem16.putStringArrayList( "countryQuery", countryMenuItem16 );
		_menuList.add( menuItem16 );
		
		Bundle menuItem17 = new Bundle();
		menuItem17.putString( "category", getString( R.string.weather ) );
		menuItem17.putParcelable( "icon", BitmapFactory.decodeResource( resources, R.drawable.weather ) );
		menuItem17.putString( "query", "weather" );
		ArrayList<String> countryMenuItem17 = new ArrayList<String>();
		countryMenuItem17.add( "RU" );
		countryMenuItem17.add( "" );
		countryMenuItem17.add( "" );
		menuItem17.putStringArrayList( "countryQuery", countryMenuItem17 );
		_menuList.add( menuItem17 );
		
		// Sorted by the localized display name with String.compareTo, so the order follows the
		// current language and is case-sensitive.
		Collections.sort( _menuList, new Comparator<Bundle>()
		{
		    public int compare( Bundle first, Bundle second )
		    {
		    	String s1 = null, s2 = null;
		    	if ( first != null )
		    		s1 = first.getString( "category" );
		    	if ( second != null )
		    		s2 = second.getString( "category" );
		    	
		    	// A bundle with no name sorts before named ones, and two unnamed bundles compare
		    	// equal.
		    	if ( s1 != null && s2 != null )
		    		return s1.compareTo( s2 );
		    	else
		    	{
		    		if ( s2 != null )
		    			return -1;
		    		else if ( s1 != null )
		    			return 1;
		    	}
		    	
		    	return 0;
		    }
		} );
	}
		
	private void filterCategories()
	{
		// Rebuilt from scratch each time, keeping the sorted order of _menuList.
		_categories.clear();
		
		LocationInfo info = LocationInfo.getLocationInfo();
		
		String country = info.getLocationCountry();
		// With no country known yet, the code defaults to "US", so deals stay visible until a
		// different country arrives.
		if ( country == null ) country = "US";
		
		for ( Bundle menuItem : _menuList ) 
		{
			boolean add = true;
			
			String query = (String) menuItem.get( "query" );
			
			// deals are only listed for the US
			if ( "deals".equals( query ) )
			{
				if ( !"US".equals( country ) )
					add = false;
			}
			
			if ( add )
				_categories.add( menuItem );
		}
		
		// Required because the adapter reads _categories directly; without it the list view keeps
		// showing the old rows.
		_efficientAdapter.notifyDataSetChanged();
	}
	
	/**
     * List adapter showing each category with its name and a tinted icon.
     */
    private static class EfficientAdapter extends BaseAdapter 
    {
    	/**
    	 * The same list object filterCategories edits; the adapter never copies it.
    	 */
    	private final ArrayList<Bundle> categories;
    	private final LayoutInflater mInflater;
    	/**
    	 * Ten tint colors applied round-robin by row position.
    	 */
    	private final static int[] colorPalette = { 	Color.rgb( 5, 46, 102 ),
    									Color.rgb( 41, 69, 130 ), 
				    					Color.rgb( 87, 112, 196 ), 
				    					Color.rgb( 176, 107, 219 ), 
				    					Color.rgb( 250, 110, 155 ),
				    					Color.rgb( 227, 102, 84 ), 
				    					Color.rgb( 242, 148, 84 ), 
				    					Color.rgb( 240, 191, 82 ),
				    					Color.rgb( 214, 207, 105 ), 
				    					Color.rgb( 117, 219, 140 ) };
    	
         public EfficientAdapter( Context context, ArrayList<Bundle> categories) 
         {
             this.categories = categories;
             this.mInflater = LayoutInflater.from( context );
         } 

   	 private static class ViewHolder 
   	 {
   		 TextView text;
   		 ImageView icon;
   	 }

         public int getCount() 
         {
             return this.categories.size();
         }

         public Object getItem( int position ) 
         {
         	return this.categories.get( position );
         }

         public long getItemId( int position ) 
         {
             return position;
         }

         public View getView(int position, View convertView, ViewGroup parent) 
         {        	 
         	ViewHolder holder;
         	
         	// A new row is inflated only when there is no recycled view; recycled rows keep their
         	// ViewHolder in the view tag, so findViewById runs once per row view.
         	if (convertView == null) {
         		convertView = this.mInflater.inflate(R.layout.list_item_icon_text, parent, false);
         		holder = new ViewHolder();
         		if (convertView != null) 
         		{
         			holder.text = (TextView) convertView.findViewById(R.id.text);
         			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
         			holder.text.setTypeface( Typeface.SANS_SERIF );
         			convertView.setTag(holder);
         		}
         	} else {
         		holder = (ViewHolder) convertView.getTag();
         	}
         	
         	Bundle category = this.categories.get( position );
         	holder.text.setText( category.getString( "category" ));
         	// A bundle without a bitmap leaves whatever icon the recycled view showed before.
         	final Bitmap bitmap = category.getParcelable( "icon" );
         	if ( bitmap != null )
         		holder.icon.setImageBitmap( bitmap );
         	// Position 12 gets color index 12 % 10 = 2; SRC_ATOP paints the color over the icon's
         	// opaque pixels only.
         	holder.icon.setColorFilter( colorPalette[position % colorPalette.length], PorterDuff.Mode.SRC_ATOP );
         	
         	return convertView;
         }
    };
    
    /**
	 * A native method that is implemented by the 'country-database' native library,
	 * which is packaged with this application.
	 */
	public native String countryFromJNI( double lat, double lng );
	
	/**
	 * This static block is run when the class is loaded.  The static
	 * block simply tries to load the country-database library.
	 */
	static 
	{
		// Runs when the class is loaded; if the library cannot be loaded, the class cannot be used
		// and countryFromJNI is never reachable.
		System.loadLibrary("country-database");
	}


	/**
	 * Countries that get the dedicated cinema and film sources in onItemClick; any other code,
	 * including null, returns false.
	 */
	private Boolean isCinemaCountry(String countryCodeStr)
	{
		if ( "US".equals( countryCodeStr ))
			return true;

		if ( "GB".equals( countryCodeStr ))
			return true;

		if ( "IT".equals( countryCodeStr ))
			return true;

		if ( "FR".equals( countryCodeStr ))
			return true;

		if ( "IE".equals( countryCodeStr ))
			return true;

		if ( "DE".equals( countryCodeStr ))
			return true;

		if ( "ES".equals( countryCodeStr ))
			return true;

		if ( "CA".equals( countryCodeStr ))
			return true;

		if ( "AU".equals( countryCodeStr ))
			return true;

		if ( "CH".equals( countryCodeStr ))
			return true;

		return false;
	}

	/**
	 * Lets the consent check happen once the ad SDK reports it is initialized, for the case where
	 * onCreate found no manager or no need yet.
	 */
	private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Consts.LogD( TAG, "MOPUB_INITIALIZED received" );
			// Only the MOPUB_INITIALIZED action triggers the check; showConsentDialog then tests
			// shouldShowConsentDialog itself.
			if ( intent != null ) {
				if ( Consts.MOPUB_INITIALIZED.equals( intent.getAction() ) ) {
					showConsentDialog();
				}
			}
		}
	};

}

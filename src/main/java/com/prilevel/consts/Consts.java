/*
 * Holds app-wide constants: preference keys, request and result codes, notification names and a
 * product id. It also holds a purchase-state enum with a bounds-checked ordinal lookup and an
 * error enum that maps to string resource ids. The logging helpers write to Android's log only
 * while LOG, taken from the build config, is true. SCALE and tracePref are non-final statics, so
 * any caller can change the value the others read.
 */
package com.prilevel.consts;

import android.util.Log;

import com.prilevel.aroundme.BuildConfig;

public class Consts {

	/**
	 * Every LogX helper below checks this flag, so a build with DEBUG_MODE false prints nothing
	 * through them.
	 */
	public static final boolean LOG = BuildConfig.DEBUG_MODE;
	public static final boolean BETA_DB = false;
	
	public static final int UPGRADE_AROUNDME_REQUEST = 0;
	/**
	 * Starts at 0 and is not final, so code that reads it before anything assigns it gets 0.
	 */
	public static float SCALE = 0;
	
	public static final String FAVORITE_PREF = "FAVORITE_PREF";
	public static final String FAVORITE_JSON = "FAVORITE_JSON";
	public static final String SORT_BY = "SORT_BY";
	public static final String SHOW = "SHOW";
	public static final String STAR_1 = "star1";
	public static final String STAR_2 = "star2";
	public static final String STAR_3 = "star3";
	public static final String STAR_4 = "star4";
	public static final String STAR_5 = "star5";
	
	public static final String productId = "com_aroundme_no_ads";
	
		public static final byte[] SALT = new byte[] {
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
		};
	
	public static boolean tracePref = false;
	
	/*
	 * Custom Notifications
	 */
	public static final String AlertWeaterPush = "AlertWeaterPush";
	public static final String AlertWeaterPush2 = "AlertWeaterPush2";
	
	/**
	 * Groups both custom notification names so callers can loop over them.
	 */
	public static final String[] NOTIFICATIONS = {Consts.AlertWeaterPush, Consts.AlertWeaterPush2};

	    public enum PurchaseState {
	  		PURCHASED, 
	  		CANCELED, 
	  		REFUNDED; 
	    	// Converts from an ordinal value to the PurchaseState
	    	public static PurchaseState valueOf(int index) {
	    		PurchaseState[] values = PurchaseState.values();
	    		if (index < 0 || index >= values.length){
	    			return CANCELED;
	    		}    		
	    		return values[index];
	    	}
	    }
	

	    public enum ErrorCode {
	        OK,
	        URISyntaxException,
	        NoInternetConnection,
	        TimeOutError,
	        ServerError,
	        ParseError,
	        SortError,
	        InterfaceNotSet,
	        CountryNotSupportedError,
	        UndefinedError;
		
		/**
		 * URI, server, parse and timeout errors share one message. OK, SortError, InterfaceNotSet
		 * and UndefinedError return 0, which is not a resource id, so callers must check for 0
		 * before looking up a string.
		 */
		public int getLocalizedDescriptionId() {
		switch (this) {
			case URISyntaxException:
			case ServerError:
			case ParseError:
			case TimeOutError:
			return com.prilevel.aroundme.R.string.theserverisnotrespondingpleasecheckyourinternetconnection;
			
			case NoInternetConnection: return com.prilevel.aroundme.R.string.aroundmecannotdownloadanyinformationbecauseitisnotconnectedtotheinternet;
			case CountryNotSupportedError: return com.prilevel.aroundme.R.string.thiscountryisnotsuportedbyaroundme;
			default: return 0;
			}
		}
	    }
	    
	    public static final int NO_CHANGE = 0;
		public static final int LOCATION_SERVICE_OFF = 1;
		public static final int LOCATION_SERVICE_LOW =2;
		
		public static final int DOWNLOADREMOTESETTINGHOURS = 3;

	    /**
	     * Values repeat across these codes: CHANGE and LOCATION_SERVICE_OFF are both 1,
	     * DETAIL_ACTIVITY and SORT_ORDER_CHANGE are both 2, and CLAIM_IT_SCOOT and
	     * DIALOG_WEATHER_NOTIFICATION are both 3. A code therefore means something only within the
	     * context that uses it.
	     */
	    public static final int CHANGE = 1; 
	    public static final int PREFERENCE_HOTEL_ACTIVITY = 1;
	    public static final int DETAIL_ACTIVITY = 2;
	    public static final int SORT_ORDER_CHANGE = 2;
		public static final int CLAIM_IT_SCOOT = 3;
		public static final int DIALOG_WEATHER_NOTIFICATION = 3;
		public static final int DIALOG_CUSTOM_MESSAGE = 4;
		public static final int CUSTOM_WEB_VIEW = 5;
		public static final int ACTION_VIEW = 6;
		public static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 7;		
		public static final int MENU_PAGE = 4;	
		public static final int CINEMA_PAGE =10;
		public static final int PHOTO_GALLERY =11;
		public static final int TIPS =12;
		public static final int ACTION__PHONE_DIAL = 13;
		public static final int DEALS_ACTIVE_ACTIVITY = 14;
		public static final int CAST_AND_CREW=15;
		public static final int LISTS_VENDOR_ACTIVITY = 16;
		public static final int CITY_SEARCH_MENU = 17;
		public static final int LOCAL_SEARCH_MENU = 18;
		public static final int SETTING_MENU = 19;
		
		
		/**
		 * Forwards to the matching android.util.Log level only when LOG is true. The caller still
		 * builds the message string even when logging is off.
		 */
		public static void LogV(String tag, String log) 
		{
			if (LOG)
	       {
				Log.v(tag, log);
			}
		}
		public static void LogE(String tag, String log) 
	    {
	        if (LOG) 
	       {
	        	Log.e(tag, log);
	        }
	    }
		public static void LogD(String tag, String log) 
	    {
	        if (LOG) 
	       {
	        	Log.d(tag, log);
	        }
	    }
		public static void LogW(String tag, String log) 
	    {
	        if (LOG) 
	       {
	        	Log.w(tag, log);
	        }
	    }
		public static void LogI(String tag, String log) 
	    {
	        if (LOG) 
	       {
	        	Log.i(tag, log);
	        }
	    }
		
		public static final String MOPUB_INITIALIZED = "MOPUB_INITIALIZED";
		
}

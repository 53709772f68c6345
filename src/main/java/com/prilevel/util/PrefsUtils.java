package com.prilevel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

/**
 * Reads values from the default shared preferences. The int-id overloads resolve a string resource
 * to get the key, and a missing resource makes them return the default value instead of throwing.
 */
public class PrefsUtils {

	/**
	 * Unlike the getters, this does not catch NotFoundException for a missing key resource.
	 */
	public static boolean contains(int prefKey, Context context) {
		Resources res = context.getResources();
		String key = res.getString(prefKey);
		return PreferenceManager.getDefaultSharedPreferences(context).contains(key);
	}
	
	public static boolean getBoolFromPreference(int prefKey, Context context, int defaultKey) {
		boolean defaultValue = false;
		String key = null;
		Resources res = context.getResources();
		// The default is read before the key. If the default resource is missing, the key is never
		// read, so false is returned even when the preference is stored.
		try {
			defaultValue = res.getBoolean(defaultKey);
			key = res.getString(prefKey);
		} catch (Resources.NotFoundException e) {}
		
		if (key != null) {
			return getBoolFromPreference(key, context, defaultValue);
		}
		
		return defaultValue;
	}

	/**
	 * Only NotFoundException is caught here; other exceptions from the resources propagate.
	 */
	public static boolean getBoolFromPreference(int prefKey, Context context, boolean defaultValue) {
		String key = null;
		try {
			Resources res = context.getResources();
			key = res.getString(prefKey);
		} catch (Resources.NotFoundException e) {}
		
		if (key != null) {
			return getBoolFromPreference(key, context, defaultValue);
		}
		
		return defaultValue;
	}
	
	/** Gets a Boolean preference from preferences.
	 *
	 * @param key
	 * 		- the key in the preference file
	 * @param context
	 * 		- Android context
	 * @param defaultValue
	 * 		- the default value will be returned if the preference does not exists (optional)
	 * @return the preference
	 */
	public static boolean getBoolFromPreference(String key, Context context, boolean defaultValue) {
		SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return getBoolFromPreference(key, shPrefs, defaultValue);
	}

    /** Gets a Boolean preference from preferences.
     *
     * @param key
     * 		- the key in the preference file
     * @param prefs
     * 		- the shared preferences
     * @param defaultValue
     * 		- the default value will be returned if the preference does not exists (optional)
     * @return the preference
     */
    public static boolean getBoolFromPreference(String key, SharedPreferences prefs, boolean defaultValue) {
        if (prefs != null) {
            // This throws ClassCastException if the key holds a value of another type.
            return prefs.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }
	
	/** Gets a String preference from properties.
	 *
	 * @param prefKey id of the String resource
	 * @param context
	 * 		- Android context
	 * @param defaultValue
	 * 		- the default value will be returned if the preference does not exists (optional)
     * 
	 * @return the preference
	 */
	public static String getStringFromPreference(int prefKey, Context context, String defaultValue) {
		String key = null;
		try {
			Resources res = context.getResources();
			key = res.getString(prefKey);
		} catch (Resources.NotFoundException e) {}
		
		if (key != null) {
			return getStringFromPreference(key, context, defaultValue);
		}
		
		return defaultValue;
	}
     
	/** Gets a String preference from properties.
	 *
	 * @param prefKeyId id of the String preference resource
     * @param defaultKeyId id of the default value to return if the preference is not found
	 * @param context Android context
     *
	 * @return the preference or default value
	 */
	public static String getStringFromPreference(int prefKeyId, Context context, int defaultKeyId) {
        String key = null;
        String defaultValue = null;
        // The same ordering as the boolean variant applies. A missing default resource leaves both
        // values null, and null is returned without reading the preference.
        try {
            Resources res = context.getResources();
            defaultValue = res.getString(defaultKeyId);
            key = res.getString(prefKeyId);
        } catch (Resources.NotFoundException e) {}

		if (key != null) {
			return getStringFromPreference(key, context, defaultValue);
		}
		
		return defaultValue;
	}

	/** Gets a String preference from properties.
	 *
	 * @param key
	 * 		- the key in the preference file
	 * @param context
	 * 		- Android context
	 * @param defaultValue
	 * 		- the default value will be returned if the preference does not exists (optional)
     * 
	 * @return the preference
	 */
	public static String getStringFromPreference(String key, Context context, String defaultValue) {
		SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return getStringFromPreference(key, shPrefs, defaultValue);
	}

    /** Gets a String preference from properties.
     *
     * @param key
     * 		- the key in the preference file
     * @param prefs
     * 		- shared preference object
     * @param defaultValue
     * 		- the default value will be returned if the preference does not exists (optional)
     *
     * @return the preference
     */
    public static String getStringFromPreference(String key, SharedPreferences prefs, String defaultValue) {
        if (prefs != null) {
            // The stored value can be null if null was stored, and it is then returned instead of
            // the default.
            return prefs.getString(key, defaultValue);
        }

        return defaultValue;
    }
	
	/** Gets an int preference from properties, with a default value.
	 *
	 * @param prefKey
	 * 		- id of the preference key resource
	 * @param defaultValue
	 * 		- the default value will be returned if the preference does not exists (optional)
	 * @param context
	 * 		- Android context
	 * @return the preference
	 */
	public static int getIntFromPreference(int prefKey, Context context, int defaultValue) {
		String key = null;
		try {
			Resources res = context.getResources();
			key = res.getString(prefKey);
		} catch (Resources.NotFoundException e) {}
		
		if (key != null) {
			return getIntFromPreference(key, context, defaultValue);
		}

		return defaultValue;
	}

	/** Gets a int preference from properties, with a default value.
	 *
	 * @param key
	 * 		- the key in the preference file
	 * @param defaultValue
	 * 		- the default value will be returned if the preference does not exists (optional)
	 * @param context
	 * 		- Android context
	 * @return the preference
	 */
	public static int getIntFromPreference(String key, Context context, int defaultValue) {
		SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return getIntFromPreference(key, shPrefs, defaultValue);
	}

    /** Gets a int preference from properties, with a default value.
     *
     * @param key
     * 		- the key in the preference file
     * @param defaultValue
     * 		- the default value will be returned if the preference does not exists (optional)
     * @param prefs
     * 		- shared preference object
     * @return the preference
     */
    public static int getIntFromPreference(String key, SharedPreferences prefs, int defaultValue) {
        if (prefs != null) {
            // This throws ClassCastException if the key holds a value of another type, for example
            // a string.
            return prefs.getInt(key, defaultValue);
        }

        return defaultValue;
    }

    /**
	 * Returns a long preference value from preferences
	 *
	 * @param prefKey
	 * 		- id of the preference resource
	 * @param defaultValue
	 * 		- the default value will be returned if the preference does not exists (optional)
	 * @param context
	 * 		- Android context
	 * @return the preference
	 */
	public static long getLongFromPreference(int prefKey, Context context, long defaultValue) {
		String key = null;
		try {
			Resources res = context.getResources();
			key = res.getString(prefKey);
		} catch (Resources.NotFoundException e) {}
		
		// A missing key resource yields the default value, matching the other overloads.
		if (key == null) return defaultValue;
		
		SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		return shPrefs.getLong(key, defaultValue);
	}

}

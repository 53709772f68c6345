/*
 * Holds the app's current location with its name and country, shared through one static instance
 * that getLocationInfo creates on first use. Callers update that instance in place, either field
 * by field or with setLocationInfo, so every holder of the reference sees the new values.
 * formatedDistance is a separate helper that turns meters into a display string in metric or
 * imperial units.
 */
package com.prilevel.aroundme;

import android.location.Location;

import java.io.Serializable;
import java.text.DecimalFormat;

public final class LocationInfo implements Serializable {

	/**
	 * Static, so it is not part of the serialized state; a deserialized copy is a separate object
	 * from the shared one.
	 */
	private static LocationInfo _singleton;

	private static final long serialVersionUID = -4987993836870983055L;

	private String _locationName = null;

	/**
	 * Country code and name default to the United States until they are set.
	 */
	private String _locationCountry = "US";

	private String _locationCountryName = "United States";

	private boolean _set = false;

	//set to true when location is set manually
    private boolean _manualSet = false;

	private long _locationTime = 0;

	private Location _location;

	/**
	 * location may be null, so getLocation returns null until a location is set.
	 */
	public LocationInfo(Location location) {
		_location = location;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// GETTERS AND SETTERS
	/////////////////////////////////////////////////////////////////////////////////////////

	public Location getLocation() {
		return _location;
	}

	public void setLocation(Location location) {
		_location = location;
	}

	public String getLocationName() {
		return _locationName;
	}

	public void setLocationName(String locationName) {
		_locationName = locationName;
	}

	public String getLocationCountry() {
		return _locationCountry;
	}

	public void setLocationCountry(String locationCountry) {
		_locationCountry = locationCountry;
	}

	public String getLocationCountryName() {
		return _locationCountryName;
	}

	public void setLocationCountryName(String locationCountryName) {
		_locationCountryName = locationCountryName;
	}

	public boolean isSet() {
		return _set;
	}

	public void setSet(boolean set) {
		_set = set;
	}

	public long getLocationTime() {
		return _locationTime;
	}

	public void setLocationTime(long locationTime) {
		_locationTime = locationTime;
	}

    public boolean isManualSet() {
        return _manualSet;
    }

    public void setManualSet(boolean manualSet) {
        _manualSet = manualSet;
    }

	/**
	 * Copies every field rather than swapping the instance, so references obtained from
	 * getLocationInfo stay valid; the Location reference is shared, not copied.
	 */
	public void setLocationInfo(LocationInfo newLoc) {
		_location = newLoc._location;
		_locationName = newLoc._locationName;
		_locationCountry = newLoc._locationCountry;
		_locationCountryName = newLoc._locationCountryName;
		_set = newLoc._set;
		_locationTime = newLoc._locationTime;
        _manualSet = newLoc._manualSet;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	/////////////////////////////////////////////////////////////////////////////////////////

	public LocationInfo() {
		this(null);
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// DELEGATE METHODS
	/////////////////////////////////////////////////////////////////////////////////////////

	
	@Override
	public String toString() {
		// Null fields print as "null", e.g. a fresh instance gives "null:US:United States:null".
		return _locationName + ":" + _locationCountry + ":" + _locationCountryName + ":" + _location;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// MISC METHODS
	/////////////////////////////////////////////////////////////////////////////////////////

	public static LocationInfo getLocationInfo() {

		// Created on the first call and reused for the life of the process.
		if (_singleton == null) {
			_singleton = new LocationInfo();
		}

		return _singleton;
	}

	// Formats a distance in meters as km/m (metric) or mi/yd
	public static String formatedDistance(double distance_m, boolean metric) {
		String distance_string = null;
		// Yards (1 m = 1.0936133 yd); the 1000 check below is in yards.
		double distance_yd = distance_m * 1.0936133;

		if (metric) {
			// Example: 1500 m gives "1.50 km"; 999 m stays "999.00 m".
			if (distance_m >= 1000) {
				distance_string = new DecimalFormat("0.00 km").format(distance_m / 1000);
			} else {
				distance_string = new DecimalFormat("0.00 m").format(distance_m);
			}
		} else {
			if (distance_yd >= 1000) {
				// 0.00056818182 is 1/1760, miles per yard: 1000 m is 1093.61 yd, which passes the
				// threshold and prints "0.62 mi", while 500 m prints "546.81 yd".
				distance_string = new DecimalFormat("0.00 mi").format(distance_yd * 0.00056818182);
			} else {
				distance_string = new DecimalFormat("0.00 yd").format(distance_yd);
			}
		}

		// DecimalFormat uses the default locale's symbols, so the decimal separator may be a
		// comma.
		return distance_string;
	}

}

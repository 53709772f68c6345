/*
 * Lets the user pick a hotel sort order and star filters, and reports to the caller what kind of
 * change was made. The sort order is a list built in code whose positions map to the SORT_BY
 * values "d", "s" and "p", while the five star checkboxes come from the preference XML. Both paths
 * update change, where a star change (CHANGE) outranks a sort change (SORT_ORDER_CHANGE).
 */
package com.prilevel.aroundme;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;

import java.util.ArrayList;

public class HotelPreference extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, AdapterView.OnItemClickListener {

	/**
	 * Starts as NO_CHANGE each time the screen is created; once it reaches CHANGE, later sort
	 * edits leave it there.
	 */
	private int change;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		setTitle(R.string.hotelsearchfilter);

		setContentView(R.layout.hotel_preference);

		Resources resources = getResources();

		change = Consts.NO_CHANGE;

		final SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Title header
		TextView titleHeader = (TextView) findViewById(R.id.main_title);
		titleHeader.setText(R.string.hotelsearchfilter);

		// Attach listeners
		Button backButton = (Button) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The back button is where the result is set, and change becomes the result code
				// the caller receives.
				setResult(change);
				finish();
			}
		});

		ArrayList<String> elements_list = new ArrayList<String>();
		elements_list.add(resources.getString(R.string.distance));
		elements_list.add(resources.getString(R.string.suggested));
		elements_list.add(resources.getString(R.string.price));

		final ListView listView = (ListView) findViewById(R.id.listView_Preference);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				R.layout.preference_hotel_sort, R.id.chktxt_hotel_sort,
				elements_list);

		// "s" (suggested) is the default when no sort has been saved.
		String sortby = sharedPreferences.getString("SORT_BY", "s");
		int checked_item = getItemChecked(sortby);

		listView.setAdapter(dataAdapter);
		listView.setOnItemClickListener(this);
		listView.setItemChecked(checked_item, true);

		addPreferencesFromResource(R.xml.hotelpreference);

		findPreference("star1").setOnPreferenceChangeListener(this);
		findPreference("star2").setOnPreferenceChangeListener(this);
		findPreference("star3").setOnPreferenceChangeListener(this);
		findPreference("star4").setOnPreferenceChangeListener(this);
		findPreference("star5").setOnPreferenceChangeListener(this);
	}
	
	/**
	 * Inverse of onItemClick's mapping, following the list order distance, suggested, price: "d"
	 * is 0, "s" is 1, "p" is 2, and any other value falls back to 1.
	 */
	private int getItemChecked (String sortby) {
		if ("s".equals(sortby)) {
			return 1;
		} else 
			if ("p".equals(sortby)) {
				return 2;
			} else 
				if ("d".equals(sortby)) {
					return 0;
				} else {
					return 1;
				}		
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String prefName = preference.getKey();

		if (prefName == null)
			return true;

		if (prefName.equals("SORT_BY")) {
			if (change != Consts.CHANGE) {
				change = Consts.SORT_ORDER_CHANGE;
			}
		} else if (prefName.equals("star1") || prefName.equals("star2")
				|| prefName.equals("star3") || prefName.equals("star4")
				|| prefName.equals("star5")) {
			// A star toggle overrides a pending sort-only change.
			change = Consts.CHANGE;
		}
		return true;
	}
		
	@Override
    protected void onStart() {
        super.onStart();
        
        Trace.sendAnalyticsActivityStart(this);
    }

    @Override
    protected void onStop() {
    
    	Trace.sendAnalyticsActivityStop(this);
    	
        super.onStop();
    }
    
	@Override
	public void onItemClick(
				AdapterView<?> av,
				View view, 
				int itemPosition, 
				long id) {
		
		SharedPreferences.Editor prefs_edited = PreferenceManager.getDefaultSharedPreferences(this).edit();
       
		// Positions follow elements_list: 0 distance, 1 suggested, 2 price; any other position
		// writes nothing but still marks a sort change below.
		switch (itemPosition) {
			case 0:
				prefs_edited.putString("SORT_BY", "d");
				break;
			case 1:
				prefs_edited.putString("SORT_BY", "s");
				break;
			case 2:
				prefs_edited.putString("SORT_BY", "p");
				break;
			default: 
				break;
	    }
		if (change != Consts.CHANGE) {
			change = Consts.SORT_ORDER_CHANGE;
		}
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// the next onCreate reads the new sort.
		prefs_edited.apply();
	}
}

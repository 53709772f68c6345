/*
 * Lets the user choose either the device's current location or a city found by text search, and
 * hands the choice back to the calling activity as a result bundle. Searches run in GeocoderTask
 * off the UI thread. The task first asks the platform Geocoder and falls back to the GeoNames web
 * service only when that call leaves no address list. Both paths build the same kind of map rows,
 * which the list adapter shows. Each list shown begins with a current-location row at position 0,
 * which onItemClick and getView treat specially. Picking any other row moves it to the front of a
 * recent-search history serialized to the private file citysearch.dat, which onCreate loads and
 * the delete menu removes.
 */
package com.prilevel.aroundme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;
import com.prilevel.util.AlertDialogUtils;
import com.prilevel.util.AsyncTaskUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as listener for list taps and for the search, back and options buttons.
 */
public class SearchLocation extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener{
	/**
	 * Also used as the log tag by the static GeocoderTask, which has no activity reference of its
	 * own.
	 */
	private static final String TAG = "SearchLocation";

	private ListView _listview;
	/**
	 * Read for the query text and disabled by GeocoderTask while a search runs, so no new input
	 * arrives until onPostExecute enables it again.
	 */
	private EditText _searchTextField;
	private ImageButton _searchButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView; it enables the title-bar spinner that GeocoderTask turns
		// on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		this.setTitle(R.string.changelocation);

		ImageButton optionsButton = (ImageButton) this.findViewById(R.id.optionsButton);
		optionsButton.setVisibility(View.VISIBLE);
		optionsButton.setOnClickListener(this);
		
		_searchButton = (ImageButton) this.findViewById(R.id.searchcity_button);
		_searchTextField = (EditText) this.findViewById(R.id.searchcity_text);
		_searchButton.setOnClickListener(this);
		// The keyboard search action hides the soft keyboard and starts the same geocoding as the
		// search button; returning true consumes only that action.
		_searchTextField.setOnEditorActionListener(
				new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							  InputMethodManager inputManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						      inputManager.hideSoftInputFromWindow(_searchTextField.getWindowToken(), 0);
							String query = _searchTextField.getText().toString();
							AsyncTaskUtils.executeAsyncTask(new GeocoderTask(SearchLocation.this), new String[]{query});
							return true;
						}
						return false;
					}
				}
			);
		
		((ImageButton) this.findViewById(R.id.backButton)).setOnClickListener(this);
		
		ArrayList<HashMap<String, Object>> searchedArray;
		// The restore flag is written only by onSaveInstanceState, so after a configuration change
		// the list comes back as it was shown, search results included, instead of being reloaded
		// from history.
		boolean restore = savedInstanceState != null && savedInstanceState.getBoolean("restore");
		if (restore) {
			searchedArray = (ArrayList<HashMap<String, Object>>) savedInstanceState.getSerializable("searchedArray");
		} else {
			// On a fresh start the stored history is shown with a synthetic current-location row
			// inserted at index 0; selecting it returns CurrentLocation true rather than relying
			// on its 0.0 coordinates.
			searchedArray = getLatestSearchArrayList();
			
			HashMap<String, Object> currentLocationItem = new HashMap<String, Object>();
			currentLocationItem.put("name", getString(R.string.currentlocation));
			currentLocationItem.put("countryName", "");
			currentLocationItem.put("lat", 0.0);
			currentLocationItem.put("lng", 0.0);
			searchedArray.add(0, currentLocationItem);
		}
		
		SearchCityAdapter adapter = new SearchCityAdapter(this, searchedArray);
		_listview = (ListView) findViewById(R.id.searchcity_list);
		_listview.setAdapter(adapter);
		_listview.setOnItemClickListener(this);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves whatever list the adapter holds, which may be search results rather than history;
		// the rows must stay serializable.
		outState.putSerializable("searchedArray", ((SearchCityAdapter)_listview.getAdapter()).getArrayList());
		outState.putBoolean("restore", true);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the stop call in onStop so analytics see each visible session.
		Trace.sendAnalyticsActivityStart(this);
	}
	@Override
	protected void onStop() {
		Trace.sendAnalyticsActivityStop(this);
		super.onStop();
	}
	
	/**
	 * Deserializes the history list. Any failure, such as the file not existing on first run, is
	 * printed and replaced by a new empty list, so callers get a list they can add to instead of
	 * an exception.
	 */
	private ArrayList<HashMap<String, Object>> getLatestSearchArrayList() {
		ArrayList<HashMap<String, Object>> latestSearchArrayList;
		try (FileInputStream fis = openFileInput("citysearch.dat")) {
			  ObjectInputStream ois = new ObjectInputStream(fis);
			  latestSearchArrayList = (ArrayList<HashMap<String, Object>>) ois.readObject();
			  ois.close();
		  }
		  catch(Throwable e)
		  {
			  e.printStackTrace();
			  latestSearchArrayList = new ArrayList<HashMap<String, Object>>();
		  }
		  return latestSearchArrayList;
	}
	
	
	//Listener
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Copies the row into the result bundle. Coordinates are read through Number so any boxed
		// numeric value works. Rows without a countryCode key put null for it.
		HashMap<String, Object> item = ((SearchCityAdapter)_listview.getAdapter()).getItem(position);
		
		Bundle result = new Bundle();
		result.putString("name", (String)item.get("name"));
		result.putString("countryName", (String)item.get("countryName"));
		result.putString("countryCode", (String)item.get("countryCode"));
		result.putDouble("lat", ((Number)item.get("lat")).doubleValue());
		result.putDouble("lng", ((Number)item.get("lng")).doubleValue());
        
		// Row 0 is the current-location entry, so it is flagged and never written to history.
		if (position == 0) {
			result.putBoolean("CurrentLocation", true);
		} else {
			try {
				// History is re-read from the file because the adapter may be showing search
				// results instead.
				ArrayList<HashMap<String, Object>> latestSearchArrayList = getLatestSearchArrayList();
				
				ArrayList<HashMap<String, Object>> newLatestSearchArrayList = new ArrayList<HashMap<String, Object>>();
				newLatestSearchArrayList.add(item);
				
				// Example: stored [A, B, C] and the user picks B gives [B, A, C]; with 12 stored
				// entries and a new pick, the pick plus the first 9 older entries are kept.
				String cityName = (String)item.get("name");
				String cityCountry = (String)item.get("countryName");
				// Keep the chosen city first, skip its older entry and store at most 10 cities
				for (HashMap<String, Object> itemForSerialize : latestSearchArrayList) {
					String name = (String)itemForSerialize.get("name");
					String countryName = (String)itemForSerialize.get("countryName");
					// Matching needs both the name and the country name, so same-named cities in
					// different countries stay as separate entries.
					if (cityName.equals(name) && cityCountry.equals(countryName)) {
						continue;
					}
					newLatestSearchArrayList.add(itemForSerialize);
					if (newLatestSearchArrayList.size() >= 10) {
						break;
					}
				}
				// MODE_PRIVATE replaces the whole file with the rebuilt list.
				try (FileOutputStream fos = this.openFileOutput("citysearch.dat", MODE_PRIVATE)) {
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(newLatestSearchArrayList);
					oos.close();
				}
				
			} catch (Throwable e) {
				// A history read or write failure is only printed; the selection is still returned
				// below.
				e.printStackTrace();
			}
			result.putBoolean("CurrentLocation", false);
		}
		
		//Return
		Intent intent = new Intent();
		// The bundle is nested under the "result" extra; RESULT_OK followed by finish delivers it
		// to the caller.
		intent.putExtra("result", result);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	@Override
	public void onClick(View v) {
		// Buttons are told apart by comparing the clicked view with each id's view.
		if (v == this.findViewById(R.id.searchcity_button)) {
			String query = _searchTextField.getText().toString();
			AsyncTaskUtils.executeAsyncTask(new GeocoderTask(this), new String[]{query});
		} else if (v == this.findViewById(R.id.backButton)) {
			this.finish();
		} else if (v == this.findViewById(R.id.optionsButton)) {
			showPopupMenu(v);
		}
	}
	

	/**
	 * Holds the shown list by reference and renders each row's name as a single text line.
	 */
	class SearchCityAdapter extends BaseAdapter {
		private ArrayList<HashMap<String, Object>> _arraylist;
		private final LayoutInflater inflater;
		private Context _context;
		SearchCityAdapter(Activity a, ArrayList<HashMap<String, Object>> arraylist) {
			_context = a;
			inflater = a.getLayoutInflater();
			_arraylist = arraylist;
		}

		/**
		 * Stores the reference without copying, so getArrayList and onSaveInstanceState later see
		 * this same list.
		 */
		public void setArrayList(ArrayList<HashMap<String, Object>> arraylist) {
			_arraylist = arraylist;
			//Refresh ViewList
			this.notifyDataSetChanged();
		}
		public ArrayList<HashMap<String, Object>> getArrayList() {
			return _arraylist;
		}
		@Override
		public int getCount() {
			return _arraylist.size();
		}
		@Override
		public HashMap<String, Object> getItem(int position) {
			return _arraylist.get(position);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String, Object> item = getItem(position);
		
			View v;
			v = convertView;
			// Recycles convertView when offered and inflates the platform one-line row only
			// otherwise.
			if (v == null) {
		        v = inflater.inflate(android.R.layout.simple_list_item_1, null);
		    }

			TextView nameTextView = (TextView) v.findViewById(android.R.id.text1);
			nameTextView.setText((String)item.get("name"));
			
			// The color is set on every call because a recycled row keeps the color of the row it
			// last showed.
			if (position == 0) {
				nameTextView.setTextColor(ContextCompat.getColor(_context, R.color.aroundme_blue_text));
			} else {
				nameTextView.setTextColor(Color.BLACK);
			}

			return v;
		}
		@Override
		public long getItemId(int position) {
			// Row ids are just positions, matching the ArrayList index.
			return position;
		}
		
	}
	
	/**
	 * Static, holding the activity only through a WeakReference, so a pending search does not keep
	 * a closed activity alive; each callback checks for null.
	 */
	private static class GeocoderTask extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {

		private final WeakReference<SearchLocation> mActivity;
		
		private GeocoderTask(SearchLocation activity) {
			mActivity = new WeakReference<SearchLocation>(activity);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Consts.LogV(TAG, "GeocoderTask");

			// Shows the spinner and disables input so only one search is started from the UI at a
			// time.
			SearchLocation activity = mActivity.get();
			if (activity != null) {
				activity.setProgressBarIndeterminateVisibility(true);
				activity._searchTextField.setEnabled(false);
				activity._searchButton.setEnabled(false);
			}
		}
		
		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(String... params) {
			// Returning null when the activity is gone or no query was passed makes onPostExecute
			// leave the list unchanged.
			SearchLocation activity = mActivity.get();
			
			if (activity == null) {
				return null;
			} else if (params.length == 0) {
				return null;
			}
			
			Consts.LogV(TAG, "Start geocoder task with android builtIn component");

			ArrayList<HashMap<String, Object>> locationArrayList = new ArrayList<HashMap<String, Object>>();
            // The result starts with a current-location row so the position-0 rule holds for the
            // new list; this row has no countryName key.
            HashMap<String, Object> currentLocationItem = new HashMap<String, Object>();
            currentLocationItem.put("name", activity.getString(R.string.currentlocation));
            currentLocationItem.put("lat", 0.0);
            currentLocationItem.put("lng", 0.0);
            locationArrayList.add(currentLocationItem);
		    
			String locationName = params[0];
			
			// Each cancellation check returns what has been built so far, at least the
			// current-location row.
			if (this.isCancelled()) {
				return locationArrayList;
			}
			
			List<Address> addresses = null;
			try {
				Geocoder gc = new Geocoder(activity.getApplicationContext(), Locale.getDefault());	
				
				// Asks for up to 10 matches; every failure below leaves addresses null, which
				// selects the GeoNames path.
				addresses = gc.getFromLocationName(locationName, 10);
			} catch (IOException e) {
				Consts.LogE(TAG, "GeocoderTask.doInBackground() IOException: " + e.getMessage());
				addresses = null;
			} catch (IllegalArgumentException e) {
				Consts.LogE(TAG, "GeocoderTask.doInBackground() IllegalArgumentException: " + e.getMessage());
				addresses = null;
			} catch (Exception e) {
				Consts.LogE(TAG, "GeocoderTask.doInBackground() Exception: " + e.getMessage());
				addresses = null;
			}
			if (this.isCancelled()) {
				return locationArrayList;
			}
			
			//Parse result
			if (addresses != null) {
				// Any non-null list, even an empty one, is used as is, so GeoNames is queried only
				// when the Geocoder call failed.
				locationArrayList.addAll(parseAddress(addresses));
			} else {
				Consts.LogV(TAG, "Android builtIn component no result, try with geonames");
				//Try with geonames webservices
				if (this.isCancelled()) {
					return locationArrayList;
				}
				String geonamesUrl = null;
				
				JSONObject json = null;
				try {
					// The default locale's three-letter country code is sent as the country filter
					// for postal searches and as the language parameter for name searches.
					String country = Locale.getDefault().getISO3Country();
					String locationNameFormat = URLEncoder.encode(locationName, "UTF-8");
	
					// An all-digit query is treated as a postal code, e.g. "75001" uses the postal
					// search while "Paris 1" uses the name search.
					if (isZipCode(locationName)) {
						Consts.LogV(TAG, "Geocode from Geonames by zipCode");
			            geonamesUrl = String.format("http://ws.geonames.org/postalCodeSearchJSON?postalcode=%s&country=%s&maxRows=10&style=medium&username=YOUR_GEONAMES_USERNAME", locationNameFormat, country);
			        } else {
			            geonamesUrl = String.format("http://ws.geonames.org/searchJSON?name=%s&maxRows=10&featureClass=P&lang=%s&username=YOUR_GEONAMES_USERNAME", locationNameFormat, country);
			        }
					// The future blocks this background thread up to 30 seconds waiting for
					// Volley; a timeout or error lands in the catch below with json still null.
					RequestFuture<JSONObject> future = RequestFuture.newFuture();
					JsonObjectRequest request = new JsonObjectRequest(geonamesUrl, null, future, future);

					AroundMeApplication.getInstance().getRequestQueue().add(request);

					json = future.get(30, TimeUnit.SECONDS);
				} catch (Exception e) {
					Consts.LogE(TAG, "GeocoderTask.doInBackground() Geonames Exception: " + e.getMessage());
				}
				if (this.isCancelled()) {
					return locationArrayList;
				}
				if (json != null) {
					locationArrayList.addAll(parseGeonames(json));
				}
			}
			return locationArrayList;
		}
		
		/**
		 * Returns true only when every character is a digit; an empty string passes because the
		 * loop never runs.
		 */
		private boolean isZipCode(String code) {
			for (int i = 0; i < code.length(); i++) {
				if (!Character.isDigit(code.charAt(i))) {
					return false;
				}
			}
			return true;
		}
		
		//Parser for android GeoCoder
		private ArrayList<HashMap<String, Object>> parseAddress(List<Address> addresses) {
		    // Keeps only addresses with both coordinates and joins their lines, e.g. lines "10
		    // Main St", "Springfield", "USA" become "10 Main St, Springfield, USA"; with no lines
		    // the index is -1 and the name stays empty.
		    ArrayList<HashMap<String, Object>> locationArrayList = new ArrayList<HashMap<String, Object>>();

			if (addresses != null && addresses.size() > 0 && !this.isCancelled()) {
				for (Address address : addresses) {
					if (address.hasLatitude() && address.hasLongitude()) {
						Consts.LogV(TAG, address.toString());
					
						HashMap<String, Object> item = new HashMap<String, Object>();
						int maxLines = address.getMaxAddressLineIndex();
						String locationName = "";
						for (int i = 0; i <= maxLines; i++) {
							locationName += address.getAddressLine(i);
							if (i != maxLines)
								locationName += ", ";
						}
	
						item.put("name", locationName);
						// Missing country code or name are stored as empty strings, not null.
						item.put("countryCode", address.getCountryCode() != null ? address.getCountryCode() : "");
						item.put("countryName", address.getCountryName() != null ? address.getCountryName() : "");
						item.put("lat", address.getLatitude());
						item.put("lng", address.getLongitude());

						locationArrayList.add(item);
					}
				}
			}
		    return locationArrayList;
		}

		//Parser for geonames webservice
		private ArrayList<HashMap<String, Object>> parseGeonames(JSONObject json) {
			// Reads the "geonames" array from a name search, or "postalCodes" from a postal
			// search, and returns an empty list when neither is present.
			ArrayList<HashMap<String, Object>> locationArrayList = new ArrayList<HashMap<String, Object>>();

			JSONArray geonames = json.optJSONArray("geonames");
			if (geonames == null) {
				geonames = json.optJSONArray("postalCodes");
			}
			if (geonames == null)
				return locationArrayList;
				
			for (int i = 0; i < geonames.length(); i++) {
				JSONObject g = (JSONObject) geonames.opt(i);
				if (g != null) {
					Consts.LogV(TAG, g.toString());
					// Postal results carry placeName instead of name. Region and country are
					// appended, e.g. "Lyon" in region "Rhône" in "France" becomes "Lyon, Rhône,
					// France".
					String name = g.optString("name");
					if (name.length() == 0) {
						name = g.optString("placeName");
					}
					String s = g.optString("adminName1");
					if (s.length() > 0) {
						name += ", " + s;
					}
					// After this step s holds the country name, or the code when the name is
					// missing, and is stored as the row's countryName.
					s = g.optString("countryName");
					if (s.length() == 0) {
						s = g.optString("countryCode");
					}
					if (s.length() > 0) {
						name += ", " + s;
					}

					final double lat = g.optDouble("lat");
					final double lng = g.optDouble("lng");
					
					// Drops entries whose latitude or longitude is exactly 0.0.
					if (name != null && lat != 0.D && lng != 0.D) {
						HashMap<String, Object> item = new HashMap<String, Object>();
						
						item.put("name", name);
						item.put("countryName", s);
						item.put("lat", lat);
						item.put("lng", lng);
						
						locationArrayList.add(item);
					}
				}
			}

			return locationArrayList;
		}
		
		@Override
		protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {
			// Restores the spinner and input, then swaps in the new list only for a non-null
			// result, which redraws it through notifyDataSetChanged.
			SearchLocation activity = mActivity.get();
			if (activity == null) {
				return;
			}
			
			activity.setProgressBarIndeterminateVisibility(false);
			activity._searchTextField.setEnabled(true);
			activity._searchButton.setEnabled(true);
			
			if (result != null) {
				Consts.LogV(TAG, "Geocoder end, found: " + result.size());
				((SearchCityAdapter)activity._listview.getAdapter()).setArrayList(result);
			}
		}
	}
	
	//PopupMenu
	private void showPopupMenu(View menuButton) {

		// Creating the instance of PopupMenu
		PopupMenu popup = new PopupMenu(SearchLocation.this, menuButton);
	    // Popup choices go through the same handler as the options menu; returning false reports
	    // the click as not consumed by the popup.
	    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		    @Override
		    public boolean onMenuItemClick(MenuItem item) {
				onOptionsItemSelected(item);
		        return false;
		    }
		});
	    MenuInflater menuInflater =  popup.getMenuInflater();
		//inflate our custom menu resource into the system provided menu object
		//menu will be whatever menu is in R.menu.delete_menu
		menuInflater.inflate(R.menu.delete_menu, popup.getMenu());

		popup.show();
	    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = this.getMenuInflater();
		//inflate our custom menu resource into the system provided menu object
		//menu will be whatever menu is in R.menu.delete_menu
		menuInflater.inflate(R.menu.delete_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		
		// For the delete item, a list holding only a current-location row is prepared first. OK
		// deletes the history file and installs that list, so the screen and any later saved state
		// show just that row. Cancel does nothing.
		switch (item.getItemId()) {
		case R.id.menu_delete:
			
			AlertDialog.Builder alertDialog = AlertDialogUtils.builder(this);
			
			HashMap<String, Object> currentLocationItem = new HashMap<String, Object>();
			currentLocationItem.put("name", getString(R.string.currentlocation));
			currentLocationItem.put("lat", 0.0);
			currentLocationItem.put("lng", 0.0);
			ArrayList<HashMap<String, Object>> array = new ArrayList<HashMap<String, Object>>();
			array.add(currentLocationItem);
			final SearchCityAdapter adapter = new SearchCityAdapter(this, array);
				
			alertDialog.setTitle(R.string.delete)
					.setMessage(R.string.deletehistorymessage)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SearchLocation.this.deleteFile("citysearch.dat");
							_listview.setAdapter(adapter);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
}

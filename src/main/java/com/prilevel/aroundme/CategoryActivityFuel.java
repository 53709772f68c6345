/*
 * Shows nearby fuel stations in a list whose price column follows a fuel type picked from a popup
 * opened from the bottom bar. The activity owns a Serializable Database that runs the queries and
 * calls back through databaseUpdated, databaseQueryError and beginQuery. Results are copied into
 * arrayJSON, cached to a file so a recreated activity can show them without querying again, and
 * then shown by updateUI. The private CategoryAdapter reads arrayJSON and the _hasMore and
 * _hasAttribution flags straight from the activity, so those must be set before the list is
 * refreshed.
 */
package com.prilevel.aroundme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prilevel.aroundme.database.Database;
import com.prilevel.aroundme.database.DatabaseInterface;
import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;
import com.prilevel.util.AsyncTaskUtils;
import com.prilevel.util.PrefsUtils;
import com.prilevel.util.StringsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryActivityFuel extends CategoryActivity implements DatabaseInterface
{
	private static final long serialVersionUID = -6258339192366598831L;

	/**
	 * Each constant pairs a one-letter ID, sent to the database as the query parameter, with the
	 * keys of its price and update-age fields in a station's "opis" object. NEAREST has empty keys
	 * and is rendered with UNLEADED prices.
	 */
	public enum Type {
		UNLEADED  ("u", "Unleaded_Price", "Unleaded_Update_Hours"),
		MIDGRADE  ("m", "MidGrade_Price", "MidGrade_Update_Hours"),
		PREMIUM   ("p", "Premium_Price",  "Premium_Update_Hours"),
		DIESEL    ("d", "Diesel_Price",   "Diesel_Update_Hours"),
		NEAREST   ("n", "",               "");

		private final String typeID;
		/**
		 * Shared by every instance because it lives on the enum constant. onCreate fills it from
		 * string resources; until then it is null.
		 */
		private String typeTranslated;
		private final String typePrice;
		private final String typeUpdated;

		Type(String typeID, String typePrice, String typeUpdated) {
			this.typeID = typeID;
			this.typePrice = typePrice;
			this.typeUpdated = typeUpdated;
		}

		public void setTypeTranslated(String typeTranslated) {
			this.typeTranslated = typeTranslated;
		}

		public String getTypeID() {
			return typeID;
		}

		public String getTypePrice() {
			return typePrice;
		}

		public String getTypeUpdated() {
			return typeUpdated;
		}

		/**
		 * Linear search on the one-letter ID; returns null for an unknown ID, including null.
		 */
		public static Type getType(String typeID) {
			for (Type t : values())
				if (t.typeID.equals(typeID))
					return t;
			return null;
		}

		/**
		 * Labels come out in declaration order, which is the order get(position) walks. This keeps
		 * a row of the selector list matched to its constant: row 3 is DIESEL.
		 */
		public static List<String> toArray() {
			final ArrayList<String> types = new ArrayList<String>();
			for (Type t : values())
				types.add(t.typeTranslated);
			return types;
		}

		/**
		 * Returns null for a negative position or one past NEAREST.
		 */
		public static Type get(int position) {
			int i = 0;
			for (Type t : values())
				if (i++ == position)
					return t;
			return null;
		}
	};

	private static final String TAG = "CategoryActivityFuel";
	private ListView _listview;
	private View _showMoreView;
	private TextView _showMoreText;
	private CategoryAdapter _categoryAdapter;
	private Database _database;
	/**
	 * _downloading blocks repeat "Show more" taps while a query runs. The other two flags decide
	 * whether the adapter adds a "Show more" row and an attribution row after the stations.
	 */
	private boolean _downloading, _hasMore, _hasAttribution;
	private ProgressDialog _progressDialog;
	/**
	 * Current stations, in query order; the adapter indexes into it directly.
	 */
	private JSONArray arrayJSON;
	
	private PopupWindow popUp;
	
	/**
	 * Translated label of the chosen fuel type, saved across recreation so the bottom bar title
	 * can be restored.
	 */
	private String currentSelectorText;

	public JSONArray getArrayJSON() {
		return arrayJSON;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The translated labels must be set before any label is read, which happens below for the
		// title and the selector list.
		final Resources resources = getResources();
		
		Type.UNLEADED.setTypeTranslated(resources.getString(R.string.unleaded));
		Type.MIDGRADE.setTypeTranslated(resources.getString(R.string.midgrade));
		Type.PREMIUM.setTypeTranslated(resources.getString(R.string.premium));
		Type.DIESEL.setTypeTranslated(resources.getString(R.string.diesel));
		Type.NEAREST.setTypeTranslated(resources.getString(R.string.nearest));

		// A restore only happens when the saved bundle holds a true "restore" flag; otherwise the
		// activity starts fresh from the launching intent.
		boolean restore = savedInstanceState != null && savedInstanceState.getBoolean("restore");

		if (restore) {
			_database = (Database) savedInstanceState.getSerializable("_database");
			// The list comes from the file cache written by databaseUpdated; an unreadable or
			// missing cache falls back to an empty list, which later shows the no-results message.
			arrayJSON = CacheJSONTask.cachedJsonArray(CacheJSONTask.defaultPath(this));
			if (arrayJSON == null)
				arrayJSON = new JSONArray();
			currentSelectorText = savedInstanceState.getString("currentSelectorText");
		} else {
			// A fresh start deletes the old cache file, so a later restore cannot pick up a list
			// from an earlier visit.
			new File(CacheJSONTask.defaultPath(this)).delete();
			_database = (Database) getIntent().getSerializableExtra("Database");
			arrayJSON = new JSONArray();
			currentSelectorText = Type.UNLEADED.typeTranslated;
		}

		// The superclass is created only after _database and arrayJSON exist.
		super.onCreate(savedInstanceState);

		_listview = (ListView) findViewById(R.id.category_list);

		// Setup "Show more" item view
		_showMoreView = LayoutInflater.from(CategoryActivityFuel.this).
				inflate(R.layout.detail_item_center_no_padding, _listview, false);
		// This single view instance is reused as the "Show more" row; onItemClick recognises the
		// row by comparing against this reference.
		_showMoreText = (TextView) _showMoreView.findViewById(R.id.detail_item_contents);
		_showMoreText.setText(R.string.showmore);

		_categoryAdapter = new CategoryAdapter(this, this, resources);
        
        //
        // Popup window fuel type selection
        //
		
        RelativeLayout selectorPopupLayout = new RelativeLayout(this);
       
        RelativeLayout selectorPopupLayoutDialog = new RelativeLayout(this);        
        
        final LinearLayout navbarTitle = new LinearLayout(this);
        final TextView navbarText = new TextView(this) ;
        navbarText.setTextColor(ContextCompat.getColor(this, R.color.aroundme_blue_text));        
        navbarText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        navbarText.setText(currentSelectorText);
        navbarText.setGravity(Gravity.CENTER);
        navbarText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        // Sizes here are multiplied by Consts.SCALE, and adding 0.5 before the int cast rounds to
        // the nearest pixel: with SCALE 1.5, 5 becomes 7.5 + 0.5 = 8.
        navbarText.setPadding(0, 0, 0, (int)(5 * Consts.SCALE + 0.5f));
        
        navbarTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Anchored to the root view and shifted up by its full height, so the full-screen
				// popup starts at the top of the window instead of below the anchor.
				popUp.showAsDropDown(v.getRootView(), 0, -(v.getRootView().getHeight()));
			}
		});
        
        TriangleView triangle = new TriangleView(this);
        triangle.setLayoutParams(new LinearLayout.LayoutParams((int) (10 * Consts.SCALE + 0.5f), LinearLayout.LayoutParams.MATCH_PARENT));
        
		navbarTitle.setGravity(Gravity.CENTER);
		navbarTitle.addView(navbarText);
		navbarTitle.addView(triangle);
		navbarTitle.setPadding(0, (int)(10 * Consts.SCALE * 0.5f) , 0, 0);
		navbarTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        ListView dialogListView = new ListView(this);
		// Rows come from Type.toArray, so a clicked position maps back to its constant through
		// Type.get.
		dialogListView.setAdapter(new ArrayAdapter<String>(this, R.layout.menu_item, Type.toArray()));
		dialogListView.setCacheColorHint(Color.rgb(51, 51, 51));
		dialogListView.setBackgroundColor(Color.rgb(51, 51, 51));
		dialogListView.setDivider(null);
		dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View clickedview, int position, long id) {
				Type type = Type.get(position);
				if (type != null) {
					navbarText.setText(type.typeTranslated);
					CategoryActivityFuel.this.currentSelectorText = type.typeTranslated;
					// The one-letter ID becomes the query parameter and a new query runs. getView
					// later reads that parameter back to choose which price field to show.
					_database.setParam(type.typeID).query();
				}
			}
		});
		selectorPopupLayoutDialog.addView(dialogListView);
		
		// A fixed-width dialog sits at the bottom centre of the dimmed full-screen layout, raised
		// by 48 scaled units.
		RelativeLayout.LayoutParams selectorPopupLayoutDialogLayoutParams = new RelativeLayout.LayoutParams((int) (200 * Consts.SCALE + 0.5f), ViewGroup.LayoutParams.WRAP_CONTENT);
		selectorPopupLayoutDialogLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		selectorPopupLayoutDialogLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		selectorPopupLayoutDialogLayoutParams.setMargins(0, 0, 0, (int)(48 * Consts.SCALE + 0.5f));
		
		selectorPopupLayout.setBackgroundColor(Color.argb(100, 0, 0, 0));
		selectorPopupLayout.addView(selectorPopupLayoutDialog, selectorPopupLayoutDialogLayoutParams);
		
		// Tapping the dimmed area around the list closes the popup without changing the fuel type.
		selectorPopupLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popUp.dismiss();
			}
		});
		
		// The popup is created focusable, so it takes key events such as Back while shown.
		popUp = new PopupWindow(selectorPopupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popUp.setAnimationStyle(android.R.anim.fade_in);

		//
        // Setup bottom bar
        //
        RelativeLayout bottomBar = (RelativeLayout) findViewById(R.id.bottomBar);
        bottomBar.setVisibility(View.VISIBLE);
		View topNavbarOutline = new View(this);
		topNavbarOutline.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		topNavbarOutline.setBackgroundResource(R.color.navbar_divider);
		bottomBar.addView(topNavbarOutline);
		
		// The title with its triangle is centred in the bottom bar at a fixed width of 130 scaled
		// units.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (130 * Consts.SCALE + 0.5f), LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, topNavbarOutline.getId());
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		bottomBar.addView(navbarTitle, layoutParams);

		BaseAdapter adapter = setupMopubAdapter(_categoryAdapter);

		_listview.setAdapter(adapter);

		// The listener is attached before any query, so every result reaches this activity.
		_database.setDatabaseListener(this);

		// populate the list view
		_listview.setAdapter(adapter);
		_listview.setOnItemClickListener(this);

		// A restored activity redraws from the cached list without a network query; a fresh one
		// queries at once.
		if (restore) {
			updateUI();
		} else {
			_database.query();
		}
	}

	@Override
	protected ListView getListView() {
		// Looks the list up by ID on each call rather than returning the _listview field.
		return (ListView) findViewById(R.id.category_list);
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// The Database object, and with it the current query parameter, is saved whole. Stations
		// are not put in the bundle; they are restored from the cache file.
		bundle.putSerializable("_database", _database);
		bundle.putString("currentSelectorText", currentSelectorText);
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

	//
	// Handle Clicks
	//
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The "Show more" row is matched by reference. A tap during a download is ignored;
		// otherwise the row text is greyed until updateUI restores the blue colour.
		if (view == _showMoreView) {
			if (_downloading)
				return;
			_showMoreText.setTextColor(getResources().getColor(R.color.tertiary_text_color));
			_database.query();
		} else {
			JSONObject locDetailsJSON = null;

			Object obj = parent.getItemAtPosition(position);

			// Only JSONObject items open details; any other item leaves the value null, and
			// openDetailsPage then returns without doing anything.
			if (obj instanceof JSONObject)
				locDetailsJSON = (JSONObject) obj;

			if (locDetailsJSON != null) {
				final JSONObject venueStats = locDetailsJSON.optJSONObject("venueStats");
				if (venueStats != null) {
					Trace.traceLink(venueStats.optString("urlList"));
				}
			}

			openDetailsPage(locDetailsJSON);

		}
	}

	/**
	 * Starts the detail screen with the station JSON as a string and the category bundle from the
	 * launching intent, expecting a result under Consts.DETAIL_ACTIVITY.
	 */
	protected void openDetailsPage(JSONObject jsonObject) {
		if (jsonObject == null)
			return;

		final Intent intent = new Intent(this, DetailActivity.class);
		// pass locDetailsJSON
		intent.putExtra("Details", jsonObject.toString());
		intent.putExtra("category", getIntent().getBundleExtra("Category"));
		startActivityForResult(intent, Consts.DETAIL_ACTIVITY);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
    @Override
    public void databaseUpdated() {
		// A null result from the database is handled as a failed query.
		JSONArray jsonArr = _database.getDatabase();
        if (jsonArr == null) { 
        	databaseQueryError();
        	return;
		}
		
        Trace.traceLink(_database.traceLink(Database.VisualizationMode.LIST));

		// Each query replaces the list with a new array rather than appending to the old one.
		arrayJSON = new JSONArray();
		for (int i = 0; i < jsonArr.length(); i++) {
			JSONObject result = jsonArr.optJSONObject(i);
			arrayJSON.put(result);
		}

		// cache the array, also an empty one, so a restore never shows an earlier fuel type's list
		if (arrayJSON != null) {
			// The cache is written in the background. That file is what onCreate reads on restore.
			AsyncTaskUtils.executeAsyncTask(new CacheJSONTask(CategoryActivityFuel.this), arrayJSON);
		}

		// updateUI also resets the download flag and closes the progress dialog.
		updateUI();
    }
    
	//
	// Display error message in listview
	//
	private void showNoResultsMessage() {
		showMapButton(false);
		
		// With no database the code assumes OK, which leads to the plain no-results text.
		Consts.ErrorCode errorCode = Consts.ErrorCode.OK;
		if (_database != null)
			errorCode = _database.getErrorCode();

		// After a failed query the bottom bar, and with it the fuel selector, is hidden; with no
		// stations found it stays, so another fuel type can be chosen.
		if (errorCode != Consts.ErrorCode.OK)
			findViewById(R.id.bottomBar).setVisibility(View.GONE);

		// An error code whose description ID is 0 falls back to the generic no-results string, as
		// does an OK code.
		int errorMsgResId = 0;
		if (errorCode != Consts.ErrorCode.OK)
			errorMsgResId = errorCode.getLocalizedDescriptionId();
		if (errorMsgResId == 0)
			errorMsgResId = R.string.noresultfound;
	
		ListView lv = (ListView) findViewById(R.id.category_list);
		ViewGroup parent = (ViewGroup) lv.getParent();
		
		// The message view is added beside the list once and then reused, so the list view shows
		// it alone in the list's place while the list is empty.
		View emptyView = lv.getEmptyView();
		if (emptyView == null) {
			emptyView = LayoutInflater.from(this).
					inflate(R.layout.list_empty_view, parent, false);
			parent.addView(emptyView);
		}
		((TextView) emptyView.findViewById(R.id.errorMsgText)).setText(errorMsgResId);
		
		// The list view decides whether to show this view from the adapter count, which is 0
		// whenever arrayJSON is empty.
		lv.setEmptyView(emptyView);
	}

	private void updateUI()
	{
		// Both flags are set before the list is refreshed, because getCount reads them.
		_hasMore = _database.getHasMore();
		// Attribution counts as present when the names, joined with newlines, are not empty. A
		// list holding one empty name gives "" and no attribution row.
		_hasAttribution = StringsUtils.join(_database.getDataAttributionName().toArray(), "\n").length() > 0;
		// The adapter wrapper is rebuilt and set again on every refresh rather than only notified.
		BaseAdapter adapter = setupMopubAdapter(_categoryAdapter);

		_listview.setAdapter(adapter);

		if (arrayJSON.length() == 0)
			showNoResultsMessage();

		_categoryAdapter.notifyDataSetChanged();

		_showMoreText.setTextColor(ContextCompat.getColor(this, R.color.aroundme_blue_text));
		_downloading = false;

		if (_progressDialog != null && _progressDialog.isShowing()) {
			try {
				// Any exception from dismissing the dialog is ignored, so the rest of the refresh
				// still runs.
				_progressDialog.dismiss();
			} catch (Exception e) {}
		}

		setProgressBarIndeterminateVisibility(false);

		// The superclass map is refreshed from the same data after the list.
		super.populateMap();
	}

	@Override
	protected void onDestroy() {
		if (_progressDialog != null && _progressDialog.isShowing())
			_progressDialog.dismiss();
		super.onDestroy();
	}

	public void beginQuery()
	{
		// Marks a download in progress, shows progress indicators and closes the fuel selector
		// popup if it is open.
		_downloading = true;
		setProgressBarIndeterminateVisibility(true);

		// The dialog reference is kept so updateUI, databaseQueryError and onDestroy can close it.
		_progressDialog = ProgressDialog.show(this, getResources().getString(R.string.pleasewait),
				getResources().getString(R.string.downloading), true);

		if (popUp.isShowing())
			popUp.dismiss();
	}

	//
	// called when the query fails
	//
	public void databaseQueryError() {

		Consts.LogE(TAG, "databaseQueryError()");
		if (_database != null)
			Consts.LogE(TAG, "Error: " + _database.getErrorCode());

		// The flag and dialog are cleared here and then again inside updateUI; updateUI shows the
		// error message when no stations are loaded.
		_downloading = false;
		_categoryAdapter.notifyDataSetChanged();

		if (_progressDialog != null && _progressDialog.isShowing()) {
			try {
				_progressDialog.dismiss();
			} catch (Exception e) {}
		}
		
		updateUI();
	}
    
    //
    // Custom adapter for listview view
    //
    private static class CategoryAdapter extends BaseAdapter
	{
		/**
		 * Read back for arrayJSON, the flags, _database and _showMoreView, so the adapter always
		 * reflects the activity's current state.
		 */
		private final CategoryActivityFuel fuelActivity;
		private final LayoutInflater mInflater;
		private final Resources resources;
		private final boolean metricSystem;

		public CategoryAdapter(Context context, CategoryActivityFuel fuelActivity, Resources resources) {
			mInflater = LayoutInflater.from(context);
			this.fuelActivity = fuelActivity;
			this.resources = resources;
			// Units are read once when the adapter is built: only "mi" selects miles, and any
			// other value, including the empty default, selects metric.
			String distanceUnits = PrefsUtils.getStringFromPreference(R.string.pref_UpdateUnits_key, fuelActivity, "");
			metricSystem = !distanceUnits.equals("mi");
		}

		/**
		 * Stations plus an optional "Show more" row and an optional attribution row. Example: 10
		 * stations with both flags gives 12 rows, at positions 10 and 11. With no stations the
		 * count is 0 whatever the flags, so the empty view is shown.
		 */
		public int getCount() {
			int size = fuelActivity.arrayJSON.length();

			if (size == 0)
				return 0;

			if (fuelActivity._hasMore)
				size++;

			if (fuelActivity._hasAttribution)
				size++;

			return size;
		}

		public JSONObject getItem(int position) {
			// Positions past the stations return null, so getView must check the extra rows before
			// calling this.
			return fuelActivity.arrayJSON.optJSONObject(position);
		}

		private boolean isShowMorePosition(int pos) {
			return fuelActivity._hasMore && pos == fuelActivity.arrayJSON.length();
		}

		/**
		 * With both rows present the attribution row comes after "Show more" at size + 1; with
		 * attribution alone it takes position size.
		 */
		private boolean isAttributionPosition(int pos) {
			final int size = fuelActivity.arrayJSON.length();
			if (
					(fuelActivity._hasMore && fuelActivity._hasAttribution && pos == size + 1) ||
					(fuelActivity._hasAttribution && !fuelActivity._hasMore && pos == size)
				)
				return true;
			return false;
		}

		public long getItemId(int position) {
			return position;
		}

		public int getPositionInList(int position) {
			return position;
		}

		public boolean areAllItemsEnabled() {
			return true;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (isAttributionPosition(position)) {
				// The attribution row is inflated anew on each call and set neither focusable nor
				// clickable.
				View attributView = mInflater.inflate(R.layout.detail_item_center_no_padding, parent, false);
				attributView.setFocusable(false);
				attributView.setClickable(false);
				TextView attributText = (TextView) attributView.findViewById(R.id.detail_item_contents);
				attributText.setText(StringsUtils.join(fuelActivity._database.getDataAttributionName().toArray(), "\n"));
				return attributView;
			}

			if (isShowMorePosition(position)) {
				// The "Show more" view is tagged with itself, not a ViewHolder. If the list later
				// hands it back as convertView, the instanceof check below fails and a fresh
				// station row is inflated.
				fuelActivity._showMoreView.setTag(fuelActivity._showMoreView);
				return fuelActivity._showMoreView;
			}

			// The fuel type comes from the first query parameter, the ID set from the selector. An
			// unknown ID or NEAREST falls back to UNLEADED prices.
			Type type = Type.getType(fuelActivity._database.getParam()[0]);
			if (type == null || type == Type.NEAREST)
				type = Type.UNLEADED;

			boolean correctView;
			correctView = convertView != null ? (convertView.getTag() instanceof ViewHolder) : false;

			View view;
			ViewHolder holder;
			if (convertView == null || !correctView) {
				view = mInflater.inflate(R.layout.category_list_item_fuel, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) view.findViewById(R.id.item_title);
				holder.address = (TextView) view.findViewById(R.id.item_address);
				holder.city = (TextView) view.findViewById(R.id.item_city);
				holder.distance = (TextView) view.findViewById(R.id.item_distance);
				holder.compassImage = (CompassView) view.findViewById(R.id.item_compass);
		
				holder.fuelPrice = (TextView) view.findViewById(R.id.text_fuel);
				holder.fuelUpdated = (TextView) view.findViewById(R.id.text_fuel_updated);
				holder.fuelLastDigit = (TextView) view.findViewById(R.id.text_fuel_last_digit);
				holder.specialOfferImage = (ImageView) view.findViewById(R.id.image_special_offer);
				holder.specialOfferText = (TextView) view.findViewById(R.id.text_special_offer);

				holder.fuelLastDigit.setPaintFlags(holder.fuelLastDigit.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			JSONObject fuel = getItem(position);

			LocationInfo dLoc = LocationInfo.getLocationInfo();
			// location of the station
			Location fuelLocation = new Location("");
			fuelLocation.setLatitude(fuel.optDouble("lat"));
			fuelLocation.setLongitude(fuel.optDouble("lng"));
			Location myLoc = (dLoc == null) ? null : dLoc.getLocation();
			// With no current location the distance is 0 rather than left unset.
			double meters = (myLoc == null) ? 0 : myLoc.distanceTo(fuelLocation);

			// The compass gets the station coordinates on each bind, because recycled rows carry
			// the previous station.
			holder.compassImage.updateCord(fuel.optDouble("lat"), fuel.optDouble("lng"));

			holder.title.setText(fuel.optString("titleNoFormatting"));

			String address = fuel.optString("streetAddress").length() > 0 ? fuel.optString("streetAddress") : "";
			holder.address.setText(address);

			String city = fuel.optString("city").length() > 0 ? fuel.optString("city") : "";
			holder.city.setText(city);

			// price
			String price;
			JSONObject opis = fuel.optJSONObject("opis");
			// Missing "opis" data or a missing price field gives an empty price, which shows "N/A"
			// and hides the last-digit view.
			price = (opis != null) ? opis.optString(type.getTypePrice()) : "";
			
			if (price.length() > 0) {
				// Keeps at most four characters: "3.4599" becomes "3.45".
				if (price.length() > 4)
					price = price.substring(0, 4);
				
				holder.fuelPrice.setText(type.typeTranslated + " " + price);

				holder.fuelLastDigit.setVisibility(View.VISIBLE);
				
			} else {
				holder.fuelPrice.setText("N/A");
				holder.fuelLastDigit.setVisibility(View.GONE);
			}
			
			// last update
			int updateHours = (opis != null) ? opis.optInt(type.getTypeUpdated()) : 0;
			String updated;
			if (updateHours >= 24) {
				int updateDays = (updateHours / 24);
				updated = resources.getQuantityString(R.plurals.day, updateDays, updateDays);
			} else {
				updated = resources.getQuantityString(R.plurals.hour, updateHours, updateHours);
			}
			updated = String.format(resources.getString(R.string.priceupdatedxtimeago), updated);
			holder.fuelUpdated.setText(updated);
			holder.fuelUpdated.setVisibility((updateHours == 0 ? View.GONE : View.VISIBLE));

			// distance from current location
			String distanceFormated = LocationInfo.formatedDistance(meters, metricSystem);
			holder.distance.setText(distanceFormated);
			
			JSONObject specialOffer = fuel.optJSONObject("specialOffer");
			boolean hasSpecial = false;

			String so;
			// A station without a specialOffer object keeps hasSpecial false, so the text may
			// still hold a recycled row's message but stays hidden.
			if (specialOffer != null) {
				so = specialOffer.optString("message", "");
				holder.specialOfferText.setText(so);
				hasSpecial = so.length() > 0;
			}

			holder.specialOfferText.setVisibility(hasSpecial ? View.VISIBLE : View.GONE);
			// The icon copies the text's visibility, so both appear or disappear together.
			holder.specialOfferImage.setVisibility(holder.specialOfferText.getVisibility());
			return view;
		}

		/**
		 * Caches child views of a station row, and also acts as the tag that marks a view as
		 * reusable for station rows.
		 */
		private static class ViewHolder {
			private TextView  title;
			private TextView  address;
			private TextView  city;
			private CompassView compassImage;
			private TextView  distance;
			private TextView  fuelPrice;
			private TextView  fuelUpdated;
			private TextView  fuelLastDigit;
			private ImageView specialOfferImage;
			private TextView  specialOfferText;
		}
	}

	/**
	 * Draws the small filled marker beside the fuel type title, showing that the title opens the
	 * selector.
	 */
	private class TriangleView extends View {
		
	    final Path path;
	    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    
	    public TriangleView(Context context) {
	        super(context);
	        
	        paint.setStrokeWidth(2);
	        paint.setColor(getResources().getColor(R.color.aroundme_blue_text));
	        paint.setAlpha(180);
	        paint.setStyle(Paint.Style.FILL);
	        paint.setAntiAlias(true);
	        
	        // Points (0,0), (w,0) and (w,w) give a right triangle with its right angle in the
	        // top-right corner, where w is 10 scaled units, the same width given to this view in
	        // onCreate.
	        final Point p1 = new Point(0, 0);
	        final Point p2 = new Point((int)(10 * Consts.SCALE + 0.5f), 0);
	        final Point p3 = new Point((int)(10 * Consts.SCALE + 0.5f), (int)(10 * Consts.SCALE + 0.5f));
	        
	        path = new Path();
	        path.moveTo(p1.x, p1.y);
	        path.lineTo(p2.x, p2.y);
	        path.lineTo(p3.x, p3.y);
	        path.lineTo(p1.x, p1.y);
	        path.close();
	    }
	    @Override
	    public void onDraw(Canvas canvas) {
	        canvas.drawPath(path, paint);
	    }
	}

	/**
	 * Records the trace link for the new display mode whenever the superclass switches between
	 * visualization modes.
	 */
	@Override
	protected void visualizationModeChanged(Database.VisualizationMode mode) {
		if (_database != null)
			Trace.traceLink(_database.traceLink(mode));
	}

}

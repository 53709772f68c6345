/*
 * Shows a paged list of deal venues from a Database query, appends each page to arrayJSON, caches
 * the whole array to a file and lets the parent activity map it. The Database calls back
 * beginQuery, then databaseUpdated or databaseQueryError, and both outcomes end in updateUI.
 * updateUI refreshes the flags that the nested adapter reads for its two optional footer rows. A
 * show-more footer runs query again for the next page, and _downloading makes a second tap during
 * a download do nothing. Tapping a deal row opens DetailActivity with that row's JSON.
 */
package com.prilevel.aroundme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prilevel.aroundme.database.Database;
import com.prilevel.aroundme.database.DatabaseDetails;
import com.prilevel.aroundme.database.DatabaseInterface;
import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;
import com.prilevel.util.AsyncTaskUtils;
import com.prilevel.util.PrefsUtils;
import com.prilevel.util.StringsUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryActivityGroupon extends CategoryActivity implements DatabaseInterface {
	private static final String TAG = "CategoryActivityGroupon";
	private static final long serialVersionUID = 6431399070760967162L;

	private Database _database;
	/**
	 * _downloading is true from beginQuery until updateUI or databaseQueryError; _hasMore and
	 * _hasAttribution are copied from the Database in updateUI and decide whether getCount adds
	 * footer rows.
	 */
	private boolean _downloading, _hasMore, _hasAttribution;
	private ProgressDialog _progressDialog;
	private TextView _showMoreText;
	private View _showMoreView;
	private CategoryAdapter _categoryAdapter;
	/**
	 * Every result received so far, in arrival order; databaseUpdated appends to it, so it grows
	 * page by page rather than being replaced.
	 */
	private JSONArray arrayJSON;

	@Override
	public JSONArray getArrayJSON() {
		return arrayJSON;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A restored instance rebuilds its rows from the CacheJSONTask file and falls back to an
		// empty array if that read yields null; a fresh start deletes the file so results cached
		// by an earlier run are not reloaded.
		boolean restore = savedInstanceState != null && savedInstanceState.getBoolean("restore");
		_categoryAdapter = new CategoryAdapter(this, this);

		if (restore) {
			_database = (Database) savedInstanceState.getSerializable("_database");
			this.arrayJSON = CacheJSONTask.cachedJsonArray(CacheJSONTask.defaultPath(this));
			if (this.arrayJSON == null)
				this.arrayJSON = new JSONArray();
		} else {
			new File(CacheJSONTask.defaultPath(this)).delete();
			_database = (Database) getIntent().getSerializableExtra("Database");
			this.arrayJSON = new JSONArray();
		}
		// super.onCreate runs after _database and arrayJSON are set; with no Database the screen
		// gets no listener, no adapter and no query.
		super.onCreate(savedInstanceState);
		if (_database == null)
			return;
		_database.setDatabaseListener(this);
		ListView lv = (ListView) findViewById(R.id.category_list);

		// The show-more footer is one view, inflated once and handed out by the adapter at the
		// position just past the last item; onItemClick recognises it by identity.
		_showMoreView = LayoutInflater.from(this).inflate(R.layout.detail_item_center_no_padding, lv, false);
		_showMoreText = (TextView) _showMoreView.findViewById(R.id.detail_item_contents);
		_showMoreText.setText(R.string.showmore);

		BaseAdapter adapter = setupMopubAdapter(_categoryAdapter);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);

		// On restore the cached rows are shown without a query; otherwise the first page is
		// requested.
		if (restore)
			updateUI();
		else
			_database.query();
	}

	@Override
	protected ListView getListView() {
		return (ListView) findViewById(R.id.category_list);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("_database", _database);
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (view == _showMoreView) {
			if (_downloading)
				return;
			// The grey text marks the pending request, and updateUI sets it back to blue.
			_showMoreText.setTextColor(getResources().getColor(R.color.tertiary_text_color));
			_database.query();
		} else {
			// Footer rows give no JSONObject from getItem, so json is null and openDetailsPage
			// returns without navigating.
			Object item = parent.getItemAtPosition(position);
			JSONObject json = (item instanceof JSONObject) ? (JSONObject) item : null;
			if (json != null) {
				JSONObject venueStats = json.optJSONObject("venueStats");
				if (venueStats != null) {
					Trace.traceLink(venueStats.optString("urlList"));
				}
			}
			openDetailsPage(json);
		}
	}

	@Override
	protected void openDetailsPage(JSONObject json) {
		if (json == null)
			return;
		Intent myIntent = new Intent(CategoryActivityGroupon.this, DetailActivity.class);

		myIntent.putExtra("Details", json.toString());
		myIntent.putExtra("category", this.getIntent().getBundleExtra("Category"));

		// optString gives an empty string when detailUrl is absent, and then DetailActivity gets
		// no DatabaseDetails extra.
		String detailsUrl = json.optString("detailUrl");
		if (detailsUrl.length() > 0)
			myIntent.putExtra("database", new DatabaseDetails(detailsUrl));

		startActivityForResult(myIntent, Consts.DETAIL_ACTIVITY);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void databaseUpdated() {
		JSONArray array = _database.getDatabase();
		if (array == null)
			databaseQueryError();
		else {
			Trace.traceLink(_database.traceLink(Database.VisualizationMode.LIST));
			// The new page is appended, not substituted: after two pages of 10 items arrayJSON
			// holds 20, and the cache task is handed all 20.
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.optJSONObject(i);
				this.arrayJSON.put(item);
			}
			if (arrayJSON != null && arrayJSON.length() > 0) {
				AsyncTaskUtils.executeAsyncTask(new CacheJSONTask(this), this.arrayJSON);
			}
			updateUI();
		}
	}
	
	private void showNoResultsMessage() {
		super.showMapButton(false);
		findViewById(R.id.bottomBar).setVisibility(View.GONE);
		
		// The Database's error code supplies the message when it is not OK and maps to a resource;
		// otherwise, including when _database is null, noresultfound is used.
		int errorMessageId = 0;
		Consts.ErrorCode errorCode = Consts.ErrorCode.OK;
		if (_database != null)
			errorCode = _database.getErrorCode();
		
		if (errorCode!=Consts.ErrorCode.OK) {
			errorMessageId = errorCode.getLocalizedDescriptionId();
		}
		if (errorMessageId==0) errorMessageId = R.string.noresultfound;
	
		ListView lv = (ListView) findViewById(R.id.category_list);
		ViewGroup parent = (ViewGroup) lv.getParent();
		View v = LayoutInflater.from(this).inflate(R.layout.list_empty_view, parent, true);
		TextView tv = (TextView) v.findViewById(R.id.errorMsgText);
		tv.setText(errorMessageId);
		lv.setEmptyView(v);
	}

	private void updateUI() {

		// Both flags are read before notifyDataSetChanged because the adapter's getCount and
		// position tests use them.
		_hasMore = _database.getHasMore();
		String dataAttribution = StringsUtils.join(_database.getDataAttributionName().toArray(), "\n");
		_hasAttribution = dataAttribution.length() > 0;
		
		if (this.arrayJSON.length() == 0) {
			showNoResultsMessage();
		}

		_categoryAdapter.notifyDataSetChanged();

		_showMoreText.setTextColor(getResources().getColor(R.color.aroundme_blue_text));
		_downloading = false;

		// The dialog may already be gone with its window, so a failing dismiss is ignored.
		if (_progressDialog != null && _progressDialog.isShowing())
			try {
				_progressDialog.dismiss();
			} catch (Exception e) {
			}

		setProgressBarIndeterminateVisibility(false);

		super.populateMap();
	}

	@Override
	protected void onDestroy() {
		if (_progressDialog != null && _progressDialog.isShowing())
			_progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void beginQuery() {
		// Set before the dialog shows, so a show-more tap during the download is ignored until
		// updateUI clears it.
		_downloading = true;
		setProgressBarIndeterminateVisibility(true);
		_progressDialog = ProgressDialog.show(this, getResources().getString(R.string.pleasewait), getResources()
				.getString(R.string.downloading), true);
	}

	@Override
	public void databaseQueryError() {
		Consts.LogE(TAG, "databaseQueryError()");
		if (_database != null)
			Consts.LogE(TAG, "Error: " + _database.getErrorCode());
		// Clearing _downloading lets the user retry through the show-more footer; updateUI then
		// shows the error text if no rows were ever loaded.
		_downloading = false;
		_categoryAdapter.notifyDataSetChanged();
		if (_progressDialog != null && _progressDialog.isShowing())
			try {
				_progressDialog.dismiss();
			} catch (Exception e) {
			}
		updateUI();
	}

	@Override
	protected void visualizationModeChanged(final Database.VisualizationMode mode) {
		if (_database != null) Trace.traceLink(_database.traceLink(mode));
	}

	private static class CategoryAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;
		private final CategoryActivityGroupon activity;
		private final boolean metricSystem;

		public CategoryAdapter(final Context context, final CategoryActivityGroupon activity) {
			this.mInflater = LayoutInflater.from(context);
			this.activity = activity;
			// Units are read once, when the adapter is built: any preference other than "mi",
			// including an unset one, means metric.
			metricSystem = !PrefsUtils.getStringFromPreference(R.string.pref_UpdateUnits_key, activity, "").equals("mi");
		}

		@Override
		public int getCount() {

			// With no rows neither footer is counted, so an empty result shows only the empty
			// view. Example: 10 items with more pages and attribution give 12 rows, items at 0-9,
			// show-more at 10 and attribution at 11.
			int returnValue = activity.arrayJSON.length();

			if (returnValue == 0)
				return 0;

			if (activity._hasMore)
				returnValue++;

			if (activity._hasAttribution)
				returnValue++;

			return returnValue;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public JSONObject getItem(final int position) {
			// Footer positions lie past the data, so optJSONObject returns null for them.
			return activity.arrayJSON.optJSONObject(position);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		private boolean isShowMorePosition(int position) {
			final int length = activity.arrayJSON.length();
			return activity._hasMore && position == length;
		}

		private boolean isAttributionPosition(int position) {
			final int length = activity.arrayJSON.length();
			// The attribution row comes after the show-more row when both exist, and takes the
			// slot at length when there are no more pages.
			if (activity._hasMore && activity._hasAttribution && position == (length + 1))
				return true;

			if (activity._hasAttribution && !activity._hasMore && position == length)
				return true;

			return false;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {

			View returnValue = null;

			if (isAttributionPosition(position)) {
				// Attribution rows are inflated fresh and carry no ViewHolder tag, so they are
				// never reused as a deal row.
				returnValue = mInflater.inflate(R.layout.detail_item_center_no_padding, parent, false);
				returnValue.setFocusable(false);
				returnValue.setClickable(false);
				TextView attribution = (TextView) returnValue.findViewById(R.id.detail_item_contents);
				attribution.setText(StringsUtils.join(activity._database.getDataAttributionName().toArray(), "\n"));
			} else if (isShowMorePosition(position)) {
				returnValue = activity._showMoreView;
			} else {

				// Only views tagged with a ViewHolder are recycled; the show-more and attribution
				// views fail this test, and a new deal row is inflated instead.
				final boolean reuse = convertView != null && convertView.getTag() instanceof ViewHolder;

				ViewHolder holder = null;

				if (convertView == null || !reuse) {
					convertView = mInflater.inflate(R.layout.category_list_item_deals, parent, false);
					holder = new ViewHolder();
					holder.deals_title = (TextView) convertView.findViewById(R.id.item_deal);
					holder.deals_text = (TextView) convertView.findViewById(R.id.item_deal_text);

					holder.title = (TextView) convertView.findViewById(R.id.item_title);
					holder.address = (TextView) convertView.findViewById(R.id.item_address);
					holder.city = (TextView) convertView.findViewById(R.id.item_city);
					holder.distance = (TextView) convertView.findViewById(R.id.item_distance);
					holder.compassImage = (CompassView) convertView.findViewById(R.id.item_compass);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				returnValue = convertView;

				JSONObject current = getItem(position);
				
				JSONObject groupon = current.optJSONObject("groupon");
				// A venue without a groupon object gets an empty one, so both deal text fields
				// fall back to empty strings.
				if (groupon==null) groupon = new JSONObject();				

				LocationInfo info = LocationInfo.getLocationInfo();
				Location itemLocation = new Location("");
				itemLocation.setLatitude(current.optDouble("lat"));
				itemLocation.setLongitude(current.optDouble("lng"));

				Location gps = (info == null) ? null : info.getLocation();
				// Without a location fix the distance passed for formatting is 0.
				double distance = (gps != null) ? gps.distanceTo(itemLocation) : 0d;

				holder.compassImage.updateCord(current.optDouble("lat"), current.optDouble("lng"));
				holder.title.setText(current.optString("titleNoFormatting"));
				holder.address.setText(current.optString("streetAddress"));
				holder.city.setText(current.optString("city"));
				holder.distance.setText(LocationInfo.formatedDistance(distance, metricSystem));
				
				String deals_text = groupon.optString("announcementTitle");
				holder.deals_text.setText(deals_text);
				
				String deals_title = groupon.optString("formattedAmount");
				holder.deals_title.setText(deals_title);
			}

			return returnValue;
		}

		private static class ViewHolder {
			TextView title, address, city, distance, deals_title, deals_text;
			CompassView compassImage;
		}
	}
}

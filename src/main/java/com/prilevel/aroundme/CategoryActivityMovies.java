/*
 * Lists films returned by a Database query, replaces arrayJSON with each result set, caches it to
 * a file and opens DetailCinemaItem for a tapped film. The Database calls beginQuery, then
 * databaseUpdated or databaseQueryError, and both end in updateUI. updateUI sets the attribution
 * flag and attaches the wrapped adapter again. The nested adapter shows one row per film plus an
 * optional attribution footer and loads posters through AQuery.
 */
package com.prilevel.aroundme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.prilevel.aroundme.database.Database;
import com.prilevel.aroundme.database.DatabaseInterface;
import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;
import com.prilevel.util.AsyncTaskUtils;
import com.prilevel.util.StringsUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryActivityMovies extends CategoryActivity implements DatabaseInterface {
	private static final String TAG = "CategoryActivityMovies";
	private static final long serialVersionUID = -5743418852936511310L;
	private Database _database;
	private ProgressDialog _progressDialog;
	private ListView _listview;
	private CategoryAdapter _categoryAdapter;
	private boolean _hasAttribution;
	private JSONArray arrayJSON;

	@Override
	public JSONArray getArrayJSON() {
		return arrayJSON;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Restore reloads rows from the CacheJSONTask file, or uses an empty array if that read
		// gives null; a fresh start deletes the file and takes the Database from the intent.
		boolean restore = savedInstanceState != null && savedInstanceState.getBoolean("restore");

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

		super.onCreate(savedInstanceState);
		// The map button is hidden for this list from the start.
		super.showMapButton(false);
		// The adapter gets the application context, which feeds both its inflater and its AQuery.
		_categoryAdapter = new CategoryAdapter(getApplicationContext(), this);

		_listview = (ListView) findViewById(R.id.category_list);
		BaseAdapter adapter = setupMopubAdapter(_categoryAdapter); 
		_listview.setAdapter(adapter);
		_database.setDatabaseListener(this);
		_listview.setOnItemClickListener(this);

		// On restore the cached rows are shown without querying; otherwise a query starts.
		if (restore)
			updateUI();
		else {
			_database.query();
		}
	}

	@Override
	protected ListView getListView() {
		return (ListView)findViewById(R.id.category_list);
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
		Object item = parent.getItemAtPosition(position);	
		// The attribution footer has no JSONObject, so json is null there and openDetailsPage does
		// nothing.
		JSONObject json = (item instanceof JSONObject) ? (JSONObject) item : null;
		if (json != null) {
			JSONObject venueStats = json.optJSONObject("venueStats");
			if (venueStats != null) {
				Trace.traceLink(venueStats.optString("urlList"));
			}
		}
		openDetailsPage(json);
	}

	@Override
	protected void openDetailsPage(JSONObject json) {
		if (json == null)
			return;
		Intent myIntent = new Intent(CategoryActivityMovies.this, DetailCinemaItem.class);

		// The detail screen receives the whole film object as a JSON string, plus the movies
		// string under the key Back.
		myIntent.putExtra("MovieItem", json.toString());
		myIntent.putExtra("Back", getString(R.string.movies));

		startActivityForResult(myIntent, Consts.CINEMA_PAGE);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void databaseUpdated() {
		JSONArray array = _database.getDatabase();
		if (array == null)
			databaseQueryError();
		else {
			Trace.traceLink(_database.traceLink(Database.VisualizationMode.LIST));
			// Each result replaces the previous rows instead of being appended: a second query
			// returning 4 films leaves 4 rows, and the cache task gets those 4.
			this.arrayJSON = new JSONArray();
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

		// An empty result shows the no-results or error message.
		if (this.arrayJSON.length() == 0) {
			showNoResultsMessage();
		}
		// Set before the list is refreshed, because getCount reads it.
		String dataAttribution = StringsUtils.join(_database.getDataAttributionName().toArray(), "\n");
		_hasAttribution = dataAttribution.length() > 0;

		// The adapter is wrapped and set on the list again on every update, not just in onCreate.
		BaseAdapter adapter = setupMopubAdapter(_categoryAdapter); 
		_listview.setAdapter(adapter);
		_categoryAdapter.notifyDataSetChanged();
		setProgressBarIndeterminateVisibility(false);

		// A dismiss that fails because the window is already gone is ignored.
		if (_progressDialog != null && _progressDialog.isShowing())
			try {
				_progressDialog.dismiss();
			} catch (Exception e) {
			}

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
		setProgressBarIndeterminateVisibility(true);
		_progressDialog = ProgressDialog.show(this, getResources().getString(R.string.pleasewait), getResources()
				.getString(R.string.downloading), true);
	}

	@Override
	public void databaseQueryError() {
		Consts.LogE(TAG, "databaseQueryError()");
		if (_database != null)
			Consts.LogE(TAG, "Error: " + _database.getErrorCode());
		// No download flag is kept; the error path refreshes the list and runs updateUI, which
		// shows the error text when no rows exist.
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
		if (_database != null) {
			Trace.traceLink(_database.traceLink(mode));
		}
	}

	private static class CategoryAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;
		private final AQuery aq;
		private final CategoryActivityMovies activity;

		public CategoryAdapter(final Context context, final CategoryActivityMovies activity) {
			this.mInflater = LayoutInflater.from(context);
			this.aq = new AQuery(context);
			this.activity = activity;
		}

		@Override
		public int getCount() {
			// Empty data gives 0 rows, so the attribution footer appears only below real results;
			// 5 films with attribution give 6 rows, with the footer at position 5.
			int returnValue = activity.arrayJSON.length();
			if (returnValue == 0)
				return 0;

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
			return activity.arrayJSON.optJSONObject(position);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		private boolean isAttributionPosition(int position) {
			final int length = activity.arrayJSON.length();
			if (activity._hasAttribution && position == length)
				return true;

			return false;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {

			View returnValue = null;

			if (isAttributionPosition(position)) {
				returnValue = mInflater.inflate(R.layout.detail_item_center_no_padding, parent, false);
				returnValue.setFocusable(false);
				returnValue.setClickable(false);
				// Tagging the footer with itself makes it fail the ViewHolder test, so it is never
				// recycled as a film row.
				returnValue.setTag(returnValue);
				TextView attribution = (TextView) returnValue.findViewById(R.id.detail_item_contents);
				attribution.setText(StringsUtils.join(activity._database.getDataAttributionName().toArray(), "\n"));
			} else {
				ViewHolder holder = null;
				// Only a recycled view carrying a ViewHolder is reused; otherwise a cinema row is
				// inflated and its views are looked up once into a new holder.
				final boolean reuse = convertView != null && convertView.getTag() instanceof ViewHolder;

				if (convertView != null && reuse) {
					holder = (ViewHolder) convertView.getTag();
					returnValue = convertView;
				} else {
					returnValue = mInflater.inflate(R.layout.detail_list_item_cinema, parent, false);
					holder = new ViewHolder();
					holder.title = (TextView) returnValue.findViewById(R.id.text_detail_cinema_title);
					holder.actors = (TextView) returnValue.findViewById(R.id.text_detail_cinema_actors);
					holder.place = (TextView) returnValue.findViewById(R.id.text_detail_cinema_showtime);
					holder.image = (ImageView) returnValue.findViewById(R.id.image_detail_cinema_photo);
					returnValue.setTag(holder);
				}
				JSONObject json = activity.arrayJSON.optJSONObject(position);
				// A reused row is cleared first, so nothing of the film it showed before stays.
				holder.title.setText("");
				holder.actors.setText("");
				holder.place.setText("");

				/* SET TITLE */
				String title = json.optString("title");
				// optString yields the text "null" for a JSON null, so that text is treated like a
				// missing title.
				if (title.length() > 0 && !"null".equals(title))
					holder.title.setText(title);

				/* SET ACTORS */
				JSONArray actorsNames = json.optJSONArray("actors");
				if (actorsNames != null) {
					String actors = "";
					// Each name is prefixed with ", " and substring(2) drops the first separator:
					// ["A","B"] builds ", A, B" and shows "A, B". Nothing is shown when the first
					// name is empty or "null"; an empty array gives an empty first name.
					for (int i = 0; i < actorsNames.length(); i++)
						actors += ", " + actorsNames.optString(i);
					if (!actorsNames.optString(0).equals("") && !"null".equals(actorsNames.optString(0)))
						holder.actors.setText(actors.substring(2));
				}

				/* SET IMAGE */
				final JSONArray photosUrls = json.optJSONArray("photos");
				if (photosUrls != null) {
					// Only the first photo is used, and AQuery loads it with memory and file
					// caching and the placeholder drawable as fallback; the load is skipped while
					// the activity is finishing.
					String photoUrl = photosUrls.optString(0);
					if (photoUrl.length() == 0)
						photoUrl = "R.drawable.movieplaceholder";
					if (!activity.isFinishing())
						aq.id(holder.image).image(photoUrl, true, true, 0, R.drawable.movieplaceholder, null,
								android.R.anim.fade_in);
				} else {
					// Without a photos array the placeholder is set directly, which also replaces
					// a poster left on a recycled row.
					aq.id(holder.image).image(R.drawable.movieplaceholder);
				}

				/* SET PLACES */
				JSONArray placesNames = json.optJSONArray("theaters");
				if (placesNames != null) {
					String places = "";
					// Entries that are not objects, or whose name is empty or "null", are skipped,
					// so the text holds only named theaters joined by ", ".
					for (int i = 0; i < placesNames.length(); i++) {
						JSONObject theater = placesNames.optJSONObject(i);
						if (theater != null) {
							String place = theater.optString("titleNoFormatting");
							if (place.length() > 0 && !"null".equals(place))
								places += ", " + place;
						}
					}
					// The leading ", " is stripped only when at least one theater name was added;
					// otherwise the row keeps its cleared text.
					if (!places.equals("") && places.length() > 2) {
						holder.place.setText(places.substring(2));
					}
				}
			}

			return returnValue;
		}

		static class ViewHolder {
			private TextView title, actors, place;
			private ImageView image;
		}

	}
}

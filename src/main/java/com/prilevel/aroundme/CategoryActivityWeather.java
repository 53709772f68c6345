/*
 * Shows a weather forecast as a list, one row per day, with an optional extra row at the bottom
 * for the data attribution. On a fresh start it takes the Database from the launching Intent,
 * registers itself as that database's listener and runs a query. The database then calls
 * beginQuery, databaseUpdated or databaseQueryError, and each of these ends in updateUI. On a
 * restore the database comes back from the saved Bundle and the rows come from the JSON cache file
 * that databaseUpdated writes in the background. The nested adapter reads the activity's arrayJSON
 * and _hasAttribution fields directly, so those fields are the list's only data source.
 */
package com.prilevel.aroundme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prilevel.aroundme.database.Database;
import com.prilevel.aroundme.database.DatabaseInterface;
import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;
import com.prilevel.util.AsyncTaskUtils;
import com.prilevel.util.StringsUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Specialized version of CategoryActivity for Weather
 *
 */
public class CategoryActivityWeather extends CategoryActivity implements DatabaseInterface {

	private static final String TAG = "CategoryActivityWeather";

	/**
	 * Created in beginQuery; updateUI, databaseQueryError and onDestroy dismiss it only while it
	 * is showing.
	 */
	private ProgressDialog _progressDialog;

	/**
	 * Set in updateUI before each list refresh; decides whether getCount adds the attribution row.
	 */
	private boolean _hasAttribution;

    private ListView _listview;
    private CategoryAdapter _categoryAdapter;
    /**
     * The forecast rows shown by the list; it is replaced with a new array instead of being
     * changed in place.
     */
    private JSONArray arrayJSON;
    
    // The database we are using.
    private Database _database;
    
    private static final String kDataAttributionUrl = "http://weather-partner.example/android";
    private static final long serialVersionUID = -2774412556526871310L;

    @Override
    public JSONArray getArrayJSON() {
        // Returns the current rows, which are empty until a query result or a restored cache has
        // filled them.
        return arrayJSON;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        // A restore needs both a saved Bundle and a true "restore" flag in it; any other case is
        // treated as a fresh start.
        boolean isRestored = savedInstanceState != null && savedInstanceState.getBoolean("restore");
        
        if (isRestored) {
            this._database = (Database) savedInstanceState.getSerializable("_database");
            JSONArray restoredArray;
            // Reads the rows that CacheJSONTask saved for the last non-empty result; if there is
            // no usable cache the list starts empty.
            restoredArray = CacheJSONTask.cachedJsonArray(CacheJSONTask.defaultPath(this));
            if (restoredArray == null) {
                restoredArray = new JSONArray();
            }
            this.arrayJSON = restoredArray;
        } else {
            // make sure the JSON cache isn't being used.
            final File f = new File(CacheJSONTask.defaultPath(this));
            // Deleting the cache on a fresh start keeps a later restore from showing the rows of
            // an earlier search.
            f.delete();
            this._database = (Database) getIntent().getSerializableExtra("Database");
            this.arrayJSON = new JSONArray();
        }
		
		// Make sure we call the super onCreate.
		super.onCreate(savedInstanceState);
		
		// Disable the Map button.
		super.showMapButton(false);

        _categoryAdapter = new CategoryAdapter(this.getApplicationContext(), this);
        _listview = (ListView) findViewById(R.id.category_list);
        _listview.setAdapter(_categoryAdapter);
        // The listener must be set before query() runs, or the beginQuery and databaseUpdated
        // callbacks would not reach this activity.
        _database.setDatabaseListener(this);

        _listview.setOnItemClickListener(this);

        // A restored activity already has its rows, so it redraws without a new network query.
        if (isRestored) {
            this.updateUI();
        } else {
            _database.query();
        }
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
        // Start analytics activity.
        Trace.sendAnalyticsActivityStart(this);
    }

    @Override
    protected void onStop() {
        // Stop analytics activity.
        Trace.sendAnalyticsActivityStop(this);
        super.onStop();
    }

    @Override
    protected void openDetailsPage(JSONObject venue) {
        // Weather items have no details page.
    }
    
    @Override
    public void onItemClick(final AdapterView<?> parent, 
            final View v,
            final int position,
            final long id) {
        Object obj = parent.getItemAtPosition(position);
        final JSONObject item = obj instanceof JSONObject ? (JSONObject) obj : null;
        if (item != null) {
            final JSONObject venueStats = item.optJSONObject("venueStats");
            if (venueStats != null) {
                final String url = venueStats.optString("urlList");
                Trace.traceLink(url);
            }
        } else {
            // Non-item rows open the data attribution link.
            final Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(kDataAttributionUrl));
            startActivity(i);
        }
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void databaseUpdated() {
        // A null result is handled as a failed query, so the error path shows the message and
        // closes the dialog.
        final JSONArray retrievedJSON = _database.getDatabase();
        if (null == retrievedJSON) {
            databaseQueryError();
            return;
        }
        Trace.traceLink(_database.traceLink(Database.VisualizationMode.LIST));
        this.arrayJSON = new JSONArray();
        // Copies each row into a new array; a non-object entry becomes null through optJSONObject.
        for (int i = 0; i < retrievedJSON.length(); i++) {
            final JSONObject item = retrievedJSON.optJSONObject(i);
            this.arrayJSON.put(item);
        }
        // Only a non-empty result is cached, so a restore after an empty search falls back to an
        // empty list.
        if (this.arrayJSON != null && this.arrayJSON.length() > 0) {
            AsyncTaskUtils.executeAsyncTask(new CacheJSONTask(this), this.arrayJSON);
        }
        updateUI();
    }
    
    private void showNoResultsMessage() {
        
        // disable map button.
        super.showMapButton(false);
        findViewById(R.id.bottomBar).setVisibility(View.GONE);
        
        // Zero means that no message has been chosen yet; a valid string resource ID is never
        // zero.
        int errorStrId = 0;
        
        // Try and use the generic error if we had one.
        Consts.ErrorCode errCode = Consts.ErrorCode.OK;
        // A database error code other than OK gives its own localized text; otherwise the generic
        // no-results text is used.
        if (_database != null) {
            errCode = _database.getErrorCode();
            if (errCode != Consts.ErrorCode.OK) {
                errorStrId = errCode.getLocalizedDescriptionId();
            }
        }
        // Default message if fell through above code.
        if (errorStrId == 0) {
            errorStrId = R.string.noresultfound;
        }
        
        final ListView list = (ListView) findViewById(R.id.category_list);
        ViewGroup parent = (ViewGroup) list.getParent();
        // With attachToRoot set to true the list_empty_view layout is added to the list's parent,
        // and that parent is what inflate returns.
        View v = LayoutInflater.from(this).inflate(R.layout.list_empty_view, parent, true);
        final TextView txtView = (TextView) v.findViewById(R.id.errorMsgText);
        txtView.setText(errorStrId);
        list.setEmptyView(v);
    }

    private void updateUI() {
        // if results were empty, show message.
        int itemsLength = this.arrayJSON.length();
        // An empty result shows the message but still goes on, so the dialog below is dismissed in
        // both cases.
        if (itemsLength == 0) {
            showNoResultsMessage();
        }

        // Check whether there is attribution text to show. This comes before the list is
        // refreshed, because getCount reads it.
        _hasAttribution = StringsUtils.join(_database.getDataAttributionName().toArray(), "\n").length() > 0;

        // fill in list.
        _listview.setAdapter(_categoryAdapter);
        _categoryAdapter.notifyDataSetChanged();

        setProgressBarIndeterminateVisibility(false);
        // Any exception from dismiss is ignored, so a dialog whose window has already gone cannot
        // break the update.
        if (_progressDialog != null && _progressDialog.isShowing()) {
            try {
                _progressDialog.dismiss();
            } catch (Exception ignore) {}
        }
    }
    
    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity's window.
        if (_progressDialog != null && _progressDialog.isShowing())
            _progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void beginQuery() {
        setProgressBarIndeterminateVisibility(true);
        // The dialog is kept in a field so that updateUI, databaseQueryError or onDestroy can
        // close it later.
        _progressDialog = ProgressDialog.show(CategoryActivityWeather.this,
                getResources().getString(R.string.pleasewait),
                getResources().getString(R.string.downloading),
                true);
    }

    @Override
    public void databaseQueryError() {
        Consts.LogE(TAG,"databaseQueryError()");
        if (_database != null) {
            Consts.LogE(TAG, "Error: " + _database.getErrorCode());
        }
        // The error path still calls updateUI, which shows the error text from the database's
        // error code when there are no rows.
        _categoryAdapter.notifyDataSetChanged();
        if (_progressDialog != null && _progressDialog.isShowing()) {
            try {
                _progressDialog.dismiss();
            } catch (Exception ignore) {}
        }
        updateUI();
    }
    
    @Override
    protected void visualizationModeChanged(final Database.VisualizationMode newMode) {
        // Only records the mode change; the weather list itself is not redrawn.
        if (_database != null) {
            Trace.traceLink(_database.traceLink(newMode));
        }
    }
    
    // Adapter used by the listview
    private static class CategoryAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        /**
         * The adapter reads this activity's fields on every call, so it always shows the latest
         * arrayJSON.
         */
        private final CategoryActivityWeather _activity;
        private final DateFormat dateFormatParser;
        
        private final String packageName;
        private final Resources resource;

        public CategoryAdapter(Context context, CategoryActivityWeather weatherActivity) {
            mInflater = LayoutInflater.from(context);
            _activity = weatherActivity;
            // Parses row dates in the "yyyy-MM-dd" form with a fixed US locale, so parsing does
            // not depend on the device language.
            dateFormatParser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            packageName = _activity.getPackageName();
            resource = _activity.getResources();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            // An empty result gives zero rows, even with attribution text, so the list's empty
            // view can appear; for example, 5 forecast rows with attribution give 6 rows.
            final int count = _activity.arrayJSON.length(); 
            if (count == 0) {
                return 0;
            } else {
                // The data attribution, if any, takes an extra row at the bottom of the list.
                return _activity._hasAttribution ? (count + 1) : count;
            }
        }

        /**
         * The attribution row is the first position past the forecast rows; with 5 rows it is
         * position 5, and it exists only when _hasAttribution is true.
         */
        private boolean isAttributionPosition(final int position) {
            final int count = _activity.arrayJSON.length();
            return _activity._hasAttribution && position == count; 
        }

        @Override
        public JSONObject getItem(int position) {
            // For the attribution position this is past the end of the array, so optJSONObject
            // returns null; onItemClick relies on that null to open the attribution link.
            return _activity.arrayJSON.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Caches the five child views of a forecast row, so a recycled row is filled without new
         * findViewById lookups.
         */
        static class ViewHolder {
            public TextView day;
            public TextView max;
            public TextView min;
            public TextView forecast;
            public ImageView icon;
        }
        
        /**
         * Turns a "yyyy-MM-dd" date into "Today" or "Tomorrow" through DateUtils relative text, or
         * into an abbreviated weekday and date with no year for other days.
         */
        private String formatTomorrowOrToday(final String dateString) {
            
            Date d;
            
            // parse the date
            try {
                d = dateFormatParser.parse(dateString);
            } catch (Exception e) {
                // A date that cannot be parsed falls back to the current time, so the row reads as
                // today instead of failing.
                d = new Date();
            }
            Calendar dateParsed = Calendar.getInstance();
            dateParsed.setTime(d);

            Calendar today = Calendar.getInstance();
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            String retval;
            // Days are matched by year and day of year, so the time of day in the parsed date does
            // not matter.
            if ((dateParsed.get(Calendar.YEAR) == today.get(Calendar.YEAR)) && 
                    (dateParsed.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR))
                ) {
                // It says "Today"
                retval = (String) DateUtils.getRelativeTimeSpanString(d.getTime(), 
                        today.getTimeInMillis(), 
                        DateUtils.DAY_IN_MILLIS);
            } else if ((dateParsed.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR)) &&
                    (dateParsed.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR))
                ) {
                // Tomorrow, relative to today.
                retval = (String) DateUtils.getRelativeTimeSpanString(d.getTime(), 
                        today.getTimeInMillis(), 
                        DateUtils.DAY_IN_MILLIS);
            } else {
                final int flags = 
                            DateUtils.FORMAT_SHOW_WEEKDAY | 
                            DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_NO_YEAR |
                            DateUtils.FORMAT_ABBREV_WEEKDAY |
                            DateUtils.FORMAT_ABBREV_MONTH;
                // For example, a date three days ahead shows an abbreviated weekday, month and
                // day, with no year.
                retval = DateUtils.formatDateTime(null, d.getTime(), flags);
            }
            
            return retval;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (isAttributionPosition(position)) {
                // The attribution row is inflated new each time and tags itself, so a recycled
                // attribution view is never taken for a ViewHolder.
                convertView = mInflater.inflate(R.layout.detail_item_center_no_padding, parent, false);
                convertView.setFocusable(false);
                convertView.setClickable(false);
                convertView.setTag(convertView);
                TextView text = (TextView) convertView.findViewById(R.id.detail_item_contents);
                text.setText(StringsUtils.join(_activity._database.getDataAttributionName().toArray(), "\n"));
            } else {
                // A recycled view is reused only if its tag is a ViewHolder; an attribution view
                // fails this test and is replaced.
                boolean alreadyInflated = convertView != null ? (convertView.getTag() instanceof ViewHolder) : false;
                ViewHolder holder;
                if (convertView == null || !alreadyInflated) {
                    convertView = mInflater.inflate(R.layout.detail_weather_item, parent, false);
                    holder = new ViewHolder();
                    holder.day = (TextView) convertView.findViewById(R.id.text_detail_weather_day);
                    holder.forecast = (TextView) convertView.findViewById(R.id.text_detail_weather_forecast);
                    holder.max = (TextView) convertView.findViewById(R.id.text_detail_weather_max);
                    holder.min = (TextView) convertView.findViewById(R.id.text_detail_weather_min);
                    holder.icon = (ImageView) convertView.findViewById(R.id.image_detail_weather_icon);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                
                // handle each part of the item.
                
                final JSONObject result = _activity.arrayJSON.optJSONObject(position);
                String day = result.optString("date");
                // optString can return the text "null", so both that text and an empty string give
                // a blank field.
                if (day.length() > 0 && !"null".equals(day)) {
                    day = this.formatTomorrowOrToday(day);
                    holder.day.setText(day);
                } else {
                    holder.day.setText("");
                }
                
                // forecast
                String forecast = result.optString("description");
                if (forecast.length() > 0 && !"null".equals(forecast)) {
                    holder.forecast.setText(forecast);
                } else {
                    holder.forecast.setText("");
                }
                
                // min
                String min = result.optString("tempmin");
                if (min.length() > 0 && !"null".equals(min)) {
                    // The minimum temperature gets a down arrow in front and the maximum below
                    // gets an up arrow.
                    min = "\u2193" + min;
                    holder.min.setText(min);
                } else {
                    holder.min.setText("");
                }
                
                // max
                String max = result.optString("tempmax");
                if (max.length() > 0 && !"null".equals(max)) {
                    max = "\u2191" + max;
                    holder.max.setText(max);
                } else {
                    holder.max.setText("");
                }
                
                // icon
                Drawable icon;
                // The row's icon value picks a drawable by name; for example an icon value "x"
                // looks up the resource "amweather_x".
                final String drawableNameBase = "amweather_" + result.optString("icon");
                final int iconResourceId = resource.getIdentifier(drawableNameBase, "drawable", packageName);
                // getIdentifier returns 0 when no drawable has that name, and then no image is
                // loaded.
                icon = (iconResourceId != 0) ? ContextCompat.getDrawable(_activity, iconResourceId) : null;
                if (icon != null) {
                    Consts.LogD(TAG, "Loading: " + drawableNameBase);
                    holder.icon.setImageDrawable(icon);
                } else {
                    // A transparent image clears any icon left over in a recycled row.
                    holder.icon.setImageResource(android.R.color.transparent);
                }
            }

            return convertView;
        }
    }

}

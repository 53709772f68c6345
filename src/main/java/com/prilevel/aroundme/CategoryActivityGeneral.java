/*
 * Shows a scrolling list of places supplied by a Database, appending each batch of results to one
 * JSONArray so a "show more" row can grow the list. As the database's listener the activity
 * receives beginQuery, which opens a progress dialog, and then databaseUpdated or
 * databaseQueryError. Both of those end in updateUI, which refreshes the adapter, the empty view,
 * the progress indicators and the map. The accumulated rows are cached to a file after each
 * non-empty update and read back on restore, while the Database itself travels through the
 * saved-instance bundle. The nested adapter builds its rows from the activity's fields, placing
 * the optional "show more" and attribution rows after the results.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.prilevel.aroundme.database.Database;
import com.prilevel.aroundme.database.DatabaseDetails;
import com.prilevel.aroundme.database.DatabaseGeneral;
import com.prilevel.aroundme.database.DatabaseInterface;
import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;
import com.prilevel.util.AsyncTaskUtils;
import com.prilevel.util.PrefsUtils;
import com.prilevel.util.StringsUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryActivityGeneral extends CategoryActivity implements DatabaseInterface {

    private final static String TAG = "CategoryActivityGeneral";
    private static final long serialVersionUID = -6204474733718082385L;

    /**
     * Every result row received so far, across all queries. The adapter reads it directly, so
     * indexes 0 to length-1 are result rows.
     */
    private JSONArray arrayJSON;

    private Database _database;
    private CategoryAdapter _categoryAdapter;
    private ProgressDialog _progressDialog;
    private View _showMoreView;
    private TextView _showMoreText;
    /**
     * Refreshed from the database in updateUI and read by the adapter to decide whether to append
     * the extra "show more" row.
     */
    private boolean _hasMore;
    /**
     * True when the joined attribution text is non-empty; adds one trailing attribution row to the
     * adapter.
     */
    private boolean _hasAttribution;
    /**
     * Set in beginQuery and cleared in updateUI and databaseQueryError; while true, taps on "show
     * more" are ignored.
     */
    private boolean _downloading;

    @Override
    public JSONArray getArrayJSON() {
        return arrayJSON;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A bundle alone is not enough: without a true "restore" flag the activity starts fresh
        // and queries again.
        boolean restore = savedInstanceState != null && savedInstanceState.getBoolean("restore");

        _categoryAdapter = new CategoryAdapter(this, this);

        if (restore) {
            _database = (Database) savedInstanceState.getSerializable("_database");
            // A missing cache file gives null, which becomes an empty array, so the adapter never
            // sees a null arrayJSON.
            JSONArray jsonArray = CacheJSONTask.cachedJsonArray(CacheJSONTask.defaultPath(this));
            arrayJSON = jsonArray == null ? new JSONArray() : jsonArray;
        } else {
            // A fresh start deletes the cache so that a later restore cannot pick up rows left
            // over from an earlier list.
            new File(CacheJSONTask.defaultPath(this)).delete();
            _database = (Database) getIntent().getSerializableExtra("Database");
            arrayJSON = new JSONArray();
        }

        super.onCreate(savedInstanceState);

        // Without a database the screen keeps its layout but gets no adapter, listener or query.
        if (_database == null) return;

        _database.setDatabaseListener(this);

        ListView listView = (ListView) findViewById(R.id.category_list);

        // The "show more" row is inflated once and kept. onItemClick recognises it by identity, so
        // the adapter must always return this same instance.
        _showMoreView = LayoutInflater.from(this).inflate(R.layout.detail_item_center_no_padding, listView, false);
        _showMoreText = (TextView) _showMoreView.findViewById(R.id.detail_item_contents);
        _showMoreText.setText(R.string.showmore);

        listView.setAdapter(setupMopubAdapter(_categoryAdapter));
        listView.setOnItemClickListener(this);
        // A restored activity redraws from the cached rows instead of querying again; a fresh one
        // starts the first query.
        if (restore) {
            updateUI();
        } else {
            _database.query();
        }
    }

    @Override
    protected ListView getListView() {
        return (ListView) findViewById(R.id.category_list);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the Database goes into the bundle; the result rows survive through the cache file
        // read in onCreate.
        bundle.putSerializable("_database", _database);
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
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        if (view == _showMoreView) {
            // Ignoring taps during a download keeps repeated taps from starting overlapping
            // queries. The text is greyed here until updateUI turns it blue again.
            if (_downloading) {
                return;
            }
            _showMoreText.setTextColor(getResources().getColor(R.color.tertiary_text_color));
            _database.query();
        } else {
            Object item = parent.getItemAtPosition(position);
            // Positions past the result rows give null from getItem, and openDetailsPage returns
            // early on null, so such taps do nothing.
            JSONObject json = item instanceof JSONObject ? ((JSONObject) item) : null;
            if (json != null) {
                JSONObject jsonStats = json.optJSONObject("venueStats");
                if (jsonStats != null) {
                    String link = jsonStats.optString("urlList");
                    Trace.traceLink(link);
                }
            }
            openDetailsPage(json);
        }
    }

    @Override
    protected void openDetailsPage(JSONObject json) {
        if (null == json) {
            return;
        }

        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("Details", json.toString());
        intent.putExtra("category", getIntent().getBundleExtra("Category"));
        // optString yields an empty string when "detailUrl" is absent, so a details database is
        // attached only for rows that carry a URL.
        if (json.optString("detailUrl").length() > 0) {
            intent.putExtra("database", new DatabaseDetails(json.optString("detailUrl")));
        }
        startActivityForResult(intent, Consts.DETAIL_ACTIVITY);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void databaseUpdated() {

        JSONArray jsonArray = _database.getDatabase();
        // A null batch is handled as a failure; databaseQueryError then finishes the UI refresh
        // itself.
        if (null == jsonArray) {
            databaseQueryError();
            return;
        }

        String link = _database.traceLink(Database.VisualizationMode.LIST);
        Trace.traceLink(link);

        // Each batch is appended rather than replacing earlier rows. For example, two batches of
        // 20 leave 40 rows.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);
            arrayJSON.put(json);
        }

        // caching the result
        if (arrayJSON != null && arrayJSON.length() > 0) {
            AsyncTaskUtils.executeAsyncTask(new CacheJSONTask(this), arrayJSON);
        }
        updateUI();
    }

    /**
     * Hides the map button and bottom bar and inflates an empty-state layout into the list's
     * parent. A database error code other than OK shows that error's description. With OK, a free
     * query in the US or DE shows an add-business prompt; anything else shows "no results".
     */
    private void showNoResultsMessage() {
        super.showMapButton(false);
        findViewById(R.id.bottomBar).setVisibility(View.GONE);
        boolean freeQuery = false;

        ListView listView = (ListView) findViewById(R.id.category_list);
        ViewGroup viewGroup = (ViewGroup) listView.getParent();
        View emptyView = null;

        Consts.ErrorCode errorCode = Consts.ErrorCode.OK;
        if (null != _database) {
            errorCode = _database.getErrorCode();
        }

        if (errorCode == Consts.ErrorCode.OK) {
            if ((_database instanceof DatabaseGeneral)) {
                freeQuery = ((DatabaseGeneral) (_database)).getFreeQuery();
            }

            // With no location info the country defaults to "US" and the coordinates to 0,0; an
            // empty country also falls back to "US".
            String country = "US";
            double lat = 0;
            double lng = 0;
            LocationInfo locationInfo = LocationInfo.getLocationInfo();

            if (null != locationInfo) {
                country = locationInfo.getLocationCountry();
                if (null == country || country.length() <= 0) {
                    country = "US";
                }

                Location l = locationInfo.getLocation();
                if (null != l) {
                    lat = l.getLatitude();
                    lng = l.getLongitude();
                }
            }


            if (freeQuery && ("US".equals(country) || "DE".equals(country))) {
                emptyView = LayoutInflater.from(this).inflate(R.layout.list_empty_view_add_business, viewGroup, true);

                // Built once and captured by the click listener. For example lat 45.1, lng 7.6 and
                // country DE give the base URL followed by
                // "/v1/report/add_venue?lat=45.1&lon=7.6&country=DE&amii=" and the extra
                // parameter.
                final String businessUrl = PrefsUtils.getStringFromPreference(R.string.pref_Aroundmedb_key,
                        this,
                        R.string.pref_Aroundmedb_def)
                        + "/v1/report/add_venue?" + "lat=" + lat + "&lon=" + lng + "&country=" + country + "&amii=" + AroundMeApplication.getInstance().getExtraParam();
                findViewById(R.id.add_your_buiness_btn).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Consts.LogI(TAG, businessUrl);
                        Intent intent = new Intent(CategoryActivityGeneral.this, CustomWebView.class);
                        intent.putExtra("back", CategoryActivityGeneral.this.getTitle());
                        intent.putExtra("title", CategoryActivityGeneral.this.getResources().getString(R.string.addvenue));
                        intent.putExtra("uri", businessUrl);

                        startActivity(intent);
                    }
                });

            } else {
                emptyView = LayoutInflater.from(this).inflate(R.layout.list_empty_view, viewGroup, true);

                TextView errorMsgText = (TextView) emptyView.findViewById(R.id.errorMsgText);
                errorMsgText.setText(R.string.noresultfound);
            }
        } else {
            emptyView = LayoutInflater.from(this).inflate(R.layout.list_empty_view, viewGroup, true);

            TextView errorMsgText = (TextView) emptyView.findViewById(R.id.errorMsgText);
            // A zero resource id means no localized description, so the layout's default text
            // stays.
            if (errorCode.getLocalizedDescriptionId() != 0)
                errorMsgText.setText(errorCode.getLocalizedDescriptionId());
        }

        if (null != emptyView) {
            listView.setEmptyView(emptyView);
        }
    }

    /**
     * Shared ending for success and failure. The flags must be refreshed before
     * notifyDataSetChanged because getCount and getView read them. It then restores the "show
     * more" colour, clears the download flag, dismisses the dialog and repopulates the map.
     */
    private void updateUI() {
        _hasMore = _database.getHasMore();
        String dataAttrib = StringsUtils.join(_database.getDataAttributionName().toArray(), "\n");
        // For example, attribution names ["A", "B"] join to "A\nB", so one attribution row is
        // shown; an empty list shows none.
        _hasAttribution = dataAttrib.length() > 0;
        if (arrayJSON.length() == 0) {
            showNoResultsMessage();
        }
        _categoryAdapter.notifyDataSetChanged();
        _showMoreText.setTextColor(ContextCompat.getColor(this, R.color.aroundme_blue_text));

        _downloading = false;
        if (_progressDialog != null) {
            if (_progressDialog.isShowing()) {
                // Exceptions from dismiss are swallowed so a failed dismissal cannot stop the rest
                // of the refresh.
                try {
                    _progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }

        setProgressBarIndeterminateVisibility(false);

        super.populateMap();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a still-showing dialog from outliving the activity.
        if (_progressDialog != null && _progressDialog.isShowing())
            _progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void beginQuery() {
        _downloading = true;
        setProgressBarIndeterminateVisibility(true);
        // Each query opens a new indeterminate dialog; the field keeps only the latest one for
        // later dismissal.
        _progressDialog = ProgressDialog
                .show(this,
                        getResources().getString(R.string.pleasewait),
                        getResources().getString(R.string.downloading), true);

    }

    @Override
    public void databaseQueryError() {
        Consts.LogE(TAG, "databaseQueryError()");

        if (null != _database) {
            Consts.LogE(TAG, "Error: " + _database.getErrorCode());
        }

        // Clears the download state and the dialog, then runs updateUI. That shows the empty
        // message if no rows have arrived yet and keeps earlier batches otherwise.
        _downloading = false;
        _categoryAdapter.notifyDataSetChanged();
        if (_progressDialog != null) {
            if (_progressDialog.isShowing()) {
                try {
                    _progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }
        updateUI();
    }

    @Override
    protected void visualizationModeChanged(Database.VisualizationMode visualizationMode) {
        if (null != _database) {
            // Records the trace link for the newly chosen mode, matching the LIST link traced
            // after each update.
            String link = _database.traceLink(visualizationMode);
            Trace.traceLink(link);
        }
    }

    /**
     * List adapter for the result rows, followed by optional 'show more' and attribution rows.
     */
    private static class CategoryAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;
        private final CategoryActivityGeneral _activity;
        private final boolean metricSystem;

        public CategoryAdapter(Context context, CategoryActivityGeneral activity) {
            mInflater = LayoutInflater.from(context);
            _activity = activity;

            // Only the exact value "mi" selects miles; any other value, including the empty
            // default, gives metric distances.
            metricSystem = !PrefsUtils.getStringFromPreference(R.string.pref_UpdateUnits_key, _activity, "").equals(
                    "mi");
        }

        @Override
        public int getCount() {
            // For example, 10 rows with both "show more" and attribution give 12; 10 rows with
            // neither give 10.
            int count = _activity.arrayJSON.length();
            if (count == 0) {
                // Return empty list to trigger the empty view.  Otherwise
                // we will show the 'show more' text by itself.
                return 0;
            }
            if (_activity._hasMore) {
                count++;
            }
            if (_activity._hasAttribution) {
                count++;
            }
            return count;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Reports every row as enabled, though the attribution row's view is made
            // non-focusable and non-clickable in getView.
            return true;
        }

        @Override
        public JSONObject getItem(int position) {
            // optJSONObject returns null for indexes past the result rows; getView handles those
            // positions before calling this.
            return _activity.arrayJSON.optJSONObject(position);
        }

        private boolean isShowMorePosition(int position) {
            // "show more" sits directly after the last result, at index length.
            return _activity._hasMore && position == _activity.arrayJSON.length();
        }

        private boolean isAttributionPosition(int position) {
            int count = _activity.arrayJSON.length();
            // With 10 rows, attribution is at 11 when "show more" takes 10, and at 10 when there
            // is no "show more".
            if (_activity._hasMore && _activity._hasAttribution && position == (count + 1)) {
                return true;
            } else if (_activity._hasAttribution && !_activity._hasMore && position == count) {
                return true;
            }
            return false;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The attribution and "show more" rows tag themselves with their own view rather than
            // a ViewHolder, so a recycled special row is never reused as a result row.
            boolean convertViewTagIsViewHolder = convertView != null ? convertView.getTag() instanceof ViewHolder : false;
            if (isAttributionPosition(position)) {
                // The attribution row is inflated anew on each call rather than recycled; its text
                // is rebuilt from the current attribution names.
                convertView = mInflater.inflate(R.layout.detail_item_center_no_padding, parent, false);
                convertView.setFocusable(false);
                convertView.setClickable(false);
                convertView.setTag(convertView);
                TextView attrib = (TextView) convertView.findViewById(R.id.detail_item_contents);
                String dataAttrib = StringsUtils.join(_activity._database.getDataAttributionName().toArray(), "\n");
                attrib.setText(dataAttrib);
                return convertView;
            } else if (isShowMorePosition(position)) {
                _activity._showMoreView.setTag(_activity._showMoreView);
                return _activity._showMoreView;
            } else if (convertView != null && convertViewTagIsViewHolder) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                // Result rows are inflated only when no recycled view with a ViewHolder is
                // offered.
                convertView = mInflater.inflate(R.layout.category_list_item, parent, false);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.item_title);
                holder.address = (TextView) convertView.findViewById(R.id.item_address);
                holder.city = (TextView) convertView.findViewById(R.id.item_city);
                holder.distance = (TextView) convertView.findViewById(R.id.item_distance);
                holder.compassImage = (CompassView) convertView.findViewById(R.id.item_compass);
                holder.specialOfferImage = (ImageView) convertView.findViewById(R.id.image_special_offer);
                holder.specialOfferText = (TextView) convertView.findViewById(R.id.text_special_offer);
                convertView.setTag(holder);
            }

            JSONObject json = getItem(position);

            LocationInfo locationInfo = LocationInfo.getLocationInfo();
            final Location bizLocation = new Location("");
            // optDouble returns NaN for a missing "lat" or "lng".
            bizLocation.setLatitude(json.optDouble("lat"));
            bizLocation.setLongitude(json.optDouble("lng"));
            Location gpsLocation = locationInfo != null ? locationInfo.getLocation() : null;
            // Location.distanceTo gives metres; without a GPS fix the distance shown is 0.
            double distance = gpsLocation != null ? gpsLocation.distanceTo(bizLocation) : 0;

            holder.compassImage.updateCord(json.optDouble("lat"), json.optDouble("lng"));
            holder.title.setText(json.optString("titleNoFormatting"));

            String txtAddress = "";
            // Missing fields set empty text so a recycled row does not keep the previous place's
            // address or city.
            if (json.optString("streetAddress").length() > 0) {
                txtAddress = json.optString("streetAddress");
            }
            holder.address.setText(txtAddress);

            String txtCity = "";
            if (json.optString("city").length() > 0) {
                txtCity = json.optString("city");
            }
            holder.city.setText(txtCity);

            holder.distance.setText(LocationInfo.formatedDistance(distance, metricSystem));

            // The offer text and image show only for a non-empty message; the image copies the
            // text's visibility so the two always match.
            JSONObject special = json.optJSONObject("specialOffer");
            boolean hasSpecial = false;
            if (special != null) {
                String specialMessage = special.optString("message", "");
                holder.specialOfferText.setText(specialMessage);
                hasSpecial = specialMessage.length() > 0;
            }
            holder.specialOfferText.setVisibility(hasSpecial ? View.VISIBLE : View.GONE);
            holder.specialOfferImage.setVisibility(holder.specialOfferText.getVisibility());

            return convertView;
        }

        /**
         * Holds a result row's child views so a recycled row skips the findViewById lookups.
         */
        private static class ViewHolder {
            TextView title;
            TextView address;
            TextView city;
            TextView distance;
            CompassView compassImage;
            ImageView specialOfferImage;
            TextView specialOfferText;
        }
    }
}

/*
 * Shows a list of venues with deals from a Database passed in the launch intent and opens a detail
 * screen for a tapped venue. On a fresh start it deletes the cached JSON file and queries the
 * database. The listener callbacks beginQuery, databaseUpdated and databaseQueryError show
 * progress, append results to arrayJSON, cache them in the background and refresh the screen
 * through updateUI. When the saved state carries a true "restore" flag, it reloads the cached
 * array and the saved database and skips the query. The inner adapter reads arrayJSON and
 * _hasAttribution straight from the activity.
 */
package com.prilevel.aroundme;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import com.prilevel.aroundme.database.DatabaseInterface;
import com.prilevel.aroundme.database.Trace;
import com.prilevel.consts.Consts;
import com.prilevel.util.AsyncTaskUtils;
import com.prilevel.util.PrefsUtils;
import com.prilevel.util.StringsUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryActivityDeals extends CategoryActivity implements
        DatabaseInterface {
    private static final String TAG = "CategoryActivityDeals";
    private Database _database;
    /**
     * Rows shown by the list and returned by getArrayJSON; databaseUpdated appends to it rather
     * than replacing it.
     */
    private JSONArray arrayJSON;
    private CategoryAdapter _categoryAdapter;
    private ProgressDialog _progressDialog;
    /**
     * When true, the adapter adds one extra attribution row after the entries; updateUI sets it.
     */
    private boolean _hasAttribution;
    private static final long serialVersionUID = 6431399070760967162L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // savedInstanceState is null on first creation, so the restore path is only taken after
        // recreation.
        boolean users_old_data = false;
        if (savedInstanceState != null) {
            users_old_data = savedInstanceState.getBoolean("restore");
        }
        // The adapter constructor reads the units preference once, so a change of units applies
        // only to a newly created adapter.
        _categoryAdapter = new CategoryAdapter(this.getApplicationContext(), this);
        if (users_old_data) {
            _database = (Database) savedInstanceState.getSerializable("_database");
            // A missing or unreadable cache gives null; an empty array keeps later length() calls
            // from throwing.
            JSONArray cached = CacheJSONTask.cachedJsonArray(CacheJSONTask.defaultPath(this));
            if (cached == null) {
                cached = new JSONArray();
            }
            arrayJSON = cached;
        } else {
            File f = new File(CacheJSONTask.defaultPath(this));

            // Removing the cache on a fresh start keeps a later restore from showing rows of an
            // earlier search; a missing file is simply not deleted.
            f.delete();
            _database = (Database) this.getIntent().getSerializableExtra("Database");
            arrayJSON = new JSONArray();

        }
        super.onCreate(savedInstanceState);
        // Without a database the activity stops after layout setup: no listener, no adapter on the
        // list and no query.
        if (_database == null) return;
        _database.setDatabaseListener(this);
        ListView lv = (ListView) findViewById(R.id.category_list);
        // The list gets whatever setupMopubAdapter returns for the category adapter, not the
        // adapter itself.
        lv.setAdapter(setupMopubAdapter(_categoryAdapter));
        lv.setOnItemClickListener(this);

        // On restore the rows are already in arrayJSON, so only the screen is refreshed; otherwise
        // the query result arrives through databaseUpdated or databaseQueryError.
        if (users_old_data) {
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the database is saved here; the rows come back from the file written by
        // CacheJSONTask.
        outState.putSerializable("_database", _database);
    }

    // Activity start, launch analytics
    @Override
    protected void onStart() {
        super.onStart();
        Trace.sendAnalyticsActivityStart(this);
    }

    // Activity stop, launch analytics
    @Override
    protected void onStop() {
        Trace.sendAnalyticsActivityStop(this);
        super.onStop();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int item,
                            long id) {
        // Anything that is not a JSONObject, such as null, becomes null, and openDetailsPage then
        // returns without opening a screen.
        Object itemFromAdapter = adapter.getItemAtPosition(item);
        JSONObject entry;
        if (itemFromAdapter instanceof JSONObject)
            entry = (JSONObject) itemFromAdapter;
        else
            entry = null;

        if (entry != null) {
            JSONObject venueStats = entry.optJSONObject("venueStats");
            if (venueStats != null) {
                // optString gives an empty string when "urlList" is absent, and that empty string
                // is still traced.
                String urlToVisit = venueStats.optString("urlList");
                Trace.traceLink(urlToVisit);
            }
        }

        openDetailsPage(entry);
    }

    @Override
    protected void openDetailsPage(JSONObject entry) {
        if (entry == null) return;
        Intent intent = new Intent(this, DetailActivity.class);

        // The entry travels as its JSON text; the category bundle is forwarded from this
        // activity's own launch intent.
        intent.putExtra("Details", entry.toString());
        intent.putExtra("category", this.getIntent().getBundleExtra("Category"));
        // The deals page of the detail screen sends the offer's traces through this database.
        intent.putExtra("database", _database);

        startActivityForResult(intent, Consts.DETAIL_ACTIVITY);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public JSONArray getArrayJSON() {
        return arrayJSON;
    }

    private static class CategoryAdapter extends BaseAdapter {
        private final CategoryActivityDeals activity;
        private final LayoutInflater mInflater;
        private final Resources resources;
        private final boolean metricSystem;

        public CategoryAdapter(Context context, CategoryActivityDeals a) {
            mInflater = LayoutInflater.from(context);
            resources = context.getResources();
            this.activity = a;

            String units = PrefsUtils.getStringFromPreference(
                    R.string.pref_UpdateUnits_key, activity, "");

            // Any stored value other than "mi", including the empty default, selects metric
            // distances.
            metricSystem = !units.equals("mi");
        }

        /**
         * With no entries the count is 0 even if attribution exists, so the attribution row never
         * appears alone; 5 entries with attribution give 6.
         */
        public int getCount() {
            int baseCount = activity.arrayJSON.length();

            if (baseCount == 0) {
                return 0;
            }

            if (activity._hasAttribution) {
                baseCount++;
            }

            return baseCount;
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public JSONObject getItem(int position) {
            return activity.arrayJSON.optJSONObject(position);
        }

        /**
         * The attribution row sits directly after the last entry: with 5 entries it is position 5.
         */
        private boolean isAttributionPosition(int position) {
            int count = activity.arrayJSON.length();
            return (activity._hasAttribution && position == count);
        }

        private static class ViewHolder {
            TextView title;
            TextView address;
            TextView city;
            TextView deals_text;
            TextView deals_title;
            TextView distance;
            CompassView compassImage;
        }

        public View getView(int position, View convert, ViewGroup parent) {
            // The attribution row is inflated anew on each call and made neither focusable nor
            // clickable.
            if (isAttributionPosition(position)) {
                convert = mInflater.inflate(
                        R.layout.detail_item_center_no_padding, parent, false);
                convert.setFocusable(false);
                convert.setClickable(false);

                TextView text = ((TextView) convert
                        .findViewById(R.id.detail_item_contents));
                String joinedAttribution = StringsUtils.join(activity._database
                        .getDataAttributionName().toArray(), "\n");

                text.setText(joinedAttribution);
            } else {
                ViewHolder holder;
                boolean must_inflate = convert == null;

                // A recycled view without a ViewHolder tag, such as an attribution row, cannot be
                // rebound and is replaced by a new inflation.
                must_inflate = must_inflate ? must_inflate : !(convert.getTag() instanceof ViewHolder);
                if (must_inflate) {
                    convert = mInflater.inflate(
                            R.layout.category_list_item_deals, parent, false);
                    holder = new ViewHolder();
                    holder.deals_title = (TextView) convert.findViewById(R.id.item_deal);
                    holder.deals_text = (TextView) convert.findViewById(R.id.item_deal_text);

                    holder.title = (TextView) convert.findViewById(R.id.item_title);
                    holder.address = (TextView) convert.findViewById(R.id.item_address);
                    holder.city = (TextView) convert.findViewById(R.id.item_city);
                    holder.distance = (TextView) convert.findViewById(R.id.item_distance);
                    holder.compassImage = (CompassView) convert.findViewById(R.id.item_compass);

                    convert.setTag(holder);
                } else {
                    holder = (ViewHolder) convert.getTag();
                }

                // bind the data:
                JSONObject jObj = getItem(position);
                /* the telegate object is not in a JSONArray form: */
                JSONObject telegate = jObj.optJSONObject("telegate");
                // An empty object lets the optString and optDouble calls below fall back to their
                // defaults when "telegate" is missing.
                if (telegate == null) {
                    telegate = new JSONObject();
                }

                LocationInfo locationInfo = LocationInfo.getLocationInfo();
                // A provider-less Location only carries the venue coordinates for distanceTo;
                // missing "lat" or "lng" read as NaN through optDouble.
                Location resLoc = new Location("");
                resLoc.setLatitude(jObj.optDouble("lat"));
                resLoc.setLongitude(jObj.optDouble("lng"));
                Location loc = locationInfo != null ? locationInfo.getLocation() : null;
                // With no current location the distance shown is 0.
                double distance = loc != null ? loc.distanceTo(resLoc) : 0;

                holder.compassImage.updateCord(jObj.optDouble("lat"), jObj.optDouble("lng"));
                holder.title.setText(jObj.optString("titleNoFormatting"));
                holder.address.setText(jObj.optString("streetAddress").length() > 0 ? jObj.optString("streetAddress") : "");
                holder.city.setText(jObj.optString("city").length() > 0 ? jObj.optString("city") : "");
                holder.distance.setText(LocationInfo.formatedDistance(distance, metricSystem));

                String s = telegate.optString("offerText");
                holder.deals_text.setText(s);
                String optionDiscount = telegate.optString("optionDiscount");
                // "price" and "percent" pick different format strings for the same discount, which
                // defaults to 0; any other value sets null and blanks the deal title.
                if ("price".equals(optionDiscount)) {
                    s = String.format(resources.getString(R.string.pricedealstext), telegate.optDouble("discount", 0));
                } else if ("percent".equals(optionDiscount)) {
                    s = String.format(resources.getString(R.string.percentagedealstext), telegate.optDouble("discount", 0));
                } else {
                    s = null;
                }


                holder.deals_title.setText(s);
            }

            return convert;
        }
    }

    @Override
    public void databaseUpdated() {
        // A null result is handled as a query error rather than as an empty list.
        JSONArray json = _database.getDatabase();
        int curPos;
        if (json == null) {
            databaseQueryError();
        } else {

            Trace.traceLink(_database.traceLink(Database.VisualizationMode.LIST));

            // Results are added after the rows already present, so repeated updates accumulate.
            for (curPos = 0; curPos < json.length(); curPos++) {
                JSONObject jObj = json.optJSONObject(curPos);

                arrayJSON.put(jObj);
            }

            if (arrayJSON != null && arrayJSON.length() > 0) {
                // The whole accumulated array is cached off the main thread so a restore can
                // rebuild the list without querying; an empty array is not written.
                AsyncTaskUtils.executeAsyncTask(new CacheJSONTask(this), arrayJSON);
            }

            updateUI();
        }
    }

    private void showNoResultsMessage() {
        // With no results the map button and bottom bar are hidden.
        super.showMapButton(false);
        View bottom = findViewById(R.id.bottomBar);
        bottom.setVisibility(View.GONE);

        Consts.ErrorCode errc = Consts.ErrorCode.OK;
        if (_database != null) {
            errc = _database.getErrorCode();
        }

        int resid;
        // The error's localized string id is used when the code is not OK; an id of 0 falls back
        // to the generic no-results text.
        if (errc != Consts.ErrorCode.OK) {
            resid = errc.getLocalizedDescriptionId();
        } else {
            resid = 0;
        }

        if (resid == 0) {
            resid = R.string.noresultfound;
        }

        ListView lv = (ListView) findViewById(R.id.category_list);
        ViewGroup vparent = (ViewGroup) lv.getParent();

        LayoutInflater li = LayoutInflater.from(this);

        // The message view is added beside the list once and then reused, so the list view shows
        // it alone in the list's place while the list is empty.
        View v = lv.getEmptyView();
        if (v == null) {
            v = li.inflate(R.layout.list_empty_view, vparent, false);
            vparent.addView(v);
        }

        TextView tv = (TextView) v.findViewById(R.id.errorMsgText);
        tv.setText(resid);

        lv.setEmptyView(v);
    }

    private void updateUI() {
        // An empty attribution list joins to an empty string and clears the flag; it must be set
        // before notifyDataSetChanged because getCount reads it.
        _hasAttribution = StringsUtils.join(_database.getDataAttributionName().toArray(), "\n").length() > 0;

        if (arrayJSON.length() == 0) {
            showNoResultsMessage();
        }

        _categoryAdapter.notifyDataSetChanged();

        if (_progressDialog != null && _progressDialog.isShowing()) {

            try {
                // Exceptions thrown while dismissing the dialog are ignored so the rest of the
                // refresh still runs.
                _progressDialog.dismiss();
            } catch (Exception e) {
            }
        }

        setProgressBarIndeterminateVisibility(false);

        // The map is rebuilt from the same rows after the list has been refreshed.
        super.populateMap();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the activity is destroyed.
        if (_progressDialog != null && _progressDialog.isShowing())
            _progressDialog.dismiss();
        super.onDestroy();
    }

    // Activity spinner query
    @Override
    public void beginQuery() {
        // The title-bar spinner and the progress dialog are both cleared again in updateUI.
        setProgressBarIndeterminateVisibility(true);

        // The blocking dialog is shown for the whole query and stored so updateUI,
        // databaseQueryError and onDestroy can dismiss it.
        _progressDialog = ProgressDialog.show(this,
                getResources().getString(R.string.pleasewait), getResources()
                        .getString(R.string.downloading), true);
    }

    @Override
    public void databaseQueryError() {
        Consts.LogE(TAG, "databaseQueryError()");
        if (_database != null) {
            Consts.LogE(TAG, "Error: " + _database.getErrorCode());
        }

        // These steps are repeated by updateUI, which also shows the no-results message built from
        // the database error code when no rows exist.
        _categoryAdapter.notifyDataSetChanged();

        if (_progressDialog != null && _progressDialog.isShowing()) {

            try {
                _progressDialog.dismiss();
            } catch (Exception e) {
            }
        }

        updateUI();
    }

    @Override
    protected void visualizationModeChanged(Database.VisualizationMode newVisualization) {
        if (_database != null) {
            // Each switch of visualization mode is traced with the database's link for the new
            // mode.
            Trace.traceLink(_database.traceLink(newVisualization));
        }
    }
}

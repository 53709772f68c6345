/*
 * Runs category or free-text place searches around a fixed point against a remote service, page by
 * page, and passes each page to a listener as a JSON array sorted by distance. The caller sets a
 * DatabaseInterface and then calls query once per page; each call builds the next URL and starts
 * CustomAsyncTaskV3, which answers through onTaskCompleted. That callback stores the stats links,
 * paging state, result array and attribution names, then always runs the distance sort. The sort's
 * onPostExecute tells the listener databaseUpdated or databaseQueryError. Paging follows a
 * server-supplied next-page link when there is one and otherwise advances a skip offset.
 */
package com.prilevel.aroundme.database;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.prilevel.aroundme.AroundMeApplication;
import com.prilevel.aroundme.CustomAsyncTaskV3;
import com.prilevel.aroundme.LocationInfo;
import com.prilevel.aroundme.OnTaskCompleted;
import com.prilevel.aroundme.R;
import com.prilevel.consts.Consts;
import com.prilevel.util.PrefsUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseGeneral implements Database, OnTaskCompleted {
    private static final String TAG = "DatabaseGeneral";
    private static final long serialVersionUID = 4095799289050566091L;
    /**
     * Defaults kept when the preference value can't be parsed as a URI; the constructor otherwise
     * replaces both.
     */
    private String scheme = "https";
    private String authority = "places-db.example";

    private final double searchLatitude;
    private final double searchLongitude;
    /**
     * Chooses the freesearch path over categorysearch; set by the constructor or by setParam.
     */
    private boolean freeQuery = false;
    private final String category;
    private ArrayList<String> dataAttributionName;
    /**
     * Transient, so Java serialization skips the current page and the listener.
     */
    private transient JSONArray database;
    private transient DatabaseInterface mInterface;
    private final HashMap<String, String> statLinks;
    private Consts.ErrorCode errorCode;

    /**
     * Copied from the last response's hasMore flag; getQuery uses it to decide whether to follow
     * nextPage.
     */
    private boolean hasMore;
    /**
     * Server-supplied continuation stored without its scheme; it is only overwritten when a
     * response carries a non-empty nextPageUrl.
     */
    private String  nextPage;
    /**
     * Page size sent as the limit parameter, and also the step by which skip advances.
     */
    private static final int limit = 8;
    private int skip;

    public DatabaseGeneral(double latitude, double longitude, String category, Context context, boolean freeQuery) {
        this.searchLatitude  = latitude;
        this.searchLongitude = longitude;
        this.category        = category;
        this.freeQuery       = freeQuery;

        statLinks = new HashMap<>();

        // Starts one page below zero, so the first getQuery raises it to 0 and later calls give 8,
        // 16 and so on.
        skip = -limit;
        errorCode = Consts.ErrorCode.OK;

        // The service base URL comes from user preferences; only its scheme and authority are
        // used, and the path is built per query.
        String db = PrefsUtils.getStringFromPreference(R.string.pref_Aroundmedb_key, context,
                R.string.pref_Aroundmedb_def);
        URI dbURL = null;
        try {
            dbURL = new URI(db);
        } catch (URISyntaxException e) {
            Consts.LogE(TAG, "URISyntaxException: " + e.getMessage());
        }
        if (dbURL != null) {
            scheme = dbURL.getScheme();
            authority = dbURL.getAuthority();
        }
    }

    /**
     * Defaults to a category search rather than a free search.
     */
    public DatabaseGeneral(double latitude, double longitude, String category, Context context) {
        this(latitude, longitude, category, context, false);
    }

    @Override
    public ArrayList<String> getDataAttributionName() {
        if (dataAttributionName == null) {
            return new ArrayList<>();
        } else {
            return dataAttributionName;
        }
    }

    @Override
    public JSONArray getDatabase() {
        return database;
    }

    @Override
    public boolean getHasMore() {
        return hasMore;
    }

    @Override
    public Consts.ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public void setDatabaseListener(DatabaseInterface listener) {
        mInterface = listener;
    }

    @Override
    public Database setParam(String... param) {
        // Only the exact string "true" turns free search on; any other value, including "True",
        // turns it off. getParam returns the matching "true" or "false" text, so the two
        // round-trip.
        freeQuery = "true".equals(param[0]);
        return this;
    }

    @Override
    public String[] getParam() {
        return new String[] { "" + freeQuery };
    }

    @Override
    public void query() {
        // Without a listener nothing is requested, and errorCode records the reason.
        if (mInterface == null) {
            Consts.LogE(TAG, "query interface not set!");
            errorCode = Consts.ErrorCode.InterfaceNotSet;
            return;
        }

        // Check Url
        String url = getQuery();
        // getQuery has already reported the failure, so beginQuery is skipped.
        if (url == null) {
            return;
        }

        mInterface.beginQuery();
        new CustomAsyncTaskV3(this).start(url);
        errorCode = Consts.ErrorCode.OK;
    }

    private String getQuery() {
        URI uri;
        // Follow the server-provided next page link when available
        if ( hasMore && nextPage != null ) {
            // The link is expected without a scheme, as host/path?query, and is prefixed with the
            // current scheme.
            return scheme + "://" + nextPage;
        }

        // Advances before the URL is built, so each call asks for the next offset even if an
        // earlier request failed.
        skip += limit;

        String path;
        if (freeQuery) {
            path = "/v3/freesearch/" + category;
        } else {
            path = "/v3/categorysearch/" + category;
        }
        // E.g. the second offset-based call sends lat=45.46&lon=9.19&skip=8&limit=8&amii=<extra>.
        String query = "lat=" + searchLatitude +
                "&lon=" + searchLongitude +
                "&skip=" + skip +
                "&limit=" + limit +
                "&amii=" + AroundMeApplication.getInstance().getExtraParam();

        try {
            uri =  new URI(scheme, authority, path, query, "");
        } catch (URISyntaxException e) {
            errorCode = Consts.ErrorCode.URISyntaxException;
            // getQuery is only called from query, which has already checked the listener, so it is
            // told directly.
            mInterface.databaseQueryError();
            return null;
        }

        return uri.toASCIIString();
    }

    @Override
    public void onTaskCompleted(JSONObject result, Consts.ErrorCode code) {
        if (mInterface == null) {
            Consts.LogE(TAG, "onTaskCompleted interface not set!");
            errorCode = Consts.ErrorCode.InterfaceNotSet;
            return;
        }

        // A null result marks a failed request; the task's code becomes the stored error.
        if (result == null) {
            errorCode = code;
            mInterface.databaseQueryError();
            return;
        }

        JSONObject stats = result.optJSONObject("stats");
        if (stats != null) {
            statLinks.put(VisualizationMode.LIST.getStatsKey(), stats.optString("statListUrl"));
            statLinks.put(VisualizationMode.MAP.getStatsKey(), stats.optString("statMapUrl"));
            statLinks.put("statRankUrl", stats.optString("statRankUrl"));
        }

        // optBoolean gives false when hasMore is missing, which ends paging.
        hasMore = result.optBoolean("hasMore");
        if ( hasMore && result.optString("nextPageUrl").length() > 0 ) {
            nextPage = result.optString("nextPageUrl");
        }

        // optJSONArray gives null when result is missing, which Sort turns into SortError.
        database = result.optJSONArray("result");

        dataAttributionName = new ArrayList<>();
        // Reads attribution1, attribution2 and onward until the first missing index.
        for (int i = 1; result.has("attribution" + i); i++) {
            dataAttributionName.add(result.optString("attribution" + i));
        }

        // Every page is sorted, so the listener is only notified from Sort.onPostExecute.
        new Sort().execute((Void)null);
    }

    @Override
    public String traceLink(VisualizationMode mode) {
        String value = statLinks.get(mode.getStatsKey());
        return value == null ? "" : value;
    }

    @Override
    public void sortDatabase() {
        // nothing to do
    }

    public boolean getFreeQuery() {
        return freeQuery;
    }

    /**
     * doInBackground replaces the shared database field with a distance-sorted copy; onPostExecute
     * reports the outcome on the main thread.
     */
    private class Sort extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
            if (database == null) {
                return null;
            }
            DistanceComparator cmp = new DistanceComparator();
            ArrayList<JSONObject> tempResult = new ArrayList<>();
            for (int i = 0; i < database.length(); i++) {
                JSONObject shop = database.optJSONObject(i);
                // Entries that aren't JSON objects are dropped, so the page can shrink.
                if(shop != null) {
                    tempResult.add(shop);
                }
            }
            Collections.sort(tempResult, cmp);
            // Trace gets the sorted page and the rank link, which is null if no stats object has
            // arrived.
            Trace.traceRank(tempResult, statLinks.get("statRankUrl"));
            database = new JSONArray(tempResult);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // A listener cleared while sorting leaves only errorCode set, with nothing logged and
            // no one notified.
            if (mInterface == null) {
                errorCode = Consts.ErrorCode.InterfaceNotSet;
            } else if (database == null){
                errorCode = Consts.ErrorCode.SortError;
                mInterface.databaseQueryError();
            } else {
                mInterface.databaseUpdated();
            }
        }

        /**
         * Orders places by straight-line distance from the device's last known location, nearest
         * first; the two scratch Locations are rewritten on every compare, so an instance must not
         * be shared between threads.
         */
        private class DistanceComparator implements Comparator<JSONObject> {
            final Location item1Location;
            final Location item2Location;
            Location info;

            public DistanceComparator() {
                LocationInfo locInfo = LocationInfo.getLocationInfo();
                info = null;
                if (locInfo != null) {
                    info = locInfo.getLocation();
                }
                // With no device location, distances are measured from latitude 0, longitude 0.
                if (info == null) {
                    Consts.LogV(TAG, "DistanceComparator error: No location from LocationInfo");
                    info = new Location("");
                    info.setLatitude(0.0);
                    info.setLongitude(0.0);
                }

                item1Location = new Location("");
                item2Location = new Location("");
            }

            @Override
            public int compare(JSONObject item1, JSONObject item2) {
                if (item1 != null && item2 != null) {
                    item1Location.setLatitude(item1.optDouble("lat"));
                    item1Location.setLongitude(item1.optDouble("lng"));
                    item2Location.setLatitude(item2.optDouble("lat"));
                    item2Location.setLongitude(item2.optDouble("lng"));

                    return Float.compare(info.distanceTo(item1Location), info.distanceTo(item2Location));
                }
                // A null entry compares equal to anything; nulls were filtered out before sorting.
                return 0;
            }
        }
    }
}

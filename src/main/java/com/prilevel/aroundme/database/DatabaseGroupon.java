/*
 * Fetches deals near a fixed point from a remote search service in pages, and hands each page to a
 * listener as a JSON array sorted by distance. The caller sets a DatabaseInterface and calls query
 * for each page; the request runs in CustomAsyncTaskV3 and returns through onTaskCompleted. That
 * callback stores the stats links, the capped hasMore flag, the result array and attribution
 * names, then always starts the distance sort. The sort's onPostExecute tells the listener
 * databaseUpdated or databaseQueryError. The search takes no parameters besides the coordinates
 * fixed at construction.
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

public class DatabaseGroupon implements Database, OnTaskCompleted {
    private static final String TAG = "DatabaseGroupon";
    private static final long serialVersionUID = 6338670339071847497L;
    /**
     * Defaults kept when the preference value can't be parsed as a URI.
     */
    private String scheme = "https";
    private String authority = "deals-gateway.example";

    private final double searchLatitude;
    private final double searchLongitude;
    private ArrayList<String> dataAttributionName;
    /**
     * Transient, so Java serialization skips the current page and the listener.
     */
    private transient JSONArray database;
    private transient DatabaseInterface mInterface;
    private final HashMap<String, String> statLinks;
    private Consts.ErrorCode errorCode;

    /**
     * Combines the server's flag with the MAXRESULT cap; read through getHasMore.
     */
    private boolean hasMore;
    private int     skip;
    /**
     * Step by which skip advances for each request; it is not sent to the server.
     */
    private static final int PAGESIZE  = 16;
    /**
     * Cap on offsets: after the pages at skip 0 and 16, hasMore can still be true, but at skip 32
     * the test 32 < 32 fails and hasMore is false whatever the server says.
     */
    private static final int MAXRESULT = 32;
    private static final String path   = "/v1/search";

    public DatabaseGroupon(double latitude, double longitude, Context context) {
        this.searchLatitude  = latitude;
        this.searchLongitude = longitude;

        statLinks = new HashMap<>();

        // Starts one page below zero, so requests use skip 0, then 16, then 32.
        skip = -PAGESIZE;
        errorCode = Consts.ErrorCode.OK;

        // The service base URL comes from user preferences; only its scheme and authority are
        // used, and the path is the constant /v1/search.
        String db = PrefsUtils.getStringFromPreference(R.string.pref_Telegate_key, context,
                R.string.pref_Telegate_def);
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
    public String[] getParam() {
        // No parameters: getParam returns a single empty string and setParam ignores its
        // arguments.
        return new String[] { "" };
    }

    @Override
    public Database setParam(String... param) {
        return this;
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

        // Advances before the URL is built, so each call asks for the next offset.
        skip += PAGESIZE;

        // No limit parameter is sent, e.g. lat=45.46&lon=9.19&skip=16&amii=<extra>.
        String query = "lat=" + searchLatitude +
                "&lon=" + searchLongitude +
                "&skip=" + skip +
                "&amii=" + AroundMeApplication.getInstance().getExtraParam();

        try {
            // A null fragment leaves the URL without a fragment part.
            uri =  new URI(scheme, authority, path, query, null);
        } catch (URISyntaxException e) {
            errorCode = Consts.ErrorCode.URISyntaxException;
            if (mInterface != null) {
                mInterface.databaseQueryError();
            }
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

        // optString stores an empty string for each link missing from the stats object.
        JSONObject stats = result.optJSONObject("stats");
        if (stats != null) {
            statLinks.put(VisualizationMode.LIST.getStatsKey(), stats.optString("statListUrl"));
            statLinks.put(VisualizationMode.MAP.getStatsKey(), stats.optString("statMapUrl"));
            statLinks.put("statRankUrl", stats.optString("statRankUrl"));
        }

        // Paging stops once MAXRESULT items have been requested
        hasMore = skip <  MAXRESULT && result.optBoolean("hasMore");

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

    /**
     * doInBackground replaces the shared database field with a distance-sorted copy; onPostExecute
     * reports on the main thread.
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
                // Every index is kept; optJSONObject yields null for an entry that isn't an
                // object, and compare treats a null as equal to anything.
                tempResult.add(database.optJSONObject(i));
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
            // A listener cleared while sorting leaves only errorCode set, with no one notified.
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
         * Orders deals by straight-line distance from the device's last known location, nearest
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
                    // optDouble gives NaN for a missing or non-numeric lat or lng value.
                    item1Location.setLatitude(item1.optDouble("lat"));
                    item1Location.setLongitude(item1.optDouble("lng"));
                    item2Location.setLatitude(item2.optDouble("lat"));
                    item2Location.setLongitude(item2.optDouble("lng"));

                    return Float.compare(info.distanceTo(item1Location), info.distanceTo(item2Location));
                }
                // A null on either side makes the pair compare equal.
                return 0;
            }
        }
    }
}

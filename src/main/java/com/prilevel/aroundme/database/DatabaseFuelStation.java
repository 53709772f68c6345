/*
 * Fetches fuel stations near a fixed point from a remote search service and hands them to a
 * listener as one JSON array. The caller sets a DatabaseInterface with setDatabaseListener and
 * then calls query, which builds the request URL and starts CustomAsyncTaskV3. That task reports
 * back through onTaskCompleted, which fills the result array, the attribution names and the stats
 * links. When the filter is the nearest one, an AsyncTask sorts the stations by distance from the
 * device before the listener is told; other filters are passed on at once. The listener hears
 * beginQuery, databaseUpdated or databaseQueryError, and errorCode keeps the last outcome.
 */
package com.prilevel.aroundme.database;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.prilevel.aroundme.AroundMeApplication;
import com.prilevel.aroundme.CategoryActivityFuel;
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

public class DatabaseFuelStation implements Database, OnTaskCompleted {
    private static final String TAG = "DatabaseFuelStation";
    private static final String path = "/v2/search";
    private static final long serialVersionUID = 3292038352993508781L;
    /**
     * Defaults kept when the preference value can't be parsed as a URI; otherwise the constructor
     * overwrites both with the parsed scheme and authority.
     */
    private String scheme = "https";
    private String authority = "fuel-search.example";

    private final double searchLatitude;
    private final double searchLongitude;
    /**
     * Filter sent as the filter query parameter; onTaskCompleted also compares it with the nearest
     * type to decide whether results get sorted by distance.
     */
    private String type;
    private ArrayList<String> dataAttributionName;
    /**
     * Transient, so Java serialization skips the fetched results and the listener; both stay null
     * until a response arrives or setDatabaseListener is called.
     */
    private transient JSONArray database;
    private transient DatabaseInterface mInterface;
    /**
     * Links from the response's stats object, keyed by the LIST and MAP stats keys plus
     * statRankUrl; read by traceLink and by the sort.
     */
    private final HashMap<String, String> statLinks;
    private Consts.ErrorCode errorCode;

    public DatabaseFuelStation(double latitude, double longitude, String type, Context context) {
        this.searchLatitude = latitude;
        this.searchLongitude = longitude;
        this.type = type;

        statLinks = new HashMap<>();

        errorCode = Consts.ErrorCode.OK;
        // The service base URL comes from user preferences, and only its scheme and authority are
        // used; the request path is always the constant /v2/search.
        String db = PrefsUtils.getStringFromPreference(R.string.pref_Gas_key, context,
                R.string.pref_Gas_def);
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
    public String[] getParam() {
        return new String[] { type };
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
        // Fuel results arrive in a single response, so no further page is ever offered.
        return false;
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
    public void sortDatabase() {
        // not implemented
    }

    @Override
    public Database setParam(String... param) {
        // Expects at least one element; only the first becomes the new filter, and the instance is
        // returned so calls can be chained.
        type = param[0];
        return this;
    }

    @Override
    public void query() {
        // Without a listener the results would have nowhere to go, so nothing is requested and
        // errorCode records the reason.
        if (mInterface == null) {
            Consts.LogE(TAG, "query interface not set!");
            errorCode = Consts.ErrorCode.InterfaceNotSet;
            return;
        }

        String url = getQuery();
        // getQuery has already set errorCode and told the listener, so beginQuery is skipped when
        // the URL couldn't be built.
        if (url == null) {
            return;
        }

        mInterface.beginQuery();
        new CustomAsyncTaskV3(this).start(url);
        errorCode = Consts.ErrorCode.OK;
    }

    private String getQuery() {
        URI uri;
        // Coordinates use Double's string form, e.g.
        // lat=45.46&lon=9.19&filter=<type>&amii=<extra>; the multi-argument URI constructor quotes
        // characters not allowed in a query, and toASCIIString encodes non-ASCII ones.
        String query = "lat=" + searchLatitude +
                "&lon=" + searchLongitude +
                "&filter=" + type +
                "&amii=" + AroundMeApplication.getInstance().getExtraParam();

        try {
            uri = new URI(scheme, authority, path, query, "");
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

        // A null result marks a failed request, so the code handed over by the task becomes the
        // stored error.
        if (result == null) {
            errorCode = code;
            mInterface.databaseQueryError();
            return;
        }

        // optString yields an empty string for a missing key, so absent links are stored as empty
        // strings; when there is no stats object the earlier links stay.
        JSONObject stats = result.optJSONObject("stats");
        if (stats != null) {
            statLinks.put(VisualizationMode.LIST.getStatsKey(), stats.optString("statListUrl"));
            statLinks.put(VisualizationMode.MAP.getStatsKey(), stats.optString("statMapUrl"));
            statLinks.put("statRankUrl", stats.optString("statRankUrl"));
        }
        database = result.optJSONArray("result");

        dataAttributionName = new ArrayList<>();
        // Reads attribution1, attribution2 and onward, stopping at the first missing index; when
        // attribution1 is absent the list stays empty.
        for (int i = 1; result.has("attribution" + i); i++) {
            dataAttributionName.add(result.optString("attribution" + i));
        }

        // Only the "nearest" filter needs sorting by distance
        if (CategoryActivityFuel.Type.NEAREST.getTypeID().equals(type)) {
            // Sorting runs off the main thread, and the listener hears databaseUpdated only from
            // the task's onPostExecute; other filters keep the server's order.
            new Sort().execute((Void) null);
        } else {
            mInterface.databaseUpdated();
        }
    }

    @Override
    public String traceLink(VisualizationMode mode) {
        // An empty string stands for a mode with no link received.
        String value = statLinks.get(mode.getStatsKey());
        return value == null ? "" : value;
    }

    /**
     * doInBackground replaces the shared database field with a sorted copy; onPostExecute, on the
     * main thread, then reports to the listener.
     */
    private class Sort extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // With no result array there is nothing to sort; onPostExecute then finds null and
            // reports SortError.
            if (database == null) {
                return null;
            }
            DistanceComparator cmp = new DistanceComparator();

            ArrayList<JSONObject> tempResult = new ArrayList<>();
            for (int i = 0; i < database.length(); i++) {
                JSONObject shop = database.optJSONObject(i);
                // Entries that aren't JSON objects are dropped, so the sorted array can be shorter
                // than the response.
                if (shop != null) {
                    tempResult.add(shop);
                }
            }
            Collections.sort(tempResult, cmp);
            // Trace gets the already sorted list with the rank link, which is null if no stats
            // object has arrived yet.
            Trace.traceRank(tempResult, statLinks.get("statRankUrl"));
            database = new JSONArray(tempResult);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            if (database == null) {
                errorCode = Consts.ErrorCode.SortError;
                if (mInterface != null) {
                    mInterface.databaseQueryError();
                }
            } else if (mInterface != null) {
                mInterface.databaseUpdated();
            }
        }

        /**
         * Orders stations by straight-line distance from the device's last known location, nearest
         * first. Its two scratch Location objects are overwritten on every compare, so one
         * instance must not be used by two threads at once.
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
                // Without a device location, distances are measured from latitude 0, longitude 0,
                // so the order no longer reflects the user's position.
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
                // A null entry compares equal to anything; nulls were already filtered out before
                // sorting.
                return 0;
            }
        }
    }
}

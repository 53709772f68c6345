/*
 * Fetches nearby offers a page at a time from a server whose scheme and host come from a stored
 * preference, then sorts them by distance from the current position before telling the listener.
 * query builds the next page URL and hands it to CustomAsyncTaskV3, whose reply arrives in
 * onTaskCompleted; that stores stat links and attribution names and starts a Sort task. Sort
 * reorders the array off the main thread, and its onPostExecute reports databaseUpdated or an
 * error. A listener must be set with setDatabaseListener before query, or no request is sent. The
 * same host also receives trace calls that report detail and redeem actions on an offer.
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
import com.prilevel.consts.Consts.ErrorCode;
import com.prilevel.util.PrefsUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseDeals implements Database, OnTaskCompleted {
    private static final String TAG = "DatabaseDeals";
    private static final long serialVersionUID = 4717500091216376442L;
    private static final String path = "/v2/offerlist";
    /**
     * Page size; skip grows by this much on each request.
     */
    private static final int limit = 8;
    private final double searchLatitude;
    private final double searchLongitude;
    private int skip;                                          // per la paginazione dei risultati
    /**
     * Holds the reply's result array until Sort swaps in a sorted copy; transient, so
     * serialization skips it and the listener, and both are null after a restore.
     */
    private transient JSONArray sortedJSONArray;
    private ArrayList<String> dataAttributionName;
    /**
     * Stat URLs from the last reply that had a "stats" object, keyed by each mode's stats key plus
     * "statRankUrl"; entries survive later replies and are only overwritten.
     */
    private final HashMap<String, String> statLinks;
    private transient DatabaseInterface mInterface;
    private ErrorCode errorCode;
    /**
     * Scheme and authority default to these values and keep them when the preference value fails
     * to parse as a URI.
     */
    private String scheme="https";
    private String authority="offers.example";

    public DatabaseDeals(double latitude, double longitude, Context c) {
        searchLatitude = latitude;
        searchLongitude = longitude;
        statLinks = new HashMap();
        // Starts one page below zero because getQuery adds limit before use: the first request
        // asks for skip=0, the next for 8, then 16.
        skip = -limit;
        errorCode = ErrorCode.OK;
        // The preference holds a base URI; only its scheme and authority are kept, and the fixed
        // paths below replace any path it has.
        String dbpath = PrefsUtils.getStringFromPreference(R.string.pref_Telegate_key, c, R.string.pref_Telegate_def);
        URI u=null;
        try {
            u = new URI(dbpath);
        } catch (URISyntaxException e) {
            Consts.LogE(TAG,"URISyntaxException: "+e.getMessage());
        }
        if (u!=null) {
            scheme = u.getScheme();
            authority = u.getAuthority();
        }
    }

    @Override
    public void sortDatabase() {}

    @Override
    public ArrayList<String> getDataAttributionName() {
        // Before any reply this returns a new empty list, so callers need no null check.
        return dataAttributionName == null ? new ArrayList<String>(): dataAttributionName;
    }

    @Override
    public JSONArray getDatabase() {
        return sortedJSONArray;
    }

    @Override
    public String[] getParam() {
        // This source takes no parameters, and setParam ignores its arguments.
        return new String[]{""};
    }

    @Override
    public Database setParam(String... param) {
        return this;
    }

    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public void setDatabaseListener(DatabaseInterface listener) {
        mInterface = listener;
    }

    @Override
    public boolean getHasMore() {
        // Always false, even though each query call fetches the following page.
        return false;
    }

    @Override
    public void query() {
        // Without a listener nothing is fetched and skip does not move, so a later call still asks
        // for the same page.
        if (mInterface==null) {
            Consts.LogE(TAG,"query interface not set!");
            errorCode = ErrorCode.InterfaceNotSet;
            return;
        }

        String query=getQuery();
        if(query==null) return;

        mInterface.beginQuery();
        new CustomAsyncTaskV3(this).start(query);
        // Resets errorCode once the request has started, clearing an error left by an earlier
        // call.
        errorCode = ErrorCode.OK;
    }

    private String getQuery() {
        String query;
        URI u;
        // Moves to the next page before building the URL, so every call, including one whose URI
        // fails to build, advances skip.
        skip+=limit;
        query = "lat=" + searchLatitude + "&lon=" + searchLongitude +
                "&skip=" + skip +
                "&limit=" + limit +
                "&amii=" + AroundMeApplication.getInstance().getExtraParam();
        try {
            // The multi-argument URI constructor quotes characters not allowed in a query, and
            // toASCIIString then escapes any non-ASCII ones.
            u = new URI(scheme, authority,
                    path,query, null);
        } catch (URISyntaxException e) {
            errorCode = ErrorCode.URISyntaxException;
            if(mInterface!=null) mInterface.databaseQueryError();
            return null;
        }
        return u.toASCIIString();
    }

    public void traceDetail(String id) {
        trace("detail",id);
    }

    public void traceRedeem(String id) {
        trace("redeem",id);
    }

    public void traceRedeemFalse(String id) {
        trace("redeemfalse",id);
    }

    /**
     * Reports an action on offer id at /v1/ plus the action name, sending the device's current
     * position rather than the search position; with no current location nothing is sent.
     */
    private void trace(String path,String id) {
        LocationInfo li = LocationInfo.getLocationInfo();
        Location l = (li!=null) ? li.getLocation() : null;
        if(l==null) {
            Consts.LogE(TAG, "trace"+path+": Location null");
            return;
        }

        String localPath = "/v1/"+path;
        String query = "lat=" + l.getLatitude() + "&lon=" + l.getLongitude() + "&offerid=" + id;
        URI u = null;
        try {
            u = new URI(scheme, authority,
                    localPath,query, null);
        } catch (URISyntaxException e) {
            Consts.LogE(TAG,"trace"+path+": URISyntaxException");
        }

        Trace.traceLink(u);
    }

    /**
     * Receives the reply to the request started in query; a null json means the request failed,
     * and errorCode carries the cause.
     */
    @Override
    public void onTaskCompleted(JSONObject json,ErrorCode errorCode) {
        if(mInterface==null) {
            Consts.LogE(TAG,"onTaskCompleted interface not set!");
            this.errorCode=ErrorCode.InterfaceNotSet;
            return;
        }
        if(json==null) {
            this.errorCode = errorCode;
            mInterface.databaseQueryError();
            return;
        }

        JSONObject stats = json.optJSONObject("stats");
        if (stats!=null) {
            statLinks.put(VisualizationMode.LIST.getStatsKey(),stats.optString("statListUrl"));
            statLinks.put(VisualizationMode.MAP.getStatsKey(),stats.optString("statMapUrl"));
            statLinks.put("statRankUrl", stats.optString("statRankUrl"));
        }
        // Holds the unsorted array until Sort replaces it; a reply with no "result" array leaves
        // this null, which Sort's onPostExecute reports as SortError.
        sortedJSONArray = json.optJSONArray("result");

        dataAttributionName = new ArrayList<>();
        // Collects attribution1, attribution2 and so on, stopping at the first missing number:
        // with keys 1, 2 and 4, only two names are kept.
        int tmp = 1;
        while (json.has("attribution" + tmp)) {
            dataAttributionName.add(json.optString("attribution" + tmp));
            tmp++;
        }
        // The listener hears databaseUpdated only from Sort, once the order is final.
        new Sort().execute((Void) null);
    }

    @Override
    public String traceLink(VisualizationMode type) {
        String s;
        // A mode with no stored link gives an empty string instead of null.
        s = statLinks.get(type.getStatsKey());
        return s == null ? "" : s;
    }

    // AsyncTask per l'ordinamento del database di offerte in base alla distanza dalla posizione corrente
    private class Sort extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // A local reference lets the identity check below tell whether a newer reply arrived
            // during the sort.
            JSONArray source = sortedJSONArray;
            if(source==null) return null;
            DistanceComparator cmp = new DistanceComparator();
            ArrayList<JSONObject> arr = new ArrayList<>();
            // optJSONObject gives null for entries that are not objects; those stay in the list,
            // and compare treats them as equal to any item.
            for(int i=0; i<source.length(); i++)
                arr.add(source.optJSONObject(i));
            Collections.sort(arr, cmp);
            // Replaces the array the listener reads with a new, sorted one, unless a newer reply
            // has replaced it meanwhile; that reply's own sort follows.
            if(sortedJSONArray==source) sortedJSONArray = new JSONArray(arr);
            return null;
        }

        @Override
        protected void onPostExecute(Void b) {
            // Runs on the main thread after the sort, by which time the listener may have been
            // cleared.
            if(mInterface==null) {
                errorCode=ErrorCode.InterfaceNotSet;
                return;
            }
            if(sortedJSONArray==null) {
                errorCode=ErrorCode.SortError;
                mInterface.databaseQueryError();
                return;
            }
            mInterface.databaseUpdated();
        }

        private class DistanceComparator implements Comparator<JSONObject> {
            /**
             * The two item Locations are reused for every comparison, so one comparator instance
             * must serve only one sort at a time.
             */
            Location info, item1Location, item2Location;

            public DistanceComparator() {
                LocationInfo li = LocationInfo.getLocationInfo();
                info = (li!=null) ? li.getLocation() : null;
                // With no known position, distances are measured from latitude 0, longitude 0, so
                // the order is unrelated to the user.
                if(info==null) {
                    Consts.LogV(TAG, "DistanceComparator error: No location from LocationInfo");
                    //Posizione stub
                    info = new Location("");
                    info.setLatitude(0.0);
                    info.setLongitude(0.0);
                }
                item1Location = new Location("");
                item2Location = new Location("");
            }

            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                double dist1, dist2;

                if (o1 == null || o2 == null)
                    return 0;
                // Items carry their position under "lat" and "lng"; optDouble returns NaN when a
                // key is missing or not a number.
                item1Location.setLatitude(o1.optDouble("lat"));
                item1Location.setLongitude(o1.optDouble("lng"));
                item2Location.setLatitude(o2.optDouble("lat"));
                item2Location.setLongitude(o2.optDouble("lng"));

                dist1 = info.distanceTo(item1Location);
                dist2 = info.distanceTo(item2Location);
                // Nearer items sort first; distanceTo measures in metres.
                return Double.compare(dist1, dist2);
            }
        }
    }
}

/*
 * Fetches nearby hotel listings as JSON from a server whose scheme and host come from a
 * preference, sorts them on a background thread and reports to a DatabaseInterface listener. A
 * caller sets the listener, may call setParam, then calls query(), which builds the request URI
 * from the search point and stay parameters and starts CustomAsyncTaskV3 with this object as
 * callback. onTaskCompleted stores the result array, stat links and attribution names, then runs
 * the Sort task. Sort orders entries by distance, price or public ranking, reports rank positions
 * through Trace, and ends in databaseUpdated or databaseQueryError. errorCode keeps the last
 * failure for getErrorCode.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Booking hotel database from aroundme server
 */
public class DatabaseHotel implements Database,  OnTaskCompleted {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "DatabaseHotel";

    /**
     * The listener and the result array are marked transient, so they are not part of any
     * serialized form and must be set again by setDatabaseListener and query().
     */
    private transient DatabaseInterface mInterface;
    private transient JSONArray database;
    private ArrayList<String> dataAttributionName;
    private final double searchLatitude;
    private final double searchLongitude;
    /**
     * Maps stats keys (the LIST and MAP keys of VisualizationMode, plus "statRankUrl") to tracking
     * URLs from the last response that carried a "stats" object.
     */
    private final HashMap<String, String> statLinks;
    private final String lang;
    private Consts.ErrorCode errorCode;
    /**
     * Epoch milliseconds as a decimal string; startdate is always derived from it, so both must
     * change together.
     */
    private String startDateMillis;
    private String nights;
    private String guests;
    private String stars;
    private String sort;
    /**
     * When true the request carries "available=1"; setParam clears it for any non-null first
     * argument other than "available".
     */
    private boolean available;
    private String startdate;
    /**
     * These defaults are replaced in the constructor when the preference string parses as a URI.
     */
    private String scheme = "https";
    private String authority = "hotels.example";
    private static final String path = "/v3/getnearby";

    /**
     * Defaults the sort key to "s", which Sort maps to public ranking.
     */
    public DatabaseHotel(double searchLatitude, double searchLongitude, Context ctx) {
        this(searchLatitude, searchLongitude, "s", ctx);
    }

    public DatabaseHotel(double searchLatitude, double searchLongitude, String sort, Context ctx) {
        this.searchLatitude = searchLatitude;
        this.searchLongitude = searchLongitude;
        // Defaults describe a one-night stay for one guest starting today, with every star class
        // from 1 to 5.
        this.available = true;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        this.startDateMillis = Long.toString(System.currentTimeMillis());
        this.startdate = simpleDateFormat.format(new Date());
        this.nights = "1";
        this.guests = "1";
        this.stars = "1,2,3,4,5";
        this.sort = sort;
        statLinks = new HashMap<>();
        lang = Locale.getDefault().getLanguage();
        errorCode = Consts.ErrorCode.OK;

        // If the preference string fails to parse, the error is logged and the default scheme and
        // authority stay.
        String serverString = PrefsUtils.getStringFromPreference(R.string.pref_Booking_key,ctx,R.string.pref_Booking_def);
        URI uri = null;
        try {
            uri = new URI(serverString);
        } catch (URISyntaxException e) {
            Consts.LogE(TAG,"URISyntaxException: "+e.getMessage());
        }
        if (uri != null) {
            scheme = uri.getScheme();
            authority = uri.getAuthority();
        }
    }

    @Override
    public String[] getParam() {
        // Holds startDateMillis, nights, guests, stars, sort and lang in that order; setParam
        // reads the same values from index 1, after the availability flag at index 0, and takes no
        // language.
        return new String[]{startDateMillis, nights, guests, stars, sort, lang};
    }

    @Override
    public ArrayList<String> getDataAttributionName() {
        return (dataAttributionName == null) ? new ArrayList<String>() : dataAttributionName;
    }

    @Override
    public JSONArray getDatabase() {
        return database;
    }

    @Override
    public Consts.ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public boolean getHasMore() {
        return false;
    }

    @Override
    public void setDatabaseListener(DatabaseInterface listener) {
        this.mInterface = listener;
    }

    @Override
    public Database setParam(String... param) {
        // Requires at least six entries; a null entry leaves that setting unchanged, so
        // ("available", null, "3", null, null, "p") keeps the start date and guests but sets three
        // nights and price sorting.
        if (param[0] != null) this.available = "available".compareTo(param[0]) == 0;
        if (param[1] != null) this.startDateMillis = param[1];
        // startdate is recomputed even when param[1] is null; startDateMillis must hold a decimal
        // number or parseLong throws NumberFormatException.
        long time = Long.parseLong(this.startDateMillis);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        this.startdate = simpleDateFormat.format(new Date(time));
        if (param[2] != null) this.nights = param[2];
        if (param[3] != null) this.guests = param[3];
        if (param[4] != null) this.stars = param[4];
        if (param[5] != null) this.sort = param[5];
        return this;
    }

    @Override
    public void query() {
        if (mInterface == null){
            Consts.LogE(TAG,"query interface not set!");
            errorCode = Consts.ErrorCode.InterfaceNotSet;
            return;
        }
        // A null result means getQuery has already set URISyntaxException and told the listener,
        // so nothing more is done here.
        String qstring = getQuery();
        if ( qstring == null ) {
            return;
        }
        // The listener hears beginQuery before the task starts, so a quick completion cannot
        // arrive before it.
        mInterface.beginQuery();
        CustomAsyncTaskV3 task = new CustomAsyncTaskV3(this);
        task.start(qstring);
        errorCode = Consts.ErrorCode.OK;
    }

    private String getQuery() {
        String params;
        // The two branches differ only in the leading "available=1" term.
        if (available) {
            params =
                    "available=1" +
                    "&lat=" + searchLatitude +
                    "&lon=" + searchLongitude +
                    "&startdate=" + startdate +
                    "&nights=" + nights +
                    "&guests=" + guests +
                    "&stars=" + stars +
                    "&sort=" + sort +
                    "&lang=" + lang;
        } else {
            params =
                    "lat=" + searchLatitude +
                    "&lon=" + searchLongitude +
                    "&startdate=" + startdate +
                    "&nights=" + nights +
                    "&guests=" + guests +
                    "&stars=" + stars +
                    "&sort=" + sort +
                    "&lang=" + lang;
        }
        // Every request carries the application's extra parameter as "amii".
        String amii = AroundMeApplication.getInstance().getExtraParam();
        params += "&amii="+amii;
        URI uri = null;
        try {
            // The multi-argument URI constructor quotes characters not allowed in a query, and
            // toASCIIString escapes any non-ASCII ones; passing "" as fragment appends a bare "#"
            // to the URI.
            uri = new URI(scheme, authority, path, params, "");
        } catch (URISyntaxException e) {
            errorCode = Consts.ErrorCode.URISyntaxException;
            if(mInterface != null) mInterface.databaseQueryError();
            return null;
        }
        return uri.toASCIIString();
    }

    @Override
    public void onTaskCompleted(JSONObject json_result, Consts.ErrorCode ec) {
        if (mInterface == null) {
            Consts.LogE(TAG, "onTaskCompleted interface not set!");
            errorCode = Consts.ErrorCode.InterfaceNotSet;
            return;
        }

        // A null JSON means the fetch failed; the task's own error code is passed on as the
        // reason.
        if (json_result == null) {
            errorCode = ec;
            mInterface.databaseQueryError();
            return;
        }

        JSONObject stats = json_result.optJSONObject("stats");
        // Without a "stats" object, stat links from an earlier response stay in place.
        if (stats != null) {
            statLinks.put(VisualizationMode.LIST.getStatsKey(), stats.optString("statListUrl"));
            statLinks.put(VisualizationMode.MAP.getStatsKey(), stats.optString("statMapUrl"));
            statLinks.put("statRankUrl", stats.optString("statRankUrl"));
        }

        database = json_result.optJSONArray("result");

        // collect attribution1, attribution2, ... until the first missing one
        dataAttributionName = new ArrayList<>();
        // With keys attribution1, attribution2 and attribution4, only the first two are collected,
        // because the loop stops at the first missing number.
        int cn = 1;
        //noinspection StringConcatenationInLoop
        while (json_result.has("attribution" + cn)) {
            dataAttributionName.add(json_result.optString("attribution" + cn));
            cn++;
        }

        // Sorting runs on a background thread; the listener is told of success only in
        // Sort.onPostExecute.
        Sort task = new Sort();
        task.execute((Void) null);
    }

    @Override
    public void sortDatabase() {
        // Re-sorts the current array with the current sort key, for example after setParam changed
        // it, without fetching again.
        if (mInterface != null)
            mInterface.beginQuery();

        Sort task = new Sort();
        task.execute((Void) null);
    }

    @Override
    public String traceLink(VisualizationMode vm) {
        // An unknown or missing link comes back as an empty string, never null.
        String link = statLinks.get(vm.getStatsKey());
        if (link == null)
            link = "";
        return link;
    }

    /**
     * Sorts the result array off the main thread and then reports to the listener on the main
     * thread.
     */
    private class Sort extends AsyncTask<Void, Void, Void> {

        private class DistanceComparator implements Comparator<JSONObject> {
            /**
             * The two scratch Location objects are reused on each compare, so one comparator
             * instance must not be shared across threads.
             */
            final Location item1Location;
            final Location item2Location;
            Location info;

            public DistanceComparator() {
                LocationInfo locationInfo = LocationInfo.getLocationInfo();
                info = null;
                if(locationInfo != null){
                    info = locationInfo.getLocation();
                }
                // Without a device location, distances are measured from latitude 0, longitude 0.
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
                int retval = 0;
                if (item1 != null && item2 != null) {
                    item1Location.setLatitude(item1.optDouble("lat"));
                    item1Location.setLongitude(item1.optDouble("lng"));
                    item2Location.setLatitude(item2.optDouble("lat"));
                    item2Location.setLongitude(item2.optDouble("lng"));
                    // Orders nearest first: an item 200 m from the reference point comes before
                    // one 900 m away.
                    retval = Float.compare(info.distanceTo(item1Location), info.distanceTo(item2Location));
                }
                return retval;
            }
        }

        private class PriceComparator implements Comparator<JSONObject> {

            @Override
            public int compare(JSONObject item1, JSONObject item2) {
                int retval = 0;
                if (item1 != null && item2 != null) {

                    JSONObject obj1 = item1.optJSONObject("bookingcom_availableprices");
                    JSONObject obj2 = item2.optJSONObject("bookingcom_availableprices");

                    if (obj1 != null && obj2 != null) {
                        int minTotalPrice1 = obj1.optInt("min_total_price");
                        int minTotalPrice2 = obj2.optInt("min_total_price");
                        // Orders by ascending minimum total price: prices 80 and 120 give -40, so
                        // the 80 item comes first.
                        retval = minTotalPrice1 - minTotalPrice2;
                    } else if (obj1 != null || obj2 != null) {
                        // An item without a price block sorts before one that has it.
                        if (obj1 == null) {
                            retval = -1;
                        } else {
                            retval = 1;
                        }
                    }
                }
                return retval;
            }
        }

        private class PublicRankingComparator implements Comparator<JSONObject> {

            @Override
            public int compare(JSONObject item1, JSONObject item2) {
                int retval = 0;
                if (item1 != null && item2 != null) {

                    JSONObject cobj1 = item1.optJSONObject("bookingcom");
                    JSONObject cobj2 = item2.optJSONObject("bookingcom");

                    if (cobj1 != null && cobj2 != null) {
                        int pr1 = cobj1.optInt("public_ranking");
                        int pr2 = cobj2.optInt("public_ranking");
                        // Orders by descending public ranking: rankings 9 and 7 give 7 - 9 = -2,
                        // so the item ranked 9 comes first.
                        retval = pr2 - pr1;
                    } else if (cobj1 != null || cobj2 != null) {
                        // An item without a "bookingcom" object sorts before one that has it.
                        if (cobj1 == null) {
                            retval = -1;
                        } else {
                            retval = 1;
                        }
                    }
                }
                return retval;
            }
        }

        @Override
        protected Void doInBackground(Void... param) {
            // A missing "result" array leaves database null, which onPostExecute reports as
            // SortError.
            if(database == null) return null;

            Comparator<JSONObject> comp = null;
            // Sort keys are "d" for distance, "p" for price and "s" for public ranking.
            if ("d".equals(sort)) {
                comp = new DistanceComparator();
            } else if ("p".equals(sort)) {
                comp = new PriceComparator();
            } else if ("s".equals(sort)) {
                comp = new PublicRankingComparator();
            }
            ArrayList<JSONObject> tmplist = new ArrayList<>();
            // Entries that are not JSON objects are dropped here, so the rebuilt array can be
            // shorter than the received one.
            for (int i = 0; i < database.length(); i++) {
                JSONObject obj = database.optJSONObject(i);
                if (obj != null) {
                    tmplist.add(obj);
                }
            }
            Collections.sort(tmplist, comp);
            // Rank positions are reported after sorting, so they match the order the listener will
            // display.
            Trace.traceRank(tmplist, statLinks.get("statRankUrl"));
            database = new JSONArray(tmplist);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Without a listener the sorted data stays stored but nobody is told.
            if (mInterface == null) {
                errorCode = Consts.ErrorCode.InterfaceNotSet;
                return;
            }
            if (database == null) {
                errorCode = Consts.ErrorCode.SortError;
                mInterface.databaseQueryError();
                return;
            }
            mInterface.databaseUpdated();
        }
    }

}

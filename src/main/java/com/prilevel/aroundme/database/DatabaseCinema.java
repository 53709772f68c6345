/*
 * Fetches cinema results page by page from a configurable endpoint and hands them to a
 * DatabaseInterface listener. query() builds the next URL and starts a CustomAsyncTaskV3 with this
 * object as callback. onTaskCompleted stores stats links, the hasMore flag, the result array and
 * attribution names. A background Sort task then orders the results by distance from the current
 * location and notifies the listener. A listener must be set before query(); otherwise the call
 * only records InterfaceNotSet. The result array and listener are transient, so serialization
 * drops them.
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

public class DatabaseCinema implements  Database, OnTaskCompleted
{
    private static final String TAG = "DatabaseCinema";
    /**
     * Page size sent as limit; skip advances by this much on each query.
     */
    private static final int limit = 8;
    private static final String path = "/v2/cinema";
    private static final long serialVersionUID = 2430034247280736293L;

    private final double searchLatitude;
    private final double searchLongitude;
    private final HashMap<String, String> statLinks;
    private String country;

    private transient JSONArray database;
    private ArrayList<String> dataAttributionName;
    private boolean hasMore;
    private transient DatabaseInterface mInterface;
    private int skip;
    private String scheme = "https";
    private String authority = "movies-backend.example";
    private Consts.ErrorCode errorCode;

    public DatabaseCinema(double latitude, double longitude, String country, Context context)
    {
        searchLatitude = latitude;
        searchLongitude = longitude;
        this.country = country;
        statLinks = new HashMap<>();
        errorCode = Consts.ErrorCode.OK;
        // Starting at -limit makes the first getQuery() increment give skip=0, so successive
        // queries request skip 0, 8, 16 and so on.
        skip = -limit;

        // The endpoint can be overridden from preferences
        String stringURI = PrefsUtils.getStringFromPreference(R.string.pref_Cinema_key, context, R.string.pref_Cinema_def);
        URI uri = null;
        try {
            uri = new URI(stringURI);
        } catch (URISyntaxException e) {
            Consts.LogE(TAG, "URISyntaxException: " + e.getMessage());
        }
        // Only a URI that parses replaces the default scheme and authority; on a parse error the
        // exception is logged and the defaults stay.
        if (uri != null)
        {
            scheme = uri.getScheme();
            authority = uri.getAuthority();
        }
    }

    public ArrayList<String> getDataAttributionName() {
        // Before any result arrives, a fresh empty list is returned so callers need no null check.
        if (dataAttributionName == null)
            return new ArrayList<>();
        return dataAttributionName;
    }

    public JSONArray getDatabase() {
        // Stays null until a response arrives, and each response replaces the previous page rather
        // than appending to it.
        return database;
    }

    public boolean getHasMore() {
        return hasMore;
    }

    public Consts.ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setDatabaseListener(DatabaseInterface mInterface) {
        this.mInterface = mInterface;
    }

    public Database setParam(String... param)
    {
        // Only the first parameter is read, as the country; a null there keeps the current
        // country.
        if (param[0] != null)
            country = param[0];

        return this;
    }

    public String[] getParam()
    {
        // Concatenating with "" turns a null country into the text "null" instead of a null
        // element.
        return new String[] {"" + country};
    }

    public void query()
    {
        if (mInterface == null)
        {
            Consts.LogE(TAG, "query interface not set!");
            errorCode = Consts.ErrorCode.InterfaceNotSet;
            return;
        }
        String query = getQuery();
        // A null query means URL building failed and the listener already got databaseQueryError,
        // so beginQuery is skipped.
        if (query == null)
            return;
        mInterface.beginQuery();
        CustomAsyncTaskV3 customAsyncTaskV3 = new CustomAsyncTaskV3(this);
        customAsyncTaskV3.start(query);
    }

    // Advances the paging offset and builds the next request URL
    private String getQuery()
    {
        // skip is advanced before building, so every call moves to the next page even if the URI
        // then fails.
        skip += limit;
        // Example: lat 45.0, lon 9.0 and country IT on the second call gives
        // lat=45.0&lon=9.0&country=IT&skip=8&limit=8&amii= followed by the application's extra
        // parameter.
        String tail = "lat=" + searchLatitude + "&lon=" + searchLongitude + "&country=" + country + "&skip=" + skip +
                "&limit=" + limit + "&amii=" + AroundMeApplication.getInstance().getExtraParam();
        URI uri = null;
        try {
            // The multi-argument constructor quotes illegal characters in the query, and
            // toASCIIString then encodes non-ASCII ones.
            uri = new URI(scheme, authority, path, tail, "");
        } catch (URISyntaxException e) {
            errorCode = Consts.ErrorCode.URISyntaxException;
            if (mInterface != null)
                mInterface.databaseQueryError();
            return null;
        }

        return uri.toASCIIString();
    }

    public void onTaskCompleted(JSONObject result, Consts.ErrorCode errorCode) {
        if (mInterface == null)
        {
            Consts.LogE(TAG, "onTaskCompleted interface not set!");
            this.errorCode = Consts.ErrorCode.InterfaceNotSet;
            return ;
        }

        // A null result means the task failed; its error code is kept so the listener can read it
        // after databaseQueryError.
        if (result == null) {
            this.errorCode = errorCode;
            mInterface.databaseQueryError();
            return;
        }

        JSONObject stats = result.optJSONObject("stats");
        if (stats != null)
        {
            // Keys come from the enum so traceLink finds them; the rank link is read later by
            // Sort.
            statLinks.put(Database.VisualizationMode.LIST.getStatsKey(), stats.optString("statListUrl"));
            statLinks.put(Database.VisualizationMode.MAP.getStatsKey(), stats.optString("statMapUrl"));
            statLinks.put("statRankUrl", stats.optString("statRankUrl"));
        }

        // A missing hasMore reads as false, and a missing result array leaves database null, which
        // Sort later reports as SortError.
        hasMore = result.optBoolean("hasMore");
        database = result.optJSONArray("result");
        dataAttributionName = new ArrayList<>();
        int i = 1;
        // Names are read from attribution1, attribution2 and so on, stopping at the first gap:
        // with attribution1 and attribution3 only one name is kept.
        while (result.has("attribution" + i))
        {
            dataAttributionName.add(result.optString("attribution"+i));
            i++;
        }

        // Sorting runs off the main thread; the listener hears about the result only from
        // onPostExecute.
        new Sort().execute((Void) null);
    }

    public String traceLink(VisualizationMode mode)
    {
        String link = statLinks.get(mode.getStatsKey());
        // An unknown mode or no stats received yet yields an empty string.
        return (link == null ? "" : link);
    }

    public void sortDatabase()
    {

    }

    private class Sort extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... voids)
        {
            if (database == null)
                return null;
            DistanceComparator comparator = new DistanceComparator();

            ArrayList<JSONObject> array = new ArrayList<>();
            for (int i = 0; i < database.length(); i++)
            {
                // Entries that are not JSON objects are dropped from the sorted result.
                JSONObject obj = database.optJSONObject(i);
                if (obj != null)
                {
                    array.add(obj);
                }
            }
            Collections.sort(array, comparator);
            // The rank link is null if no stats object has arrived.
            Trace.traceRank(array, statLinks.get("statRankUrl"));
            database = new JSONArray(array);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // onPostExecute runs on the main thread, so listener callbacks happen there.
            if (mInterface == null)
            {
                errorCode = Consts.ErrorCode.InterfaceNotSet;
                return ;
            }
            if (database == null)
            {
                errorCode = Consts.ErrorCode.SortError;
                mInterface.databaseQueryError();
                return ;
            }
            mInterface.databaseUpdated();
        }

        private class DistanceComparator implements Comparator<JSONObject>
        {
            Location info;
            final Location item1Location;
            final Location item2Location;

            public DistanceComparator()
            {
                LocationInfo locationInfo = LocationInfo.getLocationInfo();
                info = null;
                if (locationInfo != null)
                {
                    info = locationInfo.getLocation();
                }
                // Without a known location, distances are measured from latitude 0, longitude 0.
                if (info == null)
                {
                    Consts.LogV(TAG, "DistanceComparator error: No location from LocationInfo");
                    info = new Location("");
                    info.setLatitude(0.0d);
                    info.setLongitude(0.0d);
                }

                // These two Location objects are reused by every compare call rather than
                // allocated per comparison.
                item1Location = new Location("");
                item2Location = new Location("");
            }

            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                if (o1 == null || o2 == null)
                    return 0;

                // optDouble returns NaN when an item has no lat or lng.
                item1Location.setLatitude(o1.optDouble("lat"));
                item1Location.setLongitude(o1.optDouble("lng"));

                item2Location.setLatitude(o2.optDouble("lat"));
                item2Location.setLongitude(o2.optDouble("lng"));

                float distance1 = info.distanceTo(item1Location);
                float distance2 = info.distanceTo(item2Location);

                // Ascending distance, so the nearest cinema comes first.
                return Float.compare(distance1, distance2);
            }
        }
    }
}

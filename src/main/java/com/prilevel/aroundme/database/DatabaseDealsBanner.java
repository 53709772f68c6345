/*
 * Fetches a single list of results for one category near a fixed point from the server named by
 * the same preference as the offers list, and passes it on in the server's order. query builds the
 * URL and starts CustomAsyncTaskV3; onTaskCompleted stores the result array, stat links and
 * attribution names, then calls databaseUpdated at once. setParam swaps the category, so the next
 * query asks for another category at the same point. A listener must be set before query, or no
 * request is sent.
 */
package com.prilevel.aroundme.database;

import android.content.Context;

import com.prilevel.aroundme.AroundMeApplication;
import com.prilevel.aroundme.CustomAsyncTaskV3;
import com.prilevel.aroundme.OnTaskCompleted;
import com.prilevel.aroundme.R;
import com.prilevel.consts.Consts;
import com.prilevel.consts.Consts.ErrorCode;
import com.prilevel.util.PrefsUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseDealsBanner implements Database, OnTaskCompleted {
    private static final String TAG = "DatabaseDealsBanner";
    private static final String path = "/v2/resultlist";
    private static final long serialVersionUID = -243129796732703900L;
    private final double searchLatitude;
    private final double searchLongitude;
    /**
     * Sent as the category parameter; a null value is written into the query as the text "null".
     */
    private String category;
    /**
     * Transient, so serialization skips the reply and the listener; both are null after a restore
     * until a new reply arrives and setDatabaseListener is called.
     */
    private transient JSONArray database;
    private ArrayList<String> dataAttributionName;
    /**
     * Stat URLs keyed by mode stats key plus "statRankUrl"; they persist across replies and are
     * only overwritten.
     */
    private final HashMap<String, String> statLinks;
    private transient DatabaseInterface mInterface;
    private ErrorCode errorCode;
    private String scheme="https";
    private String authority="offers.example";

    public DatabaseDealsBanner(double latitude, double longitude, String category, Context c) {
        searchLatitude = latitude;
        searchLongitude = longitude;
        this.category = category;
        statLinks = new HashMap();
        errorCode = ErrorCode.OK;
        // Only the scheme and authority of this preference URI are used; if it does not parse, the
        // field defaults stay.
        String dbpath = PrefsUtils.getStringFromPreference(R.string.pref_Telegate_key, c, R.string.pref_Telegate_def);
        URI u=null;
        try {
            u = new URI(dbpath);
        } catch (URISyntaxException e) {
            Consts.LogE(TAG,"URISyntaxException: "+e.getMessage());
        }
        if(u!=null) {
            scheme = u.getScheme();
            authority = u.getAuthority();
        }
    }

    @Override
    public ArrayList<String> getDataAttributionName() {
        return dataAttributionName == null ? new ArrayList<String>(): dataAttributionName;
    }

    @Override
    public JSONArray getDatabase() {
        return database;
    }

    @Override
    public String[] getParam() {
        // Exposes the current category, the value setParam replaces.
        return new String[]{category};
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
        // Always false: one request returns the whole list, with no skip or limit.
        return false;
    }

    @Override
    public void query() {
        if(mInterface==null) {
            Consts.LogE(TAG, "query interface not set!");
            errorCode = ErrorCode.InterfaceNotSet;
            return;
        }

        String query=getQuery();
        if(query==null) return;

        Consts.LogV(TAG, "query: " + query);

        if(mInterface!=null) mInterface.beginQuery();
        new CustomAsyncTaskV3(this).start(query);
        // Resets errorCode once the request has started, so an earlier error is no longer
        // reported.
        errorCode = ErrorCode.OK;
    }

    private String getQuery() {
        String query;
        URI u;

        // The URI constructor below quotes characters not allowed in a query, such as spaces in a
        // category, and toASCIIString escapes non-ASCII ones.
        query = "lat=" + searchLatitude + "&lon=" + searchLongitude +
                "&category=" + category +
                "&amii=" + AroundMeApplication.getInstance().getExtraParam();
        try {
            u = new URI(scheme, authority,
                    path,query, null);
        } catch (URISyntaxException e) {
            errorCode = ErrorCode.URISyntaxException;
            if(mInterface!=null) mInterface.databaseQueryError();
            return null;
        }
        return u.toASCIIString();
    }

    @Override
    public void onTaskCompleted(JSONObject json,ErrorCode errorCode) {
        if(mInterface==null) {
            Consts.LogE(TAG, "onTaskCompleted interface not set!");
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
        // A reply with no "result" array leaves database null while still reporting
        // databaseUpdated, so readers of getDatabase must allow null.
        database = json.optJSONArray("result");

        dataAttributionName = new ArrayList<String>();
        // Reads attribution1, attribution2 and so on until a number is missing: keys 1 and 3 yield
        // one name.
        int tmp = 1;
        while (json.has("attribution" + tmp)) {
            dataAttributionName.add(json.optString("attribution" + tmp));
            tmp++;
        }
        // Notifies straight away, because this list is not sorted.
        mInterface.databaseUpdated();
    }

    @Override
    public String traceLink(VisualizationMode type) {
        String s;
        s = statLinks.get(type.getStatsKey());
        return s == null ? "" : s;
    }

    @Override
    public Database setParam(String... param) {
        // Needs at least one argument, or an ArrayIndexOutOfBoundsException is thrown; only the
        // first is used.
        category = param[0];
        return this;
    }

    @Override
    public void sortDatabase() {}

}

/*
 * Fetches cinema listings near a point for one country and for the day the object was created,
 * from a host read from its own preference, with paging signalled by the server through a
 * "hasMore" flag. query builds the URL and starts CustomAsyncTaskV3; onTaskCompleted records
 * hasMore, the result array, stat links and attribution names, then calls databaseUpdated. Results
 * keep the server's order, as sortDatabase does nothing. setParam can change the country between
 * queries.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseFilm implements Database, OnTaskCompleted {
    private static final String TAG = "DatabaseFilm";
    private static final long serialVersionUID = -7014451450950377851L;
    private static final String path = "/v2/movie";
    private final double searchLatitude;
    private final double searchLongitude;
    /**
     * Fixed at construction as eight digits, year first, so an instance kept past midnight still
     * asks for the day it was created; Locale.US keeps the digits ASCII whatever the device
     * language.
     */
    private final String date;
    private String country;
    /**
     * Transient, so serialization skips the reply and the listener; both are null after a restore.
     */
    private transient JSONArray database;
    private ArrayList<String> dataAttributionName;
    private final HashMap<String, String> statLinks;
    private transient DatabaseInterface mInterface;
    private ErrorCode errorCode;
    private String scheme="https";
    private String authority="movies.example";
    /**
     * Set from each reply's "hasMore" value and false until the first reply.
     */
    private boolean hasMore;

    public DatabaseFilm(double latitude, double longitude, String country, Context c) {
        searchLatitude = latitude;
        searchLongitude = longitude;
        this.country = country;
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
        date = df.format(new Date());
        statLinks = new HashMap();
        errorCode = ErrorCode.OK;
        // Uses the cinema preference rather than the offers one; only its scheme and authority are
        // kept, and the defaults stay if it does not parse.
        String dbpath = PrefsUtils.getStringFromPreference(R.string.pref_Cinema_key, c, R.string.pref_Cinema_def);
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
    public ArrayList<String> getDataAttributionName() {
        return dataAttributionName == null ? new ArrayList<String>(): dataAttributionName;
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
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public void setDatabaseListener(DatabaseInterface listener) {
        mInterface = listener;
    }

    // Ovviamente non ordino il database!
    @Override
    public void sortDatabase() {}

    @Override
    public Database setParam(String... param) {
        // A null first argument keeps the current country; calling with no arguments throws
        // ArrayIndexOutOfBoundsException.
        if(param[0]!=null) {
            country = param[0];
        }
        return this;
    }

    @Override
    public String[] getParam() {
        // String concatenation turns a null country into the text "null" instead of a null
        // element.
        return new String[]{""+country};
    }

    @Override
    public void query() {
        if(mInterface==null) {
            Consts.LogE(TAG,"query interface not set!");
            errorCode = ErrorCode.InterfaceNotSet;
            return;
        }

        String query=getQuery();
        if(query==null) return;

        mInterface.beginQuery();
        new CustomAsyncTaskV3(this).start(query);
    }

    private String getQuery() {
        String query;
        URI u;

        // Country and date go into the query as plain text; a null country is sent as "null".
        query = "lat=" + searchLatitude + "&lon=" + searchLongitude +
                "&country=" + country +
                "&date=" + date +
                "&amii=" + AroundMeApplication.getInstance().getExtraParam();
        try {
            u = new URI(scheme, authority, path, query, "");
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
            Consts.LogE(TAG,"onTaskCompleted interface not set!");
            this.errorCode = ErrorCode.InterfaceNotSet;
            return;
        }

        if(json==null) {
            this.errorCode=errorCode;
            mInterface.databaseQueryError();
            return;
        }

        JSONObject stats = json.optJSONObject("stats");
        if (stats!=null) {
            statLinks.put(VisualizationMode.LIST.getStatsKey(),stats.optString("statListUrl"));
            statLinks.put(VisualizationMode.MAP.getStatsKey(),stats.optString("statMapUrl"));
            statLinks.put("statRankUrl", stats.optString("statRankUrl"));
        }

        // optBoolean gives false when the key is missing or not a boolean, so such a reply reports
        // no further pages.
        hasMore = json.optBoolean("hasMore");
        // Null when the reply has no "result" array; the listener still gets databaseUpdated.
        database = json.optJSONArray("result");

        dataAttributionName = new ArrayList<String>();
        int tmp = 1; // 1 based
        // Stops at the first missing number: attribution1 and attribution3 give one name.
        while (json.has("attribution" + tmp)) {
            dataAttributionName.add(json.optString("attribution" + tmp));
            tmp++;
        }

        mInterface.databaseUpdated();
    }

    @Override
    public String traceLink(VisualizationMode type) {
        String s;
        s = statLinks.get(type.getStatsKey());
        // A mode with no stored link gives an empty string instead of null.
        return s == null ? "" : s;
    }
}

/*
 * Fetches a weather forecast as JSON for one coordinate from a server set by preference and hands
 * it to a DatabaseInterface listener without sorting. query() builds the URI with the UI language
 * and a metric flag and starts CustomAsyncTaskV3 with this object as callback; onTaskCompleted
 * stores the result array, stat links and attribution names, then calls databaseUpdated. No
 * parameter can be changed after construction, and sortDatabase does nothing.
 */
package com.prilevel.aroundme.database;

import android.content.Context;

import com.prilevel.aroundme.AroundMeApplication;
import com.prilevel.aroundme.CustomAsyncTaskV3;
import com.prilevel.aroundme.OnTaskCompleted;
import com.prilevel.aroundme.R;
import com.prilevel.consts.Consts;
import com.prilevel.util.PrefsUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Weather database from aroundme server
 */
public class DatabaseWeather implements Database, OnTaskCompleted {

    private static final long serialVersionUID = 3138625892779847437L;
    private static final String TAG = "DatabaseWeather";
    /**
     * The listener and the result array are transient, so they are not part of any serialized form
     * and must be set again by setDatabaseListener and query().
     */
    private transient DatabaseInterface mInterface;
    private transient JSONArray database;
    private ArrayList<String> dataAttributionName;
    private final double searchLatitude;
    private final double searchLongitude;
    /**
     * Holds tracking URLs keyed by stats key, filled from the "stats" object of a response.
     */
    private final HashMap<String, String> statLinks;
    private final boolean metricSystem;
    private Consts.ErrorCode errorCode;
    private String scheme = "https";
    private String authority = "weather.example";
    private static final String path = "/v1/search_forecast";

    /**
     * The server scheme and authority come from a preference. If that string does not parse as a
     * URI with a scheme and an authority, the hard-coded defaults stay.
     */
    public DatabaseWeather(double searchLatitude, double searchLongitude, boolean metricSystem, Context ctx) {
        this.searchLatitude = searchLatitude;
        this.searchLongitude = searchLongitude;
        statLinks = new HashMap<>();
        this.metricSystem = metricSystem;
        errorCode = Consts.ErrorCode.OK;

        String serverString = PrefsUtils.getStringFromPreference(R.string.pref_Wheater_key,ctx,R.string.pref_Wheater_def);
        URI uri = null;
        try {
            uri = new URI(serverString);
        } catch (URISyntaxException e) {
            Consts.LogE(TAG,"URISyntaxException: "+e.getMessage());
        }
        if (uri != null && uri.getScheme() != null && uri.getAuthority() != null) {
            scheme = uri.getScheme();
            authority = uri.getAuthority();
        }
    }

    @Override
    public ArrayList<String> getDataAttributionName() {
        return (dataAttributionName == null) ? new ArrayList<String>() : dataAttributionName;
    }

    @Override
    public String[] getParam() {
        // Returns a single empty string, since this source has no adjustable parameters.
        return new String[]{""};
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
    public Database setParam(String... params) {
        // Ignores every argument; the search point and unit system are fixed at construction.
        return this;
    }

    @Override
    public void query() {
        if (mInterface == null) {
            Consts.LogE(TAG, "query interface not set!");
            errorCode = Consts.ErrorCode.InterfaceNotSet;
            return;
        }
        String qstring = getQuery();
        // A null result means getQuery already set URISyntaxException and informed the listener.
        if (qstring == null) {
            return;
        }
        // beginQuery is sent before the task starts, so completion cannot precede it.
        mInterface.beginQuery();
        CustomAsyncTaskV3 task = new CustomAsyncTaskV3(this);
        task.start(qstring);
        errorCode = Consts.ErrorCode.OK;
    }

    @Override
    public void sortDatabase() {
        return;
    }

    private String getQuery() {
        String uiLang = Locale.getDefault().getLanguage();
        // The server gets metric=1 for metric units and metric=0 otherwise.
        int metric = (metricSystem) ? 1 : 0;
        String params =
                "lat=" + searchLatitude +
                        "&lon=" + searchLongitude +
                        "&lang=" + uiLang +
                        "&metric=" + metric;
        String amii = AroundMeApplication.getInstance().getExtraParam();
        params += "&amii="+amii;
        URI uri = null;
        try {
            // With a null fragment no "#" is added; the constructor quotes illegal query
            // characters and toASCIIString escapes non-ASCII ones.
            uri = new URI(scheme, authority, path, params, null);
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
    public void onTaskCompleted(JSONObject json_result, Consts.ErrorCode ec) {
        if (mInterface == null) {
            Consts.LogE(TAG, "onTaskCompleted interface not set!");
            errorCode = Consts.ErrorCode.InterfaceNotSet;
            return;
        }

        // A null JSON means the fetch failed; the task's error code becomes the reported reason.
        if (json_result == null) {
            errorCode = ec;
            mInterface.databaseQueryError();
            return;
        }

        JSONObject stats = json_result.optJSONObject("stats");
        if (stats != null) {
            statLinks.put(VisualizationMode.LIST.getStatsKey(), stats.optString("statListUrl"));
            statLinks.put(VisualizationMode.MAP.getStatsKey(), stats.optString("statMapUrl"));
            statLinks.put("statRankUrl", stats.optString("statRankUrl"));
        }

        // A response without a "result" array still ends in databaseUpdated, with getDatabase
        // returning null.
        database = json_result.optJSONArray("result");

        // collect attribution1, attribution2, ... until the first missing one
        dataAttributionName = new ArrayList<>();
        // Collects attribution1, attribution2 and so on; keys 1, 2 and 4 yield only the first two.
        int cn = 1;
        //noinspection StringConcatenationInLoop
        while (json_result.has("attribution" + cn)) {
            dataAttributionName.add(json_result.optString("attribution" + cn));
            cn++;
        }

        mInterface.databaseUpdated();
    }

    @Override
    public String traceLink(VisualizationMode vm) {
        // Returns an empty string, never null, when no link is stored for the mode.
        String link = statLinks.get(vm.getStatsKey());
        if (link == null)
            link = "";
        return link;
    }

}

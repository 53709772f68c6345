/*
 * Fetches one item from a complete URL supplied by the caller and exposes it as a one-element
 * array, so it can be read like the list sources. query hands queryString unchanged to
 * CustomAsyncTaskV3, and onTaskCompleted wraps the reply's "result" object, gathers attribution
 * names and stat links, then notifies the listener. setParam replaces the URL for the next query.
 */
package com.prilevel.aroundme.database;

import com.prilevel.aroundme.CustomAsyncTaskV3;
import com.prilevel.aroundme.OnTaskCompleted;
import com.prilevel.consts.Consts;
import com.prilevel.consts.Consts.ErrorCode;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseDetails implements Database, OnTaskCompleted {
    private static final String TAG = "DatabaseDetails";
    private static final long serialVersionUID = 2111213511785983976L;
    /**
     * The full request URL; no host preference, position or paging is added to it.
     */
    private String queryString;
    private ArrayList<String> dataAttributionName;
    private final HashMap<String, String> statLinks;
    private transient DatabaseInterface mInterface;
    private ErrorCode errorCode;
    private transient JSONArray database;

    public DatabaseDetails(String query) {
        queryString=query;
        errorCode = ErrorCode.OK;
        statLinks = new HashMap();
    }

    /**
     * A null json marks a failed request, and errorCode then carries the cause the task reported.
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

        JSONObject result = json.optJSONObject("result");
        // A new array on every reply, so the previous item is dropped rather than kept alongside
        // the new one.
        database = new JSONArray();
        database.put(result);

        dataAttributionName = new ArrayList<>();
        int tmp = 1;
        // Stops at the first missing attributionN key: keys 1, 2 and 4 give two names.
        while (json.has("attribution" + tmp)) {
            dataAttributionName.add(json.optString("attribution" + tmp));
            tmp++;
        }
        JSONObject stats = json.optJSONObject("stats");
        // Stat links are stored only when the reply has a "stats" object; older entries otherwise
        // remain.
        if (stats!=null) {
            statLinks.put(VisualizationMode.LIST.getStatsKey(),stats.optString("statListUrl"));
            statLinks.put(VisualizationMode.MAP.getStatsKey(),stats.optString("statMapUrl"));
            statLinks.put("statRankUrl", stats.optString("statRankUrl"));
        }
        mInterface.databaseUpdated();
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
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public void setDatabaseListener(DatabaseInterface listener) {
        mInterface = listener;
    }

    @Override
    public boolean getHasMore() {
        // Always false; there is a single item, so no further pages.
        return false;
    }

    @Override
    public void sortDatabase() {}

    @Override
    public void query() {
        if(mInterface==null) {
            Consts.LogE(TAG,"query interface not set!");
            errorCode = ErrorCode.InterfaceNotSet;
            return;
        }

        String query=getQuery();
        // getQuery only returns queryString, so a null URL stops here without calling beginQuery.
        if(query==null) return;

        mInterface.beginQuery();
        new CustomAsyncTaskV3(this).start(query);
        errorCode = ErrorCode.OK;
    }

    private String getQuery() {
        return queryString;
    }

    @Override
    public Database setParam(String... param) {
        // Needs at least one argument; only the first is kept.
        queryString = param[0];
        return null;
    }

    @Override
    public String[] getParam() {
        return new String[]{queryString};
    }

    @Override
    public String traceLink(VisualizationMode type) {
        String s;
        s = statLinks.get(type.getStatsKey());
        // A mode with no stored link gives an empty string instead of null.
        return s == null ? "" : s;
    }

}

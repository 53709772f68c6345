/*
 * Contract for a paged, serializable data source. A listener is set, query() fetches
 * asynchronously, then results, the more-pages flag, attribution names and error code are read
 * back, and traceLink maps a visualization mode to a stats URL.
 */
package com.prilevel.aroundme.database;

import com.prilevel.consts.Consts;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;

public interface Database extends Serializable
{
    enum VisualizationMode
    {
        LIST("statListUrl"),
        MAP("statMapUrl");

        /**
         * Key under which this mode's stats link is stored and looked up by implementations.
         */
        private final String statsKey;

        VisualizationMode(String statsKey) {
            this.statsKey = statsKey;
        }

        public String getStatsKey()
        {
            return statsKey;
        }
    }

    ArrayList<String> getDataAttributionName();
    JSONArray getDatabase();
    boolean getHasMore();
    Consts.ErrorCode getErrorCode();
    void setDatabaseListener(DatabaseInterface mInterface);
    void query();
    Database setParam(String... param);
    String[] getParam();
    String traceLink(VisualizationMode mode);
    void sortDatabase();
}

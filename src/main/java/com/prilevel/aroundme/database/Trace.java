/*
 * Sends fire-and-forget GET requests to tracking URLs through the application's Volley request
 * queue, and only while Consts.tracePref is on. traceRank turns a sorted result list into one
 * rank-report URL and sends it the same way. The analytics methods only log whether tracing is
 * enabled.
 */
package com.prilevel.aroundme.database;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.prilevel.aroundme.AroundMeApplication;
import com.prilevel.consts.Consts;

import java.net.URI;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Do the trace
 */
public class Trace {
    private static final String TAG = "Trace";

    public static void traceLink(String link) {
        // Null and empty links are skipped before any request is made.
        if ((link != null) && ("".compareTo(link) != 0))
            trace(link);
    }

    public static void traceLink(URI link) {
        if (link != null)
            trace(link.toASCIIString());
    }

    /**
     * Does nothing when the base URL or the list is null or empty, or when no entry carries both
     * ids.
     */
    public static void traceRank(ArrayList<JSONObject> results, String baseUrl) {
        if(baseUrl == null || baseUrl.length() == 0 || results == null || results.isEmpty()) return;
        ArrayList<Integer> positions = new ArrayList<>();
        ArrayList<String> vendorIds = new ArrayList<>();
        for (int i = 0; i< results.size(); i++) {
            JSONObject obj = results.get(i);
            // optString gives an empty string for a missing key, so entries lacking vendorId or
            // incRank are skipped.
            String vendorId = obj.optString("vendorId");
            String incRank = obj.optString("incRank");
            if (vendorId.length() != 0 && incRank.length() != 0) {
                // Positions are 1-based places in the sorted list: if only the first and third of
                // three entries qualify, with ids a and c, the link ends "&rank=1,3&ids=a,c".
                positions.add(i+1);
                vendorIds.add(vendorId);
            }
        }
        if (vendorIds.isEmpty()) {
            return;
        }

        final String joinedIds = TextUtils.join(",", vendorIds);
        final String joinedPositions = TextUtils.join(",", positions);

        // The parameters are joined with "&", so baseUrl is expected to carry a query string
        // already.
        String link = baseUrl + "&rank=" + joinedPositions + "&ids=" + joinedIds;
        traceLink(link);
    }

    private static void trace(String link) {
        // The preference is read on each call, so switching it off stops later traces.
        if (!Consts.tracePref) {
            Consts.LogV(TAG, "Trace pref is set to false");
            return;
        }

        if ((link == null) || ("".compareTo(link) == 0))
            return;

        Consts.LogV(TAG, "Trace: " + link);

        // The request is queued on the shared application queue, and the answer is only logged; a
        // failure does not reach the caller.
        RequestQueue queue = AroundMeApplication.getInstance().getRequestQueue();
        // request a string response from the provided URL
        StringRequest stringRequest = new StringRequest(Request.Method.GET, link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Consts.LogV(TAG, ("Trace success: " + response));
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Consts.LogV(TAG, "Trace fail: " + error);
            }
        });
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Only logs whether tracing is on; the activity is not used.
     */
    public static void sendAnalyticsActivityStart(Activity ac) {
        if(Consts.tracePref) {
            Consts.LogV(TAG, "Send Analytics Activity Start");
        }
        else{
            Consts.LogV(TAG, "Trace pref is set to false");
        }
    }

    public static void sendAnalyticsActivityStop(Activity ac){
        if(Consts.tracePref) {
            Consts.LogV(TAG, "Send Analytics Activity Stop");
        }
        else{
            Consts.LogV(TAG, "Trace pref is set to false");
        }
    }

    /**
     * Only logs whether tracing is on; none of the event arguments is used.
     */
    public static void sendAnalyticsEvent(Context appContext, String category, String action, String label, Long value){
        if(Consts.tracePref) {
            Consts.LogV(TAG, "Send Analytics Event");
        }
        else{
            Consts.LogV(TAG, "Trace pref is set to false");
        }
    }
}

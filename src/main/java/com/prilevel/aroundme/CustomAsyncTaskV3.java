/*
 * Fetches a JSON reply from the server with Volley and passes it, or an error code, to an
 * OnTaskCompleted listener. start sends one GET request. If that reply has status 200 and a
 * resultUrl object, downloadVolleyV2 polls the second URL, calling itself again after a delay
 * until status 200 arrives, an error occurs or the overall timeout passes. Every request carries
 * requestTag, so cancel can remove all of them from the shared application queue, and the
 * cancelled flag stops later adds and pending polls. Every outcome goes through deliverResult.
 */
package com.prilevel.aroundme;

import android.os.Handler;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.prilevel.consts.Consts;

import java.util.UUID;

import org.json.JSONObject;

//QUESTA è LA CLASSE CHE SI OCCUPA DI GESTIRE I MESSAGGI JSON DA E VERSO IL SERVER

public class CustomAsyncTaskV3 {
    /**
     * Volley tag shared by the first request and every polling request, so one cancelAll call
     * reaches all of them; it defaults to a random UUID, so separate tasks do not cancel each
     * other.
     */
    private final String requestTag;
    private final OnTaskCompleted listener;
    /**
     * Set only by cancel and never cleared; it is checked before each add to the queue and before
     * each delayed poll.
     */
    private boolean cancelled;
    private static final String TAG = "CustomAsyncTaskV3";

    private static final int COUNTRY_NOT_SUPPORTED_STATUSCODE = 423;

    public CustomAsyncTaskV3(OnTaskCompleted listener) {
        this(listener, UUID.randomUUID().toString());
    }

    public CustomAsyncTaskV3(OnTaskCompleted listener, String requestTag) {
        this.listener = listener;
        this.requestTag = requestTag;
        cancelled = false;
    }

    /**
     * The flag is set before cancelAll so that a poll already waiting in a Handler does not
     * enqueue a new request that cancelAll would not reach.
     */
    public void cancel() {
        cancelled = true;
        AroundMeApplication.getInstance().getRequestQueue().cancelAll(requestTag);
    }

    public void start(String uri) {
        Consts.LogV(TAG, "url: " + uri);

        final RequestQueue queue = AroundMeApplication.getInstance().getRequestQueue();


        JsonObjectUTF8Request jsObjRequest = new JsonObjectUTF8Request(Request.Method.GET, uri, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Consts.LogV(TAG, "Response: " + response);

                // The status comes from "status", else from "responseStatus", else it is taken as
                // 400; for example, {"responseStatus":200} gives 200, while a reply with neither
                // key is reported as ServerError.
                final int status = response.has("status") ? response.optInt("status") : response.has("responseStatus") ? response.optInt("responseStatus") : 400;
                if (status != 200) {
                    deliverResult(null, Consts.ErrorCode.ServerError);
                }
                else {
                    // A resultUrl object means the data must be polled at resultUrl.url; without
                    // it, the reply itself is delivered only when it holds "result" or
                    // "responseData", and otherwise no callback is made.
                    final JSONObject resultUrl = response.optJSONObject("resultUrl");
                    if (resultUrl!=null)
                    {
                        final String urlV2 = resultUrl.optString("url");
                        // A missing url comes back from optString as an empty string and is
                        // reported as URISyntaxException instead of being polled.
                        if ("".compareTo(urlV2) == 0 ) {
                            deliverResult(null, Consts.ErrorCode.URISyntaxException);
                        } else {
                            // Seconds from the server become milliseconds: timetocall 1.5 gives
                            // 1500 ms between polls, and a missing timeout gives 10000 ms.
                            final long delayToCall = Math.round(resultUrl.optDouble("timetocall", 1.0) * 1000);
                            // Clamp the timeout to the int range
                            long tmpTimeoutMs = Math.round(resultUrl.optDouble("timeout", 10.0) * 1000);
                            final int timeoutMs = tmpTimeoutMs > Integer.MAX_VALUE ? Integer.MAX_VALUE :
                                    tmpTimeoutMs < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) tmpTimeoutMs;
                            // Taken once and passed unchanged to every poll, so timeoutMs limits
                            // the whole polling run, not each attempt.
                            final long startTime = System.currentTimeMillis();
                            downloadVolleyV2(urlV2, delayToCall, timeoutMs, startTime);
                        }
                    } else if ( response.has("result") || response.has("responseData")) {
                        deliverResult(response, Consts.ErrorCode.OK);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error == null) {
                    deliverResult(null, Consts.ErrorCode.UndefinedError);
                    return;
                }

                Consts.LogV(TAG, "Error: " + error);
                // Status 423 is checked before the error class. NoConnectionError must be tested
                // before NetworkError, because in Volley it is a subclass of NetworkError and
                // would otherwise be reported as ServerError.
                if (error.networkResponse != null && error.networkResponse.statusCode == COUNTRY_NOT_SUPPORTED_STATUSCODE){
                    deliverResult(null, Consts.ErrorCode.CountryNotSupportedError);
                }else if(error instanceof NoConnectionError){
                    deliverResult(null, Consts.ErrorCode.NoInternetConnection);

                }else if(error instanceof NetworkError){
                    deliverResult(null, Consts.ErrorCode.ServerError);
                }else if(error instanceof ParseError){
                    deliverResult(null, Consts.ErrorCode.ParseError);
                }else if(error instanceof TimeoutError){
                    deliverResult(null, Consts.ErrorCode.TimeOutError);
                } else if (error instanceof ServerError) {
                    deliverResult(null, Consts.ErrorCode.ServerError);
                }else if(error instanceof CountryNotSupportedError){
                    deliverResult(null,Consts.ErrorCode.CountryNotSupportedError );
                }else{
                    deliverResult(null, Consts.ErrorCode.UndefinedError);
                }
            }
        });
        jsObjRequest.setTag(requestTag);

        // 22000 ms per attempt with one retry, for this first request only; polling requests use
        // the timeout given by the server instead.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(22000, 1, 1.0f));
        // Add the request to the RequestQueue.
        if (!cancelled) {
            queue.add(jsObjRequest);
        }
    }

    /**
     * Polls urlV2 until it answers with status 200: each other reply schedules another call after
     * delayToCall ms, and any Volley error ends the run with a mapped code. Example: a timeout of
     * 10000 ms and a timetocall of 1000 ms allow about ten polls before the elapsed-time check
     * delivers TimeOutError.
     */
    private void downloadVolleyV2(final String urlV2, final long delayToCall, final int timeoutMs, final long startTime) {

        // Does not even call if timeout must be occurred first time
        if ((System.currentTimeMillis() - startTime) > timeoutMs) {
            Consts.LogV(TAG, "Timeout");
            deliverResult(null, Consts.ErrorCode.TimeOutError);
            return;
        }

        Consts.LogV(TAG, "downloadVolleyV2");
        JsonObjectUTF8Request jsonObjectRequest;
        jsonObjectRequest = new JsonObjectUTF8Request(Request.Method.GET, urlV2, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Consts.LogV(TAG, "Retry V2:" + response);
                        // Uses the same status fallback as start, but here a missing status counts
                        // as 400 and leads to another poll instead of an error.
                        final int status = response.has("status") ? response.optInt("status") : response.has("responseStatus") ? response.optInt("responseStatus") : 400;
                        if (status == 200) {
                            Consts.LogV(TAG, "Response V2: " + response);
                            deliverResult(response,Consts.ErrorCode.OK);
                        } else {
                            // The Handler is bound to the looper of the thread that delivers this
                            // response; the cancelled check inside the Runnable drops a poll that
                            // was scheduled before cancel was called.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!cancelled)
                                        downloadVolleyV2(urlV2, delayToCall, timeoutMs, startTime);
                                }
                            }, delayToCall);

                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error == null) {
                            deliverResult(null,Consts.ErrorCode.UndefinedError);
                            return;
                        }

                        Consts.LogV(TAG, "Error: " + error);
                        if (error.networkResponse != null && error.networkResponse.statusCode == COUNTRY_NOT_SUPPORTED_STATUSCODE){
                            deliverResult(null,Consts.ErrorCode.CountryNotSupportedError);
                        }
                   else if (error instanceof NoConnectionError) {
                            deliverResult(null,Consts.ErrorCode.NoInternetConnection);
                        } else if (error instanceof NetworkError) {
                            deliverResult(null,Consts.ErrorCode.ServerError);
                        } else if(error instanceof ParseError){
                            deliverResult(null,Consts.ErrorCode.ParseError);
                        } else if(error instanceof TimeoutError) {
                       deliverResult(null,Consts.ErrorCode.TimeOutError);
                   }
                        else if (error instanceof ServerError) {
                            deliverResult(null,Consts.ErrorCode.ServerError);
                        } else if(error instanceof CountryNotSupportedError){
                            deliverResult(null,Consts.ErrorCode.CountryNotSupportedError);
                        } else {
                            deliverResult(null,Consts.ErrorCode.UndefinedError);
                        }
                    }
                }      );

        jsonObjectRequest.setTag(requestTag);
        // The server timeout is also the Volley timeout of each poll, so one slow poll can use up
        // the whole budget.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 1, 1.0f));
        // Add the request to the RequestQueue.
        if (!cancelled) {
            AroundMeApplication.getInstance().getRequestQueue().add(jsonObjectRequest);
        }

    }

    /**
     * A null listener drops the result. A JSON object holding an "error" key is passed on as null
     * while its code is kept, so an OK code can arrive with no data.
     */
    private void deliverResult(JSONObject jsonObject, Consts.ErrorCode errorCode) {
        Consts.LogV(TAG, "deliverResult: " + jsonObject);
        if (listener == null) {
            return;
        }

        if (jsonObject != null && jsonObject.has("error")) {
            listener.onTaskCompleted(null, errorCode);
            return;
        }

        listener.onTaskCompleted(jsonObject, errorCode);
    }


}

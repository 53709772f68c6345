/*
 * A Volley JSON request that is never cached and maps status 423 to CountryNotSupportedError. Any
 * other response body is decoded as UTF-8, whatever charset the response declares, and parsed as a
 * JSONObject.
 */
package com.prilevel.aroundme;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectUTF8Request extends JsonObjectRequest {
	
	private static final int COUNTRY_NOT_SUPPORTED_STATUSCODE = 423;

	public JsonObjectUTF8Request(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);

		// Disable cache for every requests
		setShouldCache(false);
	}

	/**
	 * Returns a Response that delivers the body parsed as UTF-8.
	 */
	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		//Inspect the status code manually
		if (response.statusCode == COUNTRY_NOT_SUPPORTED_STATUSCODE) {
			return Response.error(new CountryNotSupportedError());
		}
		
		try {
			String jsonString = new String(response.data, "UTF-8");
			// A body that isn't valid JSON, such as an empty one, becomes a ParseError for the
			// error listener.
			return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}
}

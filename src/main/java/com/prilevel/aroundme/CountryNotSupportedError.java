package com.prilevel.aroundme;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * A specialized Volley error for an unsupported country
 *
 */
public class CountryNotSupportedError extends VolleyError {

    /**
     * The server response is kept so handlers can still read its status.
     */
    public CountryNotSupportedError(final NetworkResponse response) {
        super(response);
    }

    public CountryNotSupportedError() {
        super();
    }

}

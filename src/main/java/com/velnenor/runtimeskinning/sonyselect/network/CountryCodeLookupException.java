package com.velnenor.runtimeskinning.sonyselect.network;

import com.android.volley.VolleyError;

/**
 * This is thrown when looking up the country code fails.
 */
class CountryCodeLookupException extends VolleyError {

    /**
     * Extends VolleyError so it can be delivered through Volley error listeners.
     */
    public CountryCodeLookupException(String exceptionMessage) {
        super(exceptionMessage);
    }
}

package com.velnenor.runtimeskinning.sonyselect.network;

import android.content.Context;

/**
 * Implementations report the result through Listener.onCountryCodeLookup. GeoLocationTask must be
 * called on the main thread and calls back on it.
 */
public interface GeoLocator {

    /**
     * Async lookup country code using the device location
     *
     * @param listener listener to be notified about country code lookup
     */
    void lookupCountryCode(Context context, Listener listener);

    interface Listener {
        /**
         * Called when lookup country code has returned.
         */
        void onCountryCodeLookup(String countryCode);
    }

}

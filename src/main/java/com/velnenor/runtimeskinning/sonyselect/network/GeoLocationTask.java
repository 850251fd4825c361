/*
 * Looks up a country code off the main thread. lookupCountryCode checks that it runs on the main
 * thread, stores the listener and starts the task, and onPostExecute hands the result to that
 * listener back on the main thread. doInBackground calls getCountyCode, which reverse-geocodes the
 * last known fix of each location provider and keeps the code from the newest fix that yields one.
 * If no code is found, the default locale's country is used instead. An AsyncTask can only be
 * executed once, so each lookup needs a new instance.
 */
package com.velnenor.runtimeskinning.sonyselect.network;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Asynchronously finds a country code using a GeoCoder and the device location.
 */
class GeoLocationTask extends AsyncTask<Context, Void, String> implements GeoLocator {

    private static final int MAX_RESULTS = 1;

    private Listener mListener;

    @Override
    protected String doInBackground(Context... params) {
        return getCountyCode(params[0]);
    }

    @Override
    public void lookupCountryCode(Context context, Listener listener) {
        // The task has to be started from the main thread, so a call from any other thread fails
        // at once.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("LookupCountryCode must be called from the main thread!");
        }
        mListener = listener;
        // The shared pool lets this lookup run alongside other tasks instead of queuing behind
        // them.
        executeOnExecutor(THREAD_POOL_EXECUTOR, context);

    }

    @Override
    protected void onPostExecute(String countryCode) {
        // mListener is always set before execution starts, so it is never null here.
        mListener.onCountryCodeLookup(countryCode);
    }

    /**
     * Gets the ISO country code for the latest known location.
     *
     * @param context a Context to access resources
     *
     * @return The ISO country code for the latest known location.
     */
    public static final String getCountyCode(Context context) {
        String ret = null;

        LocationManager lm =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Geocoder gcd = new Geocoder(context);

        if (lm != null && Geocoder.isPresent()) {
            List<String> l = lm.getAllProviders();
            Location loc;
            // fixTime only advances when a fix yields a code. Example: fixes at 100 giving "SE"
            // and at 200 with no address leave ret as "SE" and fixTime at 100, and a later fix at
            // 50 is skipped.
            long fixTime = 0L;
            for (String p : l) {
                loc = lm.getLastKnownLocation(p);
                if (loc != null && loc.getTime() > fixTime) {
                    try {
                        // This is a blocking lookup that may use the network. On IOException the
                        // provider is passed over.
                        List<Address> addresses = gcd.getFromLocation(
                                loc.getLatitude(), loc.getLongitude(), MAX_RESULTS);
                        if (addresses != null && !addresses.isEmpty()) {
                            String c = addresses.get(0).getCountryCode();
                            if (!TextUtils.isEmpty(c)) {
                                ret = c;
                                fixTime = loc.getTime();
                            }
                        }
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        // This value can itself be empty when the locale has no country.
        if (TextUtils.isEmpty(ret)) {
            ret = Locale.getDefault().getCountry();
        }

        return ret;
    }

}

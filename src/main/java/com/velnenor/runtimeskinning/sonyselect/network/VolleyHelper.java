/*
 * Sends HTTP requests through one shared Volley queue backed by a disk cache and an in-memory
 * bitmap cache, adding fixed headers and, when asked, device query parameters to each URL.
 * queueRequest either queues a request at once or parks it in a pending list while a single
 * country-code lookup runs. It parks when no mobile country code is usable and no country code
 * younger than an hour is cached. The lookup's listener then re-queues every parked request with a
 * cc parameter, or fails each one. The same header map is handed to every request, and every
 * queued request is tagged with the helper so cancelAll can drop queued and parked ones together.
 */
package com.velnenor.runtimeskinning.sonyselect.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.velnenor.runtimeskinning.core.R;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Helper class for network requests.
 */
public class VolleyHelper {
    private static final String QUERY_PARAMETER_ANDROIDBUILDTYPE = "androidbuildtype";
    private static final String QUERY_PARAMETER_MODEL = "model";
    private static final String QUERY_PARAMETER_MOBILE_COUNTRY_CODE = "mcc";
    private static final String QUERY_PARAMETER_MOBILE_NETWORK_CODE = "mnc";
    private static final String QUERY_PARAMETER_COUNTRY_CODE = "cc";
    private static final String QUERY_PARAMETER_CLIENT = "client";

    /**
     * Created lazily by getInstance and replaced wholesale by initialize; both are synchronized on
     * the class.
     */
    private static VolleyHelper sInstance;

    private final RequestQueue mRequestQueue;

    private final ImageLoader mImageLoader;

    private final String mUserAgent;

    private final Map<String, String> mHeaders;

    /**
     * Requests parked until a country-code lookup answers, in arrival order; an empty list means
     * the next request that needs a lookup starts a new one.
     */
    private final List<TypedRequest<?>> mPendingRequest;

    private final int mRequestTimeoutMillis;

    private final int mRequestRetryCount;

    /**
     * When true, the configuration's mcc and mnc are ignored, so requests fall back to the cached
     * or looked-up country code.
     */
    private boolean mForceCountryCodeLookup;

    private String mCountryCode;

    /**
     * elapsedRealtime of the last successful lookup; with the one-hour limit, a code cached at
     * 10,000,000 ms is reused until 13,600,000 ms, when the next request triggers a new lookup.
     */
    private long mCountryCodeCachedAt;

    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour.
     */
    private static final long MAX_COUNTRY_CODE_CACHE_AGE_MILLIS = 60L * 60 * 1000;

    public static synchronized VolleyHelper getInstance(Context context) {
        if (sInstance == null) {
            // The default instance uses a real HTTP stack and keeps the disk cache.
            sInstance = new VolleyHelper(context, new HurlStack(), false);
        }
        return sInstance;
    }

    /**
     * Replaces the VolleyHelper singleton with one using the given stack, optionally clearing
     * the disk cache.
     */
    static synchronized void initialize(Context context, HttpStack stack, boolean isTestBuild) {
        sInstance = new VolleyHelper(context, stack, isTestBuild);
    }

    private VolleyHelper(Context context,
            HttpStack stack, boolean isTestBuild) {
        File cacheDir = new File(context.getCacheDir(), "selectCache");
        Resources res = context.getResources();
        // The resource integers are megabytes and seconds: a size of 10 becomes 10,485,760 bytes
        // and a TTL of 30 becomes 30,000 ms.
        Cache cache = new ExtendedImageDiskCache(cacheDir,
                res.getInteger(R.integer.sony_select_disk_cache) * 1024 * 1024,
                res.getInteger(R.integer.sony_select_image_ttl) * 1000);

        // Test builds start from an empty disk cache.
        if (isTestBuild) {
            cache.clear();
        }
        Network network = new BasicNetwork(stack);
        mRequestQueue = new RequestQueue(cache, network);
        // start() launches the queue's dispatcher threads; without it, added requests would never
        // run.
        mRequestQueue.start();
        mImageLoader = new ImageLoader(mRequestQueue, new MemoryBitmapCache());

        mHeaders = new HashMap<String, String>();
        String versionName;
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package info can't be read, the user agent carries "?" as its
            // version.
            versionName = "?";
        }
        // The user agent is sent both as a header and, for parameter-appending requests, as the
        // client query parameter.
        mUserAgent = context.getString(R.string.sony_select_user_agent, versionName);
        mHeaders.put("User-Agent", mUserAgent);
        String accept = "application/vnd.sonymobile.select+app+json";
        mHeaders.put("Accept", accept);
        String apiKey = context.getString(R.string.sony_select_api_key);
        mHeaders.put("Api-Key", apiKey);
        mHeaders.put("Accept-Charset", "utf-8");
        mPendingRequest = new LinkedList<TypedRequest<?>>();
        mRequestTimeoutMillis = res.getInteger(R.integer.sony_select_request_timemout_millis);
        mRequestRetryCount = res.getInteger(R.integer.sony_select_request_retry_count);
    }

    /**
     * The tag is what cancelAll(this) matches, so a request is only cancellable if it goes through
     * here.
     */
    private void addToQueue(Request<?> readerRequest) {
        readerRequest.setTag(this);
        mRequestQueue.add(readerRequest);
    }

    public void cancelAll() {
        mRequestQueue.cancelAll(this);
        // Parked requests were never added to the queue, so they are dropped separately; a lookup
        // already in flight still calls back, but then finds nothing to re-queue or fail, though a
        // successful one still caches the code.
        mPendingRequest.clear();
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public <T> void queueRequest(final Context context, final RetryableRequest<T> request) {
        // The try count rises on every call, before any URL work.
        request.setNumberOfTries(request.getNumberOfTries() + 1);
        // Accept-Language is rewritten in the shared header map on each call, so it holds the
        // locale of the latest caller.
        mHeaders.put("Accept-Language", context.getResources()
                .getConfiguration().locale.toString());
        String url;
        boolean doCountryCodeLookup = false;
        if (request.shouldAppendParameters()) {
            Uri uri = Uri.parse(request.getUrl());
            Uri.Builder builder = uri.buildUpon();
            // Client, model and build type are always appended; then exactly one of mcc/mnc, cc,
            // or nothing (while a lookup is pending) follows.
            builder.appendQueryParameter(QUERY_PARAMETER_CLIENT, mUserAgent)
                    .appendQueryParameter(QUERY_PARAMETER_MODEL, Build.MODEL)
                    .appendQueryParameter(QUERY_PARAMETER_ANDROIDBUILDTYPE, Build.TYPE);
            Configuration conf = context.getResources().getConfiguration();
            // Order of preference: a non-zero configuration mcc unless forced, then a lookup when
            // the cached code is empty or an hour old, otherwise the cached code. Example: mcc 0
            // and a code cached 30 minutes ago appends cc directly.
            if (conf.mcc != 0 && !mForceCountryCodeLookup) {
                builder.appendQueryParameter(QUERY_PARAMETER_MOBILE_COUNTRY_CODE,
                        Integer.toString(conf.mcc))
                        .appendQueryParameter(QUERY_PARAMETER_MOBILE_NETWORK_CODE,
                                Integer.toString(conf.mnc));
            } else if (TextUtils.isEmpty(mCountryCode)
                    || (SystemClock.elapsedRealtime()
                    >= mCountryCodeCachedAt + MAX_COUNTRY_CODE_CACHE_AGE_MILLIS)) {
                doCountryCodeLookup = true;
            } else {
                builder.appendQueryParameter(QUERY_PARAMETER_COUNTRY_CODE, mCountryCode);
            }
            url = builder.build().toString();
        } else {
            // Without appended parameters the URL is used as is, and no lookup is ever triggered.
            url = request.getUrl();
        }
        // When a lookup is pending, this URL lacks cc; it is added later by cloning the parked
        // request.
        TypedRequest<T> readerRequest = new TypedRequest<T>(mHeaders, url,
                request.getListener(), request.getErrorListener(),
                new DefaultRetryPolicy(mRequestTimeoutMillis, mRequestRetryCount,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        if (doCountryCodeLookup) {
            // Only the first pending request issues a lookup; later ones wait for its result.
            final boolean lookupToBeIssued = mPendingRequest.isEmpty();
            GeoLocator.Listener listener = null;
            // With three requests arriving during one lookup, only the first sees an empty list
            // and creates the listener; the other two just join the list.
            if (lookupToBeIssued) {
                listener = new GeoLocator.Listener() {
                    @Override
                    public void onCountryCodeLookup(String countryCode) {
                        // An empty result reports an error to every parked request.
                        if (TextUtils.isEmpty(countryCode)) {
                            // Delivering an error calls the request's error listener, which may
                            // queue new requests; copying and clearing first makes those start a
                            // fresh lookup instead of joining this loop.
                            List<TypedRequest<?>> parked =
                                    new LinkedList<TypedRequest<?>>(mPendingRequest);
                            mPendingRequest.clear();
                            for (TypedRequest<?> parkedRequest : parked) {
                                parkedRequest.deliverError(new CountryCodeLookupException(
                                        "Could not lookup country code."));
                            }
                        } else {
                            // Caching the code and its time lets later requests append cc directly
                            // for the next hour.
                            mCountryCode = countryCode;
                            mCountryCodeCachedAt = SystemClock.elapsedRealtime();
                            Map<String, String> parameters = new HashMap<String, String>(1);
                            parameters.put(QUERY_PARAMETER_COUNTRY_CODE, countryCode);
                            // Draining from the head re-queues parked requests in arrival order,
                            // each as a clone carrying the cc parameter.
                            while (!mPendingRequest.isEmpty()) {
                                TypedRequest<?> pendingRequest = mPendingRequest.remove(0);
                                addToQueue(pendingRequest.cloneWithAndAppendParameters(parameters));
                            }
                        }
                    }
                };
            }
            // Parking before starting the lookup means a listener that calls back immediately
            // still finds this request in the list.
            mPendingRequest.add(readerRequest);
            if (lookupToBeIssued) {
                GeoLocatorFactory.getInstance().getGeoLocator()
                        .lookupCountryCode(context, listener);
            }
        } else {
            addToQueue(readerRequest);
        }
    }

    /**
     * Clearing the cached code makes the next request without a usable mcc look up again; with
     * force true, the configuration mcc is bypassed until this is called with false.
     */
    void forceCountryCodeLookup(boolean force) {
        mCountryCode = null;
        mForceCountryCodeLookup = force;
    }
}

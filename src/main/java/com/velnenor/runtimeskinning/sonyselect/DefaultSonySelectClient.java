/*
 * Loads theme categories from a web service by following a chain of linked JSON responses: the
 * root, then the channels, then the themes channel's lists, then each list's items. The result is
 * cached for ten minutes and posted to the registered listeners on the main thread. The first
 * startLoading call registers a connectivity receiver and starts the chain, and later callers wait
 * on that same load. Delivering either a result or an error notifies every listener, clears them
 * and unregisters the receiver. Failed requests go to an error listener that schedules a retry,
 * parks the request until connectivity returns, or turns the failure into an exception type for
 * the listeners.
 */
package com.velnenor.runtimeskinning.sonyselect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.velnenor.runtimeskinning.common.util.UriUtil;
import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.sonyselect.model.ChannelList;
import com.velnenor.runtimeskinning.sonyselect.model.ChannelListsResponse;
import com.velnenor.runtimeskinning.sonyselect.model.ChannelsResponse;
import com.velnenor.runtimeskinning.sonyselect.model.ErrorResponse;
import com.velnenor.runtimeskinning.sonyselect.model.Link;
import com.velnenor.runtimeskinning.sonyselect.model.Links;
import com.velnenor.runtimeskinning.sonyselect.model.ListResponse;
import com.velnenor.runtimeskinning.sonyselect.model.RootResponse;
import com.velnenor.runtimeskinning.sonyselect.model.ThemeItem;
import com.velnenor.runtimeskinning.sonyselect.network.HttpUtil;
import com.velnenor.runtimeskinning.sonyselect.network.ProtocolException;
import com.velnenor.runtimeskinning.sonyselect.network.RetryableRequest;
import com.velnenor.runtimeskinning.sonyselect.network.RetryingErrorListener;
import com.velnenor.runtimeskinning.sonyselect.network.TypedListener;
import com.velnenor.runtimeskinning.sonyselect.network.VolleyHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Default implementation for the SonySelectClient.
 * This class handles all networking to the webservice. It also handles retries of requests which
 * have failed due to connection issues or temporary server errors.
 */
public class DefaultSonySelectClient implements SonySelectClient {

    /**
     * Base delay in milliseconds before a request is handed to the network state receiver. It is
     * multiplied by the failure count of that request's error listener, so the third failure waits
     * 300 ms.
     */
    private static final int NETWORK_UNAVAILABLE_STANDOFF = 100;

    /**
     * Milliseconds to hold received data in memory.
     */
    private static final long MAX_CACHE_AGE_MILLIS = 10 * 60 * 1000;

    /**
     * Count of list-item requests still awaited in the current round. It is set in
     * onChannelsListsReceived and decremented by each list response, and reaching zero triggers
     * assembly of the result.
     */
    private final AtomicInteger mOutstandingRequests = new AtomicInteger();

    /**
     * IDs start at 1 because incrementAndGet is used, and they are handed back to callers for
     * cancelLoading.
     */
    private final AtomicInteger mIdGenerator = new AtomicInteger();

    /**
     * Listeners by ID. This map is also the lock for registration, delivery and retries, and the
     * connectivity receiver is registered while it holds entries.
     */
    private final SparseArray<LoaderListener> mListeners;

    private final Context mContext;

    private final int mNumberOfCategories;

    private final NetworkStateReceiver mNetworkState;

    /**
     * Bound to the main looper, so result and error delivery and delayed retries all run on the
     * main thread.
     */
    private final Handler mHandler;

    /**
     * Insertion-ordered map from list URL to category, so the result keeps the server's list
     * order. A null value marks a list whose items have not arrived yet.
     */
    private LinkedHashMap<String, ThemeCategory> mThemeCategories;

    private SonySelectResult mCachedResult;

    /**
     * Taken from elapsedRealtime, which keeps counting when the wall clock is changed, so the
     * cache age is not disturbed by clock adjustments.
     */
    private long mCachedAtRealtime;

    /**
     * Creates a client.
     *
     * @param context   Context used for resources and networking
     * @param listLimit How many theme categories to maximally get
     */
    public DefaultSonySelectClient(Context context, int listLimit) {
        // Requires a context and a limit of at least one category.
        if (context == null || listLimit < 1) {
            throw new IllegalArgumentException();
        }
        mContext = context;
        mNumberOfCategories = listLimit;

        mHandler = new Handler(Looper.getMainLooper());
        mListeners = new SparseArray<LoaderListener>();
        mNetworkState = new NetworkStateReceiver();
        // When this resource is empty, startLoading fails at once with
        // PermanentlyUnavailableException.
        mRootUrl = mContext.getString(R.string.sony_select_root_url);
        // How many times a request may be resent directly while the network looks available before
        // it is parked until the next connectivity broadcast.
        mDirectNetworkConnectivityTries = mContext.getResources().getInteger(
                R.integer.sony_select_direct_connectivity_retry_count);
    }

    private final int mDirectNetworkConnectivityTries;

    @Override
    public int startLoading(LoaderListener listener) {
        int id = mIdGenerator.incrementAndGet();
        final boolean start;
        synchronized (mListeners) {
            // Only the first listener starts a load. Listeners added while a load is running are
            // notified when that load is delivered.
            start = mListeners.size() == 0;
            mListeners.put(id, listener);
            if (start) {

                // The receiver is registered together with the first listener, so requests parked
                // during an outage are resumed on the next connectivity change.
                mContext.registerReceiver(mNetworkState,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
        // A cached result is served while it is younger than ten minutes. For example, if it was
        // cached at an elapsed time of 1,000,000 ms, it is used until 1,600,000 ms.
        if (mCachedResult != null
                && SystemClock.elapsedRealtime() < mCachedAtRealtime + MAX_CACHE_AGE_MILLIS) {
            deliverResults();
        } else if (start) {
            if (TextUtils.isEmpty(mRootUrl)) {
                deliverErrors(new PermanentlyUnavailableException());
            } else {
                @SuppressWarnings("rawtypes")
                final TypedListener rootListener =
                        new TypedListener<RootResponse>(RootResponse.class) {
                            @Override
                            public void onResponse(RootResponse response) {
                                onRootRecieved(response);
                            }
                        };
                // The root request is sent with appendParameters set to true.
                sendRequest(mRootUrl, rootListener, true);
            }
        }
        return id;
    }

    @Override
    public void cancelLoading(int id) {
        synchronized (mListeners) {
            // The size is checked before removal so the receiver is unregistered only when the
            // last listener leaves. Calling cancel again on an empty map then does not unregister
            // a receiver that is no longer registered, which Android rejects with an exception.
            final boolean doCancel = mListeners.size() > 0;
            mListeners.remove(id);
            if (doCancel && mListeners.size() == 0) {
                // Cancels the queued requests through the shared helper and drops any parked
                // requests, because nobody is waiting for them any more.
                VolleyHelper.getInstance(mContext).cancelAll();
                mContext.unregisterReceiver(mNetworkState);
                mNetworkState.clearRequests();
            }
        }
    }

    @Override
    public ImageLoader getImageLoader() {
        return VolleyHelper.getInstance(mContext).getImageLoader();
    }

    private String mRootUrl;

    /**
     * Replaces the root URL and drops the cached result.
     */
    void setRootUrl(String rootUrl) {
        // Clearing the cache forces the next startLoading to run the full request chain, whatever
        // the cache age is.
        mCachedResult = null; // Make sure we get it again
        mRootUrl = rootUrl;
    }

    /**
     * Follows the channels link of the root response.
     */
    protected void onRootRecieved(RootResponse rootResponse) {
        @SuppressWarnings("rawtypes")
        final TypedListener channelsListener = new TypedListener<ChannelsResponse>(
                ChannelsResponse.class) {
            @Override
            public void onResponse(ChannelsResponse response) {
                DefaultSonySelectClient.this.onChannelsReceived(response);
            }
        };
        // A missing channels link ends the chain with a ProtocolException, which onError turns
        // into a BaseException.
        final String url = Links.findUrl(rootResponse.getLinks(), Links.Relation.CHANNELS);
        if (TextUtils.isEmpty(url)) {
            onError(new ProtocolException("Themes rel link not found"));
        } else {
            sendRequest(url, channelsListener);
        }
    }

    /**
     * Follows the link to the themes channel.
     */
    protected void onChannelsReceived(ChannelsResponse channelsResponse) {
        @SuppressWarnings("rawtypes")
        final TypedListener channelListsListener = new TypedListener<ChannelListsResponse>(
                ChannelListsResponse.class) {
            @Override
            public void onResponse(ChannelListsResponse response) {
                DefaultSonySelectClient.this.onChannelsListsReceived(response);
            }
        };
        // Picks the link with the CHANNEL relation from the entry identified as THEMES.
        String url = Links.findUrl(channelsResponse.getLinks(), Links.WellKnownId.THEMES,
                Links.Relation.CHANNEL);
        if (TextUtils.isEmpty(url)) {
            onError(new ProtocolException("Did not find themes channel."));
        } else {
            sendRequest(url, channelListsListener, true);
        }
    }

    /**
     * Requests the items of up to the configured number of channel lists.
     */
    protected void onChannelsListsReceived(ChannelListsResponse channelListsResponse) {
        @SuppressWarnings("rawtypes")
        final TypedListener listListener = new TypedListener<ListResponse>(ListResponse.class) {
            @Override
            public void onResponse(ListResponse response) {
                DefaultSonySelectClient.this.onListItemsReceived(response);
            }
        };

        final List<ChannelList> lists = channelListsResponse
                .getLists();
        if (lists == null || lists.size() == 0) {
            onError(new ProtocolException("Empty channels lists"));
        } else {
            // Resets the counter and the map for a new round, replacing any categories held from
            // an earlier one.
            mOutstandingRequests.set(0);
            mThemeCategories = new LinkedHashMap<String, ThemeCategory>(lists.size());
            int nbrListsFound = 0;
            for (ChannelList list : lists) {
                String url = Links.findUrl(list.getLinks(), Links.Relation.ITEMS);
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                // The null placeholder reserves this list's position in the insertion order before
                // its response arrives.
                mThemeCategories.put(url, null);
                // The counter is raised before the request is queued, so it already includes this
                // request when the response is handled.
                mOutstandingRequests.incrementAndGet();
                ++nbrListsFound;
                sendRequest(url, listListener);
                // Only lists that have an items link count toward the limit. With a limit of 3 and
                // five such lists, only the first three are requested.
                if (nbrListsFound >= mNumberOfCategories) {
                    break;
                }
            }
            // No list had an items link, so no request is outstanding and nothing would ever
            // complete the round.
            if (nbrListsFound == 0) {
                onError(new ProtocolException("No items links found in any channel!"));
            }
        }
    }

    /**
     * Collects a received list and delivers the result once all lists have arrived.
     */
    protected void onListItemsReceived(ListResponse response) {
        final List<ThemeItem> responseItems = response.getItems();
        // A response without items stores no category but still counts toward completion below.
        if (responseItems != null) {
            final String selfUri = Links.findUrl(response.getLinks(), Links.Relation.SELF);
            // Capacity follows the response size. addItem drops items that have no download link,
            // so the list can end up smaller.
            final SonySelectList sonySelectList = new SonySelectList(
                    responseItems.size(), response.getTitle(), selfUri, response.getTrackingName());
            for (ThemeItem item : responseItems) {
                sonySelectList.addItem(item, sonySelectList);
            }
            // The category is stored under the response's self link. Entries still null are left
            // out when the result is assembled.
            mThemeCategories.put(selfUri, sonySelectList);
        }
        // The last outstanding response assembles the result. For example, with three lists
        // requested, the third decrement reaches 0.
        if (mOutstandingRequests.decrementAndGet() == 0) {
            final Collection<ThemeCategory> categories = mThemeCategories.values();
            final List<ThemeCategory> themes =
                    new ArrayList<ThemeCategory>(mThemeCategories.values().size());
            for (ThemeCategory category : categories) {
                // Categories without received items are left out of the result.
                if (category != null) {
                    themes.add(category);
                }
            }
            mCachedResult = new SonySelectResult() {
                @Override
                public List<ThemeCategory> getThemeCategories() {
                    return themes;
                }
            };
            // The timestamp is set before delivery so that startLoading calls made from the
            // listeners can use the fresh cache.
            mCachedAtRealtime = SystemClock.elapsedRealtime();
            deliverResults();
        }
    }

    /**
     * Maps a failure to the exception type delivered to listeners. A ProtocolException becomes a
     * BaseException. A failure with no HTTP response becomes a TransientNetworkException. A 400
     * response is parsed as an ErrorResponse and becomes an ExpiredException when it signals a
     * system shutdown. Any other status, or a body that cannot be parsed, becomes a BaseException.
     */
    private void onError(final VolleyError error) {
        BaseException ex;
        if (error instanceof ProtocolException) {
            ex = new BaseException(error);
        } else if (error.networkResponse == null) {
            ex = new TransientNetworkException(error);
        } else {
            if (error.networkResponse.statusCode == 400) {
                final Gson gson = new Gson();
                try {
                    final ErrorResponse errorResponse = gson.fromJson(HttpUtil
                            .readerFromResponse(error.networkResponse), ErrorResponse.class);
                    if (errorResponse != null && errorResponse.isSystemShutdown()) {
                        final Link extHelp = Links
                                .findLink(errorResponse.getLinks(), null, Links.Relation.EXTENDED_HELP);
                        ex = new ExpiredException(errorResponse.getEndUserTitle(),
                                errorResponse.getEndUserMessage(), extHelp == null ? null
                                : extHelp.getTitle(), extHelp != null ? extHelp.getHref()
                                : null
                        );
                    } else {
                        ex = new BaseException("Bad request, but not shutdown.", error);
                    }
                } catch (VolleyError e) {
                    ex = new BaseException(e);
                } catch (JsonSyntaxException e) {
                    ex = new BaseException(e);
                }
            }
            else {
                ex = new BaseException("Other response code. ");
            }
        }
        deliverErrors(ex);
    }

    /**
     * Send a request over network which will be retried in onErrorResponse.
     *
     * @param url      Target URL
     * @param listener Listener receiving the parsed response
     * @param <T>      Type of the response object mapping to listener
     */
    private <T> void sendRequest(final String url, final TypedListener<T> listener) {
        // Sends the request without appended parameters.
        sendRequest(url, listener, false);
    }

    /**
     * Send a request over network which will be retried in onErrorResponse.
     *
     * @param url      Target URL
     * @param listener Listener receiving the parsed response
     * @param <T>      Type of the response object mapping to listener
     */
    private <T> void sendRequest(final String url, final TypedListener<T> listener,
                                 final boolean appendParameters) {
        final Uri uri = Uri.parse(url);
        final String host = uri.getHost();
        final String scheme = uri.getScheme();
        // Only http or https URLs with a non-empty host are sent. Anything else fails the whole
        // load with a ProtocolException.
        if ((!TextUtils.equals("http", scheme) && !TextUtils.equals("https", scheme))
                || TextUtils.isEmpty(host)) {
            onError(new ProtocolException("Bad scheme or host : " + scheme + "://" + host));
        } else {
            final RetryableRequest<T> request =
                    new RetryableRequest<T>(url, appendParameters, listener, new DefaultErrorListener());
            sendRequest(request);
        }
    }

    private <T> void sendRequest(final RetryableRequest<T> request) {
        VolleyHelper.getInstance(mContext).queueRequest(mContext, request);
    }

    /**
     * Runs on the main thread and ends a load round. It notifies every registered listener, clears
     * the map and unregisters the receiver, so the next startLoading starts a new round.
     */
    private abstract class NotifierRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (mListeners) {
                // Captured before clearing, because the receiver is registered only while
                // listeners are present.
                final boolean registered = mListeners.size() > 0;
                for (int i = 0; i < mListeners.size(); ++i) {
                    LoaderListener listener = mListeners.valueAt(i);
                    if (listener != null) {
                        notifyListener(listener);
                    }
                }
                mListeners.clear();
                if (registered) {
                    mContext.unregisterReceiver(mNetworkState);
                    // Drops parked requests because the round is over.
                    mNetworkState.clearRequests();
                }
            }
        }

        protected abstract void notifyListener(LoaderListener listener);
    }

    private void deliverResults() {
        mHandler.post(new NotifierRunnable() {
            @Override
            protected void notifyListener(LoaderListener listener) {
                // Reads the cached result when the runnable runs, not when it was posted.
                listener.onFinished(mCachedResult);
            }
        });
    }

    private void deliverErrors(final BaseException exception) {
        mHandler.post(new NotifierRunnable() {
            @Override
            protected void notifyListener(LoaderListener listener) {
                listener.onError(exception);
            }
        });
    }

    /**
     * Implements the callbacks of RetryingErrorListener, which decides whether a failure is
     * retried, waits for network, or is final.
     */
    private class DefaultErrorListener extends RetryingErrorListener {
        private int mNetworkFailures;

        @Override
        protected void onRetry(final RetryableRequest<?> request, long retryAfterMillis) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A delayed retry is resent only if some listener is still registered when the
                    // delay expires.
                    synchronized (mListeners) {
                        if (mListeners.size() > 0) {
                            sendRequest(request);
                        } // else don't, noone wants the data anyway
                    }
                }
            }, retryAfterMillis);
        }

        @Override
        protected void onNetworkUnavailable(final RetryableRequest<?> request) {
            // Wait a little longer on each failure before handing the request to the
            // network state receiver.
            ++mNetworkFailures;
            // The delay grows linearly with each failure, which spaces out attempts made while
            // there is no connection.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mNetworkState.addRequest(request);
                }
            }, NETWORK_UNAVAILABLE_STANDOFF * mNetworkFailures);
        }

        @Override
        protected void onNonRetryableError(VolleyError error) {
            // Reports a final failure to all listeners through the same mapping as protocol
            // errors.
            onError(error);
        }
    }

    private class NetworkStateReceiver extends BroadcastReceiver {
        private final List<RetryableRequest<?>> mRequests = new ArrayList<RetryableRequest<?>>();

        @Override
        public void onReceive(Context context, Intent intent) {
            // On a connectivity change with a connected network, every parked request is resent
            // and the park list is emptied.
            if (isNetworkAvailable()) {
                synchronized (mRequests) {
                    for (RetryableRequest<?> request : mRequests) {
                        sendRequest(request);
                    }
                    mRequests.clear();
                }
            }
        }

        void addRequest(RetryableRequest<?> request) {
            // With a configured count of 2, a request whose try count is 0 or 1 is resent at once
            // if the network is up. From 2 on, or while the network is down, it waits for a
            // connectivity broadcast.
            if (request.getNumberOfTries() < mDirectNetworkConnectivityTries &&
                    isNetworkAvailable()) {
                // Network seems available, so retry directly a limited number of times.
                sendRequest(request);
            } else {
                synchronized (mRequests) {
                    mRequests.add(request);
                }
            }
        }

        void clearRequests() {
            synchronized (mRequests) {
                mRequests.clear();
            }
        }

        private boolean isNetworkAvailable() {
            ConnectivityManager cm = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // The network counts as available only when there is an active network and it reports
            // itself as connected.
            return (ni != null && ni.isConnected());
        }
    }

    /**
     * Category built from one list response. It keeps only the items that have a download link.
     */
    private static class SonySelectList implements ThemeCategory {

        private final List<DownloadableTheme> mList;
        private final String mName;
        private final String mUrl;
        private final String mTrackingName;

        private SonySelectList(int capacity, String name, String url, String trackingName) {
            mList = new ArrayList<DownloadableTheme>(capacity);
            mName = name;
            mUrl = url;
            mTrackingName = trackingName;
        }

        public String getTrackingName() {
            return mTrackingName;
        }

        public int getId() {
            // Hash of the self URL, or 0 when the list has none.
            return mUrl == null ? 0 : mUrl.hashCode();
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public List<DownloadableTheme> getThemes() {
            return mList;
        }

        private void addItem(final ThemeItem item, final SonySelectList list) {
            if (item == null || list == null) {
                throw new IllegalArgumentException("item or list is null");
            }
            // Items without a download link are skipped. The owning list is passed on so the
            // wrapper can reach its ID and tracking name.
            if (!TextUtils.isEmpty(Links.findUrl(item.getLinks(), Links.Relation.DOWNLOAD))) {
                mList.add(new ItemWrapper(item, list));
            }
        }

    }

    /**
     * Adapts a ThemeItem to DownloadableTheme, reading its links on each call and using the owning
     * list for the ID and tracking name.
     */
    private static class ItemWrapper implements DownloadableTheme {
        private final ThemeItem mItem;
        private final SonySelectList mList;

        private ItemWrapper(final ThemeItem item, final SonySelectList list) {
            if (item == null || list == null) {
                throw new IllegalArgumentException("Item nor List MUST NOT be null.");
            }
            mItem = item;
            mList = list;
        }

        @Override
        public long getId() {
            final String downloadUrl = getDownloadUri();
            long listId = mList.getId();
            // The list's int ID and the download URL hash are widened to long, with sign
            // extension, and combined by bitwise OR. For example, IDs 5 and 3 give 7. A negative
            // hash sets all upper 32 bits.
            return listId
                    | (
                    TextUtils.isEmpty(downloadUrl) ? 0 :
                            (long) downloadUrl.hashCode()
            );
        }

        @Override
        public String getProvider() {
            return mItem.getProvider();
        }

        @Override
        public String getDownloadUri() {
            return Links.findUrl(mItem.getLinks(), Links.Relation.DOWNLOAD);
        }

        @Override
        public String getIconUri(IconSize size) {
            if (size == null) {
                throw new IllegalArgumentException("iconSize is null");
            }
            final String ret = getUriForIconSize(size);
            if (UriUtil.isValidUri(ret)) {
                return ret;
            }
            // The other sizes are tried in enum declaration order, since EnumSet iterates in that
            // order. A missing MEDIUM icon falls back to SMALL and then to LARGE.
            for (IconSize fallback : EnumSet.complementOf(EnumSet.of(size))) {
                final String fallbackUri = getUriForIconSize(fallback);
                if (UriUtil.isValidUri(fallbackUri)) {
                    return fallbackUri;
                }
            }
            // Null means no size has a valid icon URI.
            return null;
        }

        private String getUriForIconSize(IconSize size) {
            return Links.findUrl(mItem.getLinks(), size.getRel());
        }

        @Override
        public String getTitle() {
            return mItem.getTitle();
        }

        @Override
        public String getPackageName() {
            // The package name is derived from the download URI.
            return UriUtil.getDownloadablePackageName(getDownloadUri());
        }

        @Override
        public String toString() {
            return getTitle() + " " + getProvider();
        }

        @Override
        public String getCategoryTrackingName() {
            // Taken from the owning list, so every theme in a category reports the same tracking
            // name.
            return mList.getTrackingName();
        }
    }

}

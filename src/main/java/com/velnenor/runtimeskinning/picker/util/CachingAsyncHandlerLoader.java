/*
 * Remembers the last delivered result so that a restarted loader can hand it back without loading
 * again.
 */
package com.velnenor.runtimeskinning.picker.util;

import android.content.Context;

/**
 * An extension to AsyncHandlerLoader that implements the caching logic of the deliverResult
 * method.
 */
public abstract class CachingAsyncHandlerLoader<D> extends AsyncHandlerLoader<D> {
    private D mCachedResults;

    public CachingAsyncHandlerLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        setCachedResults(data);
        super.deliverResult(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        // A reset discards the cached result, so the next start loads anew.
        setCachedResults(null);
    }

    @Override
    protected void onStartLoading() {
        D prev = getCachedResults();
        // The cache is reused only if no content change is pending. takeContentChanged also clears
        // that flag, so a change triggers exactly one fresh load.
        if (prev != null && !takeContentChanged()) {
            deliverResult(prev);
        } else {
            setCachedResults(null);
            forceLoad();
        }
    }

    protected D getCachedResults() {
        return mCachedResults;
    }

    protected void setCachedResults(D cache) {
        mCachedResults = cache;
    }
}

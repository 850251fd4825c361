/*
 * Holds what is needed to send a request again: its URL, whether to append parameters, its
 * listeners and a try counter that callers read and update.
 */
package com.velnenor.runtimeskinning.sonyselect.network;

import com.android.volley.Response;

public class RetryableRequest<T> {

    private final boolean mAppend;

    private final String mUrl;

    private final TypedListener<T> mListener;

    private final RetryingErrorListener mErrorListener;

    private int mTries;

    public RetryableRequest(String url, boolean append, TypedListener<T> listener,
                            RetryingErrorListener errorListener) {
        if (url == null || listener == null || errorListener == null) {
            throw new IllegalArgumentException("Null argument supplied");
        }
        mUrl = url;
        mAppend = append;
        mListener = listener;
        mErrorListener = errorListener;
        // This points the error listener's callbacks at this request. Reusing one error listener
        // for a second request would redirect them to the newer request.
        mErrorListener.setRequest(this);
        mTries = 0;
    }

    public boolean shouldAppendParameters() {
        return mAppend;
    }

    public String getUrl() {
        return mUrl;
    }

    public TypedListener<T> getListener() {
        return mListener;
    }

    public Response.ErrorListener getErrorListener() {
        return mErrorListener;
    }

    public int getNumberOfTries() {
        return mTries;
    }

    /**
     * Nothing in this class changes the count; callers keep it up to date.
     */
    public void setNumberOfTries(int tries) {
        mTries = tries;
    }
}

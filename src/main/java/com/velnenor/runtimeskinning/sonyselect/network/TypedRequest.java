/*
 * A GET request whose body is decoded from JSON into the class given by its TypedListener, using
 * the charset from the response headers. Volley calls parseNetworkResponse off the main thread,
 * then passes the object to deliverResponse, which forwards it to the listener. Any decoding
 * failure becomes Response.error, so the error listener is called instead. The same header map is
 * sent on every attempt, and cloneWithAndAppendParameters builds a new request with the same
 * headers, listeners and retry policy.
 */
package com.velnenor.runtimeskinning.sonyselect.network;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;
import java.util.Map;

/**
 * Wrapper class for a Request that needs to know its
 * specialized type for deserialization. In Java generics type
 * erasure would otherwise prevent this.
 *
 * @param <T> type of response.
 */
class TypedRequest<T> extends Request<T> {
    private final TypedListener<T> mListener;
    private final Map<String, String> mHeaders;
    private final Response.ErrorListener mErrorListener;

    public TypedRequest(final Map<String, String> headers, final String url,
                        final TypedListener<T> listener,
                         final Response.ErrorListener errorListener,
                         final RetryPolicy retryPolicy) {
        // Java requires the super call first, so the null checks can only follow it.
        super(Method.GET, url, errorListener);
        if (headers == null || url == null || listener == null || errorListener == null || retryPolicy == null) {
            throw new IllegalArgumentException();
        }
        setRetryPolicy(retryPolicy);
        mHeaders = headers;
        mListener = listener;
        mErrorListener = errorListener;
    }

    /**
     * Returns a new request rather than changing this one, because the URL is fixed at
     * construction. Example: a URL ending in ?a=1 with param b=2 becomes one ending in ?a=1&b=2,
     * with values percent-encoded.
     */
    public TypedRequest<T> cloneWithAndAppendParameters(Map<String, String> params) {
        Uri.Builder builder = Uri.parse(getUrl()).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return new TypedRequest<T>(mHeaders, builder.build().toString(), mListener, mErrorListener, getRetryPolicy());
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result;
        try {
            Reader reader = HttpUtil.readerFromResponse(response);

            Gson gson = new Gson();
            T object = gson.fromJson(reader, mListener.getClassOfResponse());
            // The cache entry built from the response headers lets Volley cache the decoded
            // response.
            result = Response.success(object, HttpHeaderParser.parseCacheHeaders(response));
        } catch (VolleyError ve) {
            // This case comes from readerFromResponse when the charset is not supported.
            result = Response.error(ve);
        } catch (JsonSyntaxException jse) {
            result = Response.error(new VolleyError(jse));
        } catch (JsonIOException jioe) {
            result = Response.error(new VolleyError(jioe));
        }

        return result;
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

}

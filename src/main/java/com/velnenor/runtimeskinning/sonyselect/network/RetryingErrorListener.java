package com.velnenor.runtimeskinning.sonyselect.network;

import android.text.TextUtils;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.Map;

/**
 * Default error listener that handles 202 and recoverable network errors.
 */
public abstract class RetryingErrorListener implements Response.ErrorListener {
    /**
     * Set by RetryableRequest's constructor. It is null until then, and callbacks pass it on as it
     * is.
     */
    private RetryableRequest<?> mRequest;

    /**
     * Final, so subclasses customise behaviour only through the three callbacks.
     */
    @Override
    public final void onErrorResponse(final VolleyError error) {
        // A 202 arrives here as an error but is treated as a request to retry, not as a failure.
        if (error.networkResponse != null && error.networkResponse.statusCode == 202) {
            final Map<String, String> headers = error.networkResponse.headers;
            if (headers != null) {
                final String retryAfterValue = headers.get(HttpHeaders.RETRY_AFTER);
                // A 202 without a positive integer Retry-After fires no callback at all.
                if (!TextUtils.isEmpty(retryAfterValue)) {
                    try {
                        final long retryAfterSeconds = Long.parseLong(retryAfterValue);
                        if (retryAfterSeconds > 0) {
                            // Converts seconds to milliseconds: Retry-After 30 gives onRetry
                            // 30000.
                            onRetry(mRequest, retryAfterSeconds * 1000);
                        }
                    } catch (NumberFormatException nfe) {
                        // ignore
                    }
                }
            }
        } else if (isRecoverableNetworkError(error)) {
            // Timeouts and missing connectivity are treated as transient.
            onNetworkUnavailable(mRequest);
        } else {
            onNonRetryableError(error);
        }
    }

    /**
     * Sets the request to use in the error handling callbacks.
     *
     * @param request Request to use in reties
     */
    public void setRequest(RetryableRequest<?> request) {
        if (request == null) {
            throw new IllegalArgumentException("Request is null");
        }
        mRequest = request;
    }

    /**
     * Invoked when the server asks for the request to be retried after the supplied number of
     * milliseconds.
     * @param request The request that will be retried.
     * @param retryAfterMillis Indicates the number of milliseconds to wait before retrying.
     */
    protected abstract void onRetry(RetryableRequest<?> request, long retryAfterMillis);

    /**
     * Invoked when the request could not be fulfilled due to a timeout or no connection.
     * @param request The request that will be retried when network connectivity returns.
     */
    protected abstract void onNetworkUnavailable(RetryableRequest<?> request);

    /**
     * Invoked when the request failed and won't be retried.
     * @param error The error that caused the request to fail.
     */
    protected abstract void onNonRetryableError(VolleyError error);

    private boolean isRecoverableNetworkError(VolleyError error) {
        return error instanceof TimeoutError || error instanceof NoConnectionError;
    }
}

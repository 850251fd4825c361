package com.velnenor.runtimeskinning.sonyselect.network;

import com.android.volley.VolleyError;

/**
 * Thrown when something in the protocol violates the Sony Select API specification.
 */
public class ProtocolException extends VolleyError {
    /**
     * Creates a ProtocolException with a given error message describing the specification
     * violation.
     * @param exceptionMessage The message describing the violation.
     */
    public ProtocolException(String exceptionMessage) {
        // Being a VolleyError, it can be returned via Response.error and reach error listeners.
        super(exceptionMessage);
    }
}

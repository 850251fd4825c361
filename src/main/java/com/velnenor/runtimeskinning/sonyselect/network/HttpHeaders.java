/*
 * Header names used when building requests and reading responses, kept in one place so each name
 * is spelled the same everywhere.
 */
package com.velnenor.runtimeskinning.sonyselect.network;

/**
 * HTTP header constants.
 */
final class HttpHeaders {
    static final String ACCEPT = "Accept";
    static final String ACCEPT_CHARSET = "Accept-Charset";
    static final String ACCEPT_LANGUAGE = "Accept-Language";
    static final String API_KEY = "Api-Key";
    /**
     * RetryingErrorListener reads this header, as whole seconds, from 202 responses.
     */
    static final String RETRY_AFTER = "Retry-After";
    static final String USER_AGENT = "User-Agent";

    private HttpHeaders() {
        // private to prevent instantiation
    }
}

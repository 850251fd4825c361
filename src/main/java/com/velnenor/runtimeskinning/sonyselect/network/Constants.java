package com.velnenor.runtimeskinning.sonyselect.network;

/**
 * Constants used by the network code.
 */
final class Constants {
    /**
     * The default charset for HTTP requests.
     */
    public static final String DEFAULT_CHARSET = "utf-8";

    /**
     * Holds only constants. DEFAULT_CHARSET is the fallback when Content-Type names no charset.
     */
    private Constants() {
        // private to prevent instantiation
    }
}

package com.velnenor.runtimeskinning.sonyselect;

/**
 * This exception indicates that the Sony Select framework was not initialized properly and
 * cannot use the web service, and that retrying would yield the same result.
 */
public class PermanentlyUnavailableException extends BaseException {
}

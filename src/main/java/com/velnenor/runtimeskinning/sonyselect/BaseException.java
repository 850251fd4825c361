package com.velnenor.runtimeskinning.sonyselect;

/**
 * The failure that SonySelectClient listeners are given; subclasses tell the kind.
 */
public class BaseException extends Exception {

    public BaseException() {
    }

    public BaseException(final String message) {
        super(message);
    }

    public BaseException(final Throwable cause) {
        super(cause);
    }

    public BaseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

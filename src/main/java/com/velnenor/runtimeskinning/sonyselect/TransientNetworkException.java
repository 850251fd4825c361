package com.velnenor.runtimeskinning.sonyselect;

/**
 * Indicates that a request failed for external network reasons that may be temporary, so the
 * process might be able to continue eventually.
 */
public class TransientNetworkException extends BaseException {
    /**
     * Package-private, so these are only created here, around the network failure as cause.
     */
    TransientNetworkException(final Throwable cause) {
        super(cause);
    }
}

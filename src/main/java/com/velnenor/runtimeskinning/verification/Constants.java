package com.velnenor.runtimeskinning.verification;

/**
 * Constant values for the skin verification library.
 */
public final class Constants {

    private Constants() {
        // no instances
    }

    public static final String TAG = "skin-core/skin-verification-lib";

    /**
     * Both are compile-time constants, so code guarded by them is compiled out while they stay
     * false.
     */
    public static final boolean LOGD = false;
    public static final boolean LOGV = false;

    public static final String META_LAF_VERSION = "com.velnenor.runtimeskinning.LAF_VERSION";
}

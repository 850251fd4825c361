package com.velnenor.runtimeskinning.sonyselect;

/**
 * Utility class holding public constants reused in this package.
 */
public final class Constants {

    private Constants() {
        // No instantiating utility class
    }

    public static final String TAG = "skin-core/sony-select";

    /**
     * Switches for verbose and debug logging; both are compile-time constants set off.
     */
    public static final boolean LOGV = false;

    public static final boolean LOGD = false;

}

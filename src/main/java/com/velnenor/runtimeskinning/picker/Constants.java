/*
 * Holds the picker's log tag and two logging switches, both set to false.
 */
package com.velnenor.runtimeskinning.picker;

public final class Constants {
    public static final boolean LOGV = false;

    public static final boolean LOGD = false;

    public static final String TAG = "skin-core/skin-selector";

    /** Disallow construction. */
    private Constants() {
    }
}

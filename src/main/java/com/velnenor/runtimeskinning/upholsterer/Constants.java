/*
 * Log tag "skin-core/skin-upholsterer" and two debug logging switches, both off, shared by
 * upholsterer classes.
 */
package com.velnenor.runtimeskinning.upholsterer;

/**
 * Constants shared by the upholsterer.
 */
public class Constants {
    public static final boolean LOGD = false;
    public static final boolean LOGV = false;

    public static final String TAG = "skin-core" + '/' + "skin-upholsterer";
}

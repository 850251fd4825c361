package com.velnenor.runtimeskinning.common;

/**
 * Preference names
 */
public final class PreferenceNames {

    /**
     * Preference file for picker internal data
     */
    public static final String PICKER = "pickerinfo.v1";

    /**
     * Preference file for analytics related data
     */
    public static final String ANALYTICS = "analytics.prefs.v1";

    /**
     * Holds constants only and is never instantiated.
     */
    private PreferenceNames() {
    }
}

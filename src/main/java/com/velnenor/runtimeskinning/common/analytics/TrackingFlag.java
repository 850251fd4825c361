package com.velnenor.runtimeskinning.common.analytics;

/**
 * Ordinals are bit positions in an int mask, so at most 32 constants fit and new ones go at the
 * end.
 */
public enum TrackingFlag {
    /**
     * The uri used to trigger the theme change
     */
    ENTRY_POINT,
    /**
     * If the theme is a preinstalled theme or not
     */
    TYPE_PREINSTALLED,
    /**
     * If this events is a theme download or not
     */
    TYPE_DOWNLOADED,
    /**
     * Measures how long the themes have been applied
     */
    DURATION_TIME
}

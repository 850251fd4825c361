package com.velnenor.runtimeskinning.common.analytics;

/**
 * Analytics enumerations
 */
public enum DownloadTrigger {
    /** Profile updated and download initiated */
    BANNER,
    /** User chose to download individual skin */
    LIST
}

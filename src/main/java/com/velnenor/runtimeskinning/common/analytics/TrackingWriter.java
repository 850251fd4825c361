package com.velnenor.runtimeskinning.common.analytics;

import com.velnenor.runtimeskinning.common.Constants.EntryPoint;

/**
 * Setters may be called in any order, and nothing is stored before commit().
 */
interface TrackingWriter {

    /**
     * Set the version of the skin app
     */
    void setAppVersion(String versionName);

    /**
     * Set the version of the platform
     */
    void setPlatformVersion(String release);

    /**
     * Set the time when the event began
     */
    void setApplicationTime(long startTime);

    /**
     * Set if this is event is a download or preinstall
     */
    void setFlag(TrackingFlag flag);

    /**
     * The originating entry point
     */
    void setEntryPoint(EntryPoint entryPoint);

    /**
     * The package id associated with the event
     */
    void setPackageName(String key);

    /**
     * Apply the tracked values. After this is called, the object can't be reused.
     */
    void commit();

}

package com.velnenor.runtimeskinning.common.analytics;

import com.velnenor.runtimeskinning.common.Constants.EntryPoint;

/**
 * Counts from stored rows at the time it was built; values for flags not requested stay 0.
 */
interface TrackingAggregator {

    /**
     * @param onlyUserTriggered true if only count downloads were initiated from an Activity
     * @return the number of downloaded skins
     */
    int getDownloadedCount(boolean onlyUserTriggered);

    /**
     * @param entryPoint the entrypoint to count
     * @return the number of times the entrypoint has been recorded
     */
    int getEntryPointCount(EntryPoint entryPoint);

    /**
     * 
     * @return duration in ms for how long the previous skin was applied,
     * or 0 if unknown
     */
    long getLastDuration();

    /**
     * @param onlyUserTriggered true if only count preinstalls themes triggered by user
     * @return the number of preinstalled skins
     */
    int getPreinstalledCount(boolean onlyUserTriggered);

    /**
     * @return the last entry point, or null if unknown
     */
    EntryPoint getLastEntryPoint();

}

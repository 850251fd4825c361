/*
 * Pairs creating a writable tracking record with building a summary restricted to the requested
 * flags.
 */
package com.velnenor.runtimeskinning.common.analytics;

import android.content.Context;

import java.util.EnumSet;

interface StatisticsProvider {

    TrackingWriter newRecord(Context context);

    TrackingAggregator prepareStatistics(
            Context context, EnumSet<TrackingFlag> requestedFlags);
    
}

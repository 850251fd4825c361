/*
 * Abstracts the analytics sink for screen views, UI action events and activity start and stop.
 */
package com.velnenor.runtimeskinning.common.analytics;

import android.app.Activity;

interface AnalyticsTracker {

    void onSendView(String viewEvent);

    void onUiEvent(String action, String label);

    void onActivityStart(Activity activity);

    void onActivityStop(Activity activity);
    
}

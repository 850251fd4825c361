/*
 * Stand-in for Google Analytics v2's Tracker, which no registry serves: each hit it is given is
 * logged under the tag GAV2 with the custom dimensions set so far, unless the app opted out.
 */
package com.google.analytics.tracking.android;

import android.util.Log;
import android.util.SparseArray;

public class Tracker {
    private final SparseArray<String> mDimensions = new SparseArray<String>();

    public void setCustomDimension(int index, String value) {
        mDimensions.put(index, value);
    }

    public double getSampleRate() {
        return 100.0d;
    }

    public void sendView(String appScreen) {
        hit("view " + appScreen);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        hit("event " + category + "/" + action + "/" + label + "/" + value);
    }

    private void hit(String hit) {
        if (!EasyTracker.getInstance().isAppOptOut()) {
            Log.i(EasyTracker.TAG, hit + " " + mDimensions);
        }
    }
}

/*
 * Stand-in for Google Analytics v2's EasyTracker, which no registry serves: it holds the context
 * and the one Tracker, and logs activity starts and stops. Nothing is sent anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
    static final String TAG = "GAV2";

    private static final EasyTracker sInstance = new EasyTracker();

    private static final Tracker sTracker = new Tracker();

    private Context mContext;

    private boolean mAppOptOut;

    public static EasyTracker getInstance() {
        return sInstance;
    }

    public static Tracker getTracker() {
        return sTracker;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /** Called by the GaHelper stand-in with the user's analytics setting; hits are then dropped. */
    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    boolean isAppOptOut() {
        return mAppOptOut;
    }

    public void activityStart(Activity activity) {
        sTracker.sendView(activity.getClass().getName());
    }

    public void activityStop(Activity activity) {
        if (!mAppOptOut) {
            Log.i(TAG, "activityStop " + activity.getClass().getName());
        }
    }
}

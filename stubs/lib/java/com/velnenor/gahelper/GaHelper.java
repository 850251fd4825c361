/*
 * Stand-in for the maker's analytics helper library, which no registry serves: it reads the
 * user's analytics setting (Settings.System "ga_enabled", on unless set to 0) into EasyTracker.
 */
package com.velnenor.gahelper;

import android.content.Context;
import android.provider.Settings;

import com.google.analytics.tracking.android.EasyTracker;

public final class GaHelper {
    static final String GA_ENABLED = "ga_enabled";

    private GaHelper() {
    }

    public static void readAndSetGaEnabled(Context context) {
        boolean enabled = Settings.System.getInt(context.getContentResolver(), GA_ENABLED, 1) != 0;
        EasyTracker.getInstance().setAppOptOut(!enabled);
    }
}

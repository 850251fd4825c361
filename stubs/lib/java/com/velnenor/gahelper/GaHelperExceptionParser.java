/*
 * Stand-in for the maker's analytics helper library, which no registry serves: exception
 * reports are not collected here, so enabling their parsing does nothing.
 */
package com.velnenor.gahelper;

import android.content.Context;

public final class GaHelperExceptionParser {
    private GaHelperExceptionParser() {
    }

    public static void enableExceptionParsingEasyTracker(Context context) {
    }
}

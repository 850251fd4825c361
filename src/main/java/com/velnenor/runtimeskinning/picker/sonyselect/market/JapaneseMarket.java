/*
 * Opens a separate market app through an explicit component with a fixed view URI; one static
 * INTENT drives both the support check and the launch.
 */
package com.velnenor.runtimeskinning.picker.sonyselect.market;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Handles Japanese market.
 */
public class JapaneseMarket extends AbstractMarket {

    private static final Uri URI = Uri.parse("http://market.example/ad/ag/appli_linkage/rt/");

    private static final ComponentName COMPONENT_NAME =
            new ComponentName("com.sonyericsson.androidapp.appnavi", "com.sonyericsson.androidapp.appnavi.AppNaviApp");

    /**
     * Built once and shared; the static block sets the explicit component and
     * FLAG_ACTIVITY_NEW_TASK before either method can use it.
     */
    private static final Intent INTENT = new Intent(Intent.ACTION_VIEW, URI);
    static {
        INTENT.setComponent(COMPONENT_NAME);
        INTENT.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public boolean isSupported(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        } else {
            // Supported only if that component resolves as a default-category activity.
            return isActivitySupported(context, INTENT);
        }
    }

    @Override
    public boolean launch(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException();
        } else {
            boolean launched = false;
            try {
                activity.startActivity(INTENT);
                launched = true;
            } catch (ActivityNotFoundException e) {
                // If starting fails despite the support check, the exception is logged and false
                // is returned instead of propagating.
                Log.w("skin-core/skin-selector", "Could not launch " + INTENT, e);
            }
            return launched;
        }
    }
}

/*
 * Host stand-in for the device's market app: an activity that views market:// links, as the
 * market app installed on a device does. It shows nothing and closes.
 */
package com.velnenor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class MarketStandIn extends Activity {
    /** The market app's package. */
    public static final String PACKAGE = "com.velnenor.market";

    /** Installs the market app (stubs/skins/market), resolving VIEW market://... */
    public static void install() throws Exception {
        SampleSkins.install("market", 0);
        ComponentName component = new ComponentName(PACKAGE, MarketStandIn.class.getName());
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

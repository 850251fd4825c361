package com.velnenor.runtimeskinning.picker.sonyselect.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Handle Chinese market.
 */
public class ChineseMarket extends AbstractMarket {

    private static final Uri URI = Uri.parse("sonyselectchina://com.velnenor.sonyselect" +
            "/zone/theme/first");

    private static final String PACKAGE_NAME = "com.sonyericsson.playnowchina.android";

    private final Intent mIntent;

    /**
     * Creates a new instance.
     */
    public ChineseMarket() {
        this(PACKAGE_NAME, URI);
    }

    /**
     * Creates a new instance.
     *
     * @param packageName The package name of the Sony Select application.
     * @param uri The data to send to the Sony Select application.
     */
    ChineseMarket(String packageName, Uri uri) {
                // The intent is delivered as a broadcast limited to this one package, not started
                // as an activity.
                mIntent = new Intent(Intent.ACTION_VIEW, uri);
                mIntent.setPackage(packageName);
                // setFlags replaces all flags, so it must run before addFlags or the
                // stopped-packages flag would be wiped. Broadcasts skip stopped packages by
                // default, which is why that flag is added.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.addFlags(0x00000020); // FLAG_INCLUDE_STOPPED_PACKAGES
    }

    @Override
    public boolean isSupported(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        } else {
            // Checks broadcast receivers, because launch sends mIntent as a broadcast.
            return isSystemBroadcastSupported(context, mIntent);
        }
    }

    @Override
    public boolean launch(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException();
        } else {
            // Returns true once sent; nothing waits for any receiver to act on it.
            activity.sendBroadcast(mIntent);
            return true;
        }
    }
}

/*
 * Reuses ChineseMarket's broadcast-based support check and launch, passing only a tablet package
 * name to its constructor; the URI string matches the parent's.
 */
package com.velnenor.runtimeskinning.picker.sonyselect.market;

import android.net.Uri;

/**
 * Handle Chinese market on tablets.
 */
public class ChineseMarketTablet extends ChineseMarket {

    private static final Uri URI = Uri.parse("sonyselectchina://com.velnenor.sonyselect" +
            "/zone/theme/first");

    private static final String PACKAGE_NAME = "com.sonyericsson.playnowchina.android.tablet";

    /**
     * Creates a new instance.
     */
    public ChineseMarketTablet() {
        super(PACKAGE_NAME, URI);
    }
}

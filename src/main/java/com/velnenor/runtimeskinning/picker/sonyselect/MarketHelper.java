/*
 * Chooses once per process which market implementation serves market content, and shows an error
 * dialog when a market action fails. getMarket tries the candidates in array order and caches the
 * first that reports support, falling back to NoMarket.INSTANCE. The cached value is static state
 * shared by getMarket and initialize, both synchronized on the class.
 */
package com.velnenor.runtimeskinning.picker.sonyselect;

import android.app.Activity;
import android.content.Context;

import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.sonyselect.market.ChineseMarket;
import com.velnenor.runtimeskinning.picker.sonyselect.market.ChineseMarketTablet;
import com.velnenor.runtimeskinning.picker.sonyselect.market.GlobalMarket;
import com.velnenor.runtimeskinning.picker.sonyselect.market.JapaneseMarket;
import com.velnenor.runtimeskinning.picker.sonyselect.market.Market;
import com.velnenor.runtimeskinning.picker.sonyselect.market.NoMarket;
import com.velnenor.runtimeskinning.picker.util.SimpleDialogFragment;

/**
 * Helper class for selecting which market that will be used for showing market content.
 */
public class MarketHelper {

    /**
     * Order decides priority: when several markets report support, the earliest entry wins.
     */
    private static final Market[] MARKETS = {new ChineseMarket(), new ChineseMarketTablet(), new JapaneseMarket(), new GlobalMarket()};
    /**
     * Null means not yet resolved; after that the same instance is returned until initialize
     * replaces it, and initialize(null) forces a new lookup.
     */
    private static Market sMarket = null;

    /**
     * Gets the first market supported on this device.
     *
     * @param context
     *         A context.
     *
     * @return A supported market, or {@link NoMarket#INSTANCE} if none is supported; never {@code null}.
     */
    synchronized public static Market getMarket(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        if (sMarket == null) {
            // The fallback is assigned before the loop, so the cached value is set even when no
            // candidate is supported.
            sMarket = NoMarket.INSTANCE;
            for (Market market : MARKETS) {
                if (market.isSupported(context)) {
                    sMarket = market;
                    break;
                }
            }
        }
        return sMarket;
    }

    /**
     * Replaces the cached market directly, skipping the isSupported checks.
     */
    static synchronized void initialize(Market market) {
        sMarket = market;
    }

    static void showErrorDialog(Context context) {
        // The dialog needs an Activity's fragment manager; for any other context nothing is shown.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            SimpleDialogFragment.build()
                    .setTitle(R.string.skin_picker_error_title)
                    .setMessage(R.string.skin_picker_error_message_sonyselect)
                    .setPositiveButton(android.R.string.ok)
                    .create().show(activity.getFragmentManager(), "dialog");
        }
    }

}

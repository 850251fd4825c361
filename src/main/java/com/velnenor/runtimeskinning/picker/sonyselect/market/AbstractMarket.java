package com.velnenor.runtimeskinning.picker.sonyselect.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.velnenor.runtimeskinning.picker.util.OnResultListener;

import java.util.List;

/**
 * Abstract representation of a market. The methods throws appropriate exceptions when illegal
 * arguments are used, i.e. that are against documentation in the interface. Apart from this and
 * basic support for checking if system broadcasts and activities are supported, this class does not
 * implement any of the {@link Market} methods.
 */
class AbstractMarket implements Market {

    /**
     * Every method here follows one rule: a null required argument throws
     * IllegalArgumentException, and otherwise the market reports that it has no support.
     */
    @Override
    public boolean isSupported(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        } else {
            return false;
        }
    }

    @Override
    public boolean isSelectionSupported(Context context, ThemeSelection market) {
        if ((context == null) || (market == null)) {
            throw new IllegalArgumentException();
        } else {
            return false;
        }
    }

    @Override
    public boolean isValidMarketUri(Context context, Uri uri) {
        if ((context == null) || (uri == null)) {
            throw new IllegalArgumentException();
        } else {
            return false;
        }
    }

    /**
     * Returns false without launching anything, so callers must check the result before assuming
     * the market opened.
     */
    @Override
    public boolean launch(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException();
        } else {
            return false;
        }
    }

    /**
     * After the argument checks this always throws UnsupportedOperationException, which matches
     * isSelectionSupported returning false here.
     */
    @Override
    public Object startLoading(Context context, ThemeSelection selection,
            OnResultListener<MarketCategories> listener) {
        if ((context == null) || (selection == null) || (listener == null)) {
            throw new IllegalArgumentException();
        } else {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    @Override
    public void stopLoading(Context context, Object token) {
        // Only the context is checked, so a null token still reaches the
        // UnsupportedOperationException.
        if (context == null) {
            throw new IllegalArgumentException();
        } else {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    @Override
    public boolean onMarketItemClicked(Context context, MarketItem item) {
        if ((context == null) || (item == null)) {
            throw new IllegalArgumentException();
        } else {
            return false;
        }
    }

    @Override
    public boolean onMarketLinkClicked(Context context, Uri uri) {
        // isValidMarketUri returns false in this class, so unless a subclass overrides it, every
        // URI is rejected here with IllegalArgumentException instead of returning false.
        if ((context == null) || (uri == null) || !isValidMarketUri(context, uri)) {
            throw new IllegalArgumentException();
        } else {
            return false;
        }
    }

    /**
     * Checks if the given system application is installed.
     *
     * @param context The context to use.
     * @param packageName The package name for the application in question.
     * @return true if the given application is installed as a system application.
     */
    boolean isSystemApp(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra package data because only applicationInfo is read. A
            // package that is not installed counts as not a system app.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Checks if there is any system application supporting the given broadcast.
     *
     * @param context The context to use.
     * @param intent The intent to check.
     * @return true if the intent has an associated system broadcast receiver.
     */
    boolean isSystemBroadcastSupported(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // Only receivers matching with MATCH_DEFAULT_ONLY count, and one system receiver is
        // enough. A null or empty list gives false.
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (receivers != null) {
            for (ResolveInfo resolveInfo : receivers) {
                if (isSystemApp(resolveInfo)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if there is any application installed that supports the given intent.
     *
     * @param context The context to use.
     * @param intent The intent to check.
     * @return true if the given intent is supported by any application.
     */
    boolean isActivitySupported(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // Any installed app counts, system or not; isSystemActivitySupported is the variant that
        // requires a system app.
        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null;
    }

    /**
     * Check if there is a system application installed with an activity that can handle the intent.
     *
     * @param context The context to use.
     * @param intent The intent to check.
     * @return true if the intent is handled by system application.
     */
    boolean isSystemActivitySupported(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && isSystemApp(info);
    }

    /**
     * Checks if the application is installed as a system app.
     *
     * @param ri The {@link ResolveInfo} instance received for the application.
     * @return true if the given application is flagged as a system application.
     */
    private boolean isSystemApp(ResolveInfo ri) {
        // For broadcast receivers the resolved component is also held in activityInfo. Missing
        // component or application info counts as not a system app.
        return ri.activityInfo != null
                && ri.activityInfo.applicationInfo != null
                && (ri.activityInfo.applicationInfo.flags
                & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}

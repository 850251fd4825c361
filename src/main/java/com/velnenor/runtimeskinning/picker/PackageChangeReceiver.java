/*
 * Relays package add, remove and change broadcasts, registered with the filter from getFilter, to
 * a SkinLoader and a ContentObserver, in that order on each broadcast.
 */
package com.velnenor.runtimeskinning.picker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;

import com.velnenor.runtimeskinning.common.util.UriUtil;

/**
 * Hears packages being added, removed or changed; tells the loader which one before the observer
 * makes it reload.
 */
class PackageChangeReceiver extends BroadcastReceiver {
    private final ContentObserver mObserver;
    private final SkinLoader mLoader;

    PackageChangeReceiver(final ContentObserver observer, final SkinLoader loader) {
        mObserver = observer;
        mLoader = loader;
    }

    IntentFilter getFilter() {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry package: data, and a filter with these actions but no scheme
        // would match none of them.
        filter.addDataScheme("package");
        return filter;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        mLoader.onPackageChanged(UriUtil.getPackageName(intent.getData()));
        // False marks the change as not caused by the observer itself; the loader already holds
        // the name by now.
        mObserver.onChange(false);
    }
}

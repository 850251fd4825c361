/*
 * Watches package install and removal broadcasts and forwards those for chosen package names, or
 * for every package, to subclass callbacks. Names are added to a set, and adding one that is not
 * installed reports it through onPackageMissing first. The receiver checks each broadcast's
 * package against that set or the observe-all switch. startListening and endListening register and
 * unregister the receiver and must be called as a pair.
 */
package com.velnenor.runtimeskinning.picker.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.velnenor.runtimeskinning.common.util.UriUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * A utility class to listen to different packages being installed/removed on the system.
 */
public abstract class PackageObserver {
    private final Context mContext;

    private final Set<String> mPackageNames = new HashSet<>();

    /**
     * When true, the name set is ignored and every install or removal is reported.
     */
    private boolean mObserveAll;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = UriUtil.getPackageName(intent.getData());
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                if (mObserveAll || mPackageNames.contains(packageName)) {
                    onPackageInstalled(packageName);
                }
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                if (mObserveAll || mPackageNames.contains(packageName)) {
                    // A package that is being updated is removed with EXTRA_REPLACING set and then
                    // added again, so an update reports only onPackageInstalled.
                    if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        // ignore replaces
                        onPackageRemoved(packageName);
                    }
                }
            }
        }
    };

    public PackageObserver(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        mContext = context;
    }

    public void setObserveAll(boolean observeAll) {
        mObserveAll = observeAll;
    }

    public boolean isObservingAll() {
        return mObserveAll;
    }

    public void addPackageName(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException();
        }

        try {
            mContext.getPackageManager().getPackageInfo(packageName, 0 /* flags */);
        } catch (PackageManager.NameNotFoundException e) {
            onPackageMissing(packageName);
        }

        // The name is kept even when the package is missing, so its later install is still
        // reported.
        mPackageNames.add(packageName);
    }

    public void removePackageName(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException();
        }

        mPackageNames.remove(packageName);
    }

    /**
     * Starts listening to changes in the packaging system.
     * <p>
     * The receiver will be active until {@link #endListening()} is called.
     */
    public void startListening() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this scheme the filter matches none
        // of them.
        intentFilter.addDataScheme("package");

        mContext.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Stop listening to changes in the packaging system.
     */
    public void endListening() {
        // Unregistering a receiver that was never registered throws, so only call this after
        // startListening.
        mContext.unregisterReceiver(mReceiver);
    }

    // Override Listeners
    public void onPackageMissing(String packageName) {
        // NOP
    }

    public abstract void onPackageInstalled(String packageName);
    public abstract void onPackageRemoved(String packageName);
}

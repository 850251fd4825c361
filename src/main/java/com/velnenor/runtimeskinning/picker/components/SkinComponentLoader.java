/*
 * Builds, off the main thread, the sorted list of components a skin overlays. It asks
 * RuntimeSkinVerification for the skin's overlays, keeps those that are verified or trusted and
 * whose target package is installed and has a label, and prefixes a separator header. Three
 * parallel string-array resources can replace labels and descriptions. While started, the loader
 * reloads on any package install or removal. If some overlay still needs trust, it starts
 * SkinVerificationService once and reloads on a local broadcast whose action is the skin's package
 * name. onReset tears down both listeners.
 */
package com.velnenor.runtimeskinning.picker.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.runtimeskinning.RuntimeSkinVerification;
import com.velnenor.runtimeskinning.common.util.BitmapCache;
import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.util.CachingAsyncHandlerLoader;
import com.velnenor.runtimeskinning.picker.util.PackageObserver;
import com.velnenor.runtimeskinning.picker.util.SimpleDataModel;
import com.velnenor.runtimeskinning.verification.SkinVerificationService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link android.content.AsyncTaskLoader} providing a list of {@link SkinComponent}s for a given
 * {@link PackageInfo}. The loader will keep track of package changes and will
 * initiate verification if necessary.
 */
class SkinComponentLoader extends CachingAsyncHandlerLoader<SimpleDataModel<SkinComponent>> {

    private final PackageInfo mSkinPackage;
    /**
     * Set once verification has been started, so later reloads of the same loader instance never
     * start it again.
     */
    private boolean mVerificationTriggered;
    private BroadcastReceiver mReceiver;
    private PackageObserver mObserver;

    /**
     * Constructs a {@link SkinComponentLoader} for the given {@link Context} and {@link PackageInfo}.
     * @param context A {@link Context}.
     * @param skinPackage A {@link PackageInfo}.
     */
    SkinComponentLoader(Context context, PackageInfo skinPackage) {
        super(context);

        // A null package is rejected up front because loadInBackground passes it to
        // getAllOverlayAssets and reads its packageName.
        if (skinPackage == null) {
            throw new IllegalArgumentException();
        }

        mSkinPackage = skinPackage;
        mVerificationTriggered = false;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // The observer is created only once per start/reset cycle; because it observes all
        // packages, any install or removal, not just one of the skin's targets, forces a reload
        // through onContentChanged.
        if (mObserver == null) {
            mObserver = new PackageObserver(getContext()) {
                @Override
                public void onPackageRemoved(String packageName) {
                    SkinComponentLoader.this.onContentChanged();
                }

                @Override
                public void onPackageInstalled(String packageName) {
                    SkinComponentLoader.this.onContentChanged();
                }
            };
            mObserver.setObserveAll(true);
            mObserver.startListening();
        }
    }

    /**
     * Undoes the listeners registered in onStartLoading and loadInBackground so a reset loader
     * holds no receivers; nulling them lets a later start register afresh.
     */
    @Override
    protected void onReset() {
        super.onReset();

        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mObserver != null) {
            mObserver.endListening();
            mObserver = null;

        }
    }

    @Override
    public SimpleDataModel<SkinComponent> loadInBackground() {
        SimpleDataModel<SkinComponent> result = new SimpleDataModel<>();

        Map<String, String> labels = new HashMap<>();
        Map<String, String> descriptions = new HashMap<>();

        Context context = getContext();

        Resources resources = context.getResources();

        // Load renamed package names.
        String[] packages = resources.getStringArray(R.array.skin_preview_renamed_packages);
        String[] packageLabels = resources.getStringArray(R.array.skin_preview_renamed_package_labels);
        String[] packageDescriptions = resources.getStringArray(R.array.skin_preview_renamed_package_descriptions);

        // Only allow renaming if arrays are the same size.
        if (packages.length == packageLabels.length && packages.length == packageDescriptions.length) {
            // Entry i of each array belongs to the package at index i; with any length mismatch
            // this loop is skipped and no package is renamed.
            for (int i = 0; i < packages.length; i++) {
                labels.put(packages[i], packageLabels[i]);
                descriptions.put(packages[i], packageDescriptions[i]);
            }
        }

        PackageManager pm = context.getPackageManager();
        RuntimeSkinVerification verification = new RuntimeSkinVerification();

        try {
            List<RuntimeSkinVerification.Overlay> list = verification.getAllOverlayAssets(context, mSkinPackage);

            // Verify packages if needed.
            boolean unverified = false;
            boolean needsTrust = false;

            for (RuntimeSkinVerification.Overlay overlay : list) {
                try {
                    // Only verified or trusted overlays become list entries; the rest only feed
                    // the flags that decide whether verification starts.
                    if (overlay.isVerified() || overlay.isTrusted()) {
                        PackageInfo info = pm.getPackageInfo(overlay.getTargetPackageName(), 0);

                        CharSequence label;

                        // Label value.
                        if (labels.containsKey(info.packageName)) {
                            // A renamed label replaces the application label even when it is
                            // empty, in which case the check below drops the component.
                            label = labels.get(info.packageName);
                        } else {
                            label = info.applicationInfo.loadLabel(pm);
                        }

                        // Only show components with label.
                        if (!TextUtils.isEmpty(label)) {
                            CharSequence description = null;

                            // Use the description if a corresponding value exists.
                            if (descriptions.containsKey(info.packageName)) {
                                description = descriptions.get(info.packageName);
                            }

                            // Icon value.
                            String cacheKey = info.packageName + "icon";
                            // Icons are kept in BitmapCache under the target package name followed
                            // by "icon", so a repeated load can skip loadIcon.
                            Drawable icon = BitmapCache.getDrawable(cacheKey);

                            if (icon == null) {
                                icon = info.applicationInfo.loadIcon(pm);
                                BitmapCache.putDrawable(cacheKey, icon);
                            }

                            result.add(new SkinComponent(icon, label, description));
                        }
                    } else {
                        // In this branch isTrusted() has already returned false, so needsTrust is
                        // set together with unverified.
                        unverified = true;

                        if (!overlay.isTrusted()) {
                            needsTrust = true;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Ignore package not found, meaning that a target package is not available.
                }
            }

            // Sorting happens before the header is inserted so the separator stays at index 0,
            // where the adapter expects its header.
            Collections.sort(result);

            // Add a separator header.
            result.add(0, new SkinComponent(null, resources.getText(R.string.skin_picker_preview_component_separator), null));

            // Start verification?
            if (unverified && needsTrust && !mVerificationTriggered) {
                // The flag is set before the receiver is registered, so the reload its broadcast
                // triggers does not start another verification.
                mVerificationTriggered = true;

                // Register a broadcast receiver to get notified when the verification is complete.
                mReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        onContentChanged();
                    }
                };

                // Start listening on messages from our verification service.
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, new IntentFilter(mSkinPackage.packageName));

                // Start verification.
                Intent triggerIntent = new Intent(mSkinPackage.packageName);
                // The intent handed to the service uses the skin's package name as its action, the
                // same action the receiver above filters on.
                SkinVerificationService.performVerification(getContext(), mSkinPackage.packageName, triggerIntent);
            }

        } catch (RemoteException e) {
            // A RemoteException abandons the rest of the load; if it comes from
            // getAllOverlayAssets, the returned model is empty, without even the separator.
            Log.w("skin-core/skin-selector", "Error listing overlays", e);
        }

        return result;
    }
}

/*
 * Runs as a guarded intent service: each intent names one package in its data, and the package
 * manager is asked to delete it, reporting back through a single shared observer.
 */
package com.velnenor.runtimeskinning.picker.install;

import android.content.Intent;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.util.Log;

import com.velnenor.runtimeskinning.common.util.ServiceGuard;
import com.velnenor.runtimeskinning.common.util.UriUtil;

/**
 * Uninstalls the skin package named by the package: data of its intent. The platform's removal
 * broadcast then updates the list and the notifications.
 */
public class SkinUninstallService extends ServiceGuard.GuardedIntentService {

    /**
     * One stateless observer serves every request; success is silent and any other return code is
     * only logged, so the service learns of a failure through nothing but the log.
     */
    private static final IPackageDeleteObserver OBSERVER = new IPackageDeleteObserver.Stub() {
        @Override
        public void packageDeleted(String packageName, int returnCode) {
            if (returnCode != PackageManager.DELETE_SUCCEEDED) {
                Log.w("skin-core/skin-selector", "Could not uninstall " + packageName
                        + " (" + returnCode + ")");
            }
        }
    };

    public SkinUninstallService() {
        super(SkinUninstallService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntentGuarded(Intent intent) {
        final String packageName = UriUtil.getPackageName(intent.getData());
        // An intent from which no package name is obtained is dropped without a call.
        if (packageName != null) {
            getPackageManager().deletePackage(packageName, OBSERVER, 0);
        }
    }
}

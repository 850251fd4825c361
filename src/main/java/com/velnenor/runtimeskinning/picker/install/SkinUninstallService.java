package com.velnenor.runtimeskinning.picker.install;

import android.content.Intent;

import com.velnenor.runtimeskinning.common.util.ServiceGuard;
import com.velnenor.runtimeskinning.common.util.UriUtil;

/**
 * Uninstalls the skin package named by the package: data of its intent. The platform's removal
 * broadcast then updates the list and the notifications.
 */
public class SkinUninstallService extends ServiceGuard.GuardedIntentService {

    public SkinUninstallService() {
        super(SkinUninstallService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntentGuarded(Intent intent) {
        final String packageName = UriUtil.getPackageName(intent.getData());
        if (packageName != null) {
            getPackageManager().deletePackage(packageName, null, 0);
        }
    }
}

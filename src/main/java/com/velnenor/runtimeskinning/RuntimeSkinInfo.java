package com.velnenor.runtimeskinning;

import android.content.pm.PackageInfo;

/**
 * Used for checking if a runtime skin is valid.
 */
interface RuntimeSkinInfo {
    /**
     * @param pi The PackageInfo for the application.
     * @return true if this skin is valid for the specified application
     */
    boolean isValid(PackageInfo pi);
}

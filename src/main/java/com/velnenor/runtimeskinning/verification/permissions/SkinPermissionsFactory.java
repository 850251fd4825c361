package com.velnenor.runtimeskinning.verification.permissions;

import android.content.Context;
import android.content.res.Resources;

/**
 * <p>
 * A factory for processing permissions and returning effective {@link SkinPermissions} for
 * given context, package and resources.
 * </p>
 */
public interface SkinPermissionsFactory {
    /**
     * @param context The context to read from.
     * @param packageName The package name of the target overlay.
     * @param overlayRes Resources of the target overlay.
     * @return The skin permissions for given overlay resources.
     */
    SkinPermissions getSkinPermissions(Context context, String packageName, Resources overlayRes);

    /**
     * <p>
     * Checks whether {@link Context} context has skinning permissions granted so that this can
     * return useful skinning permissions.
     * </p>
     * @param skinContext The context of the application package.
     * @param packageName The package name of the application.
     * @return Whether or not necessary permission for reading the skinning configuration
     *          has been granted for the given package name.
     */
    boolean hasSkinPermissions(Context skinContext, String packageName);
}

package com.velnenor.runtimeskinning.upholsterer.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

/**
 * General utilities.
 */
public class Util {
    /**
     * Get the default skin package or null if it can't be found.
     *
     * @param context Context used for getting read the config_defaultSkinPackage resource.
     * @return The package info for the package or null if the package doesn't exist.
     * @throws IllegalArgumentException if context is {@code null}
     */
    public static PackageInfo getDefaultSkinPackage(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        PackageInfo packageInfo = null;
        Resources resources = context.getResources();
        // getIdentifier returns 0 if the framework has no such resource; getString then yields
        // null.
        int resId = resources.getIdentifier("config_defaultSkinPackage", "string", "android");
        String packageName = getString(resources, resId);
        // A missing or empty name means no default skin, so null is returned without asking
        // PackageManager.
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageManager pm = context.getPackageManager();
                packageInfo = pm.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // A configured but uninstalled package is only logged; the caller gets null, not
                // an exception.
                Log.w("skin-core/skin-upholsterer",
                        "Could not find default skin package, " + packageName, e);
            }
        }
        return packageInfo;
    }

    /**
     * Get if two package infos are equal.
     *
     * @param info1 may be null
     * @param info2 may be null
     * @return true if they are both null or if package name is equal, else false.
     */
    public static boolean equals(PackageInfo info1, PackageInfo info2) {
        // The reference check covers both being null. Otherwise only package names are compared,
        // so two versions of one package count as equal.
        return info1 == info2 || (info1 != null && info2 != null
                && TextUtils.equals(info1.packageName, info2.packageName));
    }

    /**
     * Gets the path to the preset wallpaper as defined in the Theme Manager.
     *
     * @param context the context used to look up the Theme Managers resources.
     * @return the path.
     * @throws PackageManager.NameNotFoundException if Theme Manager isn't installed.
     */
    public static String getPresetWallpaperPath(final Context context)
            throws PackageManager.NameNotFoundException {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        PackageManager pm = context.getPackageManager();
        final String tm = "com.sonyericsson.thememanager";
        // Throws NameNotFoundException when the Theme Manager is not installed; it is left to the
        // caller.
        Resources res = pm.getResourcesForApplication(tm);
        final String resourceType = "string";
        int id = res.getIdentifier("preset_wallpaper", resourceType, tm);
        // Null if the Theme Manager has no such resource or its value cannot be read as a string.
        return getString(res, id);
    }

    /**
     * Get a string from an XML resource.
     *
     * @param res an android resources instance
     * @param id a resource id
     * @return the converted value or null if it cannot be converted.
     */
    public static String getString(Resources res, int id) {
        String value = null;
        // Id 0 means the lookup found nothing, so no read is tried and null is returned.
        if (id != 0) {
            try {
                TypedValue tv = new TypedValue();
                // With resolveRefs true, references are followed to the final value before
                // converting.
                res.getValue(id, tv, true);
                value = getString(tv);
            } catch (Resources.NotFoundException e) {
                Log.w("skin-core/skin-upholsterer", "Error reading " + id, e);
            }
        }
        return value;
    }

    /**
     * Convert this TypedValue to a String.
     *
     * @param value a value of some data type.
     * @return the converted value or null if it cannot be converted.
     */
    public static String getString(TypedValue value) {
        String stringValue = null;
        if (value != null) {
            // A reference whose data is 0 points to nothing and has no string form, so it stays
            // null.
            if (value.type != TypedValue.TYPE_REFERENCE || value.data != 0) {
                CharSequence cs = value.coerceToString();
                if (cs != null) {
                    // Copies to a plain String, so any styling spans are dropped.
                    stringValue = String.valueOf(cs);
                }
            }
        }
        return stringValue;
    }

    /**
     * Get resources for an application package.
     *
     * @param context the context used for resolving resources.
     * @param packageName the name of the package owning the resources.
     * @return the resources.
     * @throws PackageManager.NameNotFoundException if the named application package doesn't exist.
     */
    public static Resources getResources(final Context context, final String packageName)
            throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        Resources res = pm.getResourcesForApplication(packageName);
        return res;
    }

    /**
     * Get metadata for an application package.
     *
     * @param context the context used for resolving resources.
     * @param packageName the package to get metadata.
     * @return the metadata or null if there is no metadata.
     * @throws PackageManager.NameNotFoundException if the named application package doesn't exist.
     */
    public static Bundle getMetaData(final Context context, final String packageName)
            throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        // applicationInfo may be null. metaData is null when the package declares none.
        Bundle metaData = info.applicationInfo == null ? null : info.applicationInfo.metaData;
        return metaData;
    }

    public static boolean serviceExist(Context context, ComponentName service) {
        boolean exist = false;
        // A null component is reported as missing without a lookup. Existence is detected only by
        // whether the lookup throws.
        if (service != null) {
            try {
                context.getPackageManager().getServiceInfo(service, 0);
                exist = true;
            } catch (PackageManager.NameNotFoundException e) {
                exist = false;
            }
        }
        return exist;
    }
}

package com.velnenor.runtimeskinning.common.util;

import android.net.Uri;
import android.text.TextUtils;

/**
 * This class contains utilities for getting and creating package URIs.
 */
public class UriUtil {
    /**
     * Specifies the content of the schema part of a Uri
     */
    private static final String PACKAGE = "package";
    private static final String MARKET = "market";

    /**
     * Indicates if the specified uri is a package uri.
     */
    public static boolean isPackageUri(Uri uri) {
        // The scheme comparison is case-sensitive.
        return uri != null && PACKAGE.equals(uri.getScheme());
    }

    /**
     * Creates a package uri for the given package name.
     */
    public static Uri getPackageUri(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        // For example, "com.example.app" gives "package:com.example.app".
        return Uri.parse(PACKAGE + ":" + packageName);
    }

    /**
     * Get the package name from the specified uri. If the uri is not a valid package uri the
     * method returns null.
     */
    public static String getPackageName(Uri uri) {
        String packageName = null;
        if (UriUtil.isPackageUri(uri)) {
            packageName = uri.getSchemeSpecificPart();
            if (packageName != null) {
                int pos = packageName.lastIndexOf('/');
                if (pos > -1) {
                    packageName = packageName.substring(pos+1);
                }
            }
        }
        return packageName;
    }

    /**
     * Gets the id query parameter of a Play Store or market uri, or null if there is none.
     */
    public static String getDownloadablePackageName(String catalogUri) {
        String packageName = null;
        if (!TextUtils.isEmpty(catalogUri)) {
            Uri uri = Uri.parse(catalogUri);
            if (TextUtils.equals(uri.getHost(), "play.google.com") ||
                    TextUtils.equals(uri.getScheme(), MARKET)) {
                packageName = uri.getQueryParameter("id");
            }
        }
        return packageName;
    }

    public static boolean isValidUri(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        Uri chosenUri = Uri.parse(uri);
        // Both host and scheme are required, so "package:com.example.app" is not valid here.
        return !(TextUtils.isEmpty(chosenUri.getHost()) ||
                TextUtils.isEmpty(chosenUri.getScheme()));
    }
}

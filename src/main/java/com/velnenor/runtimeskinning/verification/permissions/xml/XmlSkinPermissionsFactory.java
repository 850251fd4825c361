/*
 * Locates a permissions XML for a target package and wraps it in XmlSkinPermissions, or only
 * reports whether such XML exists. Both public methods use the same lookup. They fetch the
 * target's PackageInfo with meta-data and try the target's own meta-data keys when
 * isExternalAllowed approves the package. Otherwise they fall back to this application's meta-data
 * entry named "permissions:" plus the target package name. getSkinPermissions turns lookup and
 * parse failures into a logged warning and a null result, while hasSkinPermissions closes any
 * parser it opens and answers false when a package lookup fails.
 */
package com.velnenor.runtimeskinning.verification.permissions.xml;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.velnenor.runtimeskinning.verification.permissions.SkinPermissionsFactory;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifierFactory;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * An implementation of the {@link SkinPermissionsFactory} that creates XML representations
 * of the permissions.
 * <br>
 * If external permissions are allowed and the target package is a system package, the
 * permissions are read from the target package's meta-data. Otherwise the permissions are
 * read from this package's meta-data with the name 'permissions:' followed by the target
 * package name.
 */
public class XmlSkinPermissionsFactory implements SkinPermissionsFactory {
    /**
     * getMostRecentPermissionsFromPackage tries these keys in array order and the first one with
     * XML meta-data wins, so a package that declares both V3 and V2 is read through V3.
     */
    private static final String[] META_PERMISSION_KEYS = {
        "com.velnenor.runtimeskinning.SKIN_PERMISSIONS_V3",
        "com.velnenor.runtimeskinning.SKIN_PERMISSIONS_V2",
        "com.velnenor.runtimeskinning.SKIN_PERMISSIONS",
    };

    private final ResourceQualifierFactory mQualifierFactory;

    /**
     * When false, isExternalAllowed always rejects, so only this application's own meta-data is
     * consulted.
     */
    private final boolean mAllowExternal;

    public XmlSkinPermissionsFactory(
            ResourceQualifierFactory qualifierFactory, boolean allowExternal) {
        // Rejected here so a missing factory fails at construction rather than later, when a
        // permissions object is built.
        if (qualifierFactory == null) {
            throw new IllegalArgumentException();
        }
        mQualifierFactory = qualifierFactory;
        mAllowExternal = allowExternal;
    }

    @Override
    public XmlSkinPermissions getSkinPermissions(
            Context context, String packageName, Resources targetRes) {
        if (context == null || packageName == null || targetRes == null) {
            throw new IllegalArgumentException("parameters must not be null");
        }

        try {
            PackageManager packageManager = context.getPackageManager();

            PackageInfo targetPkg = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);
            XmlResourceParser xml = null;
            // Stays false when the XML came from the target package and is set true only on the
            // fallback path, so it records which package's meta-data supplied the XML.
            boolean local = false;
            // Look for external permissions first.
            if (isExternalAllowed(targetPkg)) {
                xml = getMostRecentPermissionsFromPackage(packageManager, targetPkg);
            }

            if (xml == null) {
                // No external permissions, fallback to internal permissions.
                ApplicationInfo appInfo = packageManager.getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                local = true;
                xml = appInfo.loadXmlMetaData(packageManager, "permissions:" + packageName);
            }
            // Null when neither source declares permissions; that case reaches the null return
            // without logging anything.
            if (xml != null) {
                return new XmlSkinPermissions(context, mQualifierFactory, xml, targetPkg, targetRes,
                        local);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Raised when the target package or this application's own entry cannot be found; each
            // handled failure below is logged and yields null instead of propagating.
            Log.w("skin-core/skin-verification-lib", "Could not find target application", e);
        } catch (XmlPullParserException e) {
            Log.w("skin-core/skin-verification-lib", "Could not parse permissions", e);
        } catch (IOException e) {
            Log.w("skin-core/skin-verification-lib", "Could not read permissions", e);
        } catch (Resources.NotFoundException e) {
            Log.w("skin-core/skin-verification-lib", "Invalid references in permissions", e);
        }
        return null;
    }

    @Override
    public boolean hasSkinPermissions(Context context, String packageName) {
        // Starts true so an external hit can return at once; it turns false only when no local
        // entry exists or a package lookup fails.
        boolean ret = true;
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo targetPkg = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);
            if (isExternalAllowed(targetPkg)) {
                XmlResourceParser xml =
                        getMostRecentPermissionsFromPackage(packageManager, targetPkg);
                if (xml != null) {
                    // Only presence matters here, so the parser is closed straight away and never
                    // read.
                    xml.close();
                    return ret;
                }
            }

            ApplicationInfo appInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            XmlResourceParser xml = appInfo.loadXmlMetaData(packageManager,
                        "permissions:" + packageName);
            if (xml != null) {
                xml.close();
            } else {
                ret = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * FLAG_SYSTEM is bit 0 of the flags, so the mask yields 0 or 1 and the comparison with 1 tests
     * for a system app. Example: flags 0x81 mask to 1 and are allowed; flags 0x80 mask to 0 and
     * are denied.
     */
    protected boolean isExternalAllowed(PackageInfo pkg) {
        // External permissions are only read from system packages.
        return mAllowExternal
                && ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1);
    }

    /**
     * Returns the first parser found and leaves closing it to the caller; null means the target
     * declares none of the keys.
     */
    private static XmlResourceParser getMostRecentPermissionsFromPackage(
            PackageManager pm, PackageInfo targetPkg) {
        // Return the most recent permissions that can be found.
        for (String metaKey : META_PERMISSION_KEYS) {
            XmlResourceParser parser = targetPkg.applicationInfo.loadXmlMetaData(pm, metaKey);
            if (parser != null) {
                return parser;
            }
        }
        return null;
    }
}

/*
 * Represents one installed skin package as a list item, holding its PackageInfo and a default flag
 * fixed at construction. Identity is the package name: equals, hashCode and the Uri overload of
 * equals all compare it, while getId adds the app uid to the base id. The label and the optional
 * color come through the package manager. The color is resolved from a meta-data resource id
 * against the package's own resources.
 */
package com.velnenor.runtimeskinning.picker.items;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.runtimeskinning.common.util.UriUtil;

/**
 * An item implementation for providing skin entries to lists.
 */
public class Skin extends AbstractItem {

    private final PackageInfo mPackageInfo;

    private final boolean mIsDefault;

    public Skin(SourceType sourceType, PackageInfo packageInfo, boolean isDefault) {
        super(ItemType.SKIN, sourceType);
        // A missing applicationInfo is refused because getId, isDeletable and getSkinColor
        // dereference it.
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            throw new IllegalArgumentException();
        }
        mPackageInfo = packageInfo;
        mIsDefault = isDefault;
    }

    @Override
    public long getId() {
        long id = super.getId();
        // The uid is widened to long before the shift, so its high bits survive. For uid 10000
        // with type SKIN (0) and source SYSTEM (0), the id is 10000 << 24 = 167772160000.
        id |= ((long)mPackageInfo.applicationInfo.uid) << 24;
        return id;
    }

    @Override
    public boolean isDefault() {
        return mIsDefault;
    }

    public PackageInfo getPackageInfo() {
        return mPackageInfo;
    }

    public boolean isDeletable() {
        int flags = mPackageInfo.applicationInfo.flags;
        return (flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    @Override
    public String getName(Context context) {
        String label = null;

        if (mPackageInfo.applicationInfo != null) {
            CharSequence name =
                    mPackageInfo.applicationInfo.loadLabel(context.getPackageManager());
            if (name != null) {
                label = String.valueOf(name);
            }
        }

        return label;
    }

    public int getSkinColor(Context context)
            throws PackageManager.NameNotFoundException, Resources.NotFoundException {
        if (mPackageInfo.applicationInfo != null
                && mPackageInfo.applicationInfo.metaData != null) {
            // A missing or zero meta-data value means no color is declared, and 0 is returned; a
            // declared color whose value is 0 gives the same result.
            int colorResId = mPackageInfo.applicationInfo.metaData.getInt(
                    "com.velnenor.runtimeskinning.core.SKIN_COLOR", 0);
            if (colorResId != 0) {
                // The resource id belongs to the skin package, so it is resolved against that
                // package's Resources; this throws NameNotFoundException if the package is no
                // longer installed.
                Resources account = context.getPackageManager().getResourcesForApplication(
                        mPackageInfo.applicationInfo.packageName);
                return account.getColor(colorResId);
            }
        }

        return 0;
    }

    @Override
    public int hashCode() {
        String packageName = getPackageInfo().packageName;
        return packageName == null ? 0 : packageName.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Only package names are compared, so two Skins for the same package are equal even with
        // different PackageInfo objects or default flags.
        boolean match = this == o;

        if (!match && o instanceof Skin) {
            match = TextUtils.equals(
                    getPackageInfo().packageName,
                    ((Skin) o).getPackageInfo().packageName);
        }

        return match;
    }

    /**
     * An overload rather than an override: it is chosen only when the argument's static type is
     * Uri, and it matches when the package name read from the URI equals this skin's.
     */
    public boolean equals(Uri uri) {
        String packageName = UriUtil.getPackageName(uri);
        return TextUtils.equals(packageName, getPackageInfo().packageName);
    }

    public Uri toUri() {
        return UriUtil.getPackageUri(getPackageInfo().packageName);
    }

}

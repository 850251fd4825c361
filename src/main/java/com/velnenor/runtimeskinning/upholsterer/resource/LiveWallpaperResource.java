/*
 * Describes the live wallpaper component a skin selects and sets it on apply. readSkin first takes
 * the name from an overlaid live_wallpaper string in the app's own package. Failing that, it reads
 * a resource id named in the skin's meta-data and records that source in mMeta. When the flattened
 * component name has no existing service, the resources and id are cleared so isAvailable is
 * false. apply reads the string again and passes the parsed component to the wallpaper setter.
 * Values from an overlay are checked through isOverlay first.
 */
package com.velnenor.runtimeskinning.upholsterer.resource;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.upholsterer.util.Util;

import java.util.Locale;

public class LiveWallpaperResource implements SystemSettingResource {
    private final Resources mResources;
    private final int mResId;
    private final boolean mMeta;

    static LiveWallpaperResource newInstance(SystemSettingsBuilder ssb) {
        if (ssb == null) {
            throw new IllegalArgumentException();
        }

        PackageInfo info = ssb.getSkin();
        if (info == null) {
            // With no skin the resource is built with id 0, so isAvailable reports false.
            return new LiveWallpaperResource(null, 0, false);
        }
        return readSkin(ssb, info);
    }

    private static LiveWallpaperResource readSkin(SystemSettingsBuilder ssb, PackageInfo info) {
        Context context = ssb.getContext();

        Resources resources = ssb.getResources(context.getPackageName());
        int resId = 0;
        String liveWallpaper = null;
        boolean isMeta = false;
        // An overlay of the app's own string wins; the skin's meta-data is read only when no
        // overlay exists.
        if (ssb.isResourceOverlaid(context.getPackageName(), R.string.live_wallpaper)) {
            resId = com.velnenor.runtimeskinning.core.R.string.live_wallpaper;
            TypedValue outValue = ssb.getOverlaidValue(context.getPackageName(), R.string.live_wallpaper);
            if (outValue != null) {
                liveWallpaper = Util.getString(outValue);
            }
        } else {
            Bundle metaData = ssb.getMetaData(info.packageName);
            if (metaData != null) {
                resId = metaData.getInt("com.velnenor.runtimeskinning.core.live_wallpaper", 0);
                if (resId != 0) {
                    // The meta-data id belongs to the skin package, so that package's Resources
                    // replace the app's ones fetched above.
                    resources = ssb.getResources(info.packageName);
                    liveWallpaper = Util.getString(resources, resId);
                    isMeta = true;
                }
            }
        }
        // A missing string or a component with no matching service leaves only isMeta set;
        // clearing id and resources makes isAvailable false.
        if (liveWallpaper == null || !Util.serviceExist(context, ComponentName.unflattenFromString(liveWallpaper))) {
            resources = null;
            resId = 0;
        }

        return new LiveWallpaperResource(resources, resId, isMeta);
    }

    LiveWallpaperResource(Resources resources, int resId, boolean meta) {
        mResources = resources;
        mResId = resId;
        mMeta = meta;
    }

    @Override
    public boolean isAvailable() {
        return mResId != 0 && mResources != null;
    }

    @Override
    public ResourceType getType() {
        return ResourceType.WALLPAPER;
    }

    @Override
    public ResourceSource getSource() {
        return ResourceSource.COMPONENT;
    }

    @Override
    public boolean apply(SystemSettingsSetter srs, Context senderContext) {
        boolean result = false;
        // Since && binds tighter than ||, overlay values (mMeta false) must also pass isOverlay
        // against the none raw resource, while meta-data values skip that check.
        if (mResId == 0 || mResources == null || !mMeta && !srs.isOverlay(senderContext, mResources,
                com.velnenor.runtimeskinning.core.R.raw.none, mResId)) {
            Log.w("skin-core/skin-upholsterer", String.format("Cannot apply %s from 0x%08X", getType(),
                    Integer.valueOf(mResId)));
        } else {
            result = setLiveWallpaper(srs, senderContext, mResources, mResId);
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s{mResId=0x%08X}", getClass().getSimpleName(), mResId);
    }

    /**
     * Meta-data values are read from the stored Resources; overlay values come from the builder's
     * overlaid value and are accepted only as a string type with nonzero data. Returns null when
     * no name is found.
     */
    ComponentName getLiveWallpaper(SystemSettingsBuilder builder) {
        String wallpaper = null;
        if (mMeta) {
            if (mResId != 0 && mResources != null) {
                wallpaper = Util.getString(mResources, mResId);
            }
        } else {
            String packageName = builder.getContext().getPackageName();
            TypedValue outValue = builder.getOverlaidValue(packageName, mResId);
            if (outValue != null && outValue.type == TypedValue.TYPE_STRING && outValue.data != 0) {
                wallpaper = String.valueOf(outValue.coerceToString());
            }
        }
        return wallpaper == null ? null : ComponentName.unflattenFromString(wallpaper);
    }

    private boolean setLiveWallpaper(SystemSettingsSetter srs, Context senderContext, Resources res,
            int resourceId) {
        boolean result = false;
        String liveWallpaper = Util.getString(res, resourceId);
        // A null sender context or empty string ends with false and no log.
        if (senderContext != null && !TextUtils.isEmpty(liveWallpaper)) {
            try {
                ComponentName comp = ComponentName.unflattenFromString(liveWallpaper);
                if (comp != null) {
                    try {
                        // getServiceInfo throws NameNotFoundException when the component is not
                        // installed, which skips the setter and only logs at info level.
                        senderContext.getPackageManager().getServiceInfo(comp, 0);
                        SystemSettingsSetter.WallpaperSetter wpm = srs.getWallpaperSetter(senderContext);
                        wpm.setWallpaperComponent(comp);
                        result = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.i("skin-core/skin-upholsterer", "The live wallpaper component " + comp + " was not found");
                    }
                }
            } catch (RemoteException e) {
                Log.w("skin-core/skin-upholsterer", "Error setting live wallpaper", e);
            } catch (SecurityException e) {
                Log.w("skin-core/skin-upholsterer", "Not allowed to set live wallpaper", e);
            }
        }
        return result;
    }
}

/*
 * Chooses which lockscreen background a skin provides and broadcasts it to the lockscreen as an
 * android.resource URI. readSkin gathers four candidates: a plain and a live-wallpaper variant,
 * each from skin meta-data or from overlays of the app's own drawables. It prefers meta-data over
 * overlays, and a live variant only when no static wallpaper is set and the skin's live wallpaper
 * service exists. The choice is kept as package, id and meta flag. apply confirms overlay choices
 * with isOverlay and sends a permission-guarded broadcast.
 */
package com.velnenor.runtimeskinning.upholsterer.resource;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.upholsterer.util.Util;

import java.util.List;
import java.util.Locale;

public class LockscreenWallpaperResource implements SystemSettingResource {
    /**
     * Used as the id that asks for the default lockscreen background; getIntent then attaches no
     * data URI.
     */
    public static final int SET_DEFAULT_LOCKSCREEN_ID = -1;
    private final String mPackageName;
    private final int mResId;
    private final boolean mMeta;

    static LockscreenWallpaperResource newInstance(SystemSettingsBuilder ssb, boolean staticIsSet) {
        if (ssb == null) {
            throw new IllegalArgumentException();
        }

        PackageInfo info = ssb.getSkin();
        if (info == null) {
            return new LockscreenWallpaperResource(null, 0, false);
        }
        return readSkin(ssb, info, staticIsSet);
    }

    private static LockscreenWallpaperResource readSkin(SystemSettingsBuilder ssb, PackageInfo info, boolean staticIsSet) {
        Context context = ssb.getContext();
        LockscreenResource lockscreenOverlay = new LockscreenResource();
        LockscreenResource lockscreenMeta = new LockscreenResource();
        LockscreenResource lockscreenOverlayLive = new LockscreenResource();
        LockscreenResource lockscreenMetaLive = new LockscreenResource();
        // Meta-data is the default pick; it keeps id 0 when the meta-data is absent or lacks the
        // key, which lets the overlay fallback below run.
        LockscreenResource bestlockscreen = lockscreenMeta;

        boolean serviceExist = false;
        // With a static wallpaper already set, serviceExist stays false, so neither live variant
        // can be chosen.
        if (!staticIsSet) {
            LiveWallpaperResource liveWallpaperResource = LiveWallpaperResource.newInstance(ssb);
            if (liveWallpaperResource.isAvailable()) {
                ComponentName componentName = liveWallpaperResource.getLiveWallpaper(ssb);
                // serviceExist gates both live variants: a component with no installed service
                // makes them ignored.
                serviceExist = Util.serviceExist(context, componentName);
            }
        }

        Bundle metaData = ssb.getMetaData(info.packageName);
        if (metaData != null) {
            readMeta(ssb, lockscreenMeta, metaData, "com.velnenor.runtimeskinning.core.lockscreen_background");
            readMeta(ssb, lockscreenMetaLive, metaData,
                    "com.velnenor.runtimeskinning.core.lockscreen_background_for_live_wallpaper");
            if (serviceExist && lockscreenMetaLive.resId != 0) {
                // check this value type, an integer-type value of 0 means the default lockscreen wallpaper.
                Resources resources = ssb.getResources(lockscreenMetaLive.packageName);
                // If the skin's Resources cannot be obtained, the live entry is still chosen
                // without checking its value.
                if (resources != null) {
                    TypedValue value = new TypedValue();
                    try {
                        // Passing true resolves references, so the type test below sees the final
                        // value rather than a reference.
                        resources.getValue(lockscreenMetaLive.resId, value, true);
                        //check if the value is of an integer type and that its value is 0
                        //then set this to default lockscreen wallpaper.
                        if (value.type >= TypedValue.TYPE_FIRST_INT &&
                                value.type <= TypedValue.TYPE_LAST_INT &&
                                value.data == 0) {
                            lockscreenMetaLive.resId = SET_DEFAULT_LOCKSCREEN_ID;
                        }

                    } catch (Resources.NotFoundException e) {
                        Log.w("skin-core/skin-upholsterer", "Could not read value", e);
                        // The cleared live entry is skipped below, so the plain meta-data entry,
                        // if any, is kept.
                        lockscreenMetaLive.resId = 0;
                        lockscreenMetaLive.packageName = null;
                    }
                }
                if (lockscreenMetaLive.resId != 0) {
                    bestlockscreen = lockscreenMetaLive;
                }
            }
        }

        // Overlays are consulted only when no meta-data candidate was chosen; the plain overlay is
        // picked, replaced by the live one when its service exists. If neither is overlaid the id
        // stays 0 and the result is unavailable.
        if (bestlockscreen.resId == 0) {
            readOverlay(ssb, lockscreenOverlay, R.drawable.lockscreen_background);
            readOverlay(ssb, lockscreenOverlayLive, R.drawable.lockscreen_background_for_live_wallpaper);
            bestlockscreen = lockscreenOverlay;
            if (serviceExist && lockscreenOverlayLive.resId != 0) {
                bestlockscreen = lockscreenOverlayLive;
            }
        }
        return new LockscreenWallpaperResource(bestlockscreen.packageName, bestlockscreen.resId, bestlockscreen.meta);
    }

    LockscreenWallpaperResource(String packageName, int resId, boolean meta) {
        mPackageName = packageName;
        mResId = resId;
        mMeta = meta;
    }

    @Override
    public boolean isAvailable() {
        // SET_DEFAULT_LOCKSCREEN_ID is -1, which is nonzero, so a default choice counts as
        // available.
        return mResId != 0 && !TextUtils.isEmpty(mPackageName);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.LOCKSCREEN_WALLPAPER;
    }

    @Override
    public ResourceSource getSource() {
        return ResourceSource.RESOURCE;
    }

    @Override
    public boolean apply(SystemSettingsSetter srs, Context senderContext) {
        boolean result = false;
        Resources res = null;
        try {
            // Failure to load the package's resources returns false without logging.
            res = Util.getResources(senderContext, mPackageName);
        } catch (PackageManager.NameNotFoundException e) {
            return result;
        }
        // Overlay-sourced ids must be confirmed through isOverlay; meta-data ids go straight to
        // the broadcast.
        if (!mMeta && !srs.isOverlay(senderContext, res, com.velnenor.runtimeskinning.core.R.raw.none, mResId)) {
            Log.w("skin-core/skin-upholsterer", String.format("Cannot apply %s from 0x%08X", getType(),
                    Integer.valueOf(mResId)));
        } else {
            result = setLockscreenWallpaper(srs, senderContext, mResId, mPackageName);
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s{mPackageName=%s, mResId=0x%08X}", getClass().getSimpleName(),
                mPackageName, Integer.valueOf(mResId));
    }

    private boolean setLockscreenWallpaper(SystemSettingsSetter srs, Context senderContext, int resId, String packageName) {
        boolean result = false;
        if (!TextUtils.isEmpty(packageName) && resId != 0) {
            Intent intent = getIntent(resId, packageName);

            boolean multiuserSupport = true;
            // Receivers are inspected only for a non-owner user: the first one guarded by the
            // lockscreen permission decides through its MULTI_USER_SUPPORT meta-data, true when
            // absent; with no such receiver the broadcast is still sent.
            if (!srs.getUserManager().isOwner()) {
                List<ResolveInfo> receivers = senderContext.getPackageManager().queryBroadcastReceivers(intent,
                        PackageManager.GET_META_DATA);
                for (ResolveInfo inf : receivers) {
                    ActivityInfo receiver = inf.activityInfo;
                    if (receiver != null) {
                        if ("com.velnenor.permission.SET_LOCKSCREEN_WALLPAPER".equals(receiver.permission)) {
                            if (receiver.metaData != null) {
                                multiuserSupport = receiver.metaData.getBoolean("com.velnenor.lockscreen.MULTI_USER_SUPPORT",
                                        true);
                            }
                            break;
                        }
                    }
                }
            }
            if (multiuserSupport) {
                // Only receivers holding the permission get it; result is true once sent, whether
                // or not any receiver handles it.
                senderContext.sendBroadcast(intent,
                        "com.velnenor.permission.SET_LOCKSCREEN_WALLPAPER");
                result = true;
            }
        }
        return result;
    }

    private Intent getIntent(int resId, String packageName) {
        Uri resourceUri = null;
        if (resId != SET_DEFAULT_LOCKSCREEN_ID) {
            resourceUri = Uri
                    .parse("android.resource://" + packageName + "/" + resId);
        }
        final Intent intent = new Intent("com.velnenor.lockscreen.SET_LOCKSCREEN_WALLPAPER");
        intent.setFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        intent.setData(resourceUri);
        return intent;
    }

    /**
     * Fills the holder only when the app's own resource is overlaid, leaving it untouched with id
     * 0 otherwise.
     */
    private static void readOverlay(SystemSettingsBuilder ssb, LockscreenResource lockscreenResource, int resId) {
        String packageName = ssb.getContext().getPackageName();
        if (ssb.isResourceOverlaid(packageName, resId)) {
            lockscreenResource.packageName = packageName;
            lockscreenResource.resId = resId;
            lockscreenResource.meta = false;
        }
    }

    /**
     * Copies the meta-data id for dataTag together with the skin's package name; a missing key or
     * no skin leaves the holder untouched.
     */
    private static void readMeta(SystemSettingsBuilder ssb, LockscreenResource liveWallpaperResource, Bundle metaData, String dataTag) {
        PackageInfo info = ssb.getSkin();
        int resId = metaData.getInt(dataTag, 0);
        if (info != null && resId != 0) {
            liveWallpaperResource.resId = resId;
            liveWallpaperResource.packageName = info.packageName;
            liveWallpaperResource.meta = true;
        }
    }

    /**
     * Mutable holder for one candidate during selection; id 0 means no candidate.
     */
    private static class LockscreenResource {
        public int resId;
        public String packageName;
        public boolean meta;

        public LockscreenResource() {
            resId = 0;
            packageName = null;
            meta = false;

        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            // Mirrors the URI shape built by getIntent, printing <?> for a missing package.
            if (resId != SET_DEFAULT_LOCKSCREEN_ID) {
                b.append(ContentResolver.SCHEME_ANDROID_RESOURCE).append("://")
                        .append(packageName == null ? "<?>" : packageName).append('/').append(resId);
            } else {
                b.append("SET_DEFAULT_LOCKSCREEN_ID");
            }
            return b.toString();
        }
    }
}

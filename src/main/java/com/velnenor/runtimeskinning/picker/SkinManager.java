package com.velnenor.runtimeskinning.picker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.runtimeskinning.RuntimeSkinVerification;
import com.velnenor.runtimeskinning.RuntimeSkinVerification.Overlay;
import com.velnenor.runtimeskinning.RuntimeSkinning;
import com.velnenor.runtimeskinning.common.analytics.SkinChangeTrigger;
import com.velnenor.runtimeskinning.common.util.ServiceGuard;
import com.velnenor.runtimeskinning.common.util.UriUtil;
import com.velnenor.runtimeskinning.picker.items.Item;
import com.velnenor.runtimeskinning.picker.items.Skin;
import com.velnenor.runtimeskinning.upholsterer.ApplySkinService;
import com.velnenor.runtimeskinning.upholsterer.resource.SystemSettingsSetter;
import com.velnenor.runtimeskinning.upholsterer.resource.SystemSettingsSetter.AvailableSounds;
import com.velnenor.runtimeskinning.upholsterer.resource.SystemSettingsSetter.AvailableWallpapers;
import com.velnenor.runtimeskinning.upholsterer.util.Util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provide access to skinning information and features.
 *
 */
public class SkinManager {
    /**
     * Not read anywhere in this class.
     */
    private static final int RESOURCE_MASK = 61;

    private final Context mContext;
    private final RuntimeSkinVerification mRuntimeSkinVerification;
    private final RuntimeSkinning mRuntimeSkinning;
    private final SystemSettingsSetter mSkinResourceSetter;
    private final Map<String, Set<String>> mSkinOverlayCache = new HashMap<String, Set<String>>();

    /**
     * Every dependency must be non-null; a missing one fails here rather than on first use.
     */
    SkinManager(Context context, RuntimeSkinning runtimeSkinning,
                RuntimeSkinVerification runtimeSkinVerification,
                SystemSettingsSetter skinResourceSetter) {
        if (context == null || runtimeSkinning == null || runtimeSkinVerification == null
                || skinResourceSetter == null) {
            throw new IllegalArgumentException();
        }
        mContext = context;
        mRuntimeSkinning = runtimeSkinning;
        mRuntimeSkinVerification = runtimeSkinVerification;
        mSkinResourceSetter = skinResourceSetter;
    }

    /**
     * Sounds possible to apply.
     */
    public static enum SoundType {
        ALARM, NOTIFICATION, RINGTONE;
        /**
         * Maps an ordinal back to a constant. For SoundType, 0 is ALARM and 2 is RINGTONE; -1 or 3
         * gives null instead of throwing.
         */
        public static SoundType valueOf(int ordinal) {
            SoundType[] values = SoundType.values();
            return (ordinal > -1 && ordinal < values.length) ? values[ordinal] : null;
        }
    }

    /**
     * Wallpapers possible to apply.
     */
    public static enum WallpaperType {
        STATIC, LIVE;
        /**
         * Same lookup as SoundType.valueOf(int): 0 is STATIC, 1 is LIVE, and anything else gives
         * null.
         */
        public static WallpaperType valueOf(int ordinal) {
            WallpaperType[] values = WallpaperType.values();
            return (ordinal > -1 && ordinal < values.length) ? values[ordinal] : null;
        }
    }

    /**
     * Holds the application context, so a manager built from an Activity does not keep that
     * Activity alive.
     */
    public SkinManager(Context context) {
        this(context.getApplicationContext(), new RuntimeSkinning(), new RuntimeSkinVerification(),
                new SystemSettingsSetter());
    }

    /**
     * Get all skins installed on the device.
     *
     * @return List of skins
     */
    public List<Skin> getSkins() {
        ArrayList<Skin> result = new ArrayList<Skin>();
        PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> packages = null;

        try {
            int flags = PackageManager.GET_META_DATA;
            packages = pm.getInstalledPackages(flags);
        } catch (RuntimeException e) {
            Log.w("skin-core/skin-selector", "Error listing packages", e);
            return result;
        }

        PackageInfo defaultSkin = Util.getDefaultSkinPackage(mContext);

        for (PackageInfo skin : packages) {
            try {
                if (mRuntimeSkinning.isSkin(mContext, skin)) {
                    // "active" means the package matches Util.getDefaultSkinPackage, not the skin
                    // returned by getCurrentSkin().
                    boolean active = Util.equals(skin, defaultSkin);
                    result.add(new Skin(getSourceType(skin), skin, active));
                }
            } catch (RemoteException e) {
                Log.w("skin-core/skin-selector", "Error determining if " + skin
                        + " is a runtime skin", e);
            }
        }
        return result;
    }

    /**
     * Get an Intent that changes the current skin and its resources to the specified skin.
     *
     * @param skin
     *            the skin to set
     * @return the created Intent or <code>null</code>
     * @throws NullPointerException
     *             if <code>skin</code> is <code>null</code>
     * @see com.velnenor.runtimeskinning.RuntimeSkinning#newChangeCurrentSkinAndResourcesIntent(android.content.Context, android.content.pm.PackageInfo, int)
     */
    public Intent newSetSkinIntent(Skin skin) {
        if (skin == null) {
            throw new NullPointerException("skin must not be null");
        }

        try {
            return mRuntimeSkinning.newChangeCurrentSkinAndResourcesIntent(mContext,
                    skin.getPackageInfo(), 0);
        } catch (RemoteException e) {
            Log.w("skin-core/skin-selector", "Error obtaining Intent to update skin package", e);
        } catch (IllegalArgumentException e) {
            Log.w("skin-core/skin-selector", "Error obtaining Intent to update skin package", e);
        }

        return null;
    }

    /**
     * Set the specified skin and optionally update the wallpaper and/or the skins of certain sounds.
     *
     * @param skin      the skin to set (can be <code>null</code>)
     * @param wType     the wallpaper to apply (can be <code>null</code> for none)
     * @param sTypes    a set of sound types to apply (can be <code>null</code> for none)
     * @param trigger   what caused the skin to change
     * @return <code>true</code> if the active skin was changed to the specified skin
     */
    public boolean setSkin(Skin skin, WallpaperType wType, Set<SoundType> sTypes,
                           SkinChangeTrigger trigger) {
        boolean result = false;

        if (skin != null) {
            RuntimeSkinning runtimeSkinning = new RuntimeSkinning();

            try {
                runtimeSkinning.setCurrentSkin(mContext, skin.getPackageInfo());

                // The apply service is started only when there is a wallpaper or at least one
                // sound to apply. Otherwise only the skin-changed broadcast goes out.
                if (wType != null || (sTypes != null && !sTypes.isEmpty())) {
                    Intent applyService = new Intent(mContext, ApplySkinService.class);

                    // This is false for both LIVE and null wallpaper types.
                    applyService.putExtra("static_wallpaper_preferred",
                            wType == WallpaperType.STATIC);

                    // trigger must be non-null on this path, or name() throws a
                    // NullPointerException.
                    applyService.putExtra("skin_trigger", trigger.name());

                    // Sound bits are RINGTONE 0x8, ALARM 0x10 and NOTIFICATION 0x20. For example,
                    // RINGTONE and ALARM with a wallpaper gives 0x8|0x10|0x5 = 0x1D (29).
                    int flags = 0;

                    if (sTypes != null) {
                        for (SoundType sType : sTypes) {
                            switch (sType) {
                                case RINGTONE:
                                    flags |= 0x8;
                                    break;
                                case ALARM:
                                    flags |= 0x10;
                                    break;
                                case NOTIFICATION:
                                    flags |= 0x20;
                                    break;
                            }
                        }
                    }

                    if (wType != null) {
                        // Home and lock screen wallpaper
                        flags |= 0x5;
                    }

                    applyService.putExtra("flags", flags);

                    ServiceGuard.startGuardedService(mContext, applyService);
                } else {
                    Intent intent = runtimeSkinning.newSkinChangedIntent(0);
                    // Sent as a foreground broadcast; only receivers holding the
                    // RECEIVE_SKIN_CHANGED permission get it.
                    intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
                    mContext.sendBroadcast(intent,
                            RuntimeSkinning.PERMISSION_RECEIVE_SKIN_CHANGED);
                }

                // Reads the current skin back instead of assuming the set succeeded; the result
                // compares package names only.
                PackageInfo activeSkin = runtimeSkinning.getCurrentSkin(mContext);

                if (activeSkin != null) {
                    result = TextUtils.equals(activeSkin.packageName,
                            skin.getPackageInfo().packageName);
                }
            } catch (RemoteException e) {
                Log.w("skin-core/skin-selector", "Error setting skin", e);
            } catch (SecurityException e) {
                Log.w("skin-core/skin-selector", "Error setting skin", e);
            }
        }

        return result;
    }

    /**
     * Get currently active skin.
     *
     * @return Currently active skin.
     */
    public Skin getCurrentSkin() {
        PackageInfo activeSkin = null;
        try {
            activeSkin = mRuntimeSkinning.getCurrentSkin(mContext);
        } catch (RemoteException e) {
            Log.w("skin-core/skin-selector", "Error getting active runtime skin package", e);
        }

        if (activeSkin == null) {
            return null;
        } else {
            return new Skin(getSourceType(activeSkin), activeSkin, Util.equals(activeSkin,
                    Util.getDefaultSkinPackage(mContext)));
        }
    }

    /**
     * Get the skin with the specified package name or <code>null</code> if none exists.
     *
     * @param uri the skin with the package name that should be retrieved
     * @return the specified skin
     */
    public Skin getSkin(Uri uri) {
        final String packageName = UriUtil.getPackageName(uri);
        if (packageName != null) {
            return getSkin(packageName);
        } else {
            return null;
        }
    }

    /**
     * Get the skin with the specified package name or <code>null</code> if none exists.
     *
     * @param packageName the skin with the package name that should be retrieved
     * @return the specified skin or null if none exists
     */
    public Skin getSkin(String packageName) {
        if (packageName == null) {
            throw new IllegalArgumentException();
        }

        Skin skin = null;

        try {
            int flags = PackageManager.GET_META_DATA;
            PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, flags);
            if (mRuntimeSkinning.isSkin(mContext, info)) {
                boolean active = Util.equals(info, Util.getDefaultSkinPackage(mContext));

                skin = new Skin(getSourceType(info), info, active);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("skin-core/skin-selector", "Error getting runtime skin package", e);
        } catch (RemoteException e) {
            Log.w("skin-core/skin-selector", "Error getting runtime skin package", e);
        }

        return skin;
    }

    /**
     * Get types of wallpapers available for the supplied skin.
     *
     * @return Types of wallpapers available in this theme.
     */
    public Set<WallpaperType> getWallpaperTypes(Skin skin) {
        if (skin == null || skin.getPackageInfo() == null) {
            throw new IllegalArgumentException();
        }
        Set<AvailableWallpapers> aw = mSkinResourceSetter.getWallpapersAvailable(mContext,
                skin.getPackageInfo());
        Set<WallpaperType> result = EnumSet.noneOf(WallpaperType.class);
        if (aw.contains(AvailableWallpapers.LIVE)) {
            result.add(WallpaperType.LIVE);
        }
        if (aw.contains(AvailableWallpapers.STATIC)) {
            result.add(WallpaperType.STATIC);
        }
        return result;
    }

    /**
     * Get the component name for the live wallpaper in the supplied skin.
     *
     * @return Component name for live wallpaper or null if no live wallpaper is available.
     */
    public ComponentName getLiveWallpaperComponentName(Skin skin) {
        if (skin == null || skin.getPackageInfo() == null) {
            throw new IllegalArgumentException();
        }
        return mSkinResourceSetter.getLiveWallpaperComponentName(mContext, skin.getPackageInfo());
    }

    /**
     * Determine if the supplied skin contains any resources for the supplied package.
     *
     * @return true if skinned, else false.
     */
    public boolean isSkinned(Skin skin, String targetPackageName) {
        if (skin == null || targetPackageName == null) {
            throw new IllegalArgumentException();
        }

        PackageInfo skinPackageInfo = skin.getPackageInfo();
        // skin must carry PackageInfo here, because packageName is read without a null check.
        Set<String> skinnedPackageNames = mSkinOverlayCache.get(skinPackageInfo.packageName);

        if (skinnedPackageNames == null) {
            skinnedPackageNames = new HashSet<String>();

            try {
                List<Overlay> iOverlays = mRuntimeSkinVerification.getAllOverlayAssets(mContext,
                    skinPackageInfo);

                if (iOverlays != null) {
                    for (Overlay iOverlay : iOverlays) {
                        skinnedPackageNames.add(iOverlay.getTargetPackageName());
                    }
                }
            } catch (RemoteException e) {
                Log.w("skin-core/skin-selector", "Error listing overlay assets", e);
                return false;
            }

            mSkinOverlayCache.put(skinPackageInfo.packageName, skinnedPackageNames);
        }

        return skinnedPackageNames.contains(targetPackageName);
    }

    /**
     * Get types of custom sounds available in supplied skin.
     *
     * @return Types of custom sounds available in this theme.
     */
    public Set<SoundType> getSoundTypes(Skin skin) {
        if (skin == null || skin.getPackageInfo() == null) {
            throw new IllegalArgumentException();
        }
        Set<AvailableSounds> as = mSkinResourceSetter.getSoundsAvailable(mContext,
                skin.getPackageInfo());
        Set<SoundType> result = EnumSet.noneOf(SoundType.class);
        if (as.contains(AvailableSounds.ALARM)) {
            result.add(SoundType.ALARM);
        }
        if (as.contains(AvailableSounds.NOTIFICATION)) {
            result.add(SoundType.NOTIFICATION);
        }
        if (as.contains(AvailableSounds.RINGTONE)) {
            result.add(SoundType.RINGTONE);
        }
        return result;
    }

    /**
     * Packages flagged FLAG_SYSTEM count as SYSTEM; every other package counts as DOWNLOADED.
     */
    private Item.SourceType getSourceType(PackageInfo skin) {
        Item.SourceType sourceType = Item.SourceType.DOWNLOADED;
        if ((skin.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            sourceType = Item.SourceType.SYSTEM;
        }
        return sourceType;
    }
}

package com.velnenor.runtimeskinning.upholsterer.resource;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;

import com.velnenor.runtimeskinning.RuntimeSkinVerification;
import com.velnenor.runtimeskinning.RuntimeSkinVerification.Overlay;
import com.velnenor.runtimeskinning.RuntimeSkinning;
import com.velnenor.runtimeskinning.upholsterer.resource.SystemSettingResource.ResourceType;
import com.velnenor.runtimeskinning.upholsterer.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SystemSettingsBuilder provides an easy-to-use interface for declaring which system resources
 * shall be applied.
 */
public class SystemSettingsBuilder {

    private final Context mContext;
    private final RuntimeSkinning mSkinning;
    private final RuntimeSkinVerification mVerification;

    private final PackageInfo mSkin;
    private final PackageInfo mDefaultSkin;
    /**
     * Keyed by resource type. The LinkedHashMap keeps the order in which each type was first
     * added, and build() returns resources in that order. Re-adding a type keeps its original
     * position.
     */
    private final LinkedHashMap<ResourceType, AlternativeSkinResources> mResources = new LinkedHashMap<>();

    /**
     * Non-null only between startAlternatives() and endAlternatives(). addResource() checks each
     * resource's type against it.
     */
    private ResourceType mCurrentAlternative;
    /**
     * Filled by getOverlays() on first use and then reused for the builder's lifetime, even if
     * loading stopped part way.
     */
    private Map<String, List<Overlay>> mPackageOverlays;
    /**
     * Per-package cache for getOverlayResources(). Only complete lookups are stored, so a failed
     * one is retried on the next call.
     */
    private Map<String, List<Resources>> mPackageResources;

    /**
     * Only context, skinning and verification are checked. skin and defaultSkin may be null and
     * are handed to the resource factories as given.
     */
    SystemSettingsBuilder(Context context, PackageInfo skin, RuntimeSkinning skinning, RuntimeSkinVerification verification, PackageInfo defaultSkin) {
        if (context == null || skinning == null || verification == null) {
            throw new IllegalArgumentException();
        }
        mContext = context;
        mSkinning = skinning;
        mVerification = verification;
        mSkin = skin;
        mDefaultSkin = defaultSkin;
    }

    SystemSettingsBuilder(Context context, PackageInfo skin) {
        this(context, skin, new RuntimeSkinning(), new RuntimeSkinVerification(), Util.getDefaultSkinPackage(context));
    }

    /**
     * Declare that the system resources we're about to apply are alternatives of a common resource.
     * Only one of these resources will actually be applied!
     *
     * @param type Type of resource
     * @return This instance for chaining method calls
     */
    public SystemSettingsBuilder startAlternatives(ResourceType type) {
        if (type == null) {
            throw new IllegalArgumentException();
        }
        // Blocks cannot be nested; the open one has to be closed first.
        if (mCurrentAlternative != null) {
            throw new IllegalStateException("Call endAlternatives()");
        }
        mCurrentAlternative = type;
        return this;
    }

    /**
     * Stop declaring alternative system resources.
     *
     * @return This instance for chaining method calls
     */
    public SystemSettingsBuilder endAlternatives() {
        if (mCurrentAlternative == null) {
            throw new IllegalStateException("Call startAlternatives(..)");
        }
        mCurrentAlternative = null;
        return this;
    }

    /**
     * Add the primary skin's default static wallpaper, if the skin defines one.
     *
     * @return This instance for chaining method calls
     */
    public SystemSettingsBuilder setDefaultStaticWallpaper() {
        addResource(DefaultStaticWallpaperResource.newInstance(this));
        return this;
    }

    /**
     * Add the primary skin's live wallpaper, if the skin defines one.
     *
     * @return This instance for chaining method calls
     */
    public SystemSettingsBuilder setLiveWallpaper() {
        addResource(LiveWallpaperResource.newInstance(this));
        return this;
    }

    /**
     * Add the primary skin's static wallpaper, if the skin defines one.
     *
     * @return This instance for chaining method calls
     */
    public SystemSettingsBuilder setStaticWallpaper() {
        addResource(StaticWallpaperResource.newInstance(this));
        return this;
    }

    /**
     * Add the primary skin's lock screen wallpaper, if the skin defines one.
     *
     * @param staticWallpaper Passed on to the lock screen wallpaper resource
     * @return This instance for chaining method calls
     */
    public SystemSettingsBuilder setLockscreenWallpaper(boolean staticWallpaper) {
        addResource(LockscreenWallpaperResource.newInstance(this, staticWallpaper));
        return this;
    }

    /**
     * Add the primary skin's default ringtone sound alias, if the skin defines one.
     *
     * @return This instance for chaining method calls
     */
    public SystemSettingsBuilder setRingtoneSound() {
        addResource(MediaAudioResource.newRingtone(this));
        return this;
    }

    /**
     * Add the primary skin's default notification sound alias, if the skin defines one.
     *
     * @return This instance for chaining method calls
     */
    public SystemSettingsBuilder setNotificationSound() {
        addResource(MediaAudioResource.newNotification(this));
        return this;
    }

    /**
     * Add the primary skin's default alarm sound alias, if the skin defines one.
     *
     * @return This instance for chaining method calls
     */
    public SystemSettingsBuilder setAlarmSound() {
        addResource(MediaAudioResource.newAlarm(this));
        return this;
    }

    /**
     * Hands out the collected resources and empties the builder. A second call returns an empty
     * list until new resources are added.
     */
    List<SystemSettingResource> build() {
        List<SystemSettingResource> result = new ArrayList<>(mResources.values());
        mResources.clear();
        return result;
    }

    /**
     * @return True if the primary skin has a default static wallpaper
     */
    public boolean isDefaultStaticWallpaperAvailable() {
        // Builds a throwaway resource only to query it; nothing is added to mResources. A null
        // from the factory means the skin does not define the resource.
        SystemSettingResource res = DefaultStaticWallpaperResource.newInstance(this);
        return res != null && res.isAvailable();
    }

    /**
     * @return True if the primary skin has a live wallpaper
     */
    public boolean isLiveWallpaperAvailable() {
        SystemSettingResource res = LiveWallpaperResource.newInstance(this);
        return res != null && res.isAvailable();
    }

    /**
     * @return True if the primary skin has a static wallpaper
     */
    public boolean isStaticWallpaperAvailable() {
        SystemSettingResource res = StaticWallpaperResource.newInstance(this);
        return res != null && res.isAvailable();
    }

    /**
     * @return True if the primary skin has a lock screen wallpaper
     */
    public boolean isLockscreenWallpaperAvailable() {
        SystemSettingResource res = LockscreenWallpaperResource.newInstance(this, false);
        return res != null && res.isAvailable();
    }

    /**
     * @return True if the primary skin has a ringtone sound alias
     */
    public boolean isRingtoneSoundAvailable() {
        SystemSettingResource res = MediaAudioResource.newRingtone(this);
        return res != null && res.isAvailable();
    }

    /**
     * @return True if the primary skin has an alarm sound alias
     */
    public boolean isAlarmSoundAvailable() {
        SystemSettingResource res = MediaAudioResource.newAlarm(this);
        return res != null && res.isAvailable();
    }

    /**
     * @return True if the primary skin has a notification sound alias
     */
    public boolean isNotificationSoundAvailable() {
        SystemSettingResource res = MediaAudioResource.newNotification(this);
        return res != null && res.isAvailable();
    }

    /**
     * @return The primary skin's live wallpaper component name or null if the skin doesn't define
     *         one
     */
    public ComponentName getLiveWallpaperComponentName() {
        LiveWallpaperResource res = LiveWallpaperResource.newInstance(this);
        return res == null ? null : res.getLiveWallpaper(this);
    }

    /**
     * @return The primary skin's static wallpaper resource or null if the skin doesn't define
     *         one
     */
    public StaticWallpaperResource getStaticWallpaperResource() {
        return StaticWallpaperResource.newInstance(this);
    }

    Context getContext() {
        return mContext;
    }

    RuntimeSkinning getRuntimeSkinning() {
        return mSkinning;
    }

    RuntimeSkinVerification getRuntimeSkinVerification() {
        return mVerification;
    }

    PackageInfo getSkin() {
        return mSkin;
    }

    PackageInfo getDefaultSkin() {
        return mDefaultSkin;
    }

    /**
     * Returns the skin's overlays that target packageName, or null when none do. The first call
     * loads every overlay of mSkin and groups them by target package. If the remote call fails,
     * the map keeps what was grouped so far and is not reloaded. The returned list is the cached
     * one itself.
     */
    List<Overlay> getOverlays(String packageName) {
        if (mPackageOverlays == null) {
            mPackageOverlays = new HashMap<>();
            try {
                for (Overlay overlay : mVerification.getAllOverlayAssets(mContext, mSkin)) {
                    String targetPackageName = overlay.getTargetPackageName();
                    List<Overlay> list = mPackageOverlays.get(targetPackageName);
                    if (list == null) {
                        list = new ArrayList<>(1);
                        mPackageOverlays.put(targetPackageName, list);
                    }
                    list.add(overlay);
                }
            } catch (RemoteException e) {
                Log.w("skin-core/skin-upholsterer", "Could not populate overlay map", e);
            }
        }
        return mPackageOverlays.get(packageName);
    }

    /**
     * Loads one Resources per overlay targeting packageName, in the same order as getOverlays().
     * Returns null when no overlay targets the package.
     */
    List<Resources> getOverlayResources(String packageName) {
        if (mPackageResources == null) {
            mPackageResources = new HashMap<>();
        }

        List<Resources> res = mPackageResources.get(packageName);
        if (res == null) {
            List<Overlay> overlays = getOverlays(packageName);
            if (overlays != null) {
                try {
                    res = new ArrayList<>(overlays.size());
                    for (Overlay overlay : overlays) {
                        res.add(mVerification.getOverlayResources(mContext, overlay));
                    }
                    // Stored only after every overlay of the package was loaded.
                    mPackageResources.put(packageName, res);
                } catch (RemoteException | IOException e) {
                    res = null;
                }
            }
        }
        return res;
    }

    /**
     * Each overlay's resource map has overlay ids as keys and target package ids as values, so
     * resId is searched among the values. indexOfValue scans each map linearly.
     */
    boolean isResourceOverlaid(String packageName, int resId) {
        List<Overlay> overlays = getOverlays(packageName);
        if (overlays != null) {
            for (Overlay overlay : overlays) {
                SparseIntArray resourceMap = overlay.getResourceMap();
                if (resourceMap.indexOfValue(resId) > -1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the value of resId from the first overlay that maps it. If reading that overlay
     * fails, the next overlay is tried. Null when no overlay yields a value.
     */
    TypedValue getOverlaidValue(String packageName, int resId) {
        List<Overlay> overlays = getOverlays(packageName);
        if (overlays != null) {
            for (Overlay overlay : overlays) {
                SparseIntArray resourceMap = overlay.getResourceMap();
                int index = resourceMap.indexOfValue(resId);
                if (index > -1) {
                    try {
                        Resources resources = getRuntimeSkinVerification().getOverlayResources(getContext(), overlay);
                        TypedValue outValue = new TypedValue();
                        // keyAt(index) is the overlay's own id for resId. Passing true resolves
                        // references to their final value.
                        resources.getValue(resourceMap.keyAt(index), outValue, true);
                        return outValue;
                    } catch (RemoteException e) {
                        Log.w("skin-core/skin-upholsterer", "Could not get resources from overlay", e);
                    } catch (NotFoundException e) {
                        Log.w("skin-core/skin-upholsterer", "Could not get resource from overlay", e);
                    } catch (IOException e) {
                        Log.w("skin-core/skin-upholsterer", "Could not get resource from overlay", e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Null for a null or empty package name and for a package that is not installed.
     */
    Bundle getMetaData(String packageName) {
        Bundle result = null;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                result = Util.getMetaData(getContext(), packageName);
            } catch (NameNotFoundException e) {
                // pass
            }
        }
        return result;
    }

    Resources getResources(String packageName) {
        Resources result = null;
        if (!TextUtils.isEmpty(packageName)) {
            // The caller's own package is served from its existing Resources instead of being
            // loaded again.
            if (TextUtils.equals(getContext().getPackageName(), packageName)) {
                result = getContext().getResources();
            } else {
                try {
                    result = Util.getResources(getContext(), packageName);
                } catch (NameNotFoundException e) {
                    // pass
                }
            }
        }
        return result;
    }

    /**
     * True when resId resolves to nothing: either a null value or a reference whose id is 0.
     * References are resolved first. Throws NotFoundException if resId does not exist in
     * resources.
     */
    static boolean isNullReference(Resources resources, int resId) {
        TypedValue outValue = new TypedValue();
        resources.getValue(resId, outValue, true);
        return outValue.type == TypedValue.TYPE_NULL
                || outValue.type == TypedValue.TYPE_REFERENCE && outValue.data == 0;
    }

    private void addResource(SystemSettingResource resource) {
        // A null resource, which the factories return when the skin lacks it, is ignored.
        if (resource != null) {
            ResourceType type = resource.getType();
            // Inside an alternatives block every resource must be of the block's type.
            if (mCurrentAlternative != null && mCurrentAlternative != type) {
                throw new IllegalArgumentException("Must be " + type);
            }
            AlternativeSkinResources alternatives = mResources.get(type);
            if (alternatives == null) {
                // The group's source is taken from the first resource added for this type.
                alternatives = new AlternativeSkinResources(type, resource.getSource());
                mResources.put(type, alternatives);
            }
            // Outside a block a new resource replaces all earlier ones of its type, so the last
            // call wins. Inside a block it is appended as another alternative, including to
            // entries added before the block started.
            if (mCurrentAlternative == null) {
                alternatives.clear();
            }
            alternatives.add(resource);
        }
    }

}

package com.velnenor.runtimeskinning.upholsterer.resource;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.Log;

import com.velnenor.runtimeskinning.RuntimeSkinning;
import com.velnenor.runtimeskinning.upholsterer.resource.SystemSettingResource.ResourceSource;
import com.velnenor.runtimeskinning.upholsterer.resource.SystemSettingResource.ResourceType;
import com.velnenor.runtimeskinning.upholsterer.util.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The SystemSettingsSetter takes care of applying selected system resources in a
 * {@link SystemSettingsBuilder}.
 */
public class SystemSettingsSetter {

    /**
     * Callback interface for when a resource has been applied.
     */
    public interface Callback {
        /**
         * Called when a system resource has been applied.
         * 
         * @param type Type of resource
         * @param source Source of the resource
         */
        void onResourceApplied(ResourceType type, ResourceSource source);
    }

    /**
     * Enum indicating available Wallpapers from a given PackageInfo instance.
     */
    public enum AvailableWallpapers {
        LIVE,
        STATIC
    }

    /**
     * Enum indicating available Sounds from a given PackageInfo instance.
     */
    public enum AvailableSounds {
        ALARM,
        NOTIFICATION,
        RINGTONE
    }

    /**
     * Flag for setting the wallpaper.
     */
    public static final int SET_WALLPAPER = 0x01;

    /**
     * Flag for setting the default wallpaper.
     */
    public static final int SET_DEFAULT_WALLPAPER = 0x02;

    /**
     * Flag for setting the lockscreen wallpaper.
     */
    public static final int SET_LOCKSCREEN_WALLPAPER = 0x04;

    /**
     * Flag for setting the ringtone.
     */
    public static final int SET_RINGTONE = 0x08;

    /**
     * Flag for setting the alarm sound.
     */
    public static final int SET_ALARM = 0x10;

    /**
     * Flag for setting the notification sound.
     */
    public static final int SET_NOTIFICATION = 0x20;
    /**
     * All flags combined.
     */
    public static final int ALL_FLAGS =
            SET_WALLPAPER | SET_DEFAULT_WALLPAPER | SET_LOCKSCREEN_WALLPAPER
                    | SET_RINGTONE | SET_ALARM | SET_NOTIFICATION;

    private final UserManager mUserManager;
    private final RuntimeSkinning mRuntimeSkinning;

    public SystemSettingsSetter() {
        this(new UserManager(), new RuntimeSkinning());
    }

    /**
     * Lets other UserManager and RuntimeSkinning instances be passed in. Null arguments are
     * rejected with NullPointerException rather than IllegalArgumentException.
     */
    SystemSettingsSetter(UserManager userManager, RuntimeSkinning runtimeSkinning) {
        if (userManager == null || runtimeSkinning == null) {
            throw new NullPointerException();
        }
        mUserManager = userManager;
        mRuntimeSkinning = runtimeSkinning;
    }

    /**
     * Set all chosen resources on the user's system.
     *
     * @param context The caller's Context object
     * @param builder The SystemSettingsBuilder instance that builds the resources to apply
     * @param callback Callback when a resource has been applied
     * @return True if all selected resources were applied, otherwise false
     */
    public boolean setSkinResources(Context context, SystemSettingsBuilder builder, Callback callback) {
        if (context == null || builder == null) {
            throw new IllegalArgumentException();
        }

        boolean result = true;

        // build() empties the builder, so passing the same builder again applies nothing and
        // returns true.
        List<SystemSettingResource> resources = builder.build();
        // A failed resource does not stop the loop; the rest are still applied. The callback fires
        // only for resources that succeeded. An empty builder yields true.
        for (SystemSettingResource res : resources) {
            if (res.apply(this, context)) {
                if (callback != null) {
                    callback.onResourceApplied(res.getType(), res.getSource());
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Create a new resources builder instance.
     *
     * @param context Caller's Context instance
     * @param skin The skin to use
     * @return New SystemSettingsBuilder instance
     */
    public SystemSettingsBuilder newResourceBuilder(Context context, PackageInfo skin) {
        // Unlike the builder constructor, this rejects a null skin.
        if (context == null || skin == null) {
            throw new IllegalArgumentException();
        }
        return new SystemSettingsBuilder(context, skin);
    }

    /**
     * Package-private and overridable, so another WallpaperSetter can be supplied.
     */
    WallpaperSetter getWallpaperSetter(Context context) {
        return new WallpaperSetterImpl(context);
    }

    UserManager getUserManager() {
        return mUserManager;
    }

    /**
     * @return Available wallpapers found within the given skin.
     */
    public Set<AvailableWallpapers> getWallpapersAvailable(Context context, PackageInfo skin) {
        if (context == null || skin == null) {
            throw new IllegalArgumentException();
        }
        EnumSet<AvailableWallpapers> set = EnumSet.noneOf(AvailableWallpapers.class);
        SystemSettingsBuilder builder = new SystemSettingsBuilder(context, skin);
        if (builder.isLiveWallpaperAvailable()) {
            set.add(AvailableWallpapers.LIVE);
        }
        if (builder.isStaticWallpaperAvailable()) {
            set.add(AvailableWallpapers.STATIC);
        }
        return set;
    }

    /**
     * Retrieve Live wallpaper component name.
     *
     * @return The live wallpaper component name or null if no livewallpaper was found.
     */
    public ComponentName getLiveWallpaperComponentName(Context context, PackageInfo skin) {
        ComponentName componentName = null;
        SystemSettingsBuilder builder = new SystemSettingsBuilder(context, skin);
        // Availability is checked first, so a skin without a live wallpaper yields null.
        if (builder.isLiveWallpaperAvailable()) {
            componentName = builder.getLiveWallpaperComponentName();
        }
        return componentName;
    }

    /**
     * @return True if the wallpaper manager is ready.
     */
    public boolean isWallpaperManagerReady(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        boolean init;
        // A RemoteException counts as ready, so callers continue instead of stopping on an unknown
        // state.
        try {
            init = getWallpaperSetter(context).init();
        } catch (RemoteException e) {
            // Fail safe
            Log.w("skin-core/skin-upholsterer", "Error determining wallpaper service state - continuing", e);
            init = true;
        }
        return init;
    }

    /**
     * Get sound aliases found in the given skin.
     *
     * @return what sounds are available.
     */
    public Set<AvailableSounds> getSoundsAvailable(Context context, PackageInfo skin) {
        if (context == null || skin == null) {
            throw new IllegalArgumentException();
        }
        EnumSet<AvailableSounds> set = EnumSet.noneOf(AvailableSounds.class);
        SystemSettingsBuilder builder = new SystemSettingsBuilder(context, skin);
        if (builder.isAlarmSoundAvailable()) {
            set.add(AvailableSounds.ALARM);
        }
        if (builder.isNotificationSoundAvailable()) {
            set.add(AvailableSounds.NOTIFICATION);
        }
        if (builder.isRingtoneSoundAvailable()) {
            set.add(AvailableSounds.RINGTONE);
        }
        return set;
    }

    boolean isOverlay(Context context, Resources res, int referenceId, int resId) {
        boolean result = false;
        // Any RemoteException or IllegalArgumentException from the lookup is reported as not
        // overlaid.
        try {
            result = mRuntimeSkinning.isResourceOverlaid(context, res, referenceId, resId);
        } catch (RemoteException e) {
            // Fail safe
        } catch (IllegalArgumentException e) {
            // Fail safe
        }
        return result;
    }

    /**
     * Fetches the WallpaperManager from the context on every call instead of keeping one.
     */
    private static class WallpaperSetterImpl implements WallpaperSetter {
        private final Context mContext;

        WallpaperSetterImpl(Context context) {
            mContext = context;
        }

        @Override
        public void setWallpaperComponent(ComponentName name) throws RemoteException {
            getWallpaperManager().getIWallpaperManager().setWallpaperComponent(name);
        }

        @Override
        public void setStream(InputStream stream) throws IOException {
            getWallpaperManager().setStream(stream);
        }

        @Override
        public void setBitmap(Bitmap bitmap) throws IOException {
            getWallpaperManager().setBitmap(bitmap);
        }

        @Override
        public boolean init() throws RemoteException {
            boolean result = false;
            WallpaperManager wm = getWallpaperManager();
            if (wm != null) {
                int height = wm.getDesiredMinimumHeight();
                int width = wm.getDesiredMinimumWidth();
                // The manager counts as ready once it reports any desired minimum size. A 0 x 0
                // size means not ready, while 1080 x 0 already counts as ready.
                if (!(width == 0 && height == 0)) {
                    result = true;
                }
            }
            return result;
        }

        private WallpaperManager getWallpaperManager() {
            return (WallpaperManager) mContext.getSystemService(Context.WALLPAPER_SERVICE);
        }
    }

    /**
     * Wraps the wallpaper calls so SystemSettingsSetter can use an implementation other than
     * WallpaperSetterImpl.
     */
    interface WallpaperSetter {
        void setWallpaperComponent(ComponentName name) throws RemoteException;

        void setStream(InputStream stream) throws IOException;

        void setBitmap(Bitmap bitmap) throws IOException;

        boolean init() throws RemoteException;
    }

}

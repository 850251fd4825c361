/*
 * Restores the configured default skin: it looks the package up, makes it current if it differs
 * from the current skin, then starts ApplySkinService. The flags passed are FLAGS, 1 | 2 | 4 | 8 |
 * 16 | 32 | (1 << 24) = 16,777,279, every apply target including the default static wallpaper,
 * plus initial setup. A remote failure, an invalid or uninstalled default package and missing
 * configuration are each caught and logged.
 */
package com.velnenor.runtimeskinning.upholsterer;

import static com.velnenor.runtimeskinning.upholsterer.Constants.TAG;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.RemoteException;
import android.util.Log;

import com.velnenor.runtimeskinning.RuntimeSkinning;
import com.velnenor.runtimeskinning.common.util.ServiceGuard;
import com.velnenor.runtimeskinning.upholsterer.resource.SystemSettingsSetter;
import com.velnenor.runtimeskinning.upholsterer.util.Util;

public class SetDefaultSkinService extends ServiceGuard.GuardedIntentService {
    /**
     * All apply flags listed in {@link ApplySkinService} together with {@link
     * ApplySkinService#FLAG_INITIAL_SETUP}.
     */
    public static final int FLAGS = ApplySkinService.FLAG_DEFAULT_WALLPAPER
            | ApplySkinService.FLAG_WALLPAPER
            | ApplySkinService.FLAG_LOCKSCREEN_WALLPAPER
            | ApplySkinService.FLAG_RINGTONE
            | ApplySkinService.FLAG_ALARM
            | ApplySkinService.FLAG_NOTIFICATION
            | ApplySkinService.FLAG_INITIAL_SETUP;

    public SetDefaultSkinService() {
        super(SetDefaultSkinService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntentGuarded(Intent intent) {
        try {
            setDefaultSkin(new RuntimeSkinning(), new SystemSettingsSetter(), intent);
        } catch (RemoteException e) {
            Log.w(TAG, "Error setting default skin package", e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Default skin is not a valid skin package", e);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Default skin is not installed", e);
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "Unable to find default skin package configuration", e);
        }
    }

    void setDefaultSkin(
            RuntimeSkinning rs, SystemSettingsSetter systemSetter,
            Intent intent) throws RemoteException, PackageManager.NameNotFoundException {
        // A null default package means no skin is set and ApplySkinService is not started.
        PackageInfo info = Util.getDefaultSkinPackage(this);
        if (info != null) {
            PackageInfo existing = rs.getCurrentSkin(this);
            // The current skin is replaced only when it differs; Util.equals decides what counts
            // as the same package.
            if (!Util.equals(info, existing)) {
                rs.setCurrentSkin(this, info);
            }
            // The apply service starts whether or not the skin changed. No static-wallpaper
            // preference is passed, so live wallpaper is tried before static.
            Intent applySkinServiceIntent = new Intent(this, ApplySkinService.class);
            applySkinServiceIntent.putExtra(ApplySkinService.EXTRA_FLAGS, FLAGS);
            ServiceGuard.startGuardedService(this, applySkinServiceIntent);
        }
    }
}

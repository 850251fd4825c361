/*
 * On each broadcast, starts ApplySkinService with every apply flag, including the default static
 * wallpaper and initial setup.
 */
package com.velnenor.runtimeskinning.upholsterer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.runtimeskinning.common.util.ServiceGuard;
import com.velnenor.runtimeskinning.core.R;

/**
 * Applies all resources of the current skin on the initial boot of a device.
 */
public class InitialBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent applySkinServiceIntent = new Intent(context, ApplySkinService.class);
        // 61 | 2 | (1 << 24) gives 16,777,279.
        applySkinServiceIntent.putExtra(ApplySkinService.EXTRA_FLAGS,
                ApplySkinService.DEFAULT_FLAGS | ApplySkinService.FLAG_DEFAULT_WALLPAPER |
                        ApplySkinService.FLAG_INITIAL_SETUP);
        boolean liveWallpaperOnBoot = context.getResources().getBoolean(
                R.bool.enable_live_wallpaper_on_initial_boot);
        // The resource enables live wallpaper, so its negation is the static preference; true
        // there means live is tried first.
        applySkinServiceIntent
                .putExtra(ApplySkinService.EXTRA_STATIC_WALLPAPER_PREFERRED, !liveWallpaperOnBoot);
        ServiceGuard.startGuardedService(context, applySkinServiceIntent);
    }
}

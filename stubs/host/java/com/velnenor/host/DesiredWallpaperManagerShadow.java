/*
 * Host stand-in: Robolectric's wallpaper shadow, with the desired dimensions that a home screen
 * suggests kept (Robolectric answers 0, and the app then drops the wallpaper).
 */
package com.velnenor.host;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWallpaperManager;

@Implements(WallpaperManager.class)
public class DesiredWallpaperManagerShadow extends ShadowWallpaperManager {
    private static int sDesiredWidth;
    private static int sDesiredHeight;

    @Implementation
    protected void suggestDesiredDimensions(int minimumWidth, int minimumHeight) {
        sDesiredWidth = minimumWidth;
        sDesiredHeight = minimumHeight;
    }

    @Implementation
    protected int getDesiredMinimumWidth() {
        return sDesiredWidth;
    }

    @Implementation
    protected int getDesiredMinimumHeight() {
        return sDesiredHeight;
    }

    @Resetter
    public static void reset() {
        ShadowWallpaperManager.reset();
        sDesiredWidth = 0;
        sDesiredHeight = 0;
    }
}

/*
 * Supplies the preset static wallpaper file as a wallpaper resource of default source. newInstance
 * asks Util for the preset path through the builder's context; a missing package is logged and
 * gives a null path, which makes the resource unavailable. apply checks availability, streams the
 * file to the wallpaper setter and returns true only when that completes without an IOException.
 */
package com.velnenor.runtimeskinning.upholsterer.resource;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.runtimeskinning.upholsterer.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class DefaultStaticWallpaperResource implements SystemSettingResource {
    private final File mPath;

    static DefaultStaticWallpaperResource newInstance(SystemSettingsBuilder ssb) {
        if (ssb == null) {
            throw new IllegalArgumentException();
        }

        String path = null;
        try {
            path = Util.getPresetWallpaperPath(ssb.getContext());
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("skin-core/skin-upholsterer", "Error - could not find preset wallpaper package", e);
        }

        return new DefaultStaticWallpaperResource(path);
    }

    DefaultStaticWallpaperResource(String path) {
        // A null or empty path leaves mPath null, so isAvailable returns false instead of testing
        // a file.
        mPath = TextUtils.isEmpty(path) ? null : new File(path);
    }

    @Override
    public ResourceType getType() {
        return ResourceType.WALLPAPER;
    }

    @Override
    public ResourceSource getSource() {
        return ResourceSource.DEFAULT;
    }

    @Override
    public boolean isAvailable() {
        // isFile also rejects directories and paths that do not exist at the time of the call.
        return mPath != null && mPath.isFile();
    }

    @Override
    public boolean apply(SystemSettingsSetter srs, Context senderContext) {
        boolean result = false;
        try {
            if (isAvailable()) {
                InputStream is = new BufferedInputStream(new FileInputStream(mPath));
                try {
                    srs.getWallpaperSetter(senderContext).setStream(is);
                } finally {
                    // The stream is closed even if setStream throws; an IOException from either
                    // call skips result = true and is logged below.
                    is.close();
                }
                result = true;
            }
        } catch (IOException e) {
            Log.w("skin-core/skin-upholsterer", "Could not set preset wallpaper file from " + mPath, e);
        }
        return result;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s{mPath=%s}", getClass().getSimpleName(), mPath);
    }
}

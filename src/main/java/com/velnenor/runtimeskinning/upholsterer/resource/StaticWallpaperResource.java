/*
 * Sets a skin's static image as the system wallpaper. newInstance prefers the app's own
 * image_wallpaper drawable when a skin overlays it; otherwise it uses a drawable id named in the
 * skin package's metadata, read from the skin's resources and flagged as meta. apply checks that
 * the overlay holds (skipped in the meta case) and then hands the image to the wallpaper setter.
 * The image goes as the raw encoded stream when its density matches the device's, or otherwise as
 * a private copy of the decoded bitmap. getWallpaper locates the same image for a caller's
 * callback, searching the skin's overlays when the id is the app's own.
 */
package com.velnenor.runtimeskinning.upholsterer.resource;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;

import com.velnenor.runtimeskinning.RuntimeSkinVerification;
import com.velnenor.runtimeskinning.core.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A static wallpaper resource.
 */
public class StaticWallpaperResource implements SystemSettingResource {

    private final int mResId;

    private final Resources mResources;

    /**
     * True when the id came from skin metadata; mResources then belongs to the skin package
     * itself, so apply skips the overlay check and getWallpaper skips the overlay search.
     */
    private final boolean mMeta;

    static StaticWallpaperResource newInstance(SystemSettingsBuilder builder) {

        if (builder == null) {
            throw new IllegalArgumentException();
        }

        StaticWallpaperResource instance;

        PackageInfo skin = builder.getSkin();
        if (skin == null) {
            // Without a skin an unavailable instance is returned rather than null, since id 0 and
            // null resources make isAvailable false.
            instance = new StaticWallpaperResource(null, 0, false);

        } else {

            Context context = builder.getContext();
            // Starts with this app's resources; only the metadata branch below switches to the
            // skin package's resources.
            Resources resources = builder.getResources(context.getPackageName());
            boolean fragment = false;
            int resId = 0;

            if (builder.isResourceOverlaid(context.getPackageName(), R.drawable.image_wallpaper)) {
                resId = R.drawable.image_wallpaper;

            } else {

                Bundle metadata = builder.getMetaData(skin.packageName);
                if (metadata != null) {

                    // Missing key yields 0, leaving the instance unavailable with the app's
                    // resources.
                    resId = metadata.getInt("com.velnenor.runtimeskinning.core.image_wallpaper", 0);
                    if (resId != 0) {
                        resources = builder.getResources(skin.packageName);
                        fragment = true;
                    }
                }
            }

            instance = new StaticWallpaperResource(resources, resId, fragment);
        }

        return instance;
    }

    StaticWallpaperResource(Resources resources, int resId, boolean fragment) {

        mResources = resources;
        mResId = resId;
        mMeta = fragment;
    }

    @Override
    public boolean isAvailable() {
        // Both are needed: the id alone is meaningless without the resources that resolve it.
        return mResId != 0 && mResources != null;
    }

    @Override
    public boolean apply(SystemSettingsSetter srs, Context context) {

        boolean response = false;

        // In the meta case mResources already belongs to the skin, so the overlay test against
        // R.raw.none is not consulted.
        if (mMeta || srs.isOverlay(context, mResources, R.raw.none, mResId)) {
            response = setImageWallpaper(srs, context, mResources, mResId);

        } else {
            Log.w("skin-core/skin-upholsterer",
                    String.format("Cannot apply %s from 0x%08X", getType(), mResId));
        }

        return response;
    }

    @Override
    public ResourceType getType() {
        return ResourceType.WALLPAPER;
    }

    @Override
    public ResourceSource getSource() {
        return ResourceSource.RESOURCE;
    }

    @Override
    public String toString() {

        return String.format("%s{mResId=0x%08X, mMeta=%s}",
                        this.getClass().getSimpleName(), mResId, mMeta);
    }

    /**
     * Get the wallpaper and process it through {@link WallpaperCallback#onWallpaperResources}.
     * @param builder The settings builder
     * @param context The context
     * @param skin The skin info
     * @param callback The callback to be run with the extracted resources
     * @return The return value of the callback, or {@code null} if no resources can be found
     */
    public <ReturnType> ReturnType getWallpaper(
            SystemSettingsBuilder builder,
            Context context,
            PackageInfo skin,
            WallpaperCallback<ReturnType> callback) {

        if (builder == null || context == null || skin == null || callback == null) {
            throw new IllegalArgumentException();
        }

        ReturnType response = null;

        // An unavailable instance never runs the callback and returns null.
        if (isAvailable()) {

            int resId = 0;
            Resources resources = null;

            if (mMeta) {
                resId = mResId;
                resources = mResources;

            } else {

                // The stored id is the app's own, but getWallpaper wants the overlay package's
                // resources. The skin's overlays are scanned for one targeting this package whose
                // resource map contains image_wallpaper as a value; the key at that index is the
                // id to use with that overlay's resources.
                RuntimeSkinVerification verification = new RuntimeSkinVerification();
                try {
                    final List<RuntimeSkinVerification.Overlay> overlays =
                            verification.getAllOverlayAssets(context, builder.getSkin());
                    for (RuntimeSkinVerification.Overlay overlay : overlays) {
                        // Find the overlay that provides the wallpaper.
                        if (TextUtils.equals(context.getPackageName(), overlay.getTargetPackageName())) {
                            SparseIntArray resMap = overlay.getResourceMap();
                            int index = resMap.indexOfValue(R.drawable.image_wallpaper);
                            if (index > -1) {
                                resId = resMap.keyAt(index);
                                resources = verification.getOverlayResources(context, overlay);
                                break;
                            }
                        }
                    }
                } catch (RemoteException | IOException e) {
                    // Ignored; no wallpaper is returned.
                }
            }

            // If no overlay matches, or verification throws, both stay unset and null is returned
            // without calling the callback.
            if (resId != 0 && resources != null) {
                response = callback.onWallpaperResources(resources, resId);
            }
        }

        return response;
    }

    private boolean setImageWallpaper(SystemSettingsSetter srs, Context context, Resources resources, int resId) {
        boolean applied = false;
        SystemSettingsSetter.WallpaperSetter wps;

        if (resources != null && resId != 0 && context != null) {

            try {
                TypedValue tv = new TypedValue();
                // Resolving references fills tv.density with the density the stored image was made
                // for.
                resources.getValue(resId, tv, true);

                Configuration config = context.getResources().getConfiguration();
                // When densities differ, getDrawable decodes the image scaled for the device, and
                // the bitmap is then copied. When they match, the encoded bytes are streamed as
                // is, with no decode in this process.
                if (config.densityDpi != tv.density) {
                    Drawable drawable = resources.getDrawable(resId);

                    if (drawable instanceof BitmapDrawable) {
                        wps = srs.getWallpaperSetter(context);
                        // The drawable's bitmap may be shared through the resources cache, so a
                        // private copy is handed over.
                        Bitmap shared = ((BitmapDrawable)drawable).getBitmap();
                        applied = setWallpaperFromBitmap(wps,
                                shared == null ? null : shared.copy(shared.getConfig(), false));

                    } else {
                        Log.w("skin-core/skin-upholsterer", "Cannot set non BitmapDrawables as wallpaper.");
                    }

                } else {
                    wps = srs.getWallpaperSetter(context);
                    // openRawResource returns the encoded file bytes; setWallpaperFromStream
                    // closes the stream.
                    applied = setWallpaperFromStream(wps, resources.openRawResource(resId));
                }

            } catch (Resources.NotFoundException e) {
                Log.w("skin-core/skin-upholsterer", "Error setting wallpaper", e);
            }
        }

        return applied;
    }

    /**
     * Returns true only if setStream completes; the stream is closed in every case, and an
     * IOException from closing is also logged and yields false.
     */
    private boolean setWallpaperFromStream(
            SystemSettingsSetter.WallpaperSetter wps, InputStream input) {

        boolean applied = false;

        if (input != null) {

            try {
                try {
                    wps.setStream(input);
                    applied = true;
                } finally {
                    input.close();
                }
            } catch (IOException e) {
                Log.w("skin-core/skin-upholsterer", "Error setting wallpaper", e);
            } catch (SecurityException e) {
                Log.w("skin-core/skin-upholsterer", "Not allowed to set wallpaper", e);
            }
        }

        return applied;
    }

    /**
     * The bitmap is recycled in finally whether or not setting succeeded, so callers must pass a
     * bitmap they own, which is why setImageWallpaper hands over a copy.
     */
    private boolean setWallpaperFromBitmap(
            SystemSettingsSetter.WallpaperSetter wps, Bitmap bitmap) {

        boolean applied = false;

        if (bitmap != null) {

            try {
                try {
                    wps.setBitmap(bitmap);
                    applied = true;
                } catch (IOException e) {
                    Log.w("skin-core/skin-upholsterer", "Error setting wallpaper", e);
                } catch (SecurityException e) {
                    Log.w("skin-core/skin-upholsterer", "Not allowed to set wallpaper", e);
                }
            } finally {
                bitmap.recycle();
            }

        }
        return applied;
    }

    /**
     * A callback that will be run if the wallpaper has been found.
     * @param <ReturnType> The callback return value
     */
    public interface WallpaperCallback<ReturnType> {

        /**
         * A callback that will be run if the wallpaper has been found.
         * @param resources The resources where the wallpaper was found
         * @param resId The wallpaper id
         * @return A value of type defined by the caller
         */
        ReturnType onWallpaperResources(Resources resources, int resId);
    }

}

/*
 * Loads a header drawable for a skin in the background, limited to a maximum width and height.
 * loadInBackground first tries the banner image declared in the skin's meta info. If there is none
 * or its lookup fails, it asks the system-settings builder for the skin's static wallpaper and
 * passes this loader as the wallpaper callback. onWallpaperResources reads only the image bounds
 * and returns the whole drawable when it fits. Otherwise it decodes just a centred region of at
 * most maxWidth by maxHeight pixels.
 */
package com.velnenor.runtimeskinning.picker.preview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.velnenor.runtimeskinning.picker.SkinMetaInfo;
import com.velnenor.runtimeskinning.picker.items.Skin;
import com.velnenor.runtimeskinning.picker.util.CachingAsyncHandlerLoader;
import com.velnenor.runtimeskinning.upholsterer.resource.StaticWallpaperResource;
import com.velnenor.runtimeskinning.upholsterer.resource.SystemSettingsBuilder;
import com.velnenor.runtimeskinning.upholsterer.resource.SystemSettingsSetter;

import java.io.IOException;
import java.io.InputStream;

class SkinPreviewHeaderLoader extends CachingAsyncHandlerLoader<Drawable>
        implements StaticWallpaperResource.WallpaperCallback<Drawable> {

    private final Skin mSkin;
    /**
     * Crop bounds in pixels; the constructor requires both to be at least 1.
     */
    private final int mMaxWidth;
    private final int mMaxHeight;

    SkinPreviewHeaderLoader(Context context, Skin skin, int maxWidth, int maxHeight) {
        super(context);
        // A null skin or a bound below 1 fails at construction, before any loading starts.
        if (skin == null || maxWidth < 1 || maxHeight < 1) {
            throw new IllegalArgumentException();
        }
        mSkin = skin;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    @Override
    public Drawable loadInBackground() {
        Drawable drawable;
        Context context = getContext();
        PackageInfo packageInfo = mSkin.getPackageInfo();
        try {
            // A missing package or banner resource is swallowed, so the load falls through to the
            // wallpaper path.
            SkinMetaInfo skinMetaInfo = SkinMetaInfo.getSkinMetaInfo(context, packageInfo);
            if (skinMetaInfo != null && skinMetaInfo.getBannerImage() != null) {
                // getBannerImage was checked for null above, so unboxing it here cannot throw.
                int resId = skinMetaInfo.getBannerImage();
                return skinMetaInfo.getSkinResources().getDrawable(resId);
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Resources.NotFoundException e) {
        }
        SystemSettingsSetter setter = new SystemSettingsSetter();
        SystemSettingsBuilder builder = setter.newResourceBuilder(context, packageInfo);
        StaticWallpaperResource wpResource = builder.getStaticWallpaperResource();
        // Yields null when the skin has no static wallpaper resource.
        drawable = wpResource == null ? null : wpResource.getWallpaper(builder, context, packageInfo, this);
        return drawable;
    }

    @Override
    public Drawable onWallpaperResources(Resources resources, int resId) {
        Drawable backgroundDrawable = null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels; if the bounds
        // cannot be read the sizes stay non-positive and the method returns null.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, bounds);
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {

            // Check that we really need to crop the image
            if (bounds.outWidth <= mMaxWidth && bounds.outHeight <= mMaxHeight) {
                return resources.getDrawable(resId);
            }

            // determine the maximum area we want to present from the original image
            final int width = Math.min(bounds.outWidth, mMaxWidth);
            // Example: a 2000x1200 image with max 1080x600 gives a 1080x600 region, offset by
            // (460, 300), so the rect is (460, 300, 1540, 900). An 800x1200 image gives an 800x600
            // region offset by (0, 300).
            final int height = Math.min(bounds.outHeight, mMaxHeight);

            // Use region decoder to avoid decoding the entire bitmap in order to display the
            // cropped background.
            BitmapRegionDecoder decoder = null;
            InputStream stream = null;
            try {
                // With isShareable false the decoder keeps its own copy of the data, so the stream
                // is closed in finally right after. An IOException leaves decoder null and the
                // result null.
                stream = resources.openRawResource(resId);
                decoder = BitmapRegionDecoder.newInstance(stream, false);
            } catch (IOException ignored) {
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            if (decoder != null) {
                try {
                    Rect drawRect = new Rect(0, 0, width, height);
                    // Shifts the rect by half the excess on each axis so the crop is centred in
                    // the original image.
                    drawRect.offset((bounds.outWidth - width) / 2, (bounds.outHeight - height) / 2);
                    Bitmap bitmap = decoder.decodeRegion(drawRect, null);
                    if (bitmap != null) {
                        backgroundDrawable = new BitmapDrawable(resources, bitmap);
                    }
                } finally {
                    // Runs in finally so the decoder's native memory is freed even if decodeRegion
                    // throws.
                    decoder.recycle();
                }
            }
        }
        // Null when the bounds were unreadable, the decoder could not be created, or the region
        // decode returned nothing.
        return backgroundDrawable;
    }

}

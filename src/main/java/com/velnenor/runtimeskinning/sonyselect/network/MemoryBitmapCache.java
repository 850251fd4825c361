package com.velnenor.runtimeskinning.sonyselect.network;

import android.graphics.Bitmap;

import com.android.volley.toolbox.ImageLoader;
import com.velnenor.runtimeskinning.common.util.BitmapCache;

/**
 * ImageCache implementation that uses the BitmapCache to store bitmaps in memory.
 */
class MemoryBitmapCache implements ImageLoader.ImageCache {

    /**
     * The URL is the key. Storage is the static BitmapCache, so all instances share the same
     * entries.
     */
    @Override
    public Bitmap getBitmap(String url) {
        return BitmapCache.getBitmap(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        BitmapCache.putBitmap(url, bitmap);
    }
}

/*
 * Keeps one process-wide LRU cache of Bitmap and BitmapDrawable values under string keys. Its
 * budget is one eighth of the VM's maximum heap, and sizeOf also counts in kilobytes. The static
 * methods all lock the single instance, so every thread shares one cache. getBitmap also unwraps a
 * cached BitmapDrawable, while getDrawable returns only Drawable entries.
 */
package com.velnenor.runtimeskinning.common.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

/**
 * LRU cache of bitmaps and bitmap drawables, sized in kilobytes.
 */
public class BitmapCache extends LruCache<String, Object> {
    private static final int CACHE_SLICE = 8;
    private static final BitmapCache INSTANCE = new BitmapCache();

    /**
     * For example, a 256 MB maximum heap gives 262144 KB / 8 = a 32768 KB budget.
     */
    private BitmapCache() {
        // Cache size is measured in KB, see sizeOf
        super((int)(Runtime.getRuntime().maxMemory() / 1024) / CACHE_SLICE);
    }

    @Override
    protected int sizeOf(String key, Object value) {
        Bitmap bitmap = null;
        if (value instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) value).getBitmap();
        } else if (value instanceof Bitmap) {
            bitmap = (Bitmap) value;
        }
        // Sizes are rounded down to whole kilobytes, so a bitmap under 1 KB, or any value that is
        // not a bitmap, weighs 0 against the budget.
        return bitmap == null? 0: (bitmap.getAllocationByteCount() / 1024);
    }

    public static Drawable getDrawable(String key) {
        if (key == null) {
            return null;
        }
        synchronized (INSTANCE) {
            Object ret = INSTANCE.get(key);
            return (ret instanceof Drawable) ? (Drawable) ret : null;
        }
    }

    public static void putDrawable(String key, Drawable drawable) {
        // Drawables that are not BitmapDrawable are silently not cached.
        if (key != null && drawable instanceof BitmapDrawable) {
            synchronized (INSTANCE) {
                INSTANCE.put(key, drawable);
            }
        }
    }

    public static Bitmap getBitmap(String key) {
        if (key == null) {
            return null;
        }
        synchronized (INSTANCE) {
            Object entry = INSTANCE.get(key);
            if (entry instanceof Bitmap) {
                return (Bitmap) entry;
            } else if (entry instanceof BitmapDrawable) {
                return ((BitmapDrawable) entry).getBitmap();
            } else {
                return null;
            }
        }
    }

    public static void putBitmap(String key, Bitmap bitmap) {
        // LruCache.put throws NullPointerException for a null bitmap.
        if (key != null) {
            synchronized (INSTANCE) {
                INSTANCE.put(key, bitmap);
            }
        }
    }

    public static void clear() {
        synchronized (INSTANCE) {
            INSTANCE.evictAll();
        }
    }
}

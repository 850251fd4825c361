package com.velnenor.runtimeskinning.sonyselect.network;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

/**
 * Custom extension of the default Volley disk based cache implementation.
 * In this implementation, a minimum expiry date can be configured for images to allow them
 * to be displayed even if all caches are considered expired.
 */
class ExtendedImageDiskCache extends DiskBasedCache {

    /**
     * Milliseconds added to the current time to form the minimum expiry for image entries.
     */
    private final long mMinimumTtl;

    /**
     * The default constructor for DiskBasedCache.
     *
     * @param rootDirectory    The root directory of the cache.
     * @param maxCacheSizeInBytes Maximum size of the cache in bytes.
     * @param minimumTtl Amount of time in milliseconds that an image will be forced to be considered
     *                   a valid non-stale response in the cache.
     */
    public ExtendedImageDiskCache(File rootDirectory, int maxCacheSizeInBytes, long minimumTtl) {
        super(rootDirectory, maxCacheSizeInBytes);
        mMinimumTtl = minimumTtl;
    }

    @Override
    public synchronized void put(String key, Cache.Entry entry) {
        // Only image responses are changed. The header lookup uses this exact key, and entries
        // without it are stored unchanged.
        String contentType = entry.responseHeaders.get("Content-Type");
        if (contentType != null && contentType.startsWith("image/")) {
            long minTTL = System.currentTimeMillis() + mMinimumTtl;
            // Each expiry that falls short is raised to exactly minTTL; a later one is kept.
            // Example: now 1,000,000 and a minimum of 60,000 give 1,060,000 as the floor. The
            // entry is changed in place before it is stored.
            entry.ttl = Math.max(entry.ttl, minTTL);
            entry.softTtl = Math.max(entry.softTtl, minTTL);
        }
        super.put(key, entry);
    }
}

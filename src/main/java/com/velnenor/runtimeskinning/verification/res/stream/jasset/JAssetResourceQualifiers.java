/*
 * Wraps a JAsset Config as the qualifier type for skin resources. Instances are shared through two
 * 60-entry LRU caches, one keyed by string and one by Config, and equality and hashing are taken
 * from the Config. The match methods compare a qualifier with another qualifier or with the
 * device's Configuration. Differences are allowed only in the bits of DRAWABLE_QUALIFIER_MASK, and
 * non-drawable resources must also fit the device's smallest width, screen size, long-screen flag
 * and SDK level.
 */
package com.velnenor.runtimeskinning.verification.res.stream.jasset;

import android.content.res.Configuration;
import android.os.Build;
import android.util.LruCache;

import com.velnenor.jasset.arsc.Config;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;

class JAssetResourceQualifiers implements ResourceQualifiers {

    private static final int QUALIFIER_CACHE_SIZE = 60;

    /**
     * Config bits in which a drawable may be qualified, or differ from another qualifier, and
     * still count as a match.
     */
    private static final int DRAWABLE_QUALIFIER_MASK = 0x6d00;

    private static final LruCache<String, JAssetResourceQualifiers> sStringCache = new LruCache<String, JAssetResourceQualifiers>(QUALIFIER_CACHE_SIZE);

    private static final LruCache<Config, JAssetResourceQualifiers> sConfigCache = new LruCache<Config, JAssetResourceQualifiers>(QUALIFIER_CACHE_SIZE);

    private final Config mConfig;

    private JAssetResourceQualifiers(Config config) {
        if (config == null) {
            throw new NullPointerException();
        }
        mConfig = config;
    }

    @Override
    public boolean isDrawableMatch(ResourceQualifiers opponent) {
        boolean matches = false;
        if (opponent instanceof JAssetResourceQualifiers) {
            // Only diff bits outside the mask reject the match, and an opponent of any other type
            // never matches.
            final int diff = mConfig.diff(((JAssetResourceQualifiers) opponent).getConfig());
            matches = (diff & ~DRAWABLE_QUALIFIER_MASK) == 0;
        }
        return matches;
    }

    @Override
    public boolean isUsableMatch(Configuration config, boolean drawable) {
        // Drawables always count as usable here; only non-drawable resources go through the checks
        // below.
        boolean matches = true;
        if (config == null) {
            throw new IllegalArgumentException();
        }
        if (!drawable) {
            int configSize, size;

            // Check smallest screen width
            if (mConfig.smallestScreenWidthDp != 0 && mConfig.smallestScreenWidthDp > config.smallestScreenWidthDp) {
                matches = false;
            } else {

                // Check screen layout size
                configSize = (mConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
                if (configSize != 0) {
                    size = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
                    switch (size) {
                    // A small device accepts only small-qualified resources, while bigger devices
                    // accept any size up to their own.
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        if (configSize != Configuration.SCREENLAYOUT_SIZE_SMALL) {
                            return false;
                        }
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        if (configSize > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                            return false;
                        }
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        if (configSize > Configuration.SCREENLAYOUT_SIZE_LARGE) {
                            return false;
                        }
                        break;
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        if (configSize > Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                            return false;
                        }
                        break;
                    }
                }

                // Check long
                configSize = (mConfig.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK);
                if (configSize != 0) {
                    size = (config.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK);
                    // The long-screen bits must be equal, so a long resource fails on a notlong
                    // device and the reverse.
                    if (configSize == size) {
                        // matches
                    } else {
                        return false;
                    }
                }

                // Check SDK Version
                if (!mConfig.sdkVersionInferred && mConfig.sdkVersion != 0 && mConfig.sdkVersion > Build.VERSION.SDK_INT) {
                    matches = false;
                }
            }
        }
        return matches;
    }

    @Override
    public boolean isInclusiveMatch(Configuration config, boolean drawable) {
        boolean matches = true;
        if (config == null) {
            throw new IllegalArgumentException();
        }
        // Config.ANY matches every device.
        if (!mConfig.isAny()) {
            if (drawable) {
                // Drawables need only have no qualifier bits outside the mask.
                if ((getConfig().getMask() & ~DRAWABLE_QUALIFIER_MASK) != 0) {
                    matches = false;
                }
            } else {
                // Non-drawables must be usable on this device and must also have no qualifier bits
                // outside the mask.
                if (!isUsableMatch(config, drawable)) {
                    matches = false;
                } else if ((mConfig.getMask() & ~DRAWABLE_QUALIFIER_MASK) != 0) {
                    matches = false;
                }
            }
        }
        return matches;
    }

    @Override
    public int getDensity() {
        return mConfig.density;
    }

    Config getConfig() {
        return mConfig;
    }

    @Override
    public String toString() {
        return mConfig.toString();
    }

    @Override
    public int hashCode() {
        return mConfig.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof JAssetResourceQualifiers) {
            return mConfig.equals(((JAssetResourceQualifiers) o).mConfig);
        }
        return false;
    }

    static JAssetResourceQualifiers valueOfString(String config) {
        JAssetResourceQualifiers qualifier;
        // The lock covers both get and put, so two threads cannot create separate instances for
        // the same string. If Config.valueOf throws, nothing is cached. Equal strings return the
        // same instance while it stays among the 60 most recently used.
        synchronized (sStringCache) {
            qualifier = sStringCache.get(config);
            if (qualifier == null) {
                qualifier = new JAssetResourceQualifiers(Config.valueOf(config));
                sStringCache.put(config, qualifier);
            }
        }
        return qualifier;
    }

    static JAssetResourceQualifiers valueOfConfig(Config config) {
        JAssetResourceQualifiers qualifier;
        // This works the same way with Config keys. The two caches are independent, so one Config
        // can be wrapped by two instances, which equals still treats as equal.
        synchronized (sConfigCache) {
            qualifier = sConfigCache.get(config);
            if (qualifier == null) {
                qualifier = new JAssetResourceQualifiers(config);
                sConfigCache.put(config, qualifier);
            }
        }
        return qualifier;
    }

}

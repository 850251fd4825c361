/*
 * Builds restrictions of type "size" or "length" from dimension attributes and checks overlay
 * resources against them. newRestriction turns each attribute group that is present (a min/max
 * range, an exact height, an exact width, a value with a tolerance) into its own SizeRestriction
 * and collects them in a ResourceRestrictions list, which allows a resource only if each entry
 * does. SimpleRestriction evaluates each SizeRestriction once per qualifier set of the overlay.
 * For each set it borrows a pooled TypedValue, measures the overlay in pixels, characters or audio
 * duration, and logs every failing check before returning the value to the pool. A measurement
 * that cannot be taken becomes positive infinity and fails a finite-tolerance check, while a NaN
 * measurement is accepted.
 */
package com.velnenor.runtimeskinning.verification.restrict;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.ResourceAttributes;
import com.velnenor.runtimeskinning.verification.res.ResourceDimension;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;
import com.velnenor.runtimeskinning.verification.util.ResourceUtil;
import com.velnenor.runtimeskinning.verification.util.TypedValuePool;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * A factory for {@link ResourceRestriction}s created from restrictions of type
 * {@link #TYPE_LENGTH} and {@link #TYPE_SIZE}.
 *
 * @see SizeRestriction
 */
class SizeRestrictionFactory extends ResourceRestrictionFactory {
    /**
     * The only instance, since the constructor is private; ResourceRestrictionFactory.getInstance
     * registers it under both type names.
     */
    static final SizeRestrictionFactory INSTANCE = new SizeRestrictionFactory();

    static final String TYPE_LENGTH = "length";
    static final String TYPE_SIZE = "size";

    private static final String ATTR_MAX_HEIGHT = "maxHeight";
    private static final String ATTR_MIN_HEIGHT = "minHeight";
    private static final String ATTR_MAX_WIDTH = "maxWidth";
    private static final String ATTR_MIN_WIDTH = "minWidth";
    private static final String ATTR_WIDTH = "width";
    private static final String ATTR_HEIGHT = "height";

    /**
     * Both names map to this factory and produce identical restrictions, because newRestriction
     * never branches on the type; checkParameters rejects any other name.
     */
    private static final Collection<String> TYPES = Arrays.asList(TYPE_SIZE, TYPE_LENGTH);
    private static final DisplayMetrics METRICS = new DisplayMetrics();
    static {
        METRICS.setToDefaults();
    }

    /**
     * Attribute names reported by getRestrictionAttributes, including the shared value and
     * tolerance names from the base class.
     */
    private static final Collection<String> ATTRS = Arrays.asList(ATTR_WIDTH, ATTR_HEIGHT,
        ATTR_MAX_HEIGHT, ATTR_MAX_WIDTH, ATTR_MIN_HEIGHT, ATTR_MIN_WIDTH, ATTR_VALUE, ATTR_TOLERANCE);

    private SizeRestrictionFactory() {
    }

    @Override
    public ResourceRestriction newRestriction(Context ctx, ResourceAttributes attrs,
            Set<ResourceQualifiers> qualifiers, String type) {

        // Throws IllegalArgumentException for a null context, attributes or qualifiers, or for a
        // type other than size or length, before any attribute is read.
        this.checkParameters(ctx, attrs, qualifiers, type);
        // Tolerance feeds only the value restriction; exact height and width become zero-width
        // ranges that get only the ulp slack of isAllowedRange.
        ResourceDimension tolerance = attrs.getDimension(ATTR_TOLERANCE);

        ResourceDimension value = attrs.getDimension(ATTR_VALUE);
        ResourceDimension height = attrs.getDimension(ATTR_HEIGHT);
        ResourceDimension width = attrs.getDimension(ATTR_WIDTH);

        ResourceDimension maxWidth = attrs.getDimension(ATTR_MAX_WIDTH);
        ResourceDimension minWidth = attrs.getDimension(ATTR_MIN_WIDTH);
        ResourceDimension maxHeight = attrs.getDimension(ATTR_MAX_HEIGHT);
        ResourceDimension minHeight = attrs.getDimension(ATTR_MIN_HEIGHT);
        ResourceRestrictions restrictions = null;

        // A range needs both ends of each pair it names, or the SizeRestriction constructor
        // throws. For example, maxHeight=10dp, minHeight=5dp and minWidth=2dp throws because
        // maxWidth is missing. If only minimums are given, this branch is skipped and they are
        // ignored.
        if (maxHeight != null || maxWidth != null) {
            restrictions = add(restrictions, new SizeRestriction(qualifiers, null, null, maxWidth,
                minWidth, maxHeight, minHeight));
        }
        // Exact height is expressed as a range whose min and max are the same dimension, so
        // height=48px accepts only values within about ten ulps of 48px.
        if (height != null) {
            restrictions = add(restrictions, new SizeRestriction(qualifiers, null, null, null,
                null, height, height));
        }
        if (width != null) {
            restrictions = add(restrictions, new SizeRestriction(qualifiers, null, null, width,
                width, null, null));
        }
        // Tolerance may be null here; SizeRestriction.isAllowed then treats it as zero pixels.
        if (value != null) {
            restrictions = add(restrictions, new SizeRestriction(qualifiers, value,
                tolerance, null, null, null, null));
        }

        // Stays null when none of the recognised attributes is present, so callers get null rather
        // than an empty list.
        return restrictions;
    }

    @Override
    public Collection<String> getRestrictionAttributes() {
        return ATTRS;
    }

    /**
     * Creates the list lazily, so the factory result remains null until the first restriction is
     * added.
     */
    private ResourceRestrictions add(ResourceRestrictions restrictions, ResourceRestriction r) {
        if (restrictions == null) {
            restrictions = new ResourceRestrictions();
        }
        restrictions.add(r);
        return restrictions;
    }

    @Override
    Collection<String> getRestrictionTypes() {
        return TYPES;
    }

    /**
     * A restriction holding optional width and height ranges and an optional exact value; any null
     * field disables its check.
     */
    static class SizeRestriction extends SimpleRestriction {

        final ResourceDimension mTolerance;
        final ResourceDimension mMaxWidth;

        final ResourceDimension mMinWidth;

        final ResourceDimension mMaxHeight;

        final ResourceDimension mMinHeight;

        final ResourceDimension mValue;

        public SizeRestriction(Set<ResourceQualifiers> qualifiers,
            ResourceDimension value, ResourceDimension tolerance,
            ResourceDimension maxWidth, ResourceDimension minWidth,
            ResourceDimension maxHeight, ResourceDimension minHeight) {
            super(qualifiers);

            // Each pair must be both set or both null, because isAllowed runs a range check only
            // when both fields of the pair are non-null.
            if ((maxWidth != null || minWidth != null)
            && !(maxWidth != null && minWidth != null)) {
                throw new IllegalArgumentException("maxWidth/minWidth");
            }
            if ((maxHeight != null || minHeight != null)
            && !(maxHeight != null && minHeight != null)) {
                throw new IllegalArgumentException("maxHeight/minHeight");
            }
            this.mValue = value;
            this.mTolerance = tolerance;
            this.mMaxWidth = maxWidth;
            this.mMinWidth = minWidth;
            this.mMaxHeight = maxHeight;
            this.mMinHeight = minHeight;
        }

        @Override
        protected boolean isAllowed(RestrictionLog log, Resource overlayRes,
                ResourceQualifiers qualifiers, Resource targetRes, boolean inc) {
            boolean allowed = true;
            // Whether the overlay is a drawable decides if range checks may apply and if the value
            // is compared with height and width or with a single measurement.
            boolean drawable = ResourceUtil.isDrawable(overlayRes);

            // A range on a non-drawable is logged and marks the resource disallowed, but
            // evaluation continues, so the checks below may log further errors for the same
            // resource.
            if ((mMaxHeight != null || mMinHeight != null
                    || mMaxWidth != null || mMinWidth != null) && !drawable) {
                String msg = "ERROR: %s, %s, %s, %s size restrictions can only be applied to "
                    + "\"%s\" resources but got \"%s\"";
                log.error(String.format(msg, ATTR_MAX_HEIGHT, ATTR_MIN_HEIGHT, ATTR_MAX_WIDTH,
                    ATTR_MIN_WIDTH, "drawable",
                    overlayRes.getResourceType()));
                allowed = false;
            }
            // The pooled TypedValue must go back to the pool; the finally block returns it even
            // when a getter throws.
            TypedValue tv = TypedValuePool.TYPED_VALUES.take();

            try {
                // getValue fills tv for these qualifiers; false means the resource has no value
                // there, which is logged and disallowed.
                if (overlayRes.getValue(qualifiers, tv)) {
                    if (mMaxHeight != null && mMinHeight != null) {
                        // A NaN height, where the drawable defines none, passes isAllowedRange
                        // unchecked.
                        float height = overlayRes.getHeight(qualifiers);
                        if (!isAllowedRange(height, mMaxHeight, mMinHeight, qualifiers)) {
                            String msg = "MaxHeight: 0x%08X (%s), height of %.1fpx outside "
                                + "allowed range %s";
                            log.error(String.format(msg, overlayRes.getId(), qualifiers, height,
                                formatRange(mMinHeight, mMaxHeight, qualifiers)));
                            allowed = false;
                        }
                    }

                    if (mMaxWidth != null && mMinWidth != null) {
                        float width = overlayRes.getWidth(qualifiers);
                        if (!isAllowedRange(width, mMaxWidth, mMinWidth, qualifiers)) {
                            String msg = "MaxWidth: 0x%08X (%s), width of %.1fpx outside allowed "
                                + "range %s";
                            log.error(String.format(msg, overlayRes.getId(), qualifiers, width,
                                formatRange(mMinWidth, mMaxWidth, qualifiers)));
                            allowed = false;
                        }
                    }

                    if (mValue != null) {
                        // Tolerance is converted to pixels under the same qualifiers as the
                        // expected value, so both sides share a density.
                        float tolerance = mTolerance == null ? 0
                            : mTolerance.getDimensionInPixels(qualifiers);
                        float measurement;
                        // For drawables the single value must match both height and width, so
                        // value=24dp accepts only a drawable about 24dp square, measured in
                        // pixels.
                        if (drawable) {
                            measurement = overlayRes.getHeight(qualifiers);
                            if (!isAllowed(measurement, mValue, qualifiers, tolerance)) {
                                String msg = "Height: 0x%08X (%s), height of %.1fpx not equal to %s "
                                    + "(tolerance=%.1fpx)";
                                log.error(String.format(msg, overlayRes.getId(),
                                    qualifiers, measurement,
                                    formatDim(mValue, qualifiers), tolerance));
                                allowed = false;
                            }
                            measurement = overlayRes.getWidth(qualifiers);
                            if (!isAllowed(measurement, mValue, qualifiers, tolerance)) {
                                String msg = "Width: 0x%08X (%s), width of %.1fpx not equal to "
                                    + "%s (tolerance=%.1f)";
                                log.error(String.format(msg, overlayRes.getId(),
                                        qualifiers, measurement,
                                        formatDim(mValue, qualifiers), tolerance));
                                allowed = false;
                            }
                        } else {
                            // Non-drawables are measured as pixels for dimensions, characters for
                            // strings, or playback duration for raw audio.
                            measurement = getMeasurement(overlayRes, qualifiers, tv);
                            if (!isAllowed(measurement, mValue, qualifiers, tolerance)) {
                                String msg = "Size: 0x%08X (%s), size of %.1fpx not equal to %s "
                                    + "(tolerance=%.1f)";
                                log.error(String.format(msg, overlayRes.getId(),
                                        qualifiers, measurement,
                                        formatDim(mValue, qualifiers), tolerance));
                                allowed = false;
                            }
                        }
                    }
                } else {
                    allowed = false;
                    String msg = "ERROR: 0x%08X (%s), could not find resource value";
                    log.error(String.format(msg, overlayRes.getId(), qualifiers));
                }
            } finally {
                TypedValuePool.TYPED_VALUES.offer(tv);
            }

            return allowed;
        }

        private String formatRange(ResourceDimension min, ResourceDimension max,
            ResourceQualifiers qualifiers) {
            return "[" + formatDim(min, qualifiers) + "\u2192"
                + formatDim(max, qualifiers) + "]";
        }

        private String formatDim(ResourceDimension dim, ResourceQualifiers qualifiers) {
            String value;
            if (dim == null) {
                value = "none";
            } else {
                StringBuilder sb = new StringBuilder();
                // Pixel dimensions are printed once; other units print the dimension's own text
                // followed by its pixel equivalent in parentheses.
                if (dim.getUnit() == TypedValue.COMPLEX_UNIT_PX) {
                    sb.append(String.format("%.1f", dim.getDimensionInPixels(qualifiers)))
                        .append("px");
                } else {
                    sb.append(dim).append("(").append(String.format("%.1f",
                        dim.getDimensionInPixels(qualifiers)))
                        .append("px").append(")");
                }
                value = sb.toString();
            }
            return value;
        }

        private boolean isAllowedRange(float value, ResourceDimension max, ResourceDimension min,
                ResourceQualifiers qualifiers) {
            boolean allowed = true;
            // may not be defined
            if (!Float.isNaN(value)) {
                float minPx = min.getDimensionInPixels(qualifiers);
                float maxPx = max.getDimensionInPixels(qualifiers);

                // Each bound gets a slack of ten ulps. For maxPx=100f the ulp is 2^-17, about
                // 7.6e-6, so values up to about 100.000076 pass.
                allowed = value >= minPx - Math.ulp(minPx) * 10
                    && value <= maxPx + Math.ulp(maxPx) * 10;
            }
            return allowed;
        }

        private boolean isAllowed(float value, ResourceDimension expected,
                ResourceQualifiers qualifiers, float tolerance) {
            boolean allowed = true;
            // may not be defined
            if (!Float.isNaN(value)) {
                // size tolerance is always defined
                float expectedPixels = expected.getDimensionInPixels(qualifiers);
                // isEqual adds a small epsilon to the tolerance and accepts a difference equal to
                // it; expected 48, value 48.5 and tolerance 0.5 give a diff of 0.5, below 0.50001,
                // so the check passes.
                allowed = isEqual(expectedPixels, value, tolerance);
            }
            return allowed;
        }

        /**
         * Returns positive infinity for anything it cannot measure, which fails every
         * finite-tolerance comparison in isEqual.
         */
        private float getMeasurement(Resource res, ResourceQualifiers config, TypedValue tv) {
            float sz;
            if (tv.type == TypedValue.TYPE_DIMENSION) {
                try {
                    // The dimension is rebuilt from the packed complex data; if ResourceDimension
                    // rejects that data, the measurement becomes infinite and a warning is logged.
                    ResourceDimension dim = new ResourceDimension((tv.data));
                    sz = dim.getDimensionInPixels(config);
                } catch (IllegalArgumentException e) {
                    sz = Float.POSITIVE_INFINITY;
                    Log.w("skin-core/skin-verification-lib",
                        "Invalid dimension, will not verify resources using this unit", e);
                }
            } else if (tv.type == TypedValue.TYPE_STRING) {
                if (TextUtils.equals("string", res.getResourceType())) {
                    // A null string counts as length zero, so it passes only an expected value
                    // near zero.
                    sz = tv.string == null ? 0 : tv.string.length();
                } else if (TextUtils.equals("raw", res.getResourceType())) {
                    sz = getRawLength(res, config, tv);
                } else {
                    sz = Float.POSITIVE_INFINITY;
                }
            } else {
                sz = Float.POSITIVE_INFINITY;
            }

            return sz;
        }

        private float getRawLength(Resource res, ResourceQualifiers config, TypedValue tv) {
            float sz = Float.POSITIVE_INFINITY;
            // Only raw audio is measured; any other raw resource keeps an infinite size.
            if (ResourceUtil.isRawAudio(tv)) {
                AssetFileDescriptor afd = null;
                MediaPlayer mp = null;
                try {
                    // The player reads only this resource's slice of the asset file through its
                    // offset and length; the synchronous prepare must complete before getDuration
                    // can report a length.
                    afd = res.openAssetFileDescriptor(config);
                    mp = new MediaPlayer();
                    mp.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
                    mp.prepare();
                    int dur = mp.getDuration();
                    // A negative duration means none is available, so the size stays infinite.
                    if (dur > -1) {
                        sz = dur;
                    }
                } catch (IOException e) {
                    Log.w("skin-core/skin-verification-lib",
                        "Cannot open file descriptor for " + res + "; config=" + config, e);
                } catch (IllegalArgumentException e) {
                    Log.w("skin-core/skin-verification-lib",
                        "Cannot analyze file descriptor for " + res + "; config=" + config, e);
                } catch (IllegalStateException e) {
                    Log.w("skin-core/skin-verification-lib",
                        "Cannot analyze file descriptor for " + res + "; config=" + config, e);
                } finally {
                    // The player is released and the descriptor closed on every path; a failure to
                    // close discards any measured duration and returns infinity.
                    if (mp != null) {
                        mp.release();
                    }
                    if (afd != null) {
                        try {
                            afd.close();
                        } catch (IOException e) {
                            sz = Float.POSITIVE_INFINITY;
                            Log.w("skin-core/skin-verification-lib",
                                "Cannot open file descriptor for " + res + "; config=" + config, e);
                        }
                    }
                }
            }
            return sz;
        }
    }

}

/*
 * Holds a non-negative dimension in dip or px and converts it to pixels for the density given by a
 * resource qualifier. It can be built from a packed complex value, whose unit bits are extracted
 * before validation. During conversion it borrows DisplayMetrics from a small shared pool, so
 * repeated conversions need not allocate. Equality and hashing compare the unit and the exact
 * float bits.
 */
package com.velnenor.runtimeskinning.verification.res;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.velnenor.runtimeskinning.verification.util.Pool;

import java.util.Locale;

/**
 * A dimension is a resource value with unit
 */
public class ResourceDimension {
    /**
     * Each pooled instance starts from default metrics rather than those of any real display.
     */
    private static final Pool<DisplayMetrics> sMetrics = new Pool<DisplayMetrics>(
            new DisplayMetrics[2]) {

        @Override
        protected DisplayMetrics newInstance() {
            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();
            return metrics;
        }
    };

    private final float mValue;

    private final int mUnit;

    public ResourceDimension(int data) {
        // Example: a packed value meaning 16dip decodes to value 16.0 and unit COMPLEX_UNIT_DIP; a
        // packed sp value fails the unit check in the other constructor.
        this(TypedValue.complexToFloat(data),
                (data >> TypedValue.COMPLEX_UNIT_SHIFT) & TypedValue.COMPLEX_UNIT_MASK);
    }

    public ResourceDimension(float value, int unit) {
        // Math.signum does not count NaN or -0.0 as negative, so only values strictly below zero
        // are rejected.
        if (Math.signum(value) < 0) {
            throw new IllegalArgumentException("Invalid value, " + value);
        } else if (unit != TypedValue.COMPLEX_UNIT_DIP
                && unit != TypedValue.COMPLEX_UNIT_PX) {
            throw new IllegalArgumentException("Invalid unit, " + unit);
        }
        mValue = value;
        mUnit = unit;
    }

    /**
     * Returns the numerical value.
     *
     * @return the value
     */
    public float getValue() {
        return mValue;
    }

    /**
     * Returns the unit.
     *
     * @return the unit
     */
    public int getUnit() {
        return mUnit;
    }

    /**
     * Gets the dimension in pixels
     */
    public float getDimensionInPixels(ResourceQualifiers qualifier) {
        DisplayMetrics localMetrics = sMetrics.take();
        try {
            // Reset because a pooled instance may still hold the density set by an earlier call.
            localMetrics.setToDefaults();
            int dpi = qualifier.getDensity();
            // DENSITY_DEFAULT maps to 160 dpi, while DENSITY_NONE keeps the defaults from
            // setToDefaults. Example: 480 dpi gives density 3.0, so 10dip becomes 30 px; a px
            // dimension comes back unchanged at any density.
            if (dpi == TypedValue.DENSITY_DEFAULT) {
                dpi = DisplayMetrics.DENSITY_DEFAULT;
            }
            if (dpi != TypedValue.DENSITY_NONE) {
                localMetrics.densityDpi = dpi;
                localMetrics.density = dpi / (float)DisplayMetrics.DENSITY_DEFAULT;
            }
            return TypedValue.applyDimension(mUnit, mValue, localMetrics);
        } finally {
            sMetrics.offer(localMetrics);
        }
    }

    @Override
    public int hashCode() {
        // Uses the same float bits as equals, so 0.0 and -0.0 hash and compare as different values
        // while two NaNs are equal.
        return (Float.floatToIntBits(mValue) + 527) * 31 + mUnit;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (o != this) {
            if (o instanceof ResourceDimension) {
                ResourceDimension other = (ResourceDimension)o;
                result = mUnit == other.mUnit
                        && Float.floatToIntBits(mValue) == Float.floatToIntBits(other.mValue);
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // The fallback never shows, because the constructor admits only dip and px; Locale.ENGLISH
        // keeps the decimal point, so 16dip prints as "16.0dip".
        String type = "??";
        switch (mUnit) {
            case TypedValue.COMPLEX_UNIT_DIP:
                type = "dip";
                break;
            case TypedValue.COMPLEX_UNIT_PX:
                type = "px";
                break;
        }
        return String.format(Locale.ENGLISH, "%.1f%s", mValue, type);
    }
}

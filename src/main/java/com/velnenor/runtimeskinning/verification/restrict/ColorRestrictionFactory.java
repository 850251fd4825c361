/*
 * Creates restrictions on one color component of a resource: alpha, hue, saturation, value or
 * lightness, chosen by the restriction type. The factory reads the expected level from the value
 * attribute, either as a color whose component is extracted or as a plain number, plus an optional
 * tolerance, and passes them to a ColorRestriction subclass. At check time each restriction maps
 * the resource's typed value to the same component through getComponent, returning NaN for values
 * that are not color ints. The comparison itself is left to SimpleToleranceRestriction.
 */
package com.velnenor.runtimeskinning.verification.restrict;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.ResourceAttributes;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

class ColorRestrictionFactory extends ResourceRestrictionFactory {

    private static final String TYPE_ALPHA = "alpha";
    private static final String TYPE_HUE = "hue";
    private static final String TYPE_SATURATION = "saturation";
    private static final String TYPE_VALUE = "value";
    private static final String TYPE_LIGHTNESS = "lightness";

    static final ColorRestrictionFactory INSTANCE = new ColorRestrictionFactory();

    /**
     * Restriction type names this factory accepts; each one maps to a branch in
     * newColorRestriction.
     */
    private static final Collection<String> TYPES = Arrays.asList(
            TYPE_ALPHA, TYPE_HUE, TYPE_LIGHTNESS, TYPE_SATURATION, TYPE_VALUE);

    private static final Collection<String> ATTRS = Arrays.asList(
            "value", "tolerance");

    private ColorRestrictionFactory() {
    }

    @Override
    public ResourceRestriction newRestriction(Context context, ResourceAttributes attrs,
            Set<ResourceQualifiers> qualifiers, String type) {

        checkParameters(context, attrs, qualifiers, type);

        ColorRestriction restriction;

        // The value attribute is read both as a color and as a float; which reads succeed depends
        // on the attribute's form.
        Integer color = attrs.getColor("value");
        Float value = attrs.getFloat("value");
        Float tolerance = attrs.getFloat("tolerance");

        // If neither read succeeds, no restriction is made and null is returned; an unknown type
        // also yields null from newColorRestriction.
        if (value == null && color == null) {
            restriction = null;
        } else {
            restriction = newColorRestriction(type, value, tolerance, qualifiers);

            if (color != null && restriction != null) {
                // A color value replaces the inherited float target with that color's component
                // for the chosen type, so #80FF0000 with type alpha gives 128/255, about 0.502.
                restriction.mValue = restriction.getComponent(color);
            }
        }

        return restriction;
    }

    @Override
    public Collection<String> getRestrictionAttributes() {
        return ATTRS;
    }

    @Override
    Collection<String> getRestrictionTypes() {
        return TYPES;
    }

    private ColorRestriction newColorRestriction(String type, Float value, Float tolerance,
            Set<ResourceQualifiers> qualifiers) {

        float v;
        float t;

        if (value != null) {
            v = value.floatValue();
        } else {
            // NaN marks a missing value or tolerance; when only a color is given, NaN stays until
            // it is replaced by the component.
            v = Float.NaN;
        }

        if (tolerance != null) {
            t = tolerance.floatValue();
        } else {
            t = Float.NaN;
        }

        ColorRestriction restriction = null;

        if (TYPE_LIGHTNESS.equals(type)) {
            restriction = new LightnessRestriction(v, t, qualifiers);

        } else if (TYPE_ALPHA.equals(type)) {
            restriction = new AlphaRestriction(v, t, qualifiers);

        } else if (TYPE_HUE.equals(type)) {
            // Indices 0, 1 and 2 select hue, saturation and value from Color.colorToHSV; hue runs
            // from 0 to 360 and the other two from 0 to 1.
            restriction = new HSVRestriction(v, t, 0, qualifiers);

        } else if (TYPE_SATURATION.equals(type)) {
            restriction = new HSVRestriction(v, t, 1, qualifiers);

        } else if (TYPE_VALUE.equals(type)) {
            restriction = new HSVRestriction(v, t, 2, qualifiers);
        }

        return restriction;
    }

    /**
     * Converts the RGB part of a color to HSL in hsl, with hue in degrees from 0 to under 360 and
     * saturation and lightness from 0 to 1; the alpha byte is ignored. For 0xFF8040, r=1, g≈0.502
     * and b≈0.251, so max=1 and min≈0.251. Red is max, giving h=(360+60*0.251/0.749)%360≈20.1 and
     * l≈0.626, and since l≥0.5, s=0.749/(2-1-0.251)=1.
     */
    private static void colorToHSL(int color, float[] hsl) {
        double min, max;
        double r, g, b;
        double l, s, h;

        r = ((color >> 16) & 0xFF) / 255.0;
        g = ((color >> 8) & 0xFF) / 255.0;
        b = ((color) & 0xFF) / 255.0;

        min = Math.min(r, Math.min(g, b));
        max = Math.max(r, Math.max(g, b));

        if (equal(max, min)) {
            h = 0;
        } else if (equal(r, max)) {
            // Adding 360 before the modulo keeps the hue non-negative when g is below b.
            h = (360 + 60 * (g - b) / (max - min)) % 360;
        } else if (equal(g, max)) {
            h = 120 + 60 * (b - r) / (max - min);
        } else {
            h = 240 + 60 * (r - g) / (max - min);
        }

        l = (max + min) / 2;

        // Greys have equal max and min, so hue and saturation are both 0 and the divisions by
        // max-min are never reached.
        if (equal(max, min)) {
            s = 0;
        } else if (l < 0.5) {
            s = (max - min) / (max + min);
        } else {
            s = (max - min) / (2 - max - min);
        }

        hsl[0] = (float) h;
        hsl[1] = (float) s;
        hsl[2] = (float) l;
    }

    private static boolean equal(double d0, double d1) {
        // Exact comparison; the bit check also treats NaN as equal to NaN.
        return d0 == d1 || Double.doubleToLongBits(d0) == Double.doubleToLongBits(d1);
    }

    static abstract class ColorRestriction extends SimpleToleranceRestriction {

        ColorRestriction(float value, float tolerance, Set<ResourceQualifiers> qualifiers) {
            super(value, tolerance, qualifiers);
        }

        @Override
        float getValue(Resource res, ResourceQualifiers qualifier, TypedValue value) {
            // Typed values outside the color-int range, such as strings or references, yield NaN.
            if (value.type < TypedValue.TYPE_FIRST_COLOR_INT
                    || value.type > TypedValue.TYPE_LAST_COLOR_INT) {
                return Float.NaN;
            } else {
                return getComponent(value.data);
            }
        }

        abstract float getComponent(int color);
    }

    static class LightnessRestriction extends ColorRestriction {

        LightnessRestriction(float value, float tolerance, Set<ResourceQualifiers> qualifiers) {
            super(value, tolerance, qualifiers);
        }

        @Override
        float getComponent(int color) {
            float[] hsl = new float[3];
            ColorRestrictionFactory.colorToHSL(color, hsl);

            return hsl[2];
        }
    }

    static class AlphaRestriction extends ColorRestriction {

        AlphaRestriction(float value, float tolerance, Set<ResourceQualifiers> qualifiers) {
            super(value, tolerance, qualifiers);
        }

        @Override
        float getComponent(int color) {
            // Alpha byte scaled to 0..1.
            return Color.alpha(color) / 255f;
        }
    }

    static class HSVRestriction extends ColorRestriction {

        private final int mIndex;

        /**
         * Overwritten on every getComponent call of this instance.
         */
        private final float[] mHSV = new float[3];

        public HSVRestriction(float value, float tolerance, int index,
                Set<ResourceQualifiers> qualifiers) {
            super(value, tolerance, qualifiers);
            mIndex = index;
        }

        @Override
        float getComponent(int color) {
            Color.colorToHSV(color, mHSV);
            return mHSV[mIndex];
        }
    }
}

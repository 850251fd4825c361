/*
 * Classifies skinning resources by their type string and by the file paths their per-qualifier
 * values resolve to, and parses dimension strings. The type checks only compare the resource type.
 * Each isAlways check borrows one TypedValue from TypedValuePool, fills it through
 * Resource.getValue for each qualifier set, tests it with a single-value predicate such as
 * isBitmapDrawable or isXmlValue, and returns it in a finally block. parseDimension turns text
 * like "16dp" into a ResourceDimension and accepts only pixel and density-independent units.
 */
package com.velnenor.runtimeskinning.verification.util;

import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.TypedValue;

import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.ResourceDimension;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class ResourceUtil {

    /**
     * Maps a unit suffix to a TypedValue unit constant; "dip" and "dp" share one value, and
     * parseDimension treats a suffix missing from the map as pixels.
     */
    private static final Map<String, Integer> DIMENSION_UNITS = new HashMap<String, Integer>();

    static {
        DIMENSION_UNITS.put("dip", TypedValue.COMPLEX_UNIT_DIP);
        DIMENSION_UNITS.put("dp", TypedValue.COMPLEX_UNIT_DIP);
        DIMENSION_UNITS.put("in", TypedValue.COMPLEX_UNIT_IN);
        DIMENSION_UNITS.put("mm", TypedValue.COMPLEX_UNIT_MM);
        DIMENSION_UNITS.put("px", TypedValue.COMPLEX_UNIT_PX);
        DIMENSION_UNITS.put("sp", TypedValue.COMPLEX_UNIT_SP);
    }


    /**
     * Each of these type checks returns false for a null resource and compares the type string
     * exactly, so a null type also gives false.
     */
    public static boolean isDrawable(Resource res) {
        return (res != null) && TextUtils.equals(res.getResourceType(), "drawable");
    }


    public static boolean isColor(Resource res) {
        return (res != null) && TextUtils.equals(res.getResourceType(), "color");
    }


    public static boolean isPropertyAnimator(Resource res) {
        return (res != null) && TextUtils.equals(res.getResourceType(), "animator");
    }


    public static boolean isViewAnimation(Resource res) {
        return (res != null) && TextUtils.equals(res.getResourceType(), "anim");
    }


    public static boolean isInterpolator(Resource res) {
        return (res != null) && TextUtils.equals(res.getResourceType(), "interpolator");
    }


    public static boolean isId(Resource res) {
        return (res != null) && TextUtils.equals(res.getResourceType(), "id");
    }


    /**
     * Matches on the suffix of the resolved path: "bg.png" and "bg.jpg" pass, while "bg.9.png" is
     * excluded as a nine-patch. The match is case sensitive, and value itself must not be null.
     */
    public static boolean isBitmapDrawable(TypedValue value) {
        boolean result = false;
        if (value.string != null) {
            String resPath = String.valueOf(value.string);
            if (resPath != null) {
                if (resPath.endsWith(".jpg") || resPath.endsWith(".png")) {
                    if (!resPath.endsWith(".9.png")) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }


    public static boolean isNinePatchDrawable(TypedValue value) {
        boolean result = false;
        if (value.string != null) {
            String resPath = String.valueOf(value.string);
            if (resPath != null) {
                if (resPath.endsWith(".9.png")) {
                    result = true;
                }
            }
        }

        return result;
    }


    /**
     * Any value resolving to an .xml file passes, whatever its root element;
     * isAlwaysXmlTypeDrawable opens the file when the root matters.
     */
    public static boolean isXmlValue(TypedValue value) {
        boolean result = false;
        if (value.string != null) {
            String resPath = String.valueOf(value.string);
            if (resPath != null) {
                if (resPath.endsWith(".xml")) {
                    result = true;
                }
            }
        }

        return result;
    }


    /**
     * A color literal has no backing file, so it carries no string and its type lies in the
     * color-int range of TypedValue.
     */
    public static boolean isColorValue(TypedValue value) {
        return (value.string == null) && (value.type >= TypedValue.TYPE_FIRST_COLOR_INT)
                && (value.type <= TypedValue.TYPE_LAST_COLOR_INT);
    }


    /**
     * True only when every qualifier set resolves to a plain bitmap. One failed lookup or
     * non-bitmap value ends the loop with false, and a resource with no qualifiers also gives
     * false because result starts false.
     */
    public static boolean isAlwaysBitmapDrawable(Resource res) {
        boolean result = false;
        if (ResourceUtil.isDrawable(res)) {
            // One borrowed value serves every iteration; the finally block hands it back to the
            // pool even when an exception escapes the loop.
            TypedValue outValue = TypedValuePool.TYPED_VALUES.take();
            try {
                for (ResourceQualifiers qualifier : res.getQualifiers()) {
                    if (res.getValue(qualifier, outValue)
                            && ResourceUtil.isBitmapDrawable(outValue)) {
                        result = true;
                    } else {
                        result = false;
                        break;
                    }
                }

            } finally {
                TypedValuePool.TYPED_VALUES.offer(outValue);
            }
        }

        return result;
    }


    /**
     * Follows the same all-or-nothing rule as isAlwaysBitmapDrawable, with the ".9.png" suffix as
     * the test.
     */
    public static boolean isAlwaysNinePatchDrawable(Resource res) {
        boolean result = false;
        if (ResourceUtil.isDrawable(res)) {
            TypedValue outValue = TypedValuePool.TYPED_VALUES.take();
            try {
                for (ResourceQualifiers config : res.getQualifiers()) {
                    if (res.getValue(config, outValue)
                            && ResourceUtil.isNinePatchDrawable(outValue)) {
                        result = true;
                    } else {
                        result = false;
                        break;
                    }
                }
            } finally {
                TypedValuePool.TYPED_VALUES.offer(outValue);
            }
        }

        return result;
    }


    /**
     * Unlike the other isAlways checks, a qualifier set whose value is not an XML file is skipped
     * instead of failing the test. The result is true when at least one XML variant exists and
     * every XML variant's root tag equals xmlType: with variants "a.png" and "a.xml" rooted at
     * "shape", asking for "shape" gives true.
     */
    public static boolean isAlwaysXmlTypeDrawable(Resource res, String xmlType)
            throws IOException, XmlPullParserException {
        // Checked first, so a null type throws even for a null or non-drawable resource.
        if (xmlType == null) {
            throw new IllegalArgumentException("xmlType is null");
        }
        boolean result = false;
        if (ResourceUtil.isDrawable(res)) {
            TypedValue outValue = TypedValuePool.TYPED_VALUES.take();
            try {
                // Configurations that are not XML values are skipped
                for (ResourceQualifiers config : res.getQualifiers()) {
                    if (res.getValue(config, outValue) && ResourceUtil.isXmlValue(outValue)) {
                        // Each XML variant is opened on its own and closed in the inner finally,
                        // including when a root mismatch breaks the loop.
                        XmlResourceParser parser = res.openXml(config);
                        try {
                            // beginDocument throws if the file has no start tag, and that
                            // exception reaches the caller after both finally blocks run.
                            if (TextUtils.equals(XmlUtil.beginDocument(parser), xmlType)) {
                                result = true;
                            } else {
                                result = false;
                                break;
                            }
                        } finally {
                            parser.close();
                        }
                    }
                }
            } finally {
                TypedValuePool.TYPED_VALUES.offer(outValue);
            }
        }

        return result;
    }


    /**
     * Requires the raw type and requires every qualifier set to resolve to an .ogg or .mp3 path;
     * an empty qualifier list gives false.
     */
    public static boolean isAlwaysRawAudio(Resource res) {
        boolean result = false;
        if ((res != null) && TextUtils.equals(res.getResourceType(), "raw")) {
            TypedValue outValue = TypedValuePool.TYPED_VALUES.take();
            try {
                for (ResourceQualifiers config : res.getQualifiers()) {
                    if (res.getValue(config, outValue) && ResourceUtil.isRawAudio(outValue)) {
                        result = true;
                    } else {
                        result = false;
                        break;
                    }
                }
            } finally {
                TypedValuePool.TYPED_VALUES.offer(outValue);
            }
        }

        return result;
    }


    /**
     * Unlike the other value predicates, this one accepts a null value and returns false for it.
     */
    public static boolean isRawAudio(TypedValue value) {
        boolean result = false;
        if ((value != null) && (value.string != null)) {
            String resPath = String.valueOf(value.string);
            if (resPath != null) {
                if (resPath.endsWith(".ogg") || resPath.endsWith(".mp3")) {
                    result = true;
                }
            }
        }

        return result;
    }


    /**
     * A trusted interpolator is accepted without reading any value; otherwise every qualifier set
     * must resolve to an XML file.
     */
    public static boolean isAlwaysInterpolator(Resource res) {
        boolean result = false;
        if ((res != null) && TextUtils.equals(res.getResourceType(), "interpolator")) {
            if (res.isTrusted()) {
                result = true;
            } else {
                TypedValue outValue = TypedValuePool.TYPED_VALUES.take();
                try {
                    for (ResourceQualifiers config : res.getQualifiers()) {
                        if (res.getValue(config, outValue) && ResourceUtil.isXmlValue(outValue)) {
                            result = true;
                        } else {
                            result = false;
                            break;
                        }
                    }
                } finally {
                    TypedValuePool.TYPED_VALUES.offer(outValue);
                }
            }
        }

        return result;
    }


    /**
     * Every qualifier set of an animator resource must resolve to an XML file; root element names
     * are not checked.
     */
    public static boolean isAlwaysAnimator(Resource res) {
        boolean result = false;
        if ((res != null) && TextUtils.equals(res.getResourceType(), "animator")) {
            TypedValue outValue = TypedValuePool.TYPED_VALUES.take();
            try {
                for (ResourceQualifiers config : res.getQualifiers()) {
                    if (res.getValue(config, outValue) && ResourceUtil.isXmlValue(outValue)) {
                        result = true;
                    } else {
                        result = false;
                        break;
                    }
                }
            } finally {
                TypedValuePool.TYPED_VALUES.offer(outValue);
            }
        }

        return result;
    }


    /**
     * Splits at the last digit: "16dp" gives value 16 with unit dip, and "12" has an empty suffix
     * and becomes 12 px. Returns null for null, blank, digit-free or unparsable input, and throws
     * IllegalArgumentException for a known but unsupported unit such as "sp".
     */
    public static ResourceDimension parseDimension(String dim) {
        if (dim != null) {
            dim = dim.trim();
            final int length = dim.length();
            if (length != 0) {

                // Find the last digit; everything after it is the unit
                int index = length - 1;
                while ((index > -1) && !Character.isDigit(dim.charAt(index))) {
                    index--;
                }

                if (index < 0) {
                    return null;
                }
                try {
                    final String unitStr = dim.substring(index + 1);
                    Integer unit = DIMENSION_UNITS.get(unitStr);
                    // The number is parsed before the unit is checked, so "x5sp" returns null
                    // through the NumberFormatException handler instead of throwing for sp.
                    float value = Float.valueOf(dim.substring(0, index + 1));
                    // An unknown suffix such as "pt" is not rejected; the number is kept as
                    // pixels.
                    if (unit == null) {
                        unit = Integer.valueOf(TypedValue.COMPLEX_UNIT_PX);
                    }
                    // Only px and dip get through. The in, mm and sp entries come from the table
                    // but are refused here, and the NumberFormatException handler does not catch
                    // this exception.
                    switch (unit) {
                    case TypedValue.COMPLEX_UNIT_PX:
                    case TypedValue.COMPLEX_UNIT_DIP:
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid unit, " + unitStr + " in "
                                + dim);
                    }
                    return new ResourceDimension(value, unit);
                } catch (NumberFormatException e) {
                    // Not a valid number, treated as no dimension
                }
            }
        }
        return null;
    }
}

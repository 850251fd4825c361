/*
 * Decides whether an animator XML resource contains only supported, well-formed property
 * animations. decodeXml walks the document's elements, and inflateSet accepts either a set element
 * or an objectAnimator within the depth limit. inflate chooses a validator from the property-name
 * whitelist and then requires the interpolator reference to resolve to a resource accepted by
 * ResourceUtil.isAlwaysInterpolator. Any rejected element makes decodeXml return false at once. A
 * document that yields no accepted element also gives false, and the parser is closed in a finally
 * block even on those early returns.
 */
package com.velnenor.runtimeskinning.verification.res.stream.jasset;

import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.TypedValue;

import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;
import com.velnenor.runtimeskinning.verification.res.Resourceful;
import android.support.v4.graphics.PathParser;
import com.velnenor.runtimeskinning.verification.util.ResourceUtil;
import com.velnenor.runtimeskinning.verification.util.TypedValuePool;
import com.velnenor.runtimeskinning.verification.util.XmlUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * View property animator decoder.
 */
final class JAssetPropertyAnimatorUtil {

    /**
     * Caps the number of outer-loop iterations in decodeXml, not the raw element count. For
     * example, set containing two objectAnimators counts 2: the first iteration consumes the set
     * and its first child, and the second consumes the sibling. The 41st accepted iteration
     * returns false.
     */
    private static final int MAX_ANIMATORS = 40;

    /**
     * Elements deeper than this parser depth are rejected. The root start tag is at depth 1, so at
     * most five levels of nested set elements can sit above an objectAnimator.
     */
    private static final int MAX_DEPTH = 6;

    private static final String ATTR_PROPERTY_NAME = "propertyName";

    private static final String ATTR_FROM_VALUE = "valueFrom";

    private static final String ATTR_TO_VALUE = "valueTo";

    private static final String ATTR_INTERPOLATOR = "interpolator";

    private static final String TAG_SET = "set";

    private static final String TAG_OBJECT_ANIMATOR = "objectAnimator";

    /**
     * Whitelist of animatable property names. Any propertyName not listed here, or a missing one
     * (HashMap.get(null) finds no entry), makes inflate reject the element.
     */
    private static final Map<String, PropertyValidator> VALID_PROPERTIES =
            new HashMap<String, PropertyValidator>();

    static {
        VALID_PROPERTIES.put("alpha", RatioValidator.INSTANCE);
        VALID_PROPERTIES.put("elevation", SimplePropertyValidator.INSTANCE);
        VALID_PROPERTIES.put("translationX", SimplePropertyValidator.INSTANCE);
        VALID_PROPERTIES.put("translationY", SimplePropertyValidator.INSTANCE);
        VALID_PROPERTIES.put("translationZ", SimplePropertyValidator.INSTANCE);
        VALID_PROPERTIES.put("transformPivotX", SimplePropertyValidator.INSTANCE);
        VALID_PROPERTIES.put("transformPivotY", SimplePropertyValidator.INSTANCE);
        VALID_PROPERTIES.put("rotation", SimplePropertyValidator.INSTANCE);
        VALID_PROPERTIES.put("rotationX", SimplePropertyValidator.INSTANCE);
        VALID_PROPERTIES.put("rotationY", SimplePropertyValidator.INSTANCE);
        VALID_PROPERTIES.put("scaleX", SimplePropertyValidator.INSTANCE);
        VALID_PROPERTIES.put("scaleY", SimplePropertyValidator.INSTANCE);
        VALID_PROPERTIES.put("strokeWidth", SimplePropertyValidator.INSTANCE);
        VALID_PROPERTIES.put("strokeAlpha", RatioValidator.INSTANCE);
        VALID_PROPERTIES.put("fillAlpha", RatioValidator.INSTANCE);
        VALID_PROPERTIES.put("pathData", PathValidator.INSTANCE);

        VALID_PROPERTIES.put("trimPathStart", RatioValidator.INSTANCE);

        VALID_PROPERTIES.put("trimPathEnd", RatioValidator.INSTANCE);

        VALID_PROPERTIES.put("trimPathOffset", RatioValidator.INSTANCE);

    }

    private JAssetPropertyAnimatorUtil() {
    }

    static boolean decodeXml(Resourceful resourceful, JAssetResource res, ResourceQualifiers qualifier)
            throws XmlPullParserException, IOException {
        boolean result = false;
        final XmlResourceParser parser = res.openXml(qualifier);
        int nbrAnimators = 0;
        try {
            // Each iteration moves to the next element and validates it. Because of short-circuit
            // evaluation, the counter only increases after inflateSet succeeds.
            while (XmlUtil.nextElement(parser)) {
                if (!inflateSet(resourceful, res, qualifier, parser) ||
                        ++nbrAnimators > MAX_ANIMATORS) {
                    return false;
                }
            }

            // Reaching here means every visited element passed; zero iterations, such as a
            // document with no elements, still yields false.
            if (nbrAnimators > 0) {
                result = true;

            }
        } finally {
            parser.close();
        }
        return result;

    }

    /**
     * For a set element, the parser is advanced to the next element and that element is validated
     * recursively. So a set is accepted only through the first element that follows it, and later
     * siblings are left to the loop in decodeXml. A set with no following element, or any tag
     * other than set and objectAnimator, gives false.
     */
    private static boolean inflateSet(Resourceful resourceful, JAssetResource res,
            ResourceQualifiers qualifier, XmlResourceParser xrp)
            throws IOException, XmlPullParserException {
        boolean result = false;
        final String type = xrp.getName();

        if (xrp.getDepth() <= MAX_DEPTH) {
            if (TAG_SET.equals(type)
                    && XmlUtil.nextElement(xrp)) {
                result = inflateSet(resourceful, res,
                        qualifier, xrp);
            } else if (TAG_OBJECT_ANIMATOR.equals(type)) {
                result = inflate(resourceful, res,
                        qualifier, xrp);
            }
        }

        return result;
    }

    private static boolean inflate(Resourceful resourceful,
            JAssetResource res, ResourceQualifiers qualifier,
            XmlResourceParser xrp) throws XmlPullParserException, IOException {
        boolean result = false;
        // propertyName is read as a raw string from the android namespace, and it selects which
        // validator checks valueFrom and valueTo.
        final String propertyName = xrp.getAttributeValue(
                "http://schemas.android.com/apk/res/android",
                ATTR_PROPERTY_NAME);
        final PropertyValidator validator = VALID_PROPERTIES
                .get(propertyName);

        // validate against all known properties
        if (validator != null && validator.validate(resourceful, res, xrp)) {
            // validate interpolator
            final int interpolatorId = xrp.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res/android",
                    ATTR_INTERPOLATOR, 0);
            // The interpolator attribute defaults to id 0 when absent. Whatever the lookup returns
            // must be non-null and accepted by ResourceUtil.isAlwaysInterpolator, or the animator
            // is rejected.
            final Resource interpolator = resourceful
                    .getResource(interpolatorId);
            if (interpolator != null && ResourceUtil.isAlwaysInterpolator(interpolator)) {
                result = true;
            }

        }

        return result;

    }

    /**
     * Checks numeric properties: valueFrom is optional and valueTo is required. Each may be either
     * a resource reference or a literal float.
     */
    private static class SimplePropertyValidator implements PropertyValidator {

        static final SimplePropertyValidator INSTANCE = new SimplePropertyValidator();

        @Override
        public boolean validate(Resourceful resourceful, JAssetResource res,
                XmlResourceParser xrp) {
            return validateAttr(ATTR_FROM_VALUE, false, resourceful, res, xrp)
                    && validateAttr(ATTR_TO_VALUE, true,  resourceful, res, xrp);
        }

        private boolean validateAttr(String attr, boolean required,
                Resourceful resourceful, JAssetResource res,
                XmlResourceParser xrp) {
            final int id = xrp
                    .getAttributeResourceValue(
                            "http://schemas.android.com/apk/res/android",
                            attr, 0);
            // A non-zero id means the attribute is a reference. The referenced resource must exist
            // and give a value for every qualifier this resource has; if this resource has no
            // qualifiers, the loop passes trivially.
            if (id != 0) {
                final Resource valueResource = resourceful.getResource(id);
                if (valueResource == null) {
                    return false;
                }
                // The TypedValue is borrowed from a shared pool and offered back in finally, so
                // early returns inside the loop still return it.
                final TypedValue tv = TypedValuePool.TYPED_VALUES.take();
                try {
                    for (ResourceQualifiers config : res
                            .getQualifiers()) {
                        if (!valueResource.getValue(config, tv)) {
                            return false;
                        }
                    }
                } finally {
                    TypedValuePool.TYPED_VALUES.offer(tv);
                }

            } else {
                // The literal must parse as a float: valueTo="10" passes and valueTo="abc" fails.
                // An absent attribute fails only when it is required.
                final String value = xrp.getAttributeValue(
                        "http://schemas.android.com/apk/res/android", attr);
                if (value != null) {
                    try {
                        Float.parseFloat(value);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                } else if (required) {
                    return false;
                }
            }

            return true;
        }

    }

    /**
     * Checks alpha-like properties whose values must lie in [0, 1]. valueFrom is optional, but
     * when present it must be a parsable literal in range.
     */
    static final class RatioValidator implements PropertyValidator {

        private static final RatioValidator INSTANCE = new RatioValidator();

        @Override
        public boolean validate(Resourceful resourceful,
                JAssetResource res, XmlResourceParser xrp) {
            boolean result = false;
            final String fromString = xrp.getAttributeValue(
                     "http://schemas.android.com/apk/res/android",
                    ATTR_FROM_VALUE);
            if (fromString != null) {
                try {
                    final float from = Float.parseFloat(fromString);
                    // The range is inclusive: 0 and 1 pass, 1.01 fails. NaN fails too.
                    if (!(from >= 0 && from <= 1)) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }

            // A missing valueTo falls back to positive infinity, which fails the range check, so
            // valueTo is effectively required. For example, valueTo="0.5" passes and an absent
            // valueTo is rejected.
            final float to = xrp.getAttributeFloatValue(
                     "http://schemas.android.com/apk/res/android",
                    ATTR_TO_VALUE, Float.POSITIVE_INFINITY);
            if (!(to >= 0 && to <= 1)) {
                return false;
            }

            result = true;

            return result;
        }

    }

    private static final class PathValidator implements PropertyValidator {

        private static final int PATH_TYPE = 2;

        private static final String ATTR_VALUE_TYPE = "valueType";

        static final PathValidator INSTANCE = new PathValidator();

        @Override
        public boolean validate(Resourceful resourceful, JAssetResource res, XmlResourceParser xrp) {
            // The valueType attribute must equal PATH_TYPE; an absent attribute reads as -1 and is
            // rejected.
            if ((xrp.getAttributeIntValue("http://schemas.android.com/apk/res/android",
                    ATTR_VALUE_TYPE, -1)) != PATH_TYPE) {
                return false;
            }

            // validate from/to_value
            final int fromStringId = xrp.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res/android", ATTR_FROM_VALUE, 0);
            final int toStringId = xrp.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res/android", ATTR_TO_VALUE, 0);
            // Both endpoints must be resource references that resolve. Literal path strings give
            // id 0 here and are rejected unless that lookup returns a resource.
            final Resource fromResource = resourceful.getResource(fromStringId);
            final Resource toResource = resourceful.getResource(toStringId);
            if (fromResource == null || toResource == null) {
                return false;
            }

            boolean result = false;
            // Two pooled values are taken because both endpoints are read in each loop iteration;
            // both are offered back in finally.
            final TypedValue fromValue = TypedValuePool.TYPED_VALUES.take();
            final TypedValue toValue = TypedValuePool.TYPED_VALUES.take();
            try {
                // Every qualifier must supply non-empty from and to path strings that
                // PathParser.canMorph accepts as a matching pair. One bad qualifier rejects the
                // whole resource, and a resource with no qualifiers leaves result false.
                for (ResourceQualifiers config : res.getQualifiers()) {
                    if (!fromResource.getValue(config, fromValue)
                            || !toResource.getValue(config, toValue)) {
                        return false;

                    }

                    if (TextUtils.isEmpty(fromValue.string)
                            || TextUtils.isEmpty(toValue.string)) {
                        return false;
                    }

                    PathParser.PathDataNode[] fromPathNodes = PathParser
                            .createNodesFromPathData(fromValue.string.toString());
                    PathParser.PathDataNode[] toPathNodes = PathParser
                            .createNodesFromPathData(toValue.string.toString());
                    if (!PathParser.canMorph(fromPathNodes, toPathNodes)) {
                        return false;
                    }

                    result = true;
                }

                return result;
            } finally {
                TypedValuePool.TYPED_VALUES.offer(fromValue);
                TypedValuePool.TYPED_VALUES.offer(toValue);
            }

        }

    }

    private interface PropertyValidator {

        /**
         * Validates the attributes of an animator element.
         * 
         * @param resourceful
         *            source of referenced resources
         * @param res
         *            resource
         * @param xrp
         *            parser positioned at the animator element
         * 
         * @return Boolean if validated or not
         */
        boolean validate(Resourceful resourceful, JAssetResource res,
                XmlResourceParser xrp);
    }

}

/*
 * Checks whether a view animation XML resource uses only accepted elements and attributes, and
 * answers yes or no without building an animation. decodeXml opens the parser for the given
 * qualifier and hands it to inflateSet. inflateSet walks the elements nested under the current
 * depth, recursing into each set and sending every other tag through the INFLATERS map to a
 * stateless checker for that tag. Each element is first checked for an interpolator reference, and
 * the first rejected element stops the walk and fails the whole animation.
 */
package com.velnenor.runtimeskinning.verification.res.stream.jasset;

import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;
import com.velnenor.runtimeskinning.verification.res.Resourceful;
import com.velnenor.runtimeskinning.verification.util.ResourceUtil;
import com.velnenor.runtimeskinning.verification.util.XmlUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

final class JAssetViewAnimationUtil {

    /**
     * Looked up in the android namespace on every element, including set elements and the root
     * element.
     */
    private static final String ATTR_INTERPOLATOR = "interpolator";

    private static final String TAG_SET = "set";
    // <set> tag is handled specially because it can contain other (view-animation) tags.

    private static final Map<String, XmlInflater> INFLATERS;

    static {
        // Maps each leaf tag name to its checker; any tag that is neither set nor a key here makes
        // the whole animation fail, so supporting another tag means adding an entry.
        INFLATERS = new HashMap<String, XmlInflater>();
        INFLATERS.put("alpha", AlphaInflater.INSTANCE);
        INFLATERS.put("scale", ScaleInflater.INSTANCE);
        INFLATERS.put("rotate", RotateInflater.INSTANCE);
        INFLATERS.put("translate", TranslateInflater.INSTANCE);
    }

    /**
     * Only static helpers; never instantiated.
     */
    private JAssetViewAnimationUtil() {
    }

    /**
     * Decodes a view animation XML resource.
     * 
     * @param resourceful the resourceful containing the resource
     * @param res the XML resource
     * @param qualifier the qualifier to decode at
     * @return true if every element of the animation is accepted
     */
    static boolean decodeXml(Resourceful resourceful, JAssetResource res,
            ResourceQualifiers qualifier) throws XmlPullParserException, IOException {

        // The parser is closed in the finally block whether the walk returns or throws.
        final XmlResourceParser xrp = res.openXml(qualifier);
        try {
            // The parser has just been opened, so the captured depth is the document level and the
            // walk visits the root element, recursing if it is a set.
            return inflateSet(resourceful, res, qualifier, xrp);
        } finally {
            xrp.close();
        }
    }

    /**
     * Returns true only when the element has at least one child and every child, recursively, is
     * accepted. An empty set yields false because ret starts false and only an accepted child sets
     * it true. The parser must be on the start tag whose contents are to be walked.
     */
    static boolean inflateSet(Resourceful resourceful, JAssetResource res,
            ResourceQualifiers qualifier, XmlResourceParser xrp)
            throws XmlPullParserException, IOException {

        boolean ret = false;

        XmlInflater inflater;
        // Depth of the enclosing element, passed to XmlUtil.nextInnerElement so the loop only
        // visits elements inside it.
        final int depth = xrp.getDepth();

        innerElementLoop: while (XmlUtil.nextInnerElement(xrp, depth)) {
            final String name = xrp.getName();

            int interpolatorId;
            // A result of 0 means the attribute is absent or not a resource reference, and the
            // interpolator check is skipped.
            interpolatorId = xrp.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res/android", ATTR_INTERPOLATOR, 0);

            if (interpolatorId != 0) {
                // We only accept interpolators that are always the same.
                if (!ResourceUtil.isAlwaysInterpolator(resourceful.getResource(interpolatorId))) {
                    ret = false;
                    break innerElementLoop;
                }
            }

            if (TextUtils.equals(name, TAG_SET)) {
                // The recursive call starts on the nested set's start tag, so it captures the
                // deeper depth and walks only that set's contents before this loop continues.
                if (inflateSet(resourceful, res, qualifier, xrp)) {
                    ret = true;
                } else {
                    ret = false;
                    break innerElementLoop;
                }
            } else {
                inflater = INFLATERS.get(name);
                // An unknown tag gives a null inflater and is rejected the same way as a failed
                // check.
                if (inflater != null && inflater.inflate(resourceful, res, qualifier, xrp)) {
                    ret = true;
                } else {
                    ret = false;
                    break innerElementLoop;
                }
            }
        }
        return ret;
    }

    /**
     * A missing attribute returns the NaN default, so a non-NaN result means the attribute is
     * present and parsed as a float.
     */
    private static boolean isFloatAttributeDefined(XmlResourceParser xrp, String attributeName) {
        float value;
        value = xrp.getAttributeFloatValue("http://schemas.android.com/apk/res/android",
                attributeName, Float.NaN);
        return !Float.isNaN(value);
    }

    /**
     * Only checks that the raw string value is non-empty, so any value form is accepted, not just
     * plain floats.
     */
    private static boolean isAttributeDefined(XmlResourceParser xrp, String attributeName) {
        return !TextUtils.isEmpty(xrp.getAttributeValue(
                "http://schemas.android.com/apk/res/android", attributeName));
    }

    private static class AlphaInflater implements XmlInflater {

        private static final String ATTR_FROM_ALPHA = "fromAlpha";
        private static final String ATTR_TO_ALPHA = "toAlpha";

        /**
         * Shared stateless instance registered in INFLATERS; the other INSTANCE fields follow the
         * same pattern.
         */
        static final XmlInflater INSTANCE = new AlphaInflater();

        @Override
        public boolean inflate(Resourceful resourceful, JAssetResource res,
                ResourceQualifiers qualifier, XmlResourceParser xrp)
                throws XmlPullParserException, IOException {

            // Both ends of the alpha range must be present; if either is missing, the element is
            // rejected.
            return isFloatAttributeDefined(xrp, ATTR_FROM_ALPHA)
                    && isFloatAttributeDefined(xrp, ATTR_TO_ALPHA);
        }
    }

    private static class ScaleInflater implements XmlInflater {

        private static final String ATTR_TO_X_SCALE = "toXScale";
        private static final String ATTR_FROM_X_SCALE = "fromXScale";
        private static final String ATTR_TO_Y_SCALE = "toYScale";
        private static final String ATTR_FROM_Y_SCALE = "fromYScale";

        static final XmlInflater INSTANCE = new ScaleInflater();

        @Override
        public boolean inflate(Resourceful resourceful, JAssetResource res,
                ResourceQualifiers qualifier, XmlResourceParser xrp)
                throws XmlPullParserException, IOException {

            final boolean isXDef = isAttributeDefined(xrp, ATTR_FROM_X_SCALE);
            final boolean isXUndef = isAttributeDefined(xrp, ATTR_TO_X_SCALE);

            final boolean isYDef = isAttributeDefined(xrp, ATTR_FROM_Y_SCALE);
            final boolean isYUndef = isAttributeDefined(xrp, ATTR_TO_Y_SCALE);

            // On each axis, from and to must be both present or both absent, and at least one axis
            // must be present. For example, fromXScale with toXScale and no Y attributes passes,
            // fromXScale alone fails, and no scale attributes at all fails.
            return !(isXDef ^ isXUndef) && !(isYDef ^ isYUndef) && (isXDef || isYDef);
        }
    }

    private static class RotateInflater implements XmlInflater {

        private static final String ATTR_FROM_DEGREES = "fromDegrees";
        private static final String ATTR_TO_DEGREES = "toDegrees";

        static final XmlInflater INSTANCE = new RotateInflater();

        @Override
        public boolean inflate(Resourceful resourceful, JAssetResource res,
                ResourceQualifiers qualifier, XmlResourceParser xrp)
                throws XmlPullParserException, IOException {

            // Both ends of the rotation must be present.
            return isFloatAttributeDefined(xrp, ATTR_FROM_DEGREES)
                    && isFloatAttributeDefined(xrp, ATTR_TO_DEGREES);
        }
    }

    private static class TranslateInflater implements XmlInflater {

        private static final String ATTR_FROM_X_DELTA = "fromXDelta";
        private static final String ATTR_TO_X_DELTA = "toXDelta";

        private static final String ATTR_FROM_Y_DELTA = "fromYDelta";
        private static final String ATTR_TO_Y_DELTA = "toYDelta";

        static final XmlInflater INSTANCE = new TranslateInflater();

        @Override
        public boolean inflate(Resourceful resourceful, JAssetResource res,
                ResourceQualifiers qualifier, XmlResourceParser xrp)
                throws XmlPullParserException, IOException {

            final boolean isXDef = isAttributeDefined(xrp, ATTR_FROM_X_DELTA);
            final boolean isXUndef = isAttributeDefined(xrp, ATTR_TO_X_DELTA);

            final boolean isYDef = isAttributeDefined(xrp, ATTR_FROM_Y_DELTA);
            final boolean isYUndef = isAttributeDefined(xrp, ATTR_TO_Y_DELTA);

            // Applies the scale rule to the delta attributes: each axis needs both ends or
            // neither, and at least one axis must be given.
            return !(isXDef ^ isXUndef) && !(isYDef ^ isYUndef) && (isXDef || isYDef);
        }
    }
}

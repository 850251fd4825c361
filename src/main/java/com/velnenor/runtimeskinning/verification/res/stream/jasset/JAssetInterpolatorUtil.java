/*
 * Checks whether an interpolator XML resource has a supported root element carrying the attributes
 * it requires. decodeXml opens the parser for one qualifier and reads the root element name
 * through XmlUtil.beginDocument. It then hands the parser to the inflater registered for that
 * name. A name with no entry gives false, and the parser is closed in a finally block on every
 * path, including when parsing throws.
 */
package com.velnenor.runtimeskinning.verification.res.stream.jasset;

import android.content.res.XmlResourceParser;

import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;
import com.velnenor.runtimeskinning.verification.res.Resourceful;
import com.velnenor.runtimeskinning.verification.util.XmlUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

final class JAssetInterpolatorUtil {

    /**
     * Maps a root element name to the inflater that checks it. Several names share one instance
     * because they need the same attributes: accelerateInterpolator and decelerateInterpolator
     * both need only factor.
     */
    private final static Map<String, XmlInflater> INFLATERS = new HashMap<String, XmlInflater>();

    static {
        INFLATERS.put("accelerateInterpolator", SimpleFloatInterpolator.FACTOR_INSTANCE);
        INFLATERS.put("decelerateInterpolator", SimpleFloatInterpolator.FACTOR_INSTANCE);
        INFLATERS.put("cycleInterpolator", SimpleFloatInterpolator.CYCLE_INSTANCE);
        INFLATERS.put("anticipateInterpolator", SimpleFloatInterpolator.TENSION_INSTANCE);
        INFLATERS.put("overshootInterpolator", SimpleFloatInterpolator.TENSION_INSTANCE);
        INFLATERS.put("anticipateOvershootInterpolator",
                SimpleFloatInterpolator.EXTRA_TENSION_INSTANCE);
    }

    private JAssetInterpolatorUtil() {
    }

    static boolean decodeXml(Resourceful resourceful, JAssetResource res, ResourceQualifiers qualifier)
            throws XmlPullParserException, IOException {
        boolean result = false;
        final XmlResourceParser xrp = res.openXml(qualifier);
        try {
            final String type = XmlUtil.beginDocument(xrp);
            // The root element name is the only lookup key, so any element not registered in the
            // static block is rejected without reading its attributes.
            final XmlInflater inflater = INFLATERS.get(type);
            if (inflater != null) {
                result = inflater.inflate(resourceful, res, qualifier, xrp);
            }

        } finally {
            xrp.close();
        }

        return result;
    }

    /**
     * Accepts an interpolator only if all of the given float attributes are present.
     */
    private static class SimpleFloatInterpolator implements XmlInflater {

        static final XmlInflater FACTOR_INSTANCE = new SimpleFloatInterpolator(
                "factor");

        static final XmlInflater CYCLE_INSTANCE = new SimpleFloatInterpolator(
                "cycles");

        static final XmlInflater TENSION_INSTANCE = new SimpleFloatInterpolator(
                "tension");

        static final XmlInflater EXTRA_TENSION_INSTANCE = new SimpleFloatInterpolator(
                "tension", "extraTension");

        private final String[] mAttrs;

        /**
         * The attribute names are kept in the order given and checked in that order; with an empty
         * list, inflate returns true.
         */
        public SimpleFloatInterpolator(String... attr) {
            mAttrs = attr;

        }

        @Override
        public boolean inflate(Resourceful resourceful, JAssetResource res,
                ResourceQualifiers qualifier, XmlResourceParser xrp)
                throws XmlPullParserException, IOException {
            boolean result = true;
            for (String attr : mAttrs) {
                // A missing attribute yields the NaN default, so NaN marks absence. For
                // anticipateOvershootInterpolator with tension present but no extraTension, the
                // second lookup returns NaN and the loop stops with false.
                if (Float.isNaN(xrp.getAttributeFloatValue(
                        "http://schemas.android.com/apk/res/android", attr,
                        Float.NaN))) {
                    result = false;
                    break;
                }
            }

            return result;
        }

    };

}

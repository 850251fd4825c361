/*
 * Builds restrictions that check what kind of resource an overlay is against a set of allowed kind
 * names read from the "value" attribute. newRestriction splits that attribute into a set and wraps
 * it in a TypeRestriction. When the restriction is checked, getType reads the overlay's value
 * through a pooled TypedValue and maps it to a name such as "bitmap", "nine-patch", "color" or
 * "audio", or, for XML drawables, to the string XmlUtil.beginDocument returns. A resource that
 * getType cannot classify yields null, which the set never contains, so that overlay is refused.
 */
package com.velnenor.runtimeskinning.verification.restrict;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.ResourceAttributes;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;
import com.velnenor.runtimeskinning.verification.util.ResourceTypes;
import com.velnenor.runtimeskinning.verification.util.ResourceUtil;
import com.velnenor.runtimeskinning.verification.util.TypedValuePool;
import com.velnenor.runtimeskinning.verification.util.XmlUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Restriction factory for restrictions that only allow an overlay if its
 * resource type (for example bitmap, nine-patch, color, audio or the root tag
 * of an XML drawable) is one of a configured, comma separated list of types.
 */
class TypeRestrictionFactory extends ResourceRestrictionFactory {
    private static final String LOG_TAG = "skin-core/skin-verification-lib";
    private static final String ATTR_VALUE = "value";
    static final String TYPE_TYPE = "type";
    /**
     * The only instance, since the constructor is private.
     */
    static final TypeRestrictionFactory INSTANCE = new TypeRestrictionFactory();
    /**
     * One-element immutable lists returned by getRestrictionTypes and getRestrictionAttributes, so
     * callers cannot change them.
     */
    private static final Collection<String> TYPES = Collections.singletonList(TYPE_TYPE);
    private static final Collection<String> ATTRS = Collections.singletonList(ATTR_VALUE);

    private TypeRestrictionFactory() {
        // singleton
    }

    @Override
    public ResourceRestriction newRestriction(Context context, ResourceAttributes attrs,
            Set<ResourceQualifiers> qualifiers, String restrictionType) {
        checkParameters(context, attrs, qualifiers, restrictionType);

        // A missing attribute gives null, which parseTypes turns into an empty set.
        Set<String> types = parseTypes(attrs.getString(ATTR_VALUE));

        // parseTypes never returns null, so only emptiness matters: no value, or a value of ",,",
        // gives null and no restriction is created.
        return types != null && !types.isEmpty()
                ? new TypeRestriction(types, qualifiers) : null;
    }

    @Override
    public Collection<String> getRestrictionAttributes() {
        return ATTRS;
    }

    @Override
    Collection<String> getRestrictionTypes() {
        return TYPES;
    }

    /**
     * Splits on commas and drops empty pieces, so "bitmap,,nine-patch" gives {"bitmap",
     * "nine-patch"}. Pieces are not trimmed, so " color" with a leading space is a different name
     * from "color". Duplicates collapse into one entry.
     */
    private static Set<String> parseTypes(String types) {
        HashSet<String> result = new HashSet<>();
        if (!TextUtils.isEmpty(types)) {
            String[] ta = TextUtils.split(types, ",");
            for (String t : ta) {
                if (!TextUtils.isEmpty(t)) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    private static String getType(Resource res, ResourceQualifiers qualifier) {
        String s = null;

        if (res != null && qualifier != null) {
            // The TypedValue is borrowed from the shared pool and offered back in the finally
            // block on every exit, including the early returns.
            TypedValue outValue = TypedValuePool.TYPED_VALUES.take();

            try {
                if (!res.getValue(qualifier, outValue)) {
                    Log.w(LOG_TAG,
                            String.format("ERROR: 0x%08X (%s), could not find resource value",
                                    res.getId(), qualifier));
                    return s;
                }

                // A non-drawable is accepted only when its declared type and its value agree: a
                // color resource holding a color value, or a raw resource that ResourceUtil
                // recognises as audio. Anything else is logged and returns null.
                if (!ResourceUtil.isDrawable(res)) {
                    if (TextUtils.equals(ResourceTypes.RES_TYPE_COLOR, res.getResourceType())
                            && ResourceUtil.isColorValue(outValue)) {
                        return ResourceTypes.RES_TYPE_COLOR;
                    }

                    if (TextUtils.equals(ResourceTypes.RES_TYPE_RAW, res.getResourceType())
                            && ResourceUtil.isRawAudio(outValue)) {
                        return "audio";
                    }

                    Log.w(LOG_TAG, String.format("ERROR: 0x%08X (%s), "
                            + "unsupported resource type %s",
                            res.getId(), qualifier, res.getResourceType()));
                    return s;
                }

                // The drawable tests run in this order, so a value that passes the bitmap test is
                // never tested as nine-patch, XML or color.
                if (ResourceUtil.isBitmapDrawable(outValue)) {
                    s = "bitmap";

                } else if (ResourceUtil.isNinePatchDrawable(outValue)) {
                    s = "nine-patch";

                } else if (ResourceUtil.isXmlValue(outValue)) {
                    // For XML the kind comes from the document itself. If the document cannot be
                    // opened or parsed, the result is null and the overlay is refused.
                    s = getXmlType(res, qualifier);

                } else if (ResourceUtil.isColorValue(outValue)) {
                    s = ResourceTypes.RES_TYPE_COLOR;

                } else {
                    Log.w(LOG_TAG, String.format(
                            "ERROR: 0x%08X (%s), unknown drawable type, %s",
                            res.getId(), qualifier, outValue));
                }
            } finally {
                TypedValuePool.TYPED_VALUES.offer(outValue);
            }
        }
        return s;
    }

    private static String getXmlType(Resource res, ResourceQualifiers qualifier) {
        if (res != null && qualifier != null) {
            try {
                XmlResourceParser xrp = res.openXml(qualifier);
                // The parser is closed in finally whether parsing succeeds or throws. An
                // IOException from opening or reading reaches the outer catch, which logs it and
                // returns null.
                try {
                    return XmlUtil.beginDocument(xrp);

                } catch (XmlPullParserException e) {
                    Log.w(LOG_TAG, String.format(
                            "ERROR: 0x%08X (%s), could not parse XML document",
                            res.getId(), qualifier), e);
                } finally {
                    xrp.close();
                }
            } catch (IOException e) {
                Log.w(LOG_TAG, String.format(
                        "ERROR: 0x%08X (%s), could not read XML document",
                        res.getId(), qualifier), e);
            }
            return null;
        }
        return "null";
    }

    /* package-private */ static class TypeRestriction extends SimpleRestriction {
        /**
         * Held by reference, not copied; newRestriction passes in a freshly built set.
         */
        private final Set<String> mTypes;

        TypeRestriction(Set<String> types, Set<ResourceQualifiers> qualifiers) {
            super(qualifiers);
            if (types == null) {
                throw new IllegalArgumentException();
            }
            mTypes = types;
        }

        @Override
        protected boolean isAllowed(RestrictionLog log, Resource overlayRes,
                ResourceQualifiers overlayQualifier, Resource targetRes, boolean included) {
            boolean allowed = true;

            // Only the overlay is classified. targetRes is used only in the log message, so it
            // must be non-null there, and the included flag plays no part.
            String overlayType = getType(overlayRes, overlayQualifier);

            // HashSet accepts a null lookup, so an unclassified overlay fails this check and is
            // logged with "overlay type=null".
            if (!mTypes.contains(overlayType)) {
                allowed = false;
                log.error(String.format(
                        "ERROR: Overlay of 0x%08X by 0x%08X (%s) not allowed, "
                                + "allowed types=%s; overlay type=%s",
                                targetRes.getId(), overlayRes.getId(), overlayQualifier,
                                mTypes, overlayType));
            }

            return allowed;
        }

        @Override
        public String toString() {
            return "{class=" + getClass().getSimpleName()
                    + ",mTypes=" + mTypes
                    + "}";
        }
    }
}

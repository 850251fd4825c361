/*
 * Checks a color state list stored as XML for one qualifier set of a JAsset resource. decodeXml
 * opens the XML, requires a selector root and always closes the parser. inflate then walks the
 * selector's direct item children. checkColor accepts each item whose color is either an inline
 * value or a reference to a resource that resolves and is itself a color. Referenced ids are
 * gathered in a set and stored on the resource as its inclusions for that qualifier set.
 */
package com.velnenor.runtimeskinning.verification.res.stream.jasset;

import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;
import com.velnenor.runtimeskinning.verification.res.Resourceful;
import com.velnenor.runtimeskinning.verification.util.ResourceUtil;
import com.velnenor.runtimeskinning.verification.util.XmlUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("javadoc")
final class JAssetColorUtil {

    private final static String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    private final static String TAG_SELECTOR = "selector";

    private final static String TAG_ITEM = "item";

    private final static String ATTR_COLOR = "color";

    private final static int MAX_ITEMS = 100;

    private JAssetColorUtil() {
    }

    @SuppressWarnings({"resource"})
    static boolean decodeXml(
            Resourceful resourceful, JAssetResource res, ResourceQualifiers q)
            throws XmlPullParserException, IOException {
        XmlResourceParser parser = res.openXml(q);
        try {
            String rootTag = XmlUtil.beginDocument(parser);
            if (!TAG_SELECTOR.equals(rootTag)) {
                return false;
            }
            return inflate(resourceful, res, q, parser);
        } finally {
            parser.close();
        }
    }

    private static boolean inflate(
            Resourceful res, JAssetResource ja, ResourceQualifiers q, XmlResourceParser parser)
            throws XmlPullParserException, IOException {
        boolean result = false;
        Set<Integer> included = new HashSet<Integer>();

        // Depth of the selector element; items must sit exactly one level below it.
        final int depth = parser.getDepth();
        // The first child must be an item with a valid color, so a selector with no items is
        // rejected.
        if (!XmlUtil.nextInnerElement(parser, depth, TAG_ITEM) ||
                !checkColor(res, parser, ATTR_COLOR, included)) {
            return false;
        }
        while (XmlUtil.nextInnerElement(parser, depth)) {
            // Any other element, or an item that fails its check, ends parsing with false rather
            // than being skipped.
            if (parser.getDepth() == depth + 1 &&
                    TextUtils.equals(TAG_ITEM, parser.getName())) {
                if (!checkColor(res, parser, ATTR_COLOR, included)) {
                    return result;
                }
                continue;
            }
            return result;
        }

        // The set holds distinct ids, so three items that all reference the same color count as
        // one; more than 100 distinct references throws instead of returning false.
        int size = included.size();
        if (size > 0) {
            if (size > MAX_ITEMS) {
                throw new XmlPullParserException("Too many items in xml", parser, null);
            }
            int[] arr = new int[size];
            int i = 0;
            for (Integer integer : included) {
                arr[i++] = integer.intValue();
            }
            // Stored only when at least one reference was seen; a selector with only inline colors
            // leaves the inclusions untouched.
            ja.setIncluded(q, arr);
        }
        result = true;
        return result;
    }

    private static boolean checkColor(
            Resourceful res, XmlResourceParser parser, String chunk, Set<Integer> included)
            throws XmlPullParserException {
        boolean result = false;
        // Reading with two different defaults detects an inline value: when the attribute gives a
        // direct integer, both reads agree. A missing attribute gives -1 against 0 and falls
        // through to the reference lookup.
        if (parser.getAttributeIntValue(ANDROID_SCHEMA, chunk, -1) ==
                parser.getAttributeIntValue(ANDROID_SCHEMA, chunk, 0)) {
            result = true;
        } else {
            int id = parser.getAttributeResourceValue(ANDROID_SCHEMA, chunk, 0);
            // An id of 0 means no reference. An id that does not resolve also leaves the result
            // false, and in both cases nothing is added to the set.
            if (id != 0) {
                JAssetResource jaRes = (JAssetResource)res.getResource(id);
                if (jaRes != null) {
                    included.add(id);
                    result = ResourceUtil.isColor(jaRes);
                }
            }
        }
        return result;
    }
}

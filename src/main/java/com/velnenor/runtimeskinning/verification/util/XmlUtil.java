/*
 * Pull-parser helpers that move an XmlPullParser forward to the elements a caller wants.
 * beginDocument positions the parser on the root and returns its name. nextInnerElement, called
 * with the parent's depth, steps through direct children one at a time, and skipCurrentTag and
 * skipEmptyTag consume or test a tag's body. Each helper advances the shared parser, so where the
 * parser is left after one call decides what the next call sees.
 */
package com.velnenor.runtimeskinning.verification.util;

import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlUtil {

    public static final String ANDROID_NS_URI = "http://schemas.android.com/apk/res/android";


    /**
     * Stops on the next start tag at any depth and returns false once the document ends.
     */
    public static boolean nextElement(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        if (parser == null) {
            throw new NullPointerException("'parser' must not be null");
        }
        int type;
        do {
            type = parser.next();
        } while ((type != XmlPullParser.START_TAG) && (type != XmlPullParser.END_DOCUMENT));
        return type == XmlPullParser.START_TAG;
    }


    /**
     * Returns true with the parser on the next start tag exactly one level below outerDepth,
     * passing over deeper descendants. The end tag that closes the parent at outerDepth, or the
     * end of the document, gives false. For a root at depth 1, its children sit at depth 2.
     */
    public static boolean nextInnerElement(XmlPullParser parser, int outerDepth)
            throws XmlPullParserException, IOException {
        if (parser == null) {
            throw new NullPointerException("'parser' must not be null");
        }
        if (outerDepth < 0) {
            throw new IllegalArgumentException();
        }
        boolean result = false;
        int type;
        while (true) {
            type = parser.next();
            if ((type == XmlPullParser.END_DOCUMENT)
                    || ((type == XmlPullParser.END_TAG) && (parser.getDepth() == outerDepth))) {
                break;
            } else if ((type != XmlPullParser.START_TAG)
                    || (parser.getDepth() != (outerDepth + 1))) {
                continue;
            }
            result = true;
            break;
        }
        return result;
    }


    /**
     * When the next child has a different name this returns false but leaves the parser on that
     * child.
     */
    public static boolean nextInnerElement(XmlPullParser parser, int outerDepth, String name)
            throws XmlPullParserException, IOException {

        return nextInnerElement(parser, outerDepth)
                && TextUtils.equals(parser.getName(), name)
                && (parser.getDepth() == (outerDepth + 1));
    }


    // Returns true if the current tag has no inner elements
    public static boolean skipEmptyTag(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        if (parser == null) {
            throw new NullPointerException("'parser' must not be null");
        }
        // Expects the parser on a start tag. If the tag has a child, the parser is left on that
        // child's start tag; otherwise it is left on the tag's end tag, or unmoved for a
        // self-closing tag.
        return parser.isEmptyElementTag() || !XmlUtil.nextInnerElement(parser, parser.getDepth());
    }


    public static void skipCurrentTag(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        if (parser == null) {
            throw new NullPointerException("'parser' must not be null");
        }

        // This is the start tag's own depth; its matching end tag reports the same depth, which
        // ends the loop.
        int outerDepth = parser.getDepth();
        int type;
        while (true) {
            type = parser.next();
            if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if ((type == XmlPullParser.END_TAG) && (parser.getDepth() <= outerDepth)) {
                break;
            }
        }
    }

    public static String beginDocument(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        if (parser == null) {
            throw new NullPointerException("'parser' must not be null");
        }

        // A parser already on a start tag is not moved, so calling this at the root returns the
        // root name directly.
        int type = parser.getEventType();
        if (type != XmlPullParser.START_TAG) {
            do {
                type = parser.next();
            } while ((type != XmlPullParser.START_TAG) && (type != XmlPullParser.END_DOCUMENT));
            if (type != XmlPullParser.START_TAG) {
                throw new XmlPullParserException("Expected START_TAG", parser, null);
            }
        }
        return parser.getName();
    }

    private XmlUtil() {
    }
}

/*
 * Helpers that walk an XmlPullParser to an expected element. One checks the document's first start
 * tag, one advances to a named direct child of the current element, and one consumes the current
 * element with everything inside it. A caller positions the parser with the first helper and then
 * moves through children with the other two, which all share the parser's current event and depth.
 */
package com.velnenor.runtimeskinning;

import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class XmlUtil {

    private XmlUtil() {
    }

    static void beginDocument(XmlPullParser xml, String firstElementName) throws
            XmlPullParserException, IOException {
        if (xml == null || firstElementName == null) {
            throw new IllegalArgumentException();
        }

        int type;
        // Stops on the first START_TAG or at END_DOCUMENT, so a document without elements falls
        // through to the exception below.
        while ((type = xml.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT);

        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("Unexpected event (" + type +
                    "), expected START_TAG", xml, null);
        }

        if (!TextUtils.equals(firstElementName, xml.getName())) {
            throw new XmlPullParserException("Unexpected root element (" + xml.getName()
                    + "), expected " + firstElementName, xml, null);
        }
    }

    static void beginElement(XmlPullParser xml, String elementName) throws
            XmlPullParserException, IOException {
        if (xml == null || elementName == null) {
            throw new IllegalArgumentException();
        }

        // On a START_TAG, getDepth is the element's own depth, so a direct child reports depth + 1
        // and the element's own END_TAG reports depth again; deeper elements with a matching name
        // are passed over.
        int depth = xml.getDepth();
        int type;
        while ((type = xml.next()) != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG
                    && depth + 1 == xml.getDepth()
                    && TextUtils.equals(elementName, xml.getName())) {
                return;
            }
            if (type == XmlPullParser.END_TAG && depth == xml.getDepth()) {
                break;
            }
        }
        throw new XmlPullParserException("Could not find " + elementName, xml, null);
    }

    static void skipCurrentTag(XmlPullParser xml) throws XmlPullParserException, IOException {
        if (xml == null) {
            throw new IllegalArgumentException();
        }

        // Expects the parser to be on a START_TAG; the loop ends at the END_TAG with the same
        // depth, which is this element's closing tag, or silently at END_DOCUMENT.
        int outerDepth = xml.getDepth();
        int type;
        while ((type = xml.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || outerDepth != xml.getDepth())) {
        }
    }
}

package com.velnenor.jasset.sax;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Convenience {@link ContentHandler} proxy.
 *
 * Delegates calls to {@link ContentHandler ContentHandler} methods through <code>emit*</code>
 * variants, which throw {@link RuntimeException RuntimeException} instead of
 * {@link SAXException SAXException} upon error.
 */
public abstract class SaxAdapter {

    /**
     * Every emit* method forwards here and rethrows SAXException unchecked, so subclasses need no
     * throws clauses.
     */
    private final ContentHandler mCh;

    /**
     * Creates a new SAX adapter.
     *
     * @param contentHandler The content handler where events should be issued to.
     */
    protected SaxAdapter(ContentHandler contentHandler) {
        mCh = contentHandler;
    }

    /**
     * Emits character data.
     *
     * @param text The data.
     */
    protected void emitCdata(String text) {
        try {
            // The whole string goes out as a single characters event, e.g. "ab" with offset 0 and
            // length 2. A null text throws NullPointerException before the handler is called.
            char[] chars = text.toCharArray();
            mCh.characters(chars, 0, chars.length);
        } catch (SAXException e) {
            // The cause is kept, so callers can unwrap the original SAXException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Emits the document end event.
     */
    protected void emitEndDocument() {
        try {
            mCh.endDocument();
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Emits the element end event, in the empty namespace.
     *
     * @param elementName The element name.
     */
    protected void emitEndElement(String elementName) {
        emitEndElement("", elementName);
    }

    /**
     * Emits the element end event. The empty namespace is always used.
     *
     * @param namespace Ignored.
     * @param elementName The element name.
     */
    protected void emitEndElement(String namespace, String elementName) {
        emitEndElement("", elementName, elementName);
    }

    /**
     * Emits the element end event.
     *
     * @param namespace The namespace to use.
     * @param localName The unqualified element name.
     * @param qualifiedName The element name, that might contain a prefix.
     */
    protected void emitEndElement(String namespace, String localName, String qualifiedName) {
        try {
            // localName and qualifiedName are forwarded as given, as in the full emitStartElement
            // variant; the shorter variants repeat the name in both, so start and end events agree.
            mCh.endElement(namespace, localName, qualifiedName);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Declares an end namespace entity.
     *
     * @param prefix The namespace prefix.
     */
    protected void emitEndPrefixMapping(String prefix) {
        try {
            mCh.endPrefixMapping(prefix);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Emits the document start event.
     */
    protected void emitStartDocument() {
        try {
            mCh.startDocument();
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Emits the element start event.
     *
     * @param namespace The namespace to use.
     * @param localName The unqualified element name.
     * @param qName The element name, that might contain a prefix.
     * @param attributes The element attributes.
     */
    protected void emitStartElement(String namespace, String localName, String qName, Attributes attributes) {
        try {
            mCh.startElement(namespace, localName, qName, attributes);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Emits the element start event. The empty namespace is always used.
     *
     * @param namespace Ignored.
     * @param elementName The element name.
     * @param attributes The element attributes.
     */
    protected void emitStartElement(String namespace, String elementName, Attributes attributes) {
        // The namespace argument is dropped and the name is used as both local and qualified name,
        // so a prefixed name like "a:b" reaches the handler unsplit.
        emitStartElement("", elementName, elementName, attributes);
    }

    /**
     * Emits the element start event, in the empty namespace.
     *
     * @param elementName The element name.
     * @param attributes The element attributes.
     */
    protected void emitStartElement(String elementName, Attributes attributes) {
        emitStartElement("", elementName, attributes);
    }

    /**
     * Declares a namespace entity.
     *
     * @param prefix The namespace prefix.
     * @param uri The namespace href URI.
     */
    protected void emitStartPrefixMapping(String prefix, String uri) {
        try {
            mCh.startPrefixMapping(prefix, uri);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }
}

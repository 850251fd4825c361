/*
 * Sits between a SAX source and another ContentHandler, passing each event straight through to the
 * wrapped handler and changing only how character data is classified. Text with at least one
 * non-whitespace character goes on whole and unchanged, so a downstream handler decides, through
 * its ignorableWhitespace, whether whitespace between elements is kept.
 */
package com.velnenor.jasset.sax;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Forwards SAX events, reporting whitespace-only character data as ignorable whitespace.
 */
public class StrippingContentHandler implements ContentHandler {

    private final ContentHandler mHandler;

    public StrippingContentHandler(ContentHandler handler) {
        mHandler = handler;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Scans until the first character that Character.isWhitespace rejects (a non-breaking
        // space, for instance, is not whitespace to it). One such character sends the whole chunk
        // as characters. A zero-length chunk falls through to ignorableWhitespace.
        for (int i = 0; i < length; ++i) {
            if (!Character.isWhitespace(ch[start + i])) {
                mHandler.characters(ch, start, length);
                return;
            }
        }
        mHandler.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void endDocument() throws SAXException {
        mHandler.endDocument();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        mHandler.endElement(uri, localName, qName);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        mHandler.endPrefixMapping(prefix);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        mHandler.ignorableWhitespace(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        mHandler.processingInstruction(target, data);
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        mHandler.setDocumentLocator(locator);
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
        mHandler.skippedEntity(name);
    }

    @Override
    public void startDocument() throws SAXException {
        mHandler.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException {
        mHandler.startElement(uri, localName, qName, atts);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        mHandler.startPrefixMapping(prefix, uri);
    }

}

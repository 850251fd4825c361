/*
 * Serializes SAX events as XML text onto a PrintStream in the chosen encoding, with the layout set
 * by a bit field. The low three bits pick how attributes are laid out, and bits four and five how
 * elements are broken into lines and indented. A start tag is left without its > until the next
 * event shows whether the element has content, so an element with none ends as a self-closing tag.
 * Prefix mappings reported before a start tag are held in mPrefixDefs and written as xmlns
 * attributes on that tag.
 */
package com.velnenor.jasset.sax;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class XmlPrinter implements ContentHandler {

    /**
     * Selects the attribute-layout bits of the format. Any value other than ATTR_ALIGN or
     * ATTR_INDENT puts all attributes on the tag's line, separated by single spaces.
     */
    private static final int ATTR_ALIGNMENT_MASK = 7;
    /**
     * Each attribute after the first starts a new line, lined up under the first attribute.
     */
    public static final int ATTR_ALIGN = 1;
    /**
     * Every attribute goes on its own line, one indentation step deeper than its tag.
     */
    public static final int ATTR_INDENT = 2;

    /**
     * Includes the NODES_ONE_PER_LINE bit, so indented output is always one node per line as well.
     */
    public static final int NODES_INDENTED = 3 << 4;
    public static final int NODES_ONE_PER_LINE = 1 << 4;

    private final String mIndentation;
    private final String mEncoding;
    private final int mFormat;
    private final PrintStream mOut;
    private final HashMap<String, String> mPrefixDefs;
    /**
     * Current element depth, used as the number of indentation steps.
     */
    private int mLevel;
    /**
     * True when the last output ended a line, so a closing tag needs indenting first.
     */
    private boolean mNewLine;
    /**
     * True while the last start tag is still open without its >, which lets endElement close it as
     * />.
     */
    private boolean mEmpty;

    public XmlPrinter(OutputStream stream)
            throws UnsupportedEncodingException {
        // Defaults are UTF-8, four-space indentation and format 0, which writes everything on one
        // line.
        this(stream, "UTF-8", "    ", 0);
    }

    public XmlPrinter(OutputStream stream, String encoding, String indentation, int format)
            throws UnsupportedEncodingException {
        mIndentation = indentation;
        mEncoding = encoding;
        mFormat = format;
        // Not auto-flushing, so output reaches the stream at endDocument's flush. Throws if the
        // encoding name is unsupported.
        mOut = new PrintStream(stream, false, encoding);
        mPrefixDefs = new HashMap<String, String>();
    }

    private String escapeAttribute(String value) {
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped again. Text content is escaped with this as well.
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void indent() {
        if ((mFormat & NODES_INDENTED) == NODES_INDENTED) {
            for (int i = 0; i < mLevel; ++i) {
                mOut.print(mIndentation);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text means the element has content, so the pending start tag is closed with >.
        if (mEmpty) {
            mOut.print(">");
            mEmpty = false;
        }
        // Escaped here, unlike ignorableWhitespace, which writes its characters as they are.
        mOut.print(escapeAttribute(new String(ch, start, length)));
        mNewLine = false;
    }

    /**
     * Only flushes; the underlying stream is left open for the caller.
     */
    @Override
    public void endDocument() throws SAXException {
        mOut.flush();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Decremented first, so the closing tag lines up with its start tag.
        --mLevel;
        // No content was written since the start tag, so it becomes self-closing, as in <a/>.
        if (mEmpty) {
            mOut.print("/>");
            mEmpty = false;
        } else {
            // Indents only after a line break, that is after a child closed in one-per-line mode;
            // after text the closing tag stays on the text's line.
            if (mNewLine) {
                indent();
            }
            mOut.print("</" + qName + ">");
        }
        // In one-per-line mode every closing tag ends its line, and mNewLine lets the next closing
        // tag indent.
        if ((mFormat & NODES_ONE_PER_LINE) == NODES_ONE_PER_LINE) {
            mOut.println();
            mNewLine = true;
        }
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        if (mEmpty) {
            mOut.print(">");
            mEmpty = false;
        }
        mOut.print(new String(ch, start, length));
        mNewLine = false;
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        // ignored
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    @Override
    public void startDocument() throws SAXException {
        // The declaration names the encoding given to the constructor, which is the same one the
        // PrintStream encodes with.
        mOut.println("<?xml version=\"1.0\" encoding=\"" + mEncoding + "\"?>");
        mNewLine = true;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException {
        // A child element closes the parent's pending start tag; mEmpty is set again for the new
        // element further down.
        if (mEmpty) {
            mOut.print(">");
            if ((mFormat & NODES_ONE_PER_LINE) == NODES_ONE_PER_LINE) {
                mOut.println();
            }
        }
        indent();
        mOut.print("<" + qName);
        // In ATTR_ALIGN mode, continuation lines get length + 1 spaces plus one more, matching the
        // width of < plus the name plus the space before the first attribute. For <item that is
        // six columns.
        int length = qName.length();
        boolean first = true;
        for (Map.Entry<String, String> def : mPrefixDefs.entrySet()) {
            switch (mFormat & ATTR_ALIGNMENT_MASK) {
            case ATTR_ALIGN:
                if (!first) {
                    mOut.println();
                    indent();
                    for (int i = 0; i <= length; ++i) {
                        mOut.print(" ");
                    }
                }
                mOut.print(" ");
                break;
            case ATTR_INDENT:
                mOut.println();
                indent();
                mOut.print(mIndentation);
                break;
            default:
                mOut.print(" ");
            }
            mOut.print("xmlns:" + def.getKey() + "=\"" + def.getValue() + "\"");
            first = false;
        }
        // The declarations belong only to this start tag, so they are dropped once written.
        mPrefixDefs.clear();
        if (atts != null) {
            for (int i = 0, count = atts.getLength(); i < count; ++i) {
                switch (mFormat & ATTR_ALIGNMENT_MASK) {
                case ATTR_ALIGN:
                    if (!first) {
                        mOut.println();
                        indent();
                        for (int j = 0; j <= length; ++j) {
                            mOut.print(" ");
                        }
                    }
                    mOut.print(" ");
                    break;
                case ATTR_INDENT:
                    mOut.println();
                    indent();
                    mOut.print(mIndentation);
                    break;
                default:
                    mOut.print(" ");
                }
                String name = atts.getQName(i);
                // Falls back to the local name when no qualified name was given.
                if (name.isEmpty()) {
                    name = atts.getLocalName(i);
                }
                mOut.print(name + "=\"" + escapeAttribute(atts.getValue(i)) + "\"");
                first = false;
            }
        }
        mNewLine = false;
        // The tag stays open until content, a child or the end tag shows which form it needs.
        mEmpty = true;
        ++mLevel;
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // Held until the next startElement. A second mapping for the same prefix before then
        // replaces the first.
        mPrefixDefs.put(prefix, uri);
    }

}

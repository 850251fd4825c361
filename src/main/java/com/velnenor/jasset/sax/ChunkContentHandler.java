package com.velnenor.jasset.sax;

import android.text.TextUtils;
import android.util.SparseIntArray;

import com.velnenor.jasset.arsc.Attribute;
import com.velnenor.jasset.arsc.ChunkVisitor;
import com.velnenor.jasset.arsc.ResourceValue;
import com.velnenor.jasset.res.Resourceful;
import com.velnenor.jasset.res.Scheme;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * XML SAX {@link ContentHandler} for Android XML generation.
 *
 * Will compile XML text containing resources into binary Android XML format. Resource names,
 * strings, and namespace URIs will be indexed. Encoded chunks will be emitted onto a provided
 * {@link ChunkVisitor} when the document ends.
 */
@SuppressWarnings("WeakerAccess")
public class ChunkContentHandler implements ContentHandler {

    private final String NAMESPACE_ROOT = "http://schemas.android.com/apk/res/";

    /**
     * Chunks are queued instead of emitted at once, because the string pool chunk must come before
     * the element chunks but is complete only after the whole document has been read.
     */
    private final ArrayList<Operation> mOperations = new ArrayList<Operation>();
    /**
     * String pool in insertion order. A string's position here is the index written into every
     * chunk, so entries must never be removed or reordered.
     */
    private final ArrayList<String> mStrings = new ArrayList<String>();
    /**
     * Maps a prefix's pool index to its URI's pool index, so that a namespace end chunk can report
     * the URI that its start chunk declared.
     */
    private final SparseIntArray mUris = new SparseIntArray();
    private final ChunkVisitor mVisitor;
    private final Resourceful mResources;
    private final String mDefaultPackage;
    private final boolean mUtf8;
    private final Scheme mScheme;
    private Locator mLocator;

    /**
     * Instantiates new content handler with the given resource handling interface, encoding, a
     * suggestion of default package -- used when resource name in XML does not specify package and
     * a visitor that receives resource chunks.
     *
     * @param visitor The chunk encoding visitor.
     * @param resources The resource handler, or null to disable resource reference resolution.
     * @param scheme The attribute scheme definition, or null to disable symbol resolution.
     * @param defaultPackage The default package if unspecified (typically the resource package
     * of the compiled XML, or the string constant "android").
     * @param utf8 True to use UTF-8 encoding for string resource index, or false for UTF-16.
     */
    public ChunkContentHandler(ChunkVisitor visitor, Resourceful resources, Scheme scheme,
            String defaultPackage, boolean utf8) {
        mVisitor = visitor;
        mResources = resources;
        mDefaultPackage = defaultPackage;
        mUtf8 = utf8;
        mScheme = scheme;
    }

    /**
     * Indexes the provided value in the string pool, only internal method. Ignores null or empty
     * strings as an index into the string pool (returns -1).
     *
     * @param value The string value to index.
     * @return The index into the string pool, or -1 if null or empty.
     */
    private int doIndex(String value) {
        // Null and empty strings get no pool entry. The returned -1 marks an absent string in the
        // chunks, e.g. an element with no namespace URI.
        if (TextUtils.isEmpty(value))
            return -1;

        // Equal strings share one entry, so a name or value that repeats always gets the same
        // index.
        int index = mStrings.indexOf(value);
        if (index == -1) {
            index = mStrings.size();
            mStrings.add(value);
        }
        return index;
    }

    /**
     * Encodes an attribute string value into a {@link ResourceValue}.
     *
     * "@null" is encoded as an empty value. Values starting with '@' or '?' are resolved as
     * resource or attribute references through {@link #mResources}, using the default package
     * when the reference names none. Other values are tried, in turn, as a boolean, a color, a
     * float, an integer within the defined bounds, an enumeration symbol and a bitmask, as far
     * as <code>def</code> allows them, and finally as a string.
     *
     * @param value The value to encode.
     * @param namespace The package of the attribute's namespace, used to resolve enumeration
     * symbols and bitmask flags.
     * @param def The attribute definition, or null if the attribute is not defined.
     * @return The encoded attribute value, or null if <code>def</code> is null and the value is
     * not a reference.
     * @throws SAXException When a reference can't be resolved, or when the value matches none of
     * the types that <code>def</code> allows.
     */
    private ResourceValue encodeAttribute(String value, String namespace, Scheme.Definition def)
            throws SAXException {
        // "@null" is checked before references, so it compiles to type 0 with data 0 without
        // needing a resource named null.
        if ("@null".equals(value))
            return new ResourceValue(0, 0);
        // Literal values. Anything starting with '@' or '?' skips to the reference resolution at
        // the end.
        if (!value.startsWith("@") && !value.startsWith("?")) {
            if (def == null)
                // Leave attribute value undefined, can't define anything but reference...
                return null;
            // Only the exact lowercase words match: "true" compiles to data -1 (all bits set) and
            // "false" to 0, both as type 18. Any other text falls through to the remaining types.
            if (def.isBoolean()) {
                if ("true".equals(value))
                    return new ResourceValue(18, -1);
                if ("false".equals(value))
                    return new ResourceValue(18, 0);
            }
            if ((def.isColor() || def.isInteger()) && value.charAt(0) == '#') {
                // Color value, literal. The type follows from the number of hex digits. Short forms
                // are widened to 0xAARRGGBB and a missing alpha is opaque, as aapt stores them.
                try {
                    String hex = value.substring(1);
                    int type;
                    switch (hex.length()) {
                        case 3: { type = 31; break; } // colorRGB4
                        case 4: { type = 30; break; } // colorARGB4
                        case 6: { type = 29; break; } // colorRGB8
                        case 8: { type = 28; break; } // colorARGB8
                        default: { type = 17; break; } // hexadecimal integer
                    }
                    // When the attribute takes no integers, a length that fits no color form
                    // goes on to the float, enumeration and string checks.
                    if (def.isInteger() || type != 17) {
                        if (type == 31 || type == 30) {
                            hex = hex.replaceAll("(.)", "$1$1");
                        }
                        long data = Long.parseLong(hex, 16);
                        return new ResourceValue(type, (int) (type == 31 || type == 29 ? data | 0xFF000000L : data));
                    }
                } catch (NumberFormatException e) {
                    // Ignore unresolvable value, try the other types...
                }
            }
            if (def.isDimension() && !value.endsWith("px") && !value.endsWith("sp") &&
                    !value.endsWith("dp") && !value.endsWith("pt") && !value.endsWith("in") &&
                    !value.endsWith("mm") && value.endsWith("dip")) {
                // Dimension values are not compiled.
            }
            if (def.isFraction() && !value.endsWith("%") && value.endsWith("%p")) {
                // Fraction values are not compiled.
            }
            // When integers are also allowed, only text containing '.' is read as a float, so "12"
            // stays an integer. For example, "1.5" is stored as type 4 with its IEEE bits
            // 0x3FC00000.
            if (def.isFloat() && (!def.isInteger() || value.contains("."))) try {
                // Floating point value.
                return new ResourceValue(4, Float.floatToIntBits(Float.valueOf(value)));
            } catch (NumberFormatException e) {
                // Ignore unresolvable value, try the other types...
            }
            // Decimal parsing only: "+5" and "-5" parse, while "0x10" fails and falls through.
            // Bounds apply only when they are integers themselves (type 16 or 17) and are
            // inclusive, so with max 10 the value 10 passes and 11 falls through.
            if (def.isInteger()) try {
                // Integer value, validate bounds...
                int intValue = Integer.valueOf(value);
                ResourceValue maxValue = def.getMaxValue();
                if (maxValue != null && (maxValue.getType() == 16 || maxValue.getType() == 17) &&
                        intValue > maxValue.getData())
                    throw new NumberFormatException("greater than max value");
                ResourceValue minValue = def.getMinValue();
                if (minValue != null && (minValue.getType() == 16 || minValue.getType() == 17) &&
                        intValue < minValue.getData())
                    throw new NumberFormatException("less than min value");
                return new ResourceValue(16, intValue);
            } catch (NumberFormatException e) {
                // Ignore unresolvable or out of bounds value, try the other types...
            }
            // mResources is not null here, because def is set only when it is. Symbols are looked
            // up as ids in the attribute's package, e.g. "android:id/vertical", and must also
            // belong to this attribute.
            if (def.isEnumeration()) {
                int symbol = mResources.getResourceId(namespace + ":id/" + value);
                if (symbol != 0) {
                    ResourceValue symbolValue = def.getSymbolValue(symbol);
                    if (symbolValue != null)
                        return symbolValue;
                }
            }
            if (def.isBitmask()) {
                // Flags separated by '|', combined by OR. Any unknown flag fails the bitmask.
                int flags = 0;
                boolean resolved = true;
                // split drops trailing empty strings, so "a|" is read as just "a". Flags 0x1 and
                // 0x4 combine to 5.
                for (String flag : value.split("\\|")) {
                    int symbol = mResources.getResourceId(namespace + ":id/" + flag);
                    if (symbol == 0) {
                        resolved = false;
                        break;
                    }
                    ResourceValue symbolValue = def.getSymbolValue(symbol);
                    if (symbolValue == null) {
                        resolved = false;
                        break;
                    }
                    int type = symbolValue.getType();
                    if (type != 16 && type != 17) {
                        resolved = false;
                        break;
                    }
                    flags |= symbolValue.getData();
                }
                // A resolved bitmask is stored as a plain integer of type 16.
                if (resolved)
                    return new ResourceValue(16, flags);
            }
            // A string value, type 3, stores the pool index of the text itself.
            if (!def.isString())
                // Everything failed, throw it off our plate...
                throw new SAXException("Invalid attribute value");
            // It's just a string...
            return new ResourceValue(3, doIndex(value));
        }
        // Resolve references, either to a resource ('@') or to an attribute ('?').
        if (mResources == null)
            throw new SAXException("Resource not found: " + value);
        // '@' names a resource (type 1) and '?' an attribute (type 2). The delimiter stays part of
        // the name that is looked up.
        char delim = value.charAt(0);
        String reference = value;
        // Any ':' counts as a given package. For example, "@string/app" with default package "foo"
        // becomes "@foo:string/app".
        if (!reference.contains(":")) // No package given, use the default one.
            reference = delim + mDefaultPackage + ":" + value.substring(1);

        int ref = mResources.getResourceId(reference);
        // Zero means not found, as defined by Resourceful. An unresolved reference fails the whole
        // document.
        if (ref == 0)
            throw new SAXException("Resource not found: " + reference);
        return new ResourceValue(delim == '@' ? 1 : 2, ref);
    }

    private static int floatToComplex(float value) {
        return 0;
    }

    /**
     * Internal helper function extracting the current row number, or -1 if unknown.
     *
     * @return The row number, or -1.
     */
    private int getRow() {
        // SAX parsers need not supply a locator; without one, every chunk carries row -1.
        return mLocator == null ? -1 : mLocator.getLineNumber();
    }

    private static int stringToDimensionUnit(String value) {
        return 0;
    }

    private static int stringToFractionUnit(String value) {
        return 0;
    }

    /**
     * {@inheritDoc}
     * Queues a text chunk with the reported characters.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Each characters callback becomes its own text chunk, so text that the parser splits
        // yields several chunks.
        mOperations.add(new EmitCdata(getRow(), doIndex(new String(ch, start, length))));
    }

    /**
     * {@inheritDoc}
     * Queues the final chunk and emits all queued chunks onto the visitor.
     */
    @Override
    public void endDocument() throws SAXException {
        // Emission happens only here, after every string has been indexed, so the pool chunk
        // queued at the start sees the full list.
        mOperations.add(new EmitChunksEnd());
        try {
            for (Operation operation : mOperations)
                operation.accept(mVisitor);
        } catch (IOException e) {
            // I/O failures from the visitor are wrapped so that they leave through the SAX
            // interface.
            throw new SAXException(e);
        }
    }

    /**
     * {@inheritDoc}
     * Queues an element end chunk.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // An element with an empty namespace URI gets namespace index -1.
        mOperations.add(new EmitEndElement(getRow(), doIndex(uri), doIndex(localName)));
    }

    /**
     * {@inheritDoc}
     * Queues a namespace end chunk.
     */
    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        int pf;
        // Reports the URI recorded by the matching startPrefixMapping. The default prefix ""
        // indexes to -1, which still works as a map key.
        mOperations.add(new EmitEndNamespace(getRow(), pf = doIndex(prefix), mUris.get(pf)));
    }

    /**
     * {@inheritDoc}
     * Ignorable whitespace is dropped.
     */
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    /**
     * {@inheritDoc}
     * Processing instructions are ignored.
     */
    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    /**
     * {@inheritDoc}
     * The locator provides the row numbers of the emitted chunks.
     */
    @Override
    public void setDocumentLocator(Locator locator) {
        mLocator = locator;
    }

    /**
     * {@inheritDoc}
     * Skipped entities are ignored.
     */
    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    /**
     * {@inheritDoc}
     * Queues the XML tree chunk and the string pool chunk.
     */
    @Override
    public void startDocument() throws SAXException {
        // The order is required: the tree header and the string pool come before every element
        // chunk. The pool is filled later and read only when endDocument emits it.
        mOperations.add(new EmitXmlTreeChunk());
        mOperations.add(new EmitStringPoolChunk());
    }

    /**
     * {@inheritDoc}
     * Encodes the attributes and queues an element start chunk.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // -1 means the element has no such attribute; otherwise the value is the position within
        // attrs.
        int style = -1, clazz = -1, id = -1;
        int length = attributes.getLength();
        Attribute[] attrs = new Attribute[length];
        for (int index = 0; index < length; ++index) {
            Scheme.Definition def = null;
            String attrValue = attributes.getValue(index);
            String attrLocalName = attributes.getLocalName(index);
            String valueNamespace = null;
            String attrUri = attributes.getURI(index);
            // Only attributes in a resource namespace get a definition, and only when both
            // resources and scheme are present. An unknown attribute name there fails the
            // document.
            if (attrUri.startsWith(NAMESPACE_ROOT) && mResources != null && mScheme != null) {
                // Resolve relevant attribute or fail.
                valueNamespace = attrUri.substring(NAMESPACE_ROOT.length());
                String attrName = valueNamespace + ":attr/" + attrLocalName;
                int attr = mResources.getResourceId(attrName);
                if (attr == 0)
                    throw new SAXException("Unknown attribute: " + attrName);
                def = mScheme.getAttributeDef(attr);
            }
            ResourceValue encodedValue = encodeAttribute(attrValue, valueNamespace, def);
            // Only string-typed values keep the raw text index; all other types store -1.
            int rawValue = encodedValue.getType() == 3 ? doIndex(attrValue) : -1;
            attrs[index] = new Attribute(doIndex(attrLocalName), doIndex(attrUri), rawValue,
                    encodedValue);
            // Matched on the local name alone, whatever the namespace; if several attributes
            // match, the last one wins.
            if ("style".equals(attrLocalName)) {
                style = index;
            } else if ("class".equals(attrLocalName)) {
                clazz = index;
            } else if ("id".equals(attrLocalName)) {
                id = index;
            }
        }
        // The comment index is always -1, since no XML comments are recorded.
        mOperations.add(new EmitStartElement(getRow(), -1, doIndex(uri), doIndex(localName), attrs,
                style, clazz, id));
    }

    /**
     * {@inheritDoc}
     * Queues a namespace start chunk and remembers the URI of the prefix.
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        int pf;
        int entry;
        mOperations.add(new EmitStartNamespace(getRow(), pf = doIndex(prefix), entry = doIndex(uri)));
        // Remembered so that the matching endPrefixMapping can report the same URI.
        mUris.put(pf, entry);
    }

    /**
     * Xml text element chunk.
     */
    private class EmitCdata extends Operation {
        private final int mRow;
        private final int mText;

        public EmitCdata(int row, int text) {
            mRow = row;
            mText = text;
        }

        @Override
        public void accept(ChunkVisitor chunkVisitor) throws IOException {
            chunkVisitor.visitCdataChunk(mRow, mText);
        }
    }

    /**
     * Xml element end chunk.
     */
    private class EmitEndElement extends Operation {
        private final int mRow;
        private final int mNamespace;
        private final int mName;

        public EmitEndElement(int row, int namespace, int name) {
            mRow = row;
            mNamespace = namespace;
            mName = name;
        }

        @Override
        public void accept(ChunkVisitor chunkVisitor) throws IOException {
            chunkVisitor.visitEndElementChunk(mRow, mNamespace, mName);
        }
    }

    /**
     * Xml namespace end chunk.
     */
    private class EmitEndNamespace extends Operation {
        private final int mRow;
        private final int mPrefix;
        private final int mUri;

        public EmitEndNamespace(int row, int prefix,int uri) {
            mRow = row;
            mPrefix = prefix;
            mUri = uri;
        }

        @Override
        public void accept(ChunkVisitor chunkVisitor) throws IOException {
            chunkVisitor.visitEndNamespaceChunk(mRow, mPrefix, mUri);
        }
    }

    /**
     * Xml element start chunk.
     */
    private class EmitStartElement extends Operation {
        private final int mRow;
        private final int mComment;
        private final int mNamespace;
        private final int mName;
        private final Attribute[] mAttribs;
        private final int mStyleIdx;
        private final int mClassIdx;
        private final int mIdIdx;

        public EmitStartElement(int row, int comment, int namespace, int name, Attribute[] attribs,
                int styleIdx, int classIdx, int idIdx) {
            mRow = row;
            mComment = comment;
            mNamespace = namespace;
            mName = name;
            mAttribs = attribs;
            mStyleIdx = styleIdx;
            mClassIdx = classIdx;
            mIdIdx = idIdx;
        }

        @Override
        public void accept(ChunkVisitor chunkVisitor) throws IOException {
            chunkVisitor.visitStartElementChunk(mRow, mComment, mNamespace, mName,
                    mAttribs, mStyleIdx, mClassIdx, mIdIdx);
        }
    }

    /**
     * Xml namespace start chunk.
     */
    private class EmitStartNamespace extends Operation {
        private final int mRow;
        private final int mPrefix;
        private final int mUri;

        public EmitStartNamespace(int row, int prefix, int uri) {
            mRow = row;
            mPrefix = prefix;
            mUri = uri;
        }

        @Override
        public void accept(ChunkVisitor chunkVisitor) throws IOException {
            chunkVisitor.visitStartNamespaceChunk(mRow, mPrefix, mUri);
        }
    }

    /**
     * Final chunk.
     */
    private class EmitChunksEnd extends Operation {
        @Override
        public void accept(ChunkVisitor chunkVisitor) throws IOException {
            chunkVisitor.visitChunksEnd();
        }
    }

    /**
     * String pool chunk.
     */
    private class EmitStringPoolChunk extends Operation {
        @Override
        public void accept(ChunkVisitor chunkVisitor)
                throws IOException {
            // Passes the live list, not a snapshot, so every string indexed before endDocument
            // ends up in the pool.
            chunkVisitor.visitStringPoolChunk(0, false, mUtf8, mStrings, null);
        }
    }

    /**
     * Xml chunk start.
     */
    private class EmitXmlTreeChunk extends Operation {
        @Override
        public void accept(ChunkVisitor chunkVisitor) throws IOException {
            chunkVisitor.visitXmlTreeChunk();
        }
    }

    /**
     * Internal data pipe operation for this class.
     */
    private static abstract class Operation {
        /**
         * Accepts the visitor to handle this operation as defined by subclass.
         *
         * @param chunkVisitor The chunk visitor to forward to.
         * @throws IOException Defined by subclass.
         */
        public abstract void accept(ChunkVisitor chunkVisitor) throws IOException;
    }
}

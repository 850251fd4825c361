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
import java.util.Arrays;
import java.util.Comparator;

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
     * String pool in insertion order. A string's position here is the index that the queued chunks
     * hold until they are emitted, so entries must never be removed or reordered.
     */
    private final ArrayList<String> mStrings = new ArrayList<String>();
    /**
     * Maps a prefix's pool index to its URI's pool index, so that a namespace end chunk can report
     * the URI that its start chunk declared.
     */
    private final SparseIntArray mUris = new SparseIntArray();
    /**
     * Resource ids of the attribute names that have one, by pool index. Such names go first in the
     * emitted pool, in the order of the resource map chunk, where Android looks their ids up.
     */
    private final SparseIntArray mResourceIds = new SparseIntArray();
    /** The emitted pool, its resource map, and each index's emitted position, once it ends. */
    private final ArrayList<String> mPool = new ArrayList<String>();
    private final ArrayList<Integer> mResourceMap = new ArrayList<Integer>();
    private int[] mPositions;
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

        // Equal strings without a resource id share one entry, so a name or value that repeats
        // always gets the same index.
        int index = -1;
        for (int i = 0; i < mStrings.size() && index == -1; i++) {
            if (mStrings.get(i).equals(value) && mResourceIds.indexOfKey(i) < 0)
                index = i;
        }
        if (index == -1) {
            index = mStrings.size();
            mStrings.add(value);
        }
        return index;
    }

    /**
     * Indexes an attribute name with its resource id. Equal names with other ids get entries of
     * their own.
     */
    private int doIndex(String name, int resourceId) {
        for (int index = 0; index < mStrings.size(); index++) {
            if (mStrings.get(index).equals(name)
                    && mResourceIds.get(index, 0) == resourceId) {
                mResourceIds.put(index, resourceId);
                return index;
            }
        }
        mStrings.add(name);
        mResourceIds.put(mStrings.size() - 1, resourceId);
        return mStrings.size() - 1;
    }

    /** The emitted position of a pool index; -1 stays. */
    private int position(int index) {
        return index < 0 ? index : mPositions[index];
    }

    /** The URI index of the enclosing declaration of a prefix that was just ended, or -1. */
    private int enclosingUri(int prefix) {
        int depth = 0;
        for (int i = mOperations.size() - 1; i >= 0; i--) {
            Operation op = mOperations.get(i);
            if (op instanceof EmitEndNamespace && ((EmitEndNamespace) op).mPrefix == prefix) {
                depth++;
            } else if (op instanceof EmitStartNamespace
                    && ((EmitStartNamespace) op).mPrefix == prefix && depth-- == 0) {
                return ((EmitStartNamespace) op).mUri;
            }
        }
        return -1;
    }

    /**
     * Encodes an attribute string value into a {@link ResourceValue}.
     *
     * "@null" is encoded as a reference to id 0, as aapt stores it. Values starting with '@' or '?' are resolved as
     * resource or attribute references through {@link #mResources}, using the default package
     * when the reference names none. Other values are tried, in turn, as a boolean, a color, a
     * float, an integer within the defined bounds, an enumeration symbol and a bitmask, as far
     * as <code>def</code> allows them, and finally as a string.
     *
     * @param value The value to encode.
     * @param namespace The package of the attribute's namespace, used to resolve enumeration
     * symbols and bitmask flags.
     * @param def The attribute definition, or null if the attribute is not defined.
     * @return The encoded attribute value; a string if <code>def</code> is null and the value is
     * not a reference.
     * @throws SAXException When a reference can't be resolved, or when the value matches none of
     * the types that <code>def</code> allows.
     */
    private ResourceValue encodeAttribute(String value, String namespace, Scheme.Definition def)
            throws SAXException {
        // "@null" is checked before references, so it compiles to a reference to id 0 without
        // needing a resource named null.
        if ("@null".equals(value))
            return new ResourceValue(ResourceValue.REFERENCE, 0);
        // Literal values. Anything starting with '@' or '?' skips to the reference resolution at
        // the end.
        if (!value.startsWith("@") && !value.startsWith("?")) {
            if (def == null)
                // An attribute without a definition keeps its text, as aapt keeps it.
                return new ResourceValue(ResourceValue.STRING, doIndex(value));
            // Only the exact lowercase words match: "true" compiles to data -1 (all bits set) and
            // "false" to 0, both as type 18. Any other text falls through to the remaining types.
            if (def.isBoolean()) {
                if ("true".equals(value))
                    return new ResourceValue(ResourceValue.BOOLEAN, -1);
                if ("false".equals(value))
                    return new ResourceValue(ResourceValue.BOOLEAN, 0);
            }
            if ((def.isColor() || def.isInteger()) && value.startsWith("#")) {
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
            // Dimensions and fractions are stored as complex values: a number and its unit.
            if (def.isDimension() && stringToDimensionUnit(value) >= 0) try {
                return new ResourceValue(ResourceValue.DIMENSION, floatToComplex(Float.parseFloat(
                        value.replaceAll("[a-z]+$", ""))) | stringToDimensionUnit(value));
            } catch (NumberFormatException e) {
                // Ignore unresolvable value, try the other types...
            }
            if (def.isFraction() && stringToFractionUnit(value) >= 0) try {
                return new ResourceValue(ResourceValue.FRACTION, floatToComplex(Float.parseFloat(
                        value.replaceAll("%p?$", "")) / 100) | stringToFractionUnit(value));
            } catch (NumberFormatException e) {
                // Ignore unresolvable value, try the other types...
            }
            // When integers are also allowed, only text containing '.' is read as a float, so "12"
            // stays an integer. For example, "1.5" is stored as type 4 with its IEEE bits
            // 0x3FC00000.
            if (def.isFloat() && (!def.isInteger() || value.contains("."))) try {
                // Floating point value.
                return new ResourceValue(ResourceValue.FLOAT,
                        Float.floatToIntBits(Float.valueOf(value)));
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
                if (maxValue != null && (maxValue.getType() == ResourceValue.DECIMAL
                        || maxValue.getType() == ResourceValue.HEXADECIMAL) &&
                        intValue > maxValue.getData())
                    throw new NumberFormatException("greater than max value");
                ResourceValue minValue = def.getMinValue();
                if (minValue != null && (minValue.getType() == ResourceValue.DECIMAL
                        || minValue.getType() == ResourceValue.HEXADECIMAL) &&
                        intValue < minValue.getData())
                    throw new NumberFormatException("less than min value");
                return new ResourceValue(ResourceValue.DECIMAL, intValue);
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
                    return new ResourceValue(ResourceValue.DECIMAL, flags);
            }
            // A string value, type 3, stores the pool index of the text itself.
            if (!def.isString())
                // Everything failed, throw it off our plate...
                throw new SAXException("Invalid attribute value");
            // It's just a string...
            return new ResourceValue(ResourceValue.STRING, doIndex(value));
        }
        // Resolve references, either to a resource ('@') or to an attribute ('?').
        if (mResources == null)
            throw new SAXException("Resource not found: " + value);
        // '@' names a resource (type 1) and '?' an attribute (type 2). The name that is looked up
        // goes without the delimiter.
        char delim = value.charAt(0);
        String reference = value.substring(1);
        // Any ':' counts as a given package. For example, "@string/app" with default package "foo"
        // becomes "foo:string/app".
        if (!reference.contains(":")) // No package given, use the default one.
            reference = mDefaultPackage + ":" + reference;

        int ref = mResources.getResourceId(reference);
        // Zero means not found, as defined by Resourceful. An unresolved reference fails the whole
        // document.
        if (ref == 0)
            throw new SAXException("Resource not found: " + reference);
        return new ResourceValue(delim == '@' ? 1 : 2, ref);
    }

    /**
     * Encodes a number as the mantissa and radix of a complex value, with the most precision that
     * its magnitude allows, as aapt does. For example, 1.5 gives mantissa 0xC000 with radix 8p15.
     */
    private static int floatToComplex(float value) {
        boolean negative = value < 0;
        long bits = (long) ((negative ? -value : value) * (1 << 23) + .5f);
        int radix;
        int shift;
        if ((bits & 0x7fffffL) == 0) {
            radix = 0; // 23p0, for whole numbers
            shift = 23;
        } else if ((bits & 0xffffffffff800000L) == 0) {
            radix = 3; // 0p23
            shift = 0;
        } else if ((bits & 0xffffffff80000000L) == 0) {
            radix = 2; // 8p15
            shift = 8;
        } else if ((bits & 0xffffff8000000000L) == 0) {
            radix = 1; // 16p7
            shift = 16;
        } else {
            radix = 0; // 23p0
            shift = 23;
        }
        int mantissa = (int) ((bits >> shift) & 0xffffff);
        if (negative) {
            mantissa = -mantissa & 0xffffff;
        }
        return (mantissa << 8) | (radix << 4);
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

    /** The complex unit of a dimension's suffix, or -1 if it has none. */
    private static int stringToDimensionUnit(String value) {
        String[][] units = {{"px"}, {"dp", "dip"}, {"sp"}, {"pt"}, {"in"}, {"mm"}};
        for (int unit = 0; unit < units.length; unit++) {
            for (String suffix : units[unit]) {
                if (value.endsWith(suffix)) {
                    return unit;
                }
            }
        }
        return -1;
    }

    /** The complex unit of a fraction's suffix: 0 for "%", 1 for "%p", or -1. */
    private static int stringToFractionUnit(String value) {
        return value.endsWith("%p") ? 1 : value.endsWith("%") ? 0 : -1;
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
        // Attribute names with resource ids first, then the other strings, in their order.
        mPositions = new int[mStrings.size()];
        for (int pass = 0; pass < 2; pass++) {
            for (int index = 0; index < mStrings.size(); index++) {
                if ((mResourceIds.indexOfKey(index) >= 0) == (pass == 0)) {
                    mPositions[index] = mPool.size();
                    mPool.add(mStrings.get(index));
                    if (pass == 0) {
                        mResourceMap.add(mResourceIds.get(index));
                    }
                }
            }
        }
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
        // The prefix maps again to the URI of its enclosing declaration, if any.
        mUris.put(pf, enclosingUri(pf));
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
        mOperations.add(new EmitResourceMap());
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
        final int[] resourceIds = new int[length];
        Integer[] order = new Integer[length];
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
                resourceIds[index] = mResources.getResourceId(attrName);
                if (resourceIds[index] == 0)
                    throw new SAXException("Unknown attribute: " + attrName);
                def = mScheme.getAttributeDef(resourceIds[index]);
            }
            ResourceValue encodedValue = encodeAttribute(attrValue, valueNamespace, def);
            // Only string-typed values keep the raw text index; all other types store -1.
            int rawValue = encodedValue.getType() == ResourceValue.STRING ? doIndex(attrValue) : -1;
            attrs[index] = new Attribute(resourceIds[index] == 0 ? doIndex(attrLocalName)
                    : doIndex(attrLocalName, resourceIds[index]), doIndex(attrUri), rawValue,
                    encodedValue);
            order[index] = index;
        }
        // Android's parser expects the attributes in the order of their resource ids, those
        // without one first.
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Integer.compareUnsigned(resourceIds[a], resourceIds[b]);
            }
        });
        Attribute[] unsorted = attrs.clone();
        for (int index = 0; index < length; ++index) {
            attrs[index] = unsorted[order[index]];
            String attrLocalName = attributes.getLocalName(order[index]);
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
            chunkVisitor.visitCdataChunk(mRow, position(mText));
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
            chunkVisitor.visitEndElementChunk(mRow, position(mNamespace), position(mName));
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
            chunkVisitor.visitEndNamespaceChunk(mRow, position(mPrefix), position(mUri));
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
            Attribute[] attribs = new Attribute[mAttribs.length];
            for (int index = 0; index < attribs.length; index++) {
                Attribute a = mAttribs[index];
                ResourceValue value = a.getValue();
                attribs[index] = new Attribute(position(a.getName()), position(a.getNamespace()),
                        position(a.getRaw()), value.getType() == ResourceValue.STRING
                                ? new ResourceValue(ResourceValue.STRING, position(value.getData()))
                                : value);
            }
            chunkVisitor.visitStartElementChunk(mRow, mComment, position(mNamespace),
                    position(mName), attribs, mStyleIdx, mClassIdx, mIdIdx);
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
            chunkVisitor.visitStartNamespaceChunk(mRow, position(mPrefix), position(mUri));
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
            // The pool in its emitted order, made when the document ended.
            chunkVisitor.visitStringPoolChunk(0, false, mUtf8, mPool, null);
        }
    }

    /**
     * Resource map chunk: the ids of the first pool entries, if any has one.
     */
    private class EmitResourceMap extends Operation {
        @Override
        public void accept(ChunkVisitor chunkVisitor) throws IOException {
            if (!mResourceMap.isEmpty()) {
                chunkVisitor.visitResourceMapChunk(mResourceMap);
            }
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

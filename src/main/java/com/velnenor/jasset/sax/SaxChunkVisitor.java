/*
 * Turns the callbacks of a binary chunk walker into SAX events, sent through the emit methods
 * inherited from SaxAdapter. For compiled XML trees, element, namespace and text chunks map
 * straight onto SAX elements, prefix mappings and character data, with names and values read from
 * the main string pool. For resource tables it builds a document in its own namespace:
 * resource-table, then package, then one type element per type id, holding one variant element per
 * configuration whose entries are written as typed elements. The string pool chunk must be visited
 * before any chunk that resolves string indices. visitChunksEnd closes whatever table elements are
 * still open in mScopes.
 */
package com.velnenor.jasset.sax;

import android.util.SparseArray;

import com.velnenor.jasset.arsc.Attribute;
import com.velnenor.jasset.arsc.AttributeResourceEntry;
import com.velnenor.jasset.arsc.ChunkVisitor;
import com.velnenor.jasset.arsc.Config;
import com.velnenor.jasset.arsc.ConfigMask;
import com.velnenor.jasset.arsc.MapResourceEntry;
import com.velnenor.jasset.arsc.PluralResourceEntry;
import com.velnenor.jasset.arsc.ResourceEntry;
import com.velnenor.jasset.arsc.ResourceValue;
import com.velnenor.jasset.arsc.SimpleResourceEntry;
import com.velnenor.jasset.arsc.StyleSpan;
import com.velnenor.jasset.io.InputBlock;
import com.velnenor.jasset.res.Resourceful;

import java.util.AbstractList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.Attributes2Impl;

public class SaxChunkVisitor extends SaxAdapter implements ChunkVisitor {

    /**
     * A group of output that opens lazily. enter writes its start tags at most once, and exit
     * closes them only if enter ran, so nothing is written for a group that produces no child
     * elements.
     */
    private interface Scope {
        public void enter();
        public void exit();
    }

    /**
     * Namespace URI for every element and attribute this visitor invents for resource tables;
     * visitResourceTableChunk binds it to the prefix somc.
     */
    private static final String NAMESPACE = "com.velnenor.jasset";
    /**
     * Names of the table elements still open, innermost on top; visitChunksEnd pops them in order
     * to close them. Only resource-table, package and type are pushed.
     */
    private final Stack<String> mScopes = new Stack<String>();
    /**
     * Maps a namespace URI's string-pool index to its qualified-name prefix, colon included. Key
     * -1 maps to the empty string, so names with no namespace stay unprefixed.
     */
    private final SparseArray<String> prefixes = new SparseArray<String>();
    private final Resourceful mResources;

    /**
     * Package id of the most recent package chunk, used as the top byte when an entry's numeric
     * resource id has to be built.
     */
    private int mPackageId;
    /**
     * Main string pool, wrapped so that styled strings come back with inline markup; null until a
     * pool with id 0 arrives.
     */
    private List<String> mStringPool;
    /**
     * Type names, looked up at type id minus one.
     */
    private List<String> mTypePool;
    /**
     * Entry key names, indexed by the entry's key.
     */
    private List<String> mKeyPool;
    /**
     * Id of the type element currently open, or 0 before any has been opened. It is shared across
     * calls, so consecutive chunks for the same type share one type element.
     */
    private int mCurrentType;

    public SaxChunkVisitor(ContentHandler handler, Resourceful resources) {
        super(handler);
        prefixes.put(-1, "");
        mResources = resources;
        mCurrentType = 0;
    }

    /**
     * Resolves a string-pool index and returns an empty string for -1, which chunks use for an
     * absent name or namespace. Throws if no main string pool has been seen, so chunk order
     * matters.
     */
    private String safeString(int index) {
        if (mStringPool == null) {
            throw new IllegalStateException("Missing string pool chunk");
        }
        return index == -1 ? "" : mStringPool.get(index);
    }

    @Override
    public void visitCdataChunk(int line, int index) {
        emitCdata(safeString(index));
    }

    @Override
    public void visitChunksEnd() {
        // Checked before popping, because the somc prefix mapping was only started if a table was
        // opened; an XML tree document ends without it.
        boolean table = mScopes.contains("resource-table");
        // Closes open table elements innermost first: type, then package, then resource-table.
        while (!mScopes.isEmpty()) {
            emitEndElement(NAMESPACE, mScopes.pop());
        }
        if (table) {
            emitEndPrefixMapping("somc");
        }
        emitEndDocument();
    }

    @Override
    public void visitChunksStart() {
        // ignore
    }

    @Override
    public void visitEndElementChunk(int line, int ns, int name) {
        String local = safeString(name);
        // The qualified name puts the prefix recorded for this namespace index in front of the
        // local name, or nothing for -1.
        emitEndElement(safeString(ns), local, prefixes.get(ns) + local);
    }

    @Override
    public void visitEndNamespaceChunk(int line, int prefix, int uri) {
        emitEndPrefixMapping(safeString(prefix));
    }

    @Override
    public void visitResourceMapChunk(List<Integer> resourceMap) {
        // ignore
    }

    @Override
    public void visitResourcePackageChunk(int id, String name) {
        Attributes2Impl attrs = new Attributes2Impl();
        // Id rendered as two-digit hex, so 127 becomes 0x7f.
        attrs.addAttribute(NAMESPACE, "id", "", "", String.format(Locale.ENGLISH, "0x%02x", id));
        attrs.addAttribute(NAMESPACE, "name", "", "", name);
        emitStartElement(NAMESPACE, "package", attrs);
        mScopes.push("package");
        // Kept for building the fallback ids of unnamed entries in later type chunks.
        mPackageId = id;
    }

    @Override
    public void visitResourceTableChunk(int packageCount) {
        // A resource table is its own document. Its scope lets visitChunksEnd close it.
        emitStartDocument();
        emitStartPrefixMapping("somc", NAMESPACE);
        emitStartElement(NAMESPACE, "resource-table", new Attributes2Impl());
        mScopes.push("resource-table");
    }

    @Override
    public void visitResourceTypeChunk(final int id, List<ResourceEntry> entries, final Config config) {
        // One variant per call. The scope opens a new type element if this id differs from the
        // previous one, then a variant element for this config, but only once the first entry
        // actually produces output.
        final Scope scope = new Scope() {
            private boolean mEntered;

            @Override
            public void enter() {
                if (!mEntered) {
                    Attributes2Impl attributes = new Attributes2Impl();
                    attributes.addAttribute(
                            NAMESPACE, "id", "", "", String.format(Locale.ENGLISH, "0x%02x", id));
                    // Type ids start at 1, so the name is at id - 1. The name is skipped when
                    // there is no type pool or the id is past its end.
                    if (mTypePool != null && id <= mTypePool.size()) {
                        attributes.addAttribute(
                                NAMESPACE, "name", "", "", mTypePool.get(id - 1));
                    }
                    // With the same id as the last chunk, the open type element stays and only a
                    // new variant is added. A different id closes the previous type element first.
                    // The very first one pushes the single type scope, which visitChunksEnd uses
                    // to close whichever type element is open at the end.
                    if (mCurrentType != id) {
                        if (mCurrentType != 0) {
                            emitEndElement(NAMESPACE, "type");
                        } else {
                            mScopes.push("type");
                        }
                        mCurrentType = id;
                        emitStartElement(NAMESPACE, "type", attributes);
                    }
                    // The attribute object is reused for the variant element, so the type's id and
                    // name must be cleared out of it.
                    attributes.clear();
                    attributes.addAttribute(
                            NAMESPACE, "config", "", "", config.toString());
                    emitStartElement(NAMESPACE, "variant", attributes);
                }
                mEntered = true;
            }

            @Override
            public void exit() {
                if (mEntered) {
                    emitEndElement(NAMESPACE, "variant");
                }
            }
        };

        // Position of the entry in the chunk, counted over null entries too, because it forms the
        // low 16 bits of the fallback resource id.
        int key = 0;
        Attributes2Impl attributes = new Attributes2Impl();
        // This order must match the values array built for plurals below, since both are walked by
        // the same index.
        String[] quantities = new String[] {"few", "many", "one", "other", "two", "zero"};
        for (ResourceEntry entry : entries) {
            if (entry != null) {
                attributes.clear();
                int keyIndex = entry.getKey();
                // Entries are named from the key pool when the key index is in range; otherwise
                // they get their full numeric id.
                if (mKeyPool != null && keyIndex < mKeyPool.size()) {
                    attributes.addAttribute(
                            NAMESPACE, "name", "", "", mKeyPool.get(keyIndex));
                } else {
                    // Package, type and entry position packed into one id: package 0x7f, type 2
                    // and key 5 give 0x7f020005.
                    int rid = (mPackageId << 24 | id << 16 | key);
                    String rname = String.format(Locale.ENGLISH, "0x%08x", rid);
                    attributes.addAttribute(NAMESPACE, "id", "", "", rname);
                }
                if (entry instanceof SimpleResourceEntry) {
                    SimpleResourceEntry sre = (SimpleResourceEntry) entry;
                    String tag = null;
                    // Only the value types listed get an element. Any other type is dropped
                    // silently, and if no entry in the chunk produces output, no variant is opened
                    // at all.
                    switch (sre.getValue().getType()) {
                    case 4: tag = "float"; break;
                    case 5: tag = "dimension"; break;
                    case 6: tag = "fraction"; break;
                    case 18: tag = "bool"; break;
                    case 16: tag = "integer"; break;
                    case 3: tag = "string"; break;

                    case 28: tag = "color"; break;
                    case 29: tag = "color"; break;
                    case 30: tag = "color"; break;
                    case 31: tag = "color"; break;

                    case 1: tag = "reference"; break;
                    case 2: tag = "attribute"; break;
                    case 0: tag = "null"; break;
                    }
                    if (tag != null) {
                        scope.enter();
                        emitStartElement(NAMESPACE, tag, attributes);
                        emitCdata(sre.getValue().toString(mStringPool, mResources));
                        emitEndElement(NAMESPACE, tag);
                    }
                } else if (entry instanceof PluralResourceEntry) {
                    scope.enter();
                    PluralResourceEntry pre = (PluralResourceEntry) entry;
                    emitStartElement(NAMESPACE, "plurals", attributes);
                    ResourceValue[] values = new ResourceValue[] {
                            pre.getFewValue(), pre.getManyValue(),
                            pre.getOneValue(), pre.getOtherValue(),
                            pre.getTwoValue(), pre.getZeroValue()
                    };
                    // Only quantities that have a value get an item.
                    for (int i = 0; i < quantities.length; ++i) {
                        if (values[i] != null) {
                            attributes.clear();
                            attributes.addAttribute(
                                    NAMESPACE, "quantity", "", "", quantities[i]);
                            emitStartElement(NAMESPACE, "item", attributes);
                            emitCdata(values[i].toString(mStringPool, mResources));
                            emitEndElement(NAMESPACE, "item");
                        }
                    }
                    emitEndElement(NAMESPACE, "plurals");
                } else if (entry instanceof AttributeResourceEntry) {
                    AttributeResourceEntry are = (AttributeResourceEntry) entry;
                    int parent = are.getParent();
                    // A parent of 0 means none. Otherwise the parent is shown by resource name, or
                    // as ?0x plus eight hex digits when the name cannot be resolved.
                    if (parent != 0) {
                        String name = null;
                        if (mResources != null) {
                            name = mResources.getResourceName(parent);
                        }
                        if (name == null) {
                            name = String.format(Locale.ENGLISH, "?0x%08x", parent);
                        }
                        attributes.addAttribute(NAMESPACE, "parent", "", "", name);
                    }
                    if (are.isL10nSuggested()) {
                        attributes.addAttribute(NAMESPACE, "localization", "", "", "suggested");
                    }
                    ResourceValue resMin = are.getMinValue();
                    if (resMin != null) {
                        attributes.addAttribute(NAMESPACE, "min", "", "", resMin.toString(mStringPool, mResources));
                    }
                    ResourceValue resMax = are.getMaxValue();
                    // max is left out when it equals min, so a single fixed bound shows only as
                    // min.
                    if (resMax != null && !resMax.equals(resMin)) {
                        attributes.addAttribute(NAMESPACE, "max", "", "", resMax.toString(mStringPool, mResources));
                    }
                    // Enumerations, bitmasks and generic attributes get no format attribute; enums
                    // and flags get child elements instead.
                    if (!are.isEnumeration() && !are.isBitmask() && !are.isGeneric()) {
                        StringBuilder sb = new StringBuilder();
                        if (are.isReference()) {
                            sb.append("|reference");
                        }
                        if (are.isString()) {
                            sb.append("|string");
                        }
                        if (are.isInteger()) {
                            sb.append("|integer");
                        }
                        if (are.isBoolean()) {
                            sb.append("|boolean");
                        }
                        if (are.isColor()) {
                            sb.append("|color");
                        }
                        if (are.isFloat()) {
                            sb.append("|float");
                        }
                        if (are.isDimension()) {
                            sb.append("|dimension");
                        }
                        if (are.isFraction()) {
                            sb.append("|fraction");
                        }
                        if (sb.length() > 0) {
                            // Each flag is written with a leading bar, so substring(1) drops the
                            // first one: reference and string give reference|string.
                            attributes.addAttribute(
                                    NAMESPACE, "format", "", "", sb.substring(1));
                        }
                    }
                    scope.enter();
                    emitStartElement(NAMESPACE, "attr", attributes);
                    if (are.isEnumeration() || are.isBitmask()) {
                        // An attribute that is both an enumeration and a bitmask is written as
                        // enum.
                        String type = are.isEnumeration() ? "enum" : "flag";
                        for (int vid : are.getValueIds()) {
                            attributes.clear();
                            String name = null;
                            if (mResources != null) {
                                name = mResources.getResourceName(vid);
                            }
                            if (name == null) {
                                name = String.format(Locale.ENGLISH, "?0x%08x", vid);
                            } else {
                                // Keeps the part after the first slash, so type/entry becomes
                                // entry. A name without a slash stays whole, because indexOf
                                // returns -1 and the substring starts at 0.
                                name = name.substring(name.indexOf('/') + 1);
                            }
                            attributes.addAttribute(NAMESPACE, "name", "", "", name);
                            attributes.addAttribute(
                                    NAMESPACE, "value", "", "",
                                    are.getValueByName(vid).toString(mStringPool, mResources));
                            emitStartElement(NAMESPACE, type, attributes);
                            emitEndElement(NAMESPACE, type);
                        }
                    }
                    emitEndElement(NAMESPACE, "attr");
                } else if (entry instanceof MapResourceEntry) {
                    MapResourceEntry mre = (MapResourceEntry) entry;
                    int count = mre.getMappingCount();
                    int parent = mre.getParent();
                    boolean canPubStyle = true;
                    int type = -1;
                    // Without a parent, check whether all items share one value type
                    if (parent == 0) {
                        for (int i = 0; i < count; ++i) {
                            int newType = mre.getValue(i).getType();
                            // The first item only records its type. Later items compare against
                            // it, and the first mismatch stops the scan with canPubStyle false.
                            // With a parent, or with no items, type stays -1.
                            if (type != -1) {
                                if (type != newType) {
                                    canPubStyle = false;
                                    break;
                                }
                            }
                            type = newType;
                        }
                    }
                    String tag;
                    // An entry counts as a style when its first item's name resolves to a resource
                    // name. The parent attribute is then always written, in the ?0x hex form when
                    // it cannot be resolved.
                    if (mResources != null && mre.getMappingCount() > 0 &&
                            mResources.getResourceName(mre.getName(0)) != null) {
                        String name = null;
                        if (mResources != null) {
                            name = mResources.getResourceName(parent);
                        }
                        if (name == null) {
                            name = String.format(Locale.ENGLISH, "?0x%08x", parent);
                        }
                        attributes.addAttribute(NAMESPACE, "parent", "", "", name);
                        tag = "style";
                    } else if (canPubStyle && type == 3) {
                        tag = "string-array";
                    } else if (canPubStyle && type == 16) {
                        tag = "integer-array";
                    } else {
                        tag = "array";
                    }
                    scope.enter();
                    emitStartElement(NAMESPACE, tag, attributes);
                    for (int i = 0; i < count; ++i) {
                        attributes.clear();
                        int nameRaw = mre.getName(i);
                        String resname = null;
                        if (mResources != null) {
                            resname = mResources.getResourceName(nameRaw);
                        }
                        if (resname != null) {
                            // Item names, when they resolve, drop the type part before the slash;
                            // items that do not resolve get no name attribute.
                            attributes.addAttribute(NAMESPACE, "name", "", "", resname.substring(resname.indexOf('/') + 1));
                        }
                        emitStartElement(NAMESPACE, "item", attributes);
                        emitCdata(mre.getValue(i).toString(mStringPool, mResources));
                        emitEndElement(NAMESPACE, "item");
                    }
                    emitEndElement(NAMESPACE, tag);
                }
            }
            ++key;
        }
        // Closes only the variant. The type element stays open for the next chunk or for
        // visitChunksEnd.
        scope.exit();
    }

    @Override
    public void visitResourceTypeSpecChunk(int id, List<ConfigMask> masks) {
        // ignored
    }

    @Override
    public void visitStartElementChunk(int line, int comment, int ns, int name, Attribute[] attribs,
            int id, int clas, int style) {
        String value;
        Attributes2Impl attributes = new Attributes2Impl();
        for (Attribute a : attribs) {
            // A raw index of -1 means there is no raw string, so the typed value is rendered
            // instead; otherwise the raw string is used.
            if (a.getRaw() == -1) {
                value = a.getValue().toString(mStringPool, mResources);
            } else {
                value = safeString(a.getRaw());
            }
            String aname = safeString(a.getName());
            int ans = a.getNamespace();
            // The attribute type is left empty, and the qualified name uses the same prefix table
            // as elements.
            attributes.addAttribute(safeString(ans), aname, prefixes.get(ans) + aname, "", value);
        }
        String local = safeString(name);
        emitStartElement(safeString(ns), local, prefixes.get(ns) + local, attributes);
    }

    @Override
    public void visitStartNamespaceChunk(int line, int prefix, int uri) {
        String prefixString = safeString(prefix);
        // Keyed by the URI's string index, which matches the ns index that element and attribute
        // chunks carry. The colon is stored with the prefix so lookups can simply be concatenated.
        prefixes.put(uri, prefixString + ":");
        emitStartPrefixMapping(prefixString, safeString(uri));
    }

    @Override
    public void visitStringPoolChunk(int id, boolean utf8, boolean sorted,
            final List<String> strings, final List<StyleSpan[]> styles) {
        // Pool id 0 is the main string pool, 1 the type names and 2 the key names; any other id is
        // ignored.
        switch (id) {
        case 0:
            // A lazy view: the markup is rebuilt on every get rather than stored.
            mStringPool = new AbstractList<String>() {
                @Override
                public int size() {
                    return strings.size();
                }

                @Override
                public String get(int index) {
                    String string = strings.get(index);
                    // Strings past the end of the styles list, or with no styles list at all, are
                    // returned as they are.
                    if (styles != null && index < styles.size()) {
                        StringBuilder sb = new StringBuilder();
                        int pos = 0;
                        for (StyleSpan span : styles.get(index)) {
                            // A span's name indexes a tag string such as b or a;href=x. Its first
                            // part is the element name and the later parts are name=value
                            // attributes; parts without = are dropped.
                            String tag = strings.get(span.getName());
                            String[] tags = tag.split(";");
                            if (tags.length > 0) {
                                int start = span.getFirst();
                                int end = span.getLast();
                                // Spans are applied in list order with inclusive ends, so they
                                // must be ascending and must not overlap. Example: Hello world
                                // with span b over 0..4 gives <b>Hello</b> world.
                                sb.append(string.substring(pos, start));
                                sb.append('<');
                                sb.append(tags[0]);
                                for (int i = 1; i < tags.length; ++i) {
                                    tag = tags[i];
                                    int equals = tag.indexOf('=');
                                    if (equals != -1) {
                                        sb.append(' ');
                                        sb.append(tag.substring(0, equals));
                                        sb.append("=\"");
                                        sb.append(tag.substring(equals + 1));
                                        sb.append('"');
                                    }
                                }
                                sb.append('>');
                                pos = end + 1;
                                sb.append(string.substring(start, pos));
                                sb.append("</");
                                sb.append(tags[0]);
                                sb.append('>');
                            }
                        }
                        // Appends whatever follows the last span.
                        sb.append(string.substring(pos));
                        string = sb.toString();
                    } else {
                        string = strings.get(index);
                    }
                    return string;
                }
            };
            break;

        case 1:
            mTypePool = strings;
            break;

        case 2:
            mKeyPool = strings;
            break;
        }
    }

    @Override
    public void visitUnknownChunk(int id, int headerSize, int chunkSize,
            int position, InputBlock block) {
        // ignored
    }

    @Override
    public void visitXmlTreeChunk() {
        // A compiled XML tree opens its document here. Its namespaces and elements come from later
        // chunks, and visitChunksEnd ends it.
        emitStartDocument();
    }

}

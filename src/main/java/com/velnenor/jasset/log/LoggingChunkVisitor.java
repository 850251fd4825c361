/*
 * Sits in a visitor chain. Each chunk callback writes a one-line summary to the Android debug log
 * under the given tag, then passes the same arguments unchanged to the next visitor. Mostly
 * counts, ids and string indices are logged, and entries, attributes and strings are not printed,
 * while resource map ids and type spec masks are listed in full. Logging happens before
 * forwarding, so a call still shows in the log when the downstream visitor throws.
 */
package com.velnenor.jasset.log;

import android.util.Log;

import com.velnenor.jasset.arsc.Attribute;
import com.velnenor.jasset.arsc.ChunkVisitor;
import com.velnenor.jasset.arsc.Config;
import com.velnenor.jasset.arsc.ConfigMask;
import com.velnenor.jasset.arsc.ResourceEntry;
import com.velnenor.jasset.arsc.StyleSpan;
import com.velnenor.jasset.io.InputBlock;

import java.io.IOException;
import java.util.List;

/**
 * Utility class that logs calls to chunk visitors.
 */
public class LoggingChunkVisitor implements ChunkVisitor {
    private final String mTag;
    /**
     * This is the next visitor in the chain and is never null, so the forwarding calls need no
     * check.
     */
    private final ChunkVisitor mOut;

    public LoggingChunkVisitor(String tag, ChunkVisitor out) {
        // Rejecting null here makes a missing target fail at construction rather than on the first
        // visited chunk.
        if (out == null) {
            throw new NullPointerException();
        }

        mTag = tag;
        mOut = out;
    }

    /**
     * Every callback logs through this method, so a subclass can override it to redirect or
     * silence all output at once.
     */
    protected void log(String s) {
        Log.d(mTag, s);
    }

    @Override
    public void visitCdataChunk(int lineNo, int data) throws IOException {
        log(String.format("visitCdataChunk(row: %d, text: %d)", lineNo, data));
        mOut.visitCdataChunk(lineNo, data);
    }

    @Override
    public void visitChunksEnd() throws IOException {
        log("visitChunksEnd");
        mOut.visitChunksEnd();
    }

    @Override
    public void visitChunksStart() throws IOException {
        log("visitChunksStart");
        mOut.visitChunksStart();
    }

    @Override
    public void visitEndElementChunk(int lineNo, int namespaceString, int elementString)
            throws IOException {
        log(String.format("visitEndElementChunk(row: %d, namespace: %d, name: %d)", lineNo,
                namespaceString, elementString));
        mOut.visitEndElementChunk(lineNo, namespaceString, elementString);
    }

    @Override
    public void visitEndNamespaceChunk(int lineNo, int namespacePrefix, int namespaceUrl)
            throws IOException {
        log(String.format("visitEndNamespaceChunk(row: %d, prefix: %d, uri: %d)", lineNo,
                namespacePrefix, namespaceUrl));
        mOut.visitEndNamespaceChunk(lineNo, namespacePrefix, namespaceUrl);
    }

    @Override
    public void visitResourceMapChunk(List<Integer> mapping) throws IOException {
        // Builds a bracketed, comma-separated list of ids, each as eight hex digits, for example
        // [0x01010000, 0x0101021b]. An empty mapping gives [], and a null element throws on
        // intValue().
        StringBuilder b = new StringBuilder().append('[');
        boolean first = true;
        for (Integer i : mapping) {
            // The separator goes before every element except the first, so no trailing comma
            // appears.
            if (!first) {
                b.append(", ");
            } else {
                first = false;
            }

            b.append(String.format("0x%08x", i.intValue()));
        }
        b.append(']');

        log(String.format("visitResourceMapChunk(mappings: %s)", b));
        mOut.visitResourceMapChunk(mapping);
    }

    @Override
    public void visitResourcePackageChunk(int id, String name) throws IOException {
        // The package id is printed as at least two hex digits, so 127 logs as 0x7f.
        log(String.format("visitResourcePackageChunk(id: 0x%02x, name: %s)", id, name));
        mOut.visitResourcePackageChunk(id, name);
    }

    @Override
    public void visitResourceTableChunk(int referenceCount) throws IOException {
        log(String.format("visitResourceTableChunk(numPackages: %d)", referenceCount));
        mOut.visitResourceTableChunk(referenceCount);
    }

    @Override
    public void visitResourceTypeChunk(int id, List<ResourceEntry> entries, Config config)
            throws IOException {
        // A config whose isAny() is true is shown as any. Other configs print through Config's
        // toString.
        log(String.format("visitResourceTypeChunk(id: 0x%02x, entries: %d, config: %s)", id,
                entries.size(), config.isAny() ? "any" : config));
        mOut.visitResourceTypeChunk(id, entries, config);
    }

    @Override
    public void visitResourceTypeSpecChunk(int id, List<ConfigMask> masks) throws IOException {
        // This uses the same list rendering as the resource map, but each mask is appended through
        // its own toString.
        StringBuilder b = new StringBuilder().append('[');
        boolean first = true;
        for (ConfigMask mask : masks) {
            if (!first) {
                b.append(", ");
            } else {
                first = false;
            }

            b.append(mask);
        }
        b.append(']');

        log(String.format("visitResourceTypeSpecChunk(id: 0x%02x, masks: %s)", id, b));
        mOut.visitResourceTypeSpecChunk(id, masks);
    }

    @Override
    public void visitStartElementChunk(int lineNo, int comment, int namespaceString,
            int elementString, Attribute[] attributes, int classString, int idString, int styleIndex)
            throws IOException {
        // attributes must not be null, because its length is read for the log line.
        log(String.format("visitStartElementChunk(row: %d, comment: %d, namespace: %d, name: %d, " +
                          "attribs: %d, styleIdx: %d, classIdx: %d, idIdx: %d)", lineNo, comment,
                          namespaceString, elementString, attributes.length, classString, idString,
                          styleIndex));
        mOut.visitStartElementChunk(lineNo, comment, namespaceString, elementString, attributes,
                classString, idString, styleIndex);
    }

    @Override
    public void visitStartNamespaceChunk(int lineNo, int namespacePrefix, int namespaceUrl)
            throws IOException {
        log(String.format("visitStartNamespaceChunk(row: %d, prefix: %d, uri: %d)", lineNo,
                namespacePrefix, namespaceUrl));
        mOut.visitStartNamespaceChunk(lineNo, namespacePrefix, namespaceUrl);
    }

    @Override
    public void visitStringPoolChunk(int id, boolean sorted, boolean utf8, List<String> strings,
            List<StyleSpan[]> styles) throws IOException {
        // styles may be null and is then logged as zero styles. strings must not be null.
        log(String.format("visitStringPoolChunk(id: 0x%02x, sorted: %s, utf8: %s, strings: %d, " +
                "styles: %d)", id, Boolean.toString(sorted), Boolean.toString(utf8), strings.size(),
                styles != null ? styles.size() : 0));
        mOut.visitStringPoolChunk(id, sorted, utf8, strings, styles);
    }

    @Override
    public void visitUnknownChunk(int type, int headerSize, int chunkSize, int chunkStandardSize,
            InputBlock data) throws IOException {
        // The type is printed as at least two hex digits. data is passed on unread, so its
        // position is left for the next visitor.
        log(String.format("visitUnknownChunk(type: 0x%02x, offset: %d, headerSize: %d, totalSize:" +
                " %d)", type, headerSize, chunkSize, chunkStandardSize));
        mOut.visitUnknownChunk(type, headerSize, chunkSize, chunkStandardSize, data);
    }

    @Override
    public void visitXmlTreeChunk() throws IOException {
        log("visitXmlTreeChunk");
        mOut.visitXmlTreeChunk();
    }
}

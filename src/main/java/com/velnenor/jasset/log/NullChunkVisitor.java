/*
 * Implements every ChunkVisitor callback as an empty method, so any chunk stream can be visited
 * with no effect. It can end a chain, for example behind a LoggingChunkVisitor, which needs a
 * non-null target, when only the logging or the traversal itself is wanted.
 */
package com.velnenor.jasset.log;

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
 * A chunk visitor that ignores everything.
 */
public class NullChunkVisitor implements ChunkVisitor {
    /**
     * Each method ignores its arguments, so a subclass can override just the callbacks it cares
     * about.
     */
    @Override
    public void visitCdataChunk(int lineNo, int data) throws IOException {
    }

    @Override
    public void visitChunksEnd() throws IOException {
    }

    @Override
    public void visitChunksStart() throws IOException {
    }

    @Override
    public void visitEndElementChunk(int lineNo, int namespaceString, int elementString)
            throws IOException {
    }

    @Override
    public void visitEndNamespaceChunk(int lineNo, int namespacePrefix, int namespaceUrl)
            throws IOException {
    }

    /**
     * Lists, arrays and data blocks are never touched here, so null arguments are accepted, unlike
     * in the logging visitor.
     */
    @Override
    public void visitResourceMapChunk(List<Integer> mappings) throws IOException {
    }

    @Override
    public void visitResourcePackageChunk(int id, String name) throws IOException {
    }

    @Override
    public void visitResourceTableChunk(int referenceCount) throws IOException {
    }

    @Override
    public void visitResourceTypeChunk(int id, List<ResourceEntry> entries, Config config)
            throws IOException {
    }

    @Override
    public void visitResourceTypeSpecChunk(int id, List<ConfigMask> masks) throws IOException {
    }

    @Override
    public void visitStartElementChunk(int lineNo, int comment, int namespaceString,
            int elementString, Attribute[] attributes, int classString, int idString, int styleIndex)
            throws IOException {
    }

    @Override
    public void visitStartNamespaceChunk(int lineNo, int namespacePrefix, int namespaceUrl)
            throws IOException {
    }

    @Override
    public void visitStringPoolChunk(int id, boolean sorted, boolean utf8, List<String> strings,
            List<StyleSpan[]> styles) throws IOException {
    }

    /**
     * The data block is not read, so its position stays wherever the caller left it.
     */
    @Override
    public void visitUnknownChunk(int type, int headerSize, int chunkSize, int chunkStandardSize,
            InputBlock data) throws IOException {
    }

    @Override
    public void visitXmlTreeChunk() throws IOException {
    }
}

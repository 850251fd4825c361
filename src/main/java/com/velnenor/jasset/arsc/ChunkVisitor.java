/*
 * Declares one callback per chunk kind in a binary resource stream: table chunks for packages,
 * type specs and types, and XML tree chunks for namespaces, elements, text and the resource id
 * map. It also has string pool callbacks and start and end hooks around a run of chunks. Every
 * callback may throw IOException.
 */
package com.velnenor.jasset.arsc;

import com.velnenor.jasset.io.InputBlock;

import java.io.IOException;
import java.util.List;

public interface ChunkVisitor {

    public static final int LITERALS = 0;
    public static final int TYPES = 1;
    public static final int KEYS = 2;

    void visitChunksEnd() throws IOException;

    void visitChunksStart() throws IOException;

    void visitCdataChunk(int specFlags, int value) throws IOException;

    void visitEndElementChunk(int specFlags, int stringId, int nsId) throws IOException;

    void visitEndNamespaceChunk(int specFlags, int prefixId, int uriId) throws IOException;

    void visitResourceMapChunk(List<Integer> resourceIds) throws IOException;

    void visitResourcePackageChunk(int id, String name) throws IOException;

    void visitResourceTableChunk(int packageCount) throws IOException;

    void visitResourceTypeChunk(int id, List<ResourceEntry> entries, Config config)
            throws IOException;

    void visitResourceTypeSpecChunk(int id, List<ConfigMask> masks) throws IOException;

    void visitStartElementChunk(int specFlags, int stringId, int nsId, int classId,
        Attribute[] attributes, int startInt, int length, int totalLength) throws IOException;

    void visitStartNamespaceChunk(int specFlags, int prefixId, int uriId) throws IOException;

    void visitStringPoolChunk(int type, boolean utf8, boolean sort,
        List<String> strings, List<StyleSpan[]> styles) throws IOException;

    /**
     * Receives the chunk's type code, header size, total size and record count as plain ints,
     * together with the block for reading its body.
     */
    void visitUnknownChunk(int type, int headerSize, int size, int recordCount, InputBlock block) throws IOException;

    void visitXmlTreeChunk() throws IOException;
}

/*
 * Writes chunks in the order a ChunkVisitor receives them, so a decoder's accept can feed it
 * directly. Each chunk is opened with -1 placeholders for its header size and total size, which
 * are patched by seeking back once the header or chunk is complete. A stack of open chunk starts
 * supports nesting. The table, XML tree and package chunks are entered but not exited, so later
 * chunks nest inside them until visitChunksEnd closes every open chunk. The package header's
 * string pool fields are either written from values recorded when the pools came first, or patched
 * in place when the pools come after the header.
 */
package com.velnenor.jasset.arsc;

import com.velnenor.jasset.io.InputBlock;
import com.velnenor.jasset.io.OutputBlock;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Stack;

/**
 * Encoder for the arsc format. Writes each chunk to the output block as it is
 * visited.
 */
public class ArscEncoder implements ChunkVisitor, Constants {
    private final OutputBlock mDest;
    /**
     * This stack holds the start offsets of open chunks, with the innermost on top. endHeader and
     * exitChunk both act on the top entry.
     */
    private final Stack<Integer> mChunks;

    /**
     * This is the start of the most recent package chunk and is the base for the pool offsets
     * stored in its header.
     */
    private int mPackageOfs;
    /**
     * These values are kept only for pools seen before a package header exists, and are written
     * when that header is written.
     */
    private int mTypePoolOfs;
    private int mKeyPoolOfs;

    private int mLastPublicType;
    private int mLastPublicKey;
    /**
     * The value is 0 until a package header is written. Afterwards it cannot be 0, because it lies
     * at least 268 bytes past the package start.
     */
    private int mPoolInfoPos;

    public ArscEncoder(OutputBlock dest) {
        mDest = dest;
        mChunks = new Stack<Integer>();
    }

    /**
     * The header size is the distance from the chunk start to the current position, written at
     * start + 2. The write position is restored afterwards. This must run before exitChunk pops
     * the chunk.
     */
    private void endHeader() throws IOException {
        int s = mDest.getPos();
        int p = mChunks.peek();
        mDest.seek(p + 2);
        mDest.putShort(s - p);
        mDest.seek(s);
    }

    /**
     * The first -1 is the header size, patched by endHeader; the second is the total size, patched
     * by exitChunk.
     */
    private void enterChunk(int type) throws IOException {
        mChunks.push(mDest.getPos());
        mDest.putShort(type);
        mDest.putShort(-1);
        mDest.putInt(-1);
    }

    /**
     * The total size is written at start + 4. For example, a chunk at 100 closed at 140 gets size
     * 40.
     */
    private void exitChunk() throws IOException {
        int s = mDest.getPos();
        int p = mChunks.pop();
        mDest.seek(p + 2 + 2);
        mDest.putInt(s - p);
        mDest.seek(s);
    }

    public void visitCdataChunk(int lineNumber, int data) throws IOException {
        enterChunk(260);
        mDest.putInt(lineNumber);
        mDest.putInt(-1);
        endHeader();
        mDest.putInt(data);
        // the typed value of the text, which is not typed
        ResourceValue.CODEC.encode(new ResourceValue(ResourceValue.NULL, 0), mDest);
        exitChunk();
    }

    /**
     * Open chunks are popped innermost first, so each container's size includes everything nested
     * in it.
     */
    public void visitChunksEnd() throws IOException {
        while (!mChunks.isEmpty()) {
            exitChunk();
        }
    }

    public void visitChunksStart() throws IOException {
    }

    public void visitEndElementChunk(int lineNumber, int nsIndex, int nameIndex)
            throws IOException {
        enterChunk(259);
        mDest.putInt(lineNumber);
        mDest.putInt(-1);
        endHeader();
        mDest.putInt(nsIndex);
        mDest.putInt(nameIndex);
        exitChunk();
    }

    public void visitEndNamespaceChunk(int lineNumber, int prefixIndex, int uriIndex)
            throws IOException {
        enterChunk(257);
        mDest.putInt(lineNumber);
        mDest.putInt(-1);
        endHeader();
        mDest.putInt(prefixIndex);
        mDest.putInt(uriIndex);
        exitChunk();
    }

    public void visitResourceMapChunk(List<Integer> values) throws IOException {
        enterChunk(384);
        endHeader();
        MappedList.encode(values, Int32.CODEC, mDest);
        exitChunk();
    }

    public void visitResourcePackageChunk(int id, String name) throws IOException {
        try {
            // This is taken before enterChunk, so it equals the package chunk's start.
            mPackageOfs = mDest.getPos();

            enterChunk(512);
            mDest.putInt(id);

            int p = mDest.getPos();
            // Up to 128 chars fits the 256-byte UTF-16LE field. For example, "app" writes 6 bytes
            // and a 2-byte zero, then the seek moves to the end of the fixed field.
            if (name.length() >= 128) {
                name = name.substring(0, 128);
            }
            mDest.putBytes(name.getBytes("UTF-16LE"));
            mDest.putShort(0);
            mDest.seek(p + 256);

            // This records where the four pool-info ints go. They hold values from pools already
            // seen, or 0, and are patched later by visitStringPoolChunk.
            mPoolInfoPos = mDest.getPos();
            mDest.putInt(mTypePoolOfs);
            mDest.putInt(mLastPublicType);
            mDest.putInt(mKeyPoolOfs);
            mDest.putInt(mLastPublicKey);

            // The header ends after the pool info. The package chunk stays open so its pools and
            // types nest inside it.
            endHeader();
        } catch (UnsupportedEncodingException e) {
            throw new IOException(e);
        }
    }

    public void visitResourceTableChunk(int packageCount) throws IOException {
        enterChunk(2);
        mDest.putInt(packageCount);
        endHeader();
    }

    public void visitResourceTypeChunk(int typeId, List<ResourceEntry> entries, Config config)
            throws IOException {
        // s is the start of this chunk, because enterChunk begins at the current position.
        int s = mDest.getPos();

        enterChunk(513);
        mDest.putByte(typeId);
        mDest.putByte(0);
        mDest.putShort(0);
        mDest.putInt(entries.size());
        int m = mDest.getPos();
        mDest.putInt(-1);
        Config.CODEC.encode(config, mDest);
        endHeader();
        // The entries start is the header length plus 4 bytes per index. For example, a 76-byte
        // header with 3 entries gives 88. The same position is passed to the list encoder below.
        int e = mDest.getPos();
        mDest.seek(m);
        mDest.putInt(e - s + entries.size() * 4);
        mDest.seek(e);
        MappedIndexedList.encode(entries, ResourceEntry.CODEC, mDest, e + entries.size() * 4);
        exitChunk();
    }

    public void visitResourceTypeSpecChunk(int typeId, List<ConfigMask> masks) throws IOException {
        enterChunk(514);
        mDest.putByte(typeId);
        mDest.putByte(0);
        mDest.putShort(0);
        mDest.putInt(masks.size());

        endHeader();
        MappedList.encode(masks, ConfigMask.CODEC, mDest);
        exitChunk();
    }

    public void visitStartElementChunk(int lineNumber, int comment, int nsIndex, int nameIndex,
            Attribute[] attrs, int styleIndex, int classIndex, int idIndex) throws IOException {
        enterChunk(258);
        mDest.putInt(lineNumber);
        mDest.putInt(comment);
        endHeader();

        mDest.putInt(nsIndex);
        mDest.putInt(nameIndex);

        // Twenty bytes covers the two ints and six shorts of this body before the attributes, so
        // the attributes follow directly.
        mDest.putShort(20); // The attribute start
        mDest.putShort(20); // The attribute size
        mDest.putShort(attrs.length);

        // Indices are stored one-based so that -1, meaning none, is written as 0.
        mDest.putShort(idIndex + 1);
        mDest.putShort(classIndex + 1);
        mDest.putShort(styleIndex + 1);

        for (Attribute a : attrs) {
            mDest.putInt(a.getNamespace());
            mDest.putInt(a.getName());
            mDest.putInt(a.getRaw());
            ResourceValue.CODEC.encode(a.getValue(), mDest);
        }

        exitChunk();
    }

    public void visitStartNamespaceChunk(int lineNumber, int prefixIndex, int uriIndex)
            throws IOException {
        enterChunk(256);
        mDest.putInt(lineNumber);
        mDest.putInt(-1);
        endHeader();
        mDest.putInt(prefixIndex);
        mDest.putInt(uriIndex);
        exitChunk();
    }

    public void visitStringPoolChunk(int priority, boolean sorted, boolean utf8, List<String> strings,
            List<StyleSpan[]> styles) throws IOException {
        // s is where this pool chunk starts, and its offset from mPackageOfs is what the package
        // header stores.
        int s = mDest.getPos();

        // 1 = type strings, 2 = key strings
        if (mPoolInfoPos != 0) {
            if (priority == 1 || priority == 2) {
                // An offset of 8 skips the type pool's offset and count, landing on the key pool's
                // fields.
                int off = priority == 2 ? 8 : 0;
                mDest.seek(mPoolInfoPos + off);
                mDest.putInt(s - mPackageOfs);
                mDest.putInt(strings.size());
                mDest.seek(s);
            }
        } else {
            if (priority == 1) {
                mTypePoolOfs = s - mPackageOfs;
                mLastPublicType = strings.size();
            } else if (priority == 2) {
                mKeyPoolOfs = s - mPackageOfs;
                mLastPublicKey = strings.size();
            }
        }

        enterChunk(1);
        int stringCount = strings.size();
        mDest.putInt(stringCount);
        int styleCount = styles == null ? 0 : styles.size();
        mDest.putInt(styleCount);
        mDest.putInt((sorted ? 1 : 0) | (utf8 ? 256 : 0));

        // At this point pos - s is 20, and the two offset ints make a 28-byte header; the index
        // arrays follow. For example, 3 strings and no styles give a data offset of 40.
        int str = mDest.getPos() - s + 4 + 4 + stringCount * 4 + styleCount * 4;
        mDest.putInt(str);

        // The styles offset is a placeholder until the string data's end is known.
        int stp = mDest.getPos();
        mDest.putInt(-1);
        endHeader();

        MappedIndexedList.encode(strings, utf8 ? Utf8String.CODEC : Utf16String.CODEC, mDest, s + str);

        int e = mDest.getPos();
        mDest.seek(stp);

        if (styles != null) {
            mDest.putInt(e - s);
            // stp + 4 is the header end, and skipping one int per string lands on the style index
            // array.
            mDest.seek(stp + 4 + stringCount * 4);
            MappedIndexedList.encode(styles, StyleSpan.CODEC, mDest, e);
            // the style data ends with a whole span of 0xFFFFFFFF: two words after the last span
            // list's own end marker
            mDest.putInt(-1);
            mDest.putInt(-1);
        } else {
            // Without styles, the styles offset is 0 and writing resumes after the string data.
            mDest.putInt(0);
            mDest.seek(e);
        }

        exitChunk();
    }

    public void visitUnknownChunk(int type, int ofs, int headerSize, int size, InputBlock source)
            throws IOException {
        // The whole chunk, header included, is copied unchanged. It is not pushed on the stack,
        // but it still counts toward any open container's size.
        source.seek(ofs);
        mDest.putBytes(source.getBytes(size));
    }

    public void visitXmlTreeChunk() throws IOException {
        // The XML tree chunk stays open, so the namespace and element chunks that follow nest
        // inside it.
        enterChunk(3);
        endHeader();
    }
}

/*
 * Walks an InputBlock as a flat run of chunks and reports each one to a ChunkVisitor between
 * visitChunksStart and visitChunksEnd. Each chunk starts with a 16-bit type, a 16-bit header size
 * and a 32-bit total size. Container chunks such as the resource table, XML tree and package
 * consume only their header, so the chunks nested in them are met by the same loop as later
 * chunks. Lists of strings, styles, entries and masks are handed over as list objects built on the
 * source and offsets. A package chunk records where its type and key string pools start, so pools
 * found later at those offsets are reported with priority 1 or 2; the decoder therefore carries
 * state across the stream.
 */
package com.velnenor.jasset.arsc;

import com.velnenor.jasset.io.InputBlock;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Decoder for the Android resource format, the arsc format. This class produces
 * events based on the input data, thus allowing you to produce whatever data
 * structure you need on top of the resource data in a streaming fashion.
 */
public class ArscDecoder implements Constants {
    private final InputBlock mSource;
    /**
     * These are absolute offsets taken from the last package chunk. The initial -1 never equals a
     * chunk start, so pools met before any package get priority 0.
     */
    private int mTypeStringsOfs;
    private int mKeyStringsOfs;

    public ArscDecoder(InputBlock source) {
        mTypeStringsOfs = -1;
        mKeyStringsOfs = -1;
        mSource = source;
    }

    public void accept(ChunkVisitor visitor) throws IOException {
        if (visitor == null) {
            throw new NullPointerException();
        }
        // Starting prev at -1 lets the first pass run. The loop ends once a chunk leaves the
        // position where it began; for example, a type-0 chunk with size 0 seeks back to prev and
        // ends the walk.
        int prev = -1;
        final int end = mSource.getSize();
        visitor.visitChunksStart();
        while ((prev < mSource.getPos()) && (mSource.getPos() < end)) {
            prev = mSource.getPos();
            int type = mSource.getShort();
            int headerSize = mSource.getShort();
            int size = mSource.getInt();
            boolean autoAdvance = true;

            // Chunks of nonzero type must have a header of at least 8 bytes and lie wholly inside
            // the source. For example, with end 100, a chunk at 90 with size 16 fails because 16 >
            // 10.
            if (type != 0 && (headerSize < 8 || size < headerSize || size > end - prev)) {
                throw new IOException("Invalid chunk at offset " + prev);
            }

            switch (type) {
                case 0:
                    // Null chunk, skipped
                    break;
                // The package count is read, then the position moves to the header end so the
                // packages inside are decoded as following chunks.
                case 2:
                    visitor.visitResourceTableChunk(mSource.getInt());
                    mSource.seek(prev + headerSize);
                    autoAdvance = false;
                    break;
                case 1: {
                    int count = mSource.getInt();
                    int styleCount = mSource.getInt();
                    boolean sorted, utf8;
                    int flags = mSource.getInt();
                    sorted = (flags & 1) == 1;
                    utf8 = (flags & 0x100) == 0x100;
                    // Both offsets are relative to the start of this chunk.
                    int strOfs = mSource.getInt();
                    int styleOfs = mSource.getInt();

                    // The string index array starts right after the header, and string data starts
                    // strOfs bytes from the chunk start.
                    MappedIndexedList<String> strings =
                            new MappedIndexedList<String>(count, prev + headerSize, strOfs + prev, mSource, utf8 ? Utf8String.CODEC
                                    : Utf16String.CODEC);

                    // 1 = type strings, 2 = key strings, 0 = any other pool
                    int priority = 0;
                    if (prev == mTypeStringsOfs) {
                        priority = 1;
                    } else if (prev == mKeyStringsOfs) {
                        priority = 2;
                    }

                    // The style index array follows the string index array, which takes 4 bytes
                    // per string.
                    MappedIndexedList<StyleSpan[]> styles = styleCount <= 0 ? null :
                            new MappedIndexedList<StyleSpan[]>(styleCount, prev + headerSize + count * 4, prev + styleOfs, mSource, StyleSpan.CODEC);

                    visitor.visitStringPoolChunk(priority, sorted, utf8, strings, styles);
                    break;
                }
                case 3: {
                    visitor.visitXmlTreeChunk();
                    // Only the header is consumed, so the element and namespace chunks inside
                    // follow in the same loop.
                    mSource.seek(prev + headerSize);
                    autoAdvance = false;
                    break;
                }
                case 256: {
                    final int lineNumber = mSource.getInt();
                    // Any header bytes beyond the one read are skipped before the body's two
                    // indices are read.
                    mSource.seek(prev + headerSize);
                    visitor.visitStartNamespaceChunk(lineNumber, mSource.getInt(), mSource.getInt());
                    break;
                }
                case 257: {
                    final int lineNumber = mSource.getInt();
                    mSource.seek(prev + headerSize);
                    visitor.visitEndNamespaceChunk(lineNumber, mSource.getInt(), mSource.getInt());
                    break;
                }

                case 258: {
                    final int lineNumber = mSource.getInt();
                    final int comment = mSource.getInt();
                    mSource.seek(prev + headerSize);
                    final int nsIndex = mSource.getInt();
                    final int nameIndex = mSource.getInt();
                    final int attrStart = mSource.getShort();
                    final int attrSize = mSource.getShort();
                    final int attrCount = mSource.getShort();
                    // These three indices are stored one-based, so a stored 0 becomes -1 here to
                    // mean none. The encoder adds the 1 back.
                    final int idIndex = mSource.getShort() - 1;
                    final int classIndex = mSource.getShort() - 1;
                    final int styleIndex = mSource.getShort() - 1;
                    // attrStart counts from the end of the header, not from the chunk start.
                    final int attrOffset = prev + headerSize + attrStart;
                    // The product is taken in long so a large count times size cannot wrap. For
                    // example, start 20, size 20 and count 3 need 80 bytes, which must fit in size
                    // - headerSize.
                    if (attrCount < 0 || attrStart < 0 || attrSize < 0
                            || (long) attrStart + (long) attrCount * attrSize > size - headerSize) {
                        throw new IOException("Invalid attribute block at offset " + prev);
                    }
                    Attribute[] attrs = new Attribute[attrCount];
                    for (int i = 0; i < attrCount; ++ i) {
                        // Seeking per attribute skips any bytes in an attribute record beyond the
                        // three indices and the value read here.
                        mSource.seek(i * attrSize + attrOffset);
                        int attrNsIndex = mSource.getInt();
                        int attrNameIndex = mSource.getInt();
                        int rawValueIndex = mSource.getInt();
                        ResourceValue rv = ResourceValue.CODEC.decode(mSource);
                        // The constructor takes the name first and the namespace second, which is
                        // the reverse of the read order.
                        attrs[i] = new Attribute(attrNameIndex, attrNsIndex, rawValueIndex, rv);
                    }
                    visitor.visitStartElementChunk(lineNumber, comment, nsIndex, nameIndex, attrs, styleIndex, classIndex, idIndex);
                    break;
                }
                case 259: {
                    int lineNumber = mSource.getInt();
                    mSource.seek(prev + headerSize);
                    visitor.visitEndElementChunk(lineNumber, mSource.getInt(), mSource.getInt());
                    break;
                }
                case 260: {
                    int lineNumber = mSource.getInt();
                    mSource.seek(prev + headerSize);
                    visitor.visitCdataChunk(lineNumber, mSource.getInt());
                    break;
                }
                case 384: {
                    // The body is a run of 32-bit values; for example, size 40 with an 8-byte
                    // header gives 8 entries.
                    int count = (size - headerSize) / 4;
                    visitor.visitResourceMapChunk(new MappedList<Integer>(mSource, Int32.CODEC, prev + headerSize, count));
                    break;
                }
                case 512: {
                    try {
                        int id = mSource.getInt();
                        byte[] utf16 = mSource.getBytes(256);
                        int len = 0;
                        // The name field is 256 bytes of UTF-16LE ended by a two-byte zero. For
                        // example, "ab" stored as a,0,b,0,0,0 stops at len 4.
                        while ((len < 256) && ((utf16[len] | utf16[len + 1]) != 0)) {
                            len += 2;
                        }
                        String name = new String(utf16, 0, len, "UTF-16LE");
                        // Pool offsets are relative to the package start and become absolute here.
                        // The two skipped ints are the counts stored after each offset.
                        mTypeStringsOfs = mSource.getInt() + prev;
                        mSource.getInt();
                        mKeyStringsOfs = mSource.getInt() + prev;
                        mSource.getInt();
                        visitor.visitResourcePackageChunk(id, name);
                        // Seeking to the header end rather than past the whole chunk lets the
                        // pools, specs and types inside the package be decoded next.
                        mSource.seek(prev + headerSize);
                        autoAdvance = false;
                        break;
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                }
                case 513: {
                    // The byte and short after the type id are skipped unused.
                    int typeId = mSource.getByte();
                    mSource.getByte();
                    mSource.getShort();
                    int count = mSource.getInt();
                    // entriesStart is relative to the chunk start. The entry index array begins at
                    // the header end.
                    int entriesStart = mSource.getInt();
                    Config config = Config.CODEC.decode(mSource);
                    mSource.seek(prev + headerSize);
                    visitor.visitResourceTypeChunk(typeId, new MappedIndexedList<ResourceEntry>(count, prev + headerSize, entriesStart + prev, mSource, ResourceEntry.CODEC), config);
                    break;
                }
                case 514: {
                    int typeId = mSource.getByte();
                    mSource.getByte();
                    mSource.getShort();
                    int count = mSource.getInt();
                    mSource.seek(prev + headerSize);
                    // One ConfigMask follows the header for each of count entries.
                    visitor.visitResourceTypeSpecChunk(typeId, new MappedList<ConfigMask>(mSource, ConfigMask.CODEC, prev + headerSize, count));
                    break;
                }
                default: {
                    // The source is positioned just past the 8 common header bytes. Whatever the
                    // visitor reads, the auto-advance below still moves to the chunk end.
                    visitor.visitUnknownChunk(type, prev, headerSize, size, mSource);
                }
            }
            // Leaf chunks jump to their end even if only part of their body was read; containers
            // already set the position to their header end.
            if (autoAdvance) {
                mSource.seek(prev + size);
            }
        }
        visitor.visitChunksEnd();
    }
}

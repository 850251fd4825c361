/*
 * Presents a read-only List over an InputBlock holding an index table of four-byte offsets
 * followed by encoded entries. An element is decoded only when get asks for it, and encode writes
 * the same layout.
 */
package com.velnenor.jasset.arsc;

import com.velnenor.jasset.io.InputBlock;
import com.velnenor.jasset.io.OutputBlock;

import java.io.IOException;
import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

class MappedIndexedList<T> extends AbstractList<T> implements RandomAccess {

    private final int mEntriesOffset;
    private final int mIdxOffset;
    private final int mLength;
    private final InputBlock mData;
    private final Codec<T> mCodec;

    public MappedIndexedList(int length, int idxOffset, int entriesOffset, InputBlock data, Codec<T> codec) {
        mLength = length;
        mData = data;
        mIdxOffset = idxOffset;
        mEntriesOffset = entriesOffset;
        mCodec = codec;
    }

    /**
     * The output must sit at an index table with room for one int per entry, and startPos must lie
     * past it. Each slot gets its entry's offset from startPos, or -1 for null. For example, a
     * table at 100, startPos 112 and six-byte entries give offsets 0, 6 and 12, and ending at 130
     * adds two zero bytes.
     */
    static <T> void encode(List<T> entries, Codec<T> codec, OutputBlock out, int startPos) throws IOException {
        final int currentPos = out.getPos();
        out.seek(startPos);
        final int entryCount = entries.size();
        for (int i = 0; i < entryCount; i++) {
            final int writePos = out.getPos();
            out.seek(currentPos + i * 4);
            final T entry = entries.get(i);
            if (entry == null) {
                out.putInt(-1);
                out.seek(writePos);
            } else {
                out.putInt(writePos - startPos);
                out.seek(writePos);
                codec.encode(entry, out);
            }
        }
        final int padding = 4 - out.getPos() % 4;
        if (padding != 4) {
            for (int i = 0; i < padding; i++) {
                out.putByte(0);
            }
        }
    }

    @Override
    public T get(int location) {
        // Each call seeks and decodes again with no caching. A -1 slot or a read failure returns
        // null, and indexes at or past the length throw IndexOutOfBoundsException.
        if (location < mLength) {
            try {
                mData.seek(mIdxOffset + location * 4);
                final int idx = mData.getInt();
                if (idx != -1) {
                    mData.seek(idx + mEntriesOffset);
                    return mCodec.decode(mData);
                }
            } catch (IOException ignored) {
            }
        } else {
            throw new IndexOutOfBoundsException("idx: " + location + " (" + mLength + ")");
        }
        return null;
    }

    @Override
    public int size() {
        return mLength;
    }
}

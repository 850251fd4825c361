/*
 * Read-only List whose element i is decoded from offset + i * 4 of an InputBlock, so it fits
 * codecs that read exactly one int, such as Int32.CODEC and ConfigMask.CODEC.
 */
package com.velnenor.jasset.arsc;

import com.velnenor.jasset.io.InputBlock;
import com.velnenor.jasset.io.OutputBlock;

import java.io.IOException;
import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

class MappedList<T> extends AbstractList<T> implements RandomAccess {

    private final int mOffset;
    private final int mLength;
    private final InputBlock mData;
    private final Codec<T> mCodec;

    public MappedList(InputBlock data, Codec<T> codec, int offset, int length) {
        mLength = length;
        mData = data;
        mOffset = offset;
        mCodec = codec;
    }

    /**
     * Writes entries back to back with no index or padding, which matches the layout get reads
     * only when each encoding is four bytes.
     */
    static <T> void encode(List<T> entries, Codec<T> codec, OutputBlock out) throws IOException {
        for (T value : entries) {
            codec.encode(value, out);
        }
    }

    @Override
    public T get(int location) {
        // A read failure yields null instead of an exception, and each call moves the shared
        // block's position.
        try {
            mData.seek(mOffset + location * 4);
            return mCodec.decode(mData);
        } catch (IOException ignored) {
        }
        return null;
    }

    @Override
    public int size() {
        return mLength;
    }
}

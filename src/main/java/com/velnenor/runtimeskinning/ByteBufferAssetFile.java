/*
 * Serves AssetFile reads from a read-only memory-mapped region of a RandomAccessFile. The buffer's
 * own position is the cursor, so each read advances it and seekPosition moves it. Buffer underflow
 * and bad positions are rethrown as IOException.
 */
package com.velnenor.runtimeskinning;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Implementation of AssetFile using FileChannel.map to create a byte buffer.
 */
class ByteBufferAssetFile implements AssetFile {
    private final Closeable mCloseable;
    private final ByteBuffer mBuffer;

    /**
     * Maps fileLength bytes starting at offset, so position 0 here is the file's byte at offset.
     */
    ByteBufferAssetFile(RandomAccessFile file, long offset, long fileLength) throws IOException {
        this(file.getChannel().map(FileChannel.MapMode.READ_ONLY,
                offset, fileLength), file);
    }

    ByteBufferAssetFile(ByteBuffer buffer, Closeable closeable) {
        // The byte order is set once, so readShort and readInt decode little-endian: bytes 0x01
        // then 0x00 read as 1.
        mBuffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
        mCloseable = closeable;
    }

    @Override
    public void close() throws IOException {
        mCloseable.close();
    }

    @Override
    public long getPosition() throws IOException {
        return mBuffer.position();
    }

    @Override
    public long getLength() throws IOException {
        return mBuffer.limit();
    }

    @Override
    public void seekPosition(long pos) throws IOException {
        // Buffer positions are ints, so larger values are rejected instead of being truncated by
        // the cast.
        if(pos > Integer.MAX_VALUE) {
            throw new IOException("Position too large");
        }
        try {
            ((Buffer) mBuffer).position((int) pos);
        } catch (IllegalArgumentException e) {
            // A negative position or one past the limit raises IllegalArgumentException.
            throw new IOException(e);
        }
    }

    @Override
    public int readByte() throws IOException {
        try {
            // The byte is signed and widened to int, so 0xFF comes back as -1, not 255.
            return mBuffer.get();
        } catch (BufferUnderflowException e) {
            throw new IOException(e);
        }
    }

    @Override
    public int readShort() throws IOException {
        try {
            return mBuffer.getShort();
        } catch (BufferUnderflowException e) {
            throw new IOException(e);
        }
    }

    @Override
    public int readInt() throws IOException {
        try {
            return mBuffer.getInt();
        } catch (BufferUnderflowException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void readFully(byte[] buf, int offset, int len) throws IOException {
        try {
            mBuffer.get(buf, offset, len);
        } catch (BufferUnderflowException e) {
            throw new IOException(e);
        }
    }
}

package com.velnenor.runtimeskinning.verification.res.stream;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * An asset stream used to access the underlying raw data
 */
public interface SkinAsset extends Closeable {

    /**
     * An entry of the asset
     */
    public interface Entry extends Closeable {

        /**
         * Reads a single byte.
         *
         * @return the single byte
         * @throws IOException if the byte could not be read
         */
        int readByte() throws IOException;

        /**
         * Reads a 2 byte short.
         *
         * @return the short
         * @throws IOException if the short could not be read
         */
        int readShort() throws IOException;

        /**
         * Reads a 4 byte signed integer
         *
         * @return the signed integer
         * @throws IOException if the integer could not be read
         */
        int readInt() throws IOException;

        /**
         * Reads {@code size} bytes.
         *
         * @param out the output buffer
         * @param offset the offset to start at in {@code out}
         * @param size the number of bytes to read
         * @throws IOException if the bytes could not be read
         */
        void readFully(byte[] out, int offset, int size) throws IOException;

        /**
         * Gets the current position in the stream.
         *
         * @return the position
         * @throws IOException if the position could not be retrieved
         */
        long getPosition() throws IOException;

        /**
         * Seek to the specified position.
         *
         * @param position the position to set
         * @throws IOException if the position could not be set
         */
        void seekPosition(long position) throws IOException;

        /**
         * Gets the size of the entry in bytes.
         *
         * @return the stream length
         * @throws IOException if the entry stream could not be accessed
         */
        long getLength() throws IOException;

        /**
         * Gets the name of the current entry.
         *
         * @return the entry name
         * @throws IOException if the entry stream could not be accessed
         */
        String getName() throws IOException;
    }

    /**
     * Gets the stream.
     *
     * @return the raw stream
     * @throws IOException if the stream could not be accessed
     */
    InputStream getStream() throws IOException;

    /**
     * Get an entry in the current stream.
     * @param entry the entry to fetch
     * @return the corresponding {@link Entry} object for the entry.
     * @throws IOException if the stream could not be accessed
     */
    Entry getEntry(String entry) throws IOException;

}

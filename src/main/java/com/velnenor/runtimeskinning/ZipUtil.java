/*
 * Locates a stored, uncompressed entry inside a zip archive that may begin at any offset within a
 * RandomAccessFile, and reports where its bytes lie so they can be read in place. The
 * end-of-central-directory record is found by scanning backwards from the end, and its fields give
 * the entry count and the start of the central directory. Each central directory record is then
 * read in sequence through a buffered stream over the file. For the matching name, the local
 * header is read directly to find where the data begins. Every position inside the archive is
 * relative to the given offset, which is added before each seek.
 */
package com.velnenor.runtimeskinning;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

/**
 * It extracts an uncompressed zip entry (file) from a zip file without creating a copy.
 */
class ZipUtil {

    private static final int ENTRY_MAGIC = 0x02014b50;

    private static final int END_HDR_MAGIC = 0x06054b50;

    /**
     * Fixed size of the end record without its trailing comment, so the latest position at which
     * the record can start is zipSize - 22.
     */
    private static final int END_HDR = 22;

    /**
     * Fixed part of a central directory record; the variable-length name, extra field and comment
     * follow it.
     */
    private static final int ENTRY_HDR_SIZE = 46;

    /**
     * Result of a lookup: offset is absolute within the file, already including the archive's
     * start offset, and length is the uncompressed size, which equals the stored size because only
     * uncompressed entries are returned.
     */
    static class StoredZipEntry {

        public final String entryName;

        public final long offset;

        public final long length;

        private StoredZipEntry(String entryName, long offset, long length) {
            this.entryName = entryName;
            this.offset = offset;
            this.length = length;
        }
    }

    static StoredZipEntry getStoredEntry(RandomAccessFile zf, long offset, long zipSize,
            String entry) throws IOException {
        return findUncompressedZipEntry(zf, offset, zipSize, entry);
    }

    /**
     * Iterate over the central directory and return the position where the entry is stored
     * in the zip file.
     */
    private static StoredZipEntry findUncompressedZipEntry(RandomAccessFile zipFile, long offset,
            long zipSize, String entryName) throws IOException {

        final long positionFirstMatch = zipSize - END_HDR;
        if (positionFirstMatch <= 0) {
            throw new FileNotFoundException(entryName);
        }

        long i = positionFirstMatch;
        // We limit the search for end magic number to 64kb because cannot be further away.
        // ENDHDR gets appended to the zip after these bytes of comment.
        final long positionLastMatch = Math.max(0, positionFirstMatch - 65536);

        boolean footerIdentified = false;
        // Scans backwards one byte at a time, reading four bytes at each position as a
        // little-endian int; on a match the file pointer sits just after the magic, which the
        // readFully below relies on.
        while (!footerIdentified && (i > positionLastMatch)) {
            zipFile.seek(offset + i);
            int magic = Integer.reverseBytes(zipFile.readInt());
            if (magic == END_HDR_MAGIC) {
                footerIdentified = true;
                break;
            }
            i--;
        }

        if (!footerIdentified) {
            throw new IOException("Not a zip file");
        }

        // Holds the remaining 18 bytes of the end record that follow the magic.
        byte[] endHeader = new byte[END_HDR - 4];
        ByteBuffer endHeaderParser = ByteBuffer.wrap(endHeader).order(ByteOrder.LITTLE_ENDIAN);
        zipFile.readFully(endHeader);

        // Both disk-number fields must be zero, which means the archive is a single volume.
        if (endHeaderParser.getShort() != 0 || endHeaderParser.getShort() != 0) {
            throw new IOException("Spanned archives not supported");
        }

        final int totalNumberOfEntries = endHeaderParser.getShort();
        final int totalNumberOfEntriesInDisk = endHeaderParser.getShort();
        if (totalNumberOfEntries != totalNumberOfEntriesInDisk) {
            throw new IOException("Spanned archives not supported");
        }

        // Skips the central directory size; only its start offset is needed.
        skip(endHeaderParser, 4);

        // Offset of the central directory relative to the start of the file.
        int positionFirstEntry = endHeaderParser.getInt();
        long positionEntryHeader = offset + positionFirstEntry;

        // Central directory entry has the following format:
        //
        //      - magic - 4 bytes
        //      - data - 24 bytes
        //      - filename size - 2 bytes
        //      - extras size - 2 bytes
        //      - comment size - 2 bytes
        //      - data - 8 bytes
        //      - local header position - 4 bytes
        final RandomAccessInputStream rais =
                new RandomAccessInputStream(zipFile, positionEntryHeader);
        // Each read seeks the file itself, so the seek for a local header further down does not
        // disturb this stream's position.
        final BufferedInputStream buffer = new BufferedInputStream(rais, 4096);

        byte[] entryHeader = new byte[ENTRY_HDR_SIZE];

        ByteBuffer entryHeaderParser =
                ByteBuffer.wrap(entryHeader).order(ByteOrder.LITTLE_ENDIAN);

        StoredZipEntry zipEntry = null;
        // Holds the names seen so far; a repeated name in the central directory aborts the lookup
        // rather than picking one of the copies.
        Set<String> entryNames = new HashSet<String>();

        for (int index = 0; index < totalNumberOfEntries; index++) {
            readFully(buffer, entryHeader);

            // clear() resets the position to zero, so the same 46-byte array is parsed afresh for
            // every record.
            entryHeaderParser.clear();
            int entryMagic = entryHeaderParser.getInt();
            if (entryMagic != ENTRY_MAGIC) {
                throw new IOException("Entry not found, got 0x" + Integer.toHexString(entryMagic));
            }

            // Offset 10 holds the compression method; zero means stored.
            entryHeaderParser.position(10);

            final int compression = entryHeaderParser.getShort();

            // Moves from offset 12 to 24, the uncompressed size, which is followed by the name,
            // extra and comment lengths at 28, 30 and 32.
            skip(entryHeaderParser, 12);
            // last-modified, checksum and compressed size skipped
            final long uncompressedSize = entryHeaderParser.getInt();
            final int filenameSize = entryHeaderParser.getShort();
            final int extrasSize = entryHeaderParser.getShort();
            final int commentSize = entryHeaderParser.getShort();

            // local header position.
            entryHeaderParser.position(42);

            // Position of the local header, relative to the archive start.
            final long entryOffset = (long) entryHeaderParser.getInt();

            byte[] filenameBuffer = new byte[filenameSize];
            readFully(buffer, filenameBuffer);
            String name = new String(filenameBuffer, 0, filenameBuffer.length,
                    Charset.forName("UTF-8"));

            if (!entryNames.add(name)) {
                throw new IOException("Duplicated " + entryName + " entry");
            }

            // The loop does not stop on a match, so every later record is still read and checked
            // for a duplicate name and a bad magic.
            if (entryName.equals(name)) {
                if (compression != 0) {
                    throw new IOException(entryName + " is compressed");
                }
                // Read the name and extra sizes from the local header.
                zipFile.seek(offset + entryOffset + 26);
                // The name and extra lengths sit at offsets 26 and 28 of the local header and can
                // differ from the central directory's, so the data start is computed from these;
                // readShort is big-endian, hence the byte reversal.
                int localNameSize = Short.reverseBytes(zipFile.readShort());
                int localExtraSize = Short.reverseBytes(zipFile.readShort());
                // The local header is 30 fixed bytes plus the name and extra field; for example,
                // entryOffset 100 with name 12 and extra 4 gives data at 146, and the archive
                // offset is added on top.
                long entryDataOffset = entryOffset + 30 + localNameSize + localExtraSize;
                zipEntry = new StoredZipEntry(entryName, offset + entryDataOffset,
                        uncompressedSize);
            }

            // Consumes the rest of this record so the buffer stands at the next record's magic.
            skipFully(buffer, commentSize);
            skipFully(buffer, extrasSize);
        }

        if (zipEntry != null) {
            return zipEntry;
        }

        throw new FileNotFoundException(entryName);
    }

    private static void skip(Buffer buffer, int bytes) {
        buffer.position(buffer.position() + bytes);
    }

    /**
     * A skip that makes no progress, such as at end of file, raises EOFException instead of
     * looping forever.
     */
    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                throw new EOFException("Could not skip bytes");
            }
            count -= skipped;
        }
    }

    /**
     * An input stream for RandomAccessFile
     */
    private static class RandomAccessInputStream extends InputStream {

        private final byte[] mBuffer;

        private final RandomAccessFile mFile;

        private final long mLength;

        private long mOffset;

        RandomAccessInputStream(RandomAccessFile file, long offset) throws IOException {
            mFile = file;
            mOffset = offset;
            mLength = file.length();

            // buffer used by single-byte read().
            mBuffer = new byte[1];
        }

        @Override
        public int read() throws IOException {
            // Returns the byte as 0..255 so it cannot be confused with the -1 end marker.
            int result = read(mBuffer);
            return (result != -1) ? (mBuffer[0] & 0x00FF) : -1;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Seeks every time because the RandomAccessFile's pointer is shared with direct seeks
            // elsewhere in this class.
            mFile.seek(mOffset);

            // Never read past the end of the file.
            if (length > (mLength - mOffset)) {
                // Clamped to what is left, so at end of file the length becomes 0 and the read
                // yields -1.
                length = (int) (mLength - mOffset);
            }

            int result = mFile.read(buffer, offset, length);
            if (result > 0) {
                mOffset += result;
            } else {
                result = -1;
            }
            return result;
        }

        @Override
        public long skip(long byteCount) throws IOException {
            // Never skip past the end of the file.
            if (byteCount > mLength - mOffset) {
                byteCount = mLength - mOffset;
            }
            // Only moves the logical position; nothing is read until the next read seeks there. At
            // end of file it returns 0, which skipFully treats as a failure.
            mOffset += byteCount;
            return byteCount;
        }
    }

    /**
     * Keeps reading until the array is full, because a single read may return fewer bytes;
     * reaching end of stream first raises EOFException.
     */
    private static void readFully(InputStream zipFile, byte[] buffer) throws IOException {
        int count = buffer.length;
        int offset = 0;

        while (count > 0) {
            int read = zipFile.read(buffer, offset, count);

            if (read == -1) {
                throw new EOFException("Could not fill buffer");
            }

            count -= read;
            offset += read;
        }
    }
}

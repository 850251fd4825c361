/*
 * Finds a stored (uncompressed) entry in a zip archive and maps that entry's bytes read-only, so
 * reads start at the entry's first data byte. It scans backward for the end-of-central-directory
 * record to locate the central directory. It then walks the directory entries in a buffered
 * stream, checking each header and rejecting duplicate names. For the matching entry it reads the
 * local header to find where the data begins. The archive stays open until close.
 */
package com.velnenor.jasset.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

/** InputBlock backed by a mapped, uncompressed entry of a zip file. */
public class MappedZipFileInputInputBlock extends ByteBufferInputBlock implements Closeable {

  /**
   * Fixed size of the end-of-central-directory record, including its 4-byte signature.
   */
  private static final int END_HDR = 22; // end of table header size
  private static final int END_HDR_MAGIC = 0x06054b50; // end of table signature

  /**
   * Fixed part of a central directory entry; the name, extra field and comment follow it.
   */
  private static final int ENTRY_HDR_SIZE = 46; // central directory entry header
  private static final int ENTRY_MAGIC = 0x02014b50; // central directory entry signature

  private final RandomAccessFile mZipFile;

  public MappedZipFileInputInputBlock(File zipFile, String unpackedFileName)
      throws FileNotFoundException, IOException {
    if (zipFile == null || unpackedFileName == null) {
      // Thrown before any file is opened, so there is nothing to close.
      throw new IOException();
    }
    mZipFile = new RandomAccessFile(zipFile, "r");
    try {
      init(mapZipEntry(mZipFile, unpackedFileName));
    } catch (IOException | RuntimeException e) {
      mZipFile.close();
      throw e;
    }
  }

  /**
   * Computes the offset of a specified entry in a given zip file
   * and returns it.
   *
   * @param zipFile An open zip file.
   * @param entryName The file name of the entry. The entry must be unpacked.
   * @return The offset and unpacked size of the entry.
   */
  private long[] findUncompressedZipEntry(RandomAccessFile zipFile, String entryName)
      throws IOException {

    // The last possible start of the end record. If the file is 22 bytes or shorter, pos is not
    // positive and FileNotFoundException is thrown.
    long pos = zipFile.length() - END_HDR;
    if (pos > 0) {
      // A trailing comment can be up to 65535 bytes long, so the search looks back at most 65536
      // bytes. Example: for a 100-byte file it checks offsets 78 down to 1.
      long begin = Math.max(0, pos - 65536);
      boolean found = false;
      for (; pos > begin; --pos) {
        zipFile.seek(pos);
        if (Integer.reverseBytes(zipFile.readInt()) == END_HDR_MAGIC) {
          found = true;
          break;
        }
      }
      if (!found) {
        throw new IOException("Not a zip file");
      }

      // readInt has already moved the pointer past the signature, so the 18 bytes read here are
      // the rest of the record.
      byte[] content = new byte[END_HDR - 4];
      ByteBuffer endOfTable = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
      zipFile.readFully(content);

      short disknum = endOfTable.getShort();
      short startdisk = endOfTable.getShort();
      short nentries = endOfTable.getShort();
      short totalnentries = endOfTable.getShort();

      if (disknum != 0 || startdisk != 0) {
        throw new IOException("Spanned archives not supported");
      }

      if (nentries != totalnentries) {
        throw new IOException("Spanned archives not supported");
      }

      skip(endOfTable, 4); // central directory size
      // Offset of the first central directory entry, read as a signed int and widened to long.
      long cenoff = endOfTable.getInt();

      content = new byte[ENTRY_HDR_SIZE];
      ByteBuffer entry = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);

      // This stream keeps its own offset and seeks before every read. The seek on the same file at
      // the local header therefore does not disturb the directory walk.
      RandomAccessInputStream input = new RandomAccessInputStream(mZipFile, cenoff);
      BufferedInputStream bis = new BufferedInputStream(input, 0x1000);

      Set<String> entryNames = new HashSet<String>();
      long[] uncompressedZipEntry = null;
      for (int i = 0; i < nentries; ++i) {
        readFully(bis, content);
        ((Buffer) entry).clear();
        int sig = entry.getInt();
        if (sig != ENTRY_MAGIC) {
          throw new IOException("Entry not found, got 0x" + Integer.toHexString(sig));
        }

        ((Buffer) entry).position(10);
        short method = entry.getShort();
        skip(entry, 12);
        long size = entry.getInt();
        short nlen = entry.getShort();
        short elen = entry.getShort();
        short clen = entry.getShort();
        ((Buffer) entry).position(42);
        long localOffset = entry.getInt();

        byte[] a = new byte[nlen];
        readFully(bis, a);
        String thisEntryName = new String(a, 0, a.length, Charset.forName("UTF-8"));
        // Every name is recorded, including names other than the one searched for, so any repeated
        // name fails the whole lookup.
        if (!entryNames.add(thisEntryName)) {
          throw new IOException("Duplicated " + entryName + " entry");
        }

        // The loop keeps going after a match, so entries after it are still checked for
        // duplicates.
        if (entryName.equals(thisEntryName)) {
          // Only method 0 (stored) is accepted, because the mapped bytes are returned as they are
          // in the file.
          if (method != 0) {
            throw new IOException(entryName + " is compressed");
          }
          // Offset 26 of the local header holds the name and extra-field lengths, which may differ
          // from the directory's. The data starts after the 30-byte header and both fields.
          zipFile.seek(localOffset + 26);

          uncompressedZipEntry = new long[] {
              localOffset + 30
              + Short.reverseBytes(zipFile.readShort()) // nlen
              + Short.reverseBytes(zipFile.readShort()) // elen
              , size
          };
        }

        // BufferedInputStream may skip fewer bytes than requested
        long toSkip = (long) clen + elen;
        // Stops when skip makes no progress, so the loop can't spin at the end of the file.
        while (toSkip > 0) {
          long skipped = bis.skip(toSkip);
          if (skipped <= 0) {
            break;
          }
          toSkip -= skipped;
        }
      }
      if (uncompressedZipEntry != null) {
        return uncompressedZipEntry;
      }
    }
    // Reached when the file is too short or no directory entry has the requested name.
    throw new FileNotFoundException(entryName);
  }

  /**
   * @return A mapped buffer for entry in the provided open file.
   * @throws IOException
   */
  private ByteBuffer mapZipEntry(RandomAccessFile zipFile, String unpackedFileName)
      throws IOException {
    long[] pos_size = findUncompressedZipEntry(zipFile, unpackedFileName);
    // Because the entry is stored uncompressed, its uncompressed size equals the number of bytes
    // to map.
    return zipFile.getChannel().map(FileChannel.MapMode.READ_ONLY, pos_size[0], pos_size[1]);
  }

  private static void readFully(InputStream in, byte[] a) throws IOException {
    int remaining = a.length;
    int pos = 0;
    while (remaining > 0) {
      int n = in.read(a, pos, remaining);
      if (n == -1) {
        throw new EOFException("Could not fill buffer");
      }
      pos += n;
      remaining -= n;
    }
  }

  private static void skip(Buffer b, int size) {
    b.position(b.position() + size);
  }

  @Override
  public void close() throws IOException {
    mZipFile.close();
  }

  /**
   * A forward-only InputStream over the file, starting at a given offset and tracking its own
   * position, independent of the file pointer.
   */
  static class RandomAccessInputStream extends InputStream {

    private final RandomAccessFile mFile;
    private long mOffset;
    private final long mLength;
    private final byte[] mBuffer;

    RandomAccessInputStream(RandomAccessFile file, long offset) throws IOException {
      mFile = file;
      mOffset = offset;
      mLength = file.length();
      mBuffer = new byte[1];
    }

    @Override
    public int read() throws IOException {
      // read(byte[]) goes through the three-argument read with a length of 1, and the result is
      // masked to 0..255.
      return read(mBuffer) != -1 ? mBuffer[0] & 0xff : -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int byteCount) throws IOException {
      mFile.seek(mOffset);
      // The count is clamped to the bytes left. At the end the count is 0, the file read returns
      // 0, and this is turned into -1 to signal end of stream.
      int count = byteCount > mLength - mOffset ? (int) (mLength - mOffset) : byteCount;
      int ret = mFile.read(buffer, offset, count);
      if (ret > 0) {
        mOffset += ret;
      } else {
        ret = -1;
      }
      return ret;
    }

    @Override
    public long skip(long n) throws IOException {

      // Only moves the offset, clamped to the end of the file; no I/O is done.
      long skip = n > mLength - mOffset ? mLength - mOffset : n;
      mOffset += skip;

      return skip;
    }
  }
}

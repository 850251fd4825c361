/*
 * Reads and writes a file in place through a RandomAccessFile opened in read-write mode, so a
 * missing file is created. Reads and writes share the file's single pointer, which seek moves.
 * Ints and shorts are byte-swapped to little-endian order. The caller must close the block to
 * release the file.
 */
package com.velnenor.jasset.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** An {@code IoBlock} for reading and writing {@code File}s. */
public class FileIoBlock implements IoBlock, Closeable {

  private final RandomAccessFile mOut;

  public FileIoBlock(File f) throws FileNotFoundException, IOException {
    mOut = new RandomAccessFile(f, "rw");
  }

  @Override
  public void close() throws IOException {
    mOut.close();
  }

  @Override
  public int getByte() throws IOException {
    return mOut.read();
  }

  @Override
  public byte[] getBytes(int count) throws IOException {
    byte[] a = new byte[count];
    int remaining = count;
    // A single read may return fewer bytes than asked for, so the loop continues until the array
    // is full; a count of 0 reads nothing and returns an empty array.
    do {
      int n = mOut.read(a, a.length - remaining, remaining);
      if (n < 0) {
        throw new IOException("Unexpected end of file");
      }
      remaining -= n;
    } while (remaining > 0);
    return a;
  }

  @Override
  public int getInt() throws IOException {
    // RandomAccessFile reads big-endian, so the bytes are swapped to the format's little-endian
    // order, as in the array and buffer blocks; putInt and putShort match it.
    return Integer.reverseBytes(mOut.readInt());
  }

  @Override
  public int getPos() throws IOException {
    // File offsets are longs; casting to int assumes the file stays under 2 GiB.
    return (int) mOut.getFilePointer();
  }

  @Override
  public int getShort() throws IOException {
    // Bytes 34 12 are read as 0x3412 and reversed to 0x1234. The mask undoes sign extension, so
    // bytes FF 80 give 0x80FF (33023), not a negative value.
    return Short.reverseBytes((short) mOut.readUnsignedShort()) & 0xffff;
  }


  @Override
  public int getSize() throws IOException {
    return (int) mOut.length();
  }

  @Override
  public void putByte(int i) throws IOException {
    mOut.write(i);
  }

  @Override
  public void putBytes(byte[] a) throws IOException {
    mOut.write(a);
  }

  @Override
  public void putInt(int i) throws IOException {
    mOut.writeInt(Integer.reverseBytes(i));
  }

  @Override
  public void putShort(int s) throws IOException {
    mOut.writeShort(Short.reverseBytes((short) s));
  }

  @Override
  public void seek(int pos) throws IOException {
    mOut.seek(pos);
  }

}

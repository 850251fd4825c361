/*
 * Serves reads from a fixed byte array, keeping its own cursor; multi-byte values are assembled
 * from single unsigned bytes in little-endian order.
 */
package com.velnenor.jasset.io;

import java.io.EOFException;
import java.io.IOException;

/** InputBlock backed by a byte array. */
public class ByteArrayInputBlock implements InputBlock {

  private int mPos;
  private final byte[] mData;

  public ByteArrayInputBlock(byte[] data) {
    mData = data;
  }

  @Override
  public int getByte() throws IOException {
    if (mPos >= mData.length) {
      throw new EOFException();
    }
    // Masking gives 0..255, so a stored -1 reads as 255.
    return mData[mPos++] & 0xff;
  }

  @Override
  public byte[] getBytes(int count) throws IOException {
    byte[] a = new byte[count];
    // The bounds check runs before any copy, so a short read leaves the position where it was.
    if (mPos + count > mData.length) {
      throw new EOFException();
    }
    System.arraycopy(mData, mPos, a, 0, count);
    mPos += count;
    return a;
  }

  @Override
  public int getInt() throws IOException {
    // Java evaluates the operands left to right, so the first byte becomes the low byte: bytes 78
    // 56 34 12 give 0x12345678.
    return getByte()
        | (getByte() << 8)
        | (getByte() << 16)
        | (getByte() << 24);
  }

  @Override
  public int getPos() {
    return mPos;
  }

  @Override
  public int getShort() throws IOException {
    return getByte() | (getByte() << 8);
  }

  @Override
  public int getSize() {
    return mData.length;
  }

  @Override
  public void seek(int pos) throws IOException {
    if (pos > mData.length) {
      throw new IOException("cannot set position outside buffer");
    }
    mPos = pos;
  }

}

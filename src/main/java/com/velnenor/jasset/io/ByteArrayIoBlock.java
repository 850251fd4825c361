/*
 * Holds a growable byte array that can be written and read through one shared position. Writes
 * grow the array on demand, and mMax records the furthest byte ever written, which is the logical
 * size. Reads, getSize, asArray and asInputStream are all bounded by mMax rather than by the spare
 * capacity. All values are little-endian.
 */
package com.velnenor.jasset.io;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** IoBlock backed by a byte array. */
public class ByteArrayIoBlock implements IoBlock {

  private static final int DEFAULT_INCREMENT = 0x10000;

  private byte[] mData = new byte[0];
  /**
   * Spare bytes added on each growth, so a run of small writes does not reallocate every time.
   */
  private final int mMargin;

  /**
   * Furthest position ever written; the logical size of the data.
   */
  private int mMax;

  private int mPos;

  public ByteArrayIoBlock() {
    this(DEFAULT_INCREMENT);
  }

  public ByteArrayIoBlock(int margin) {
    if (margin <= 0) {
      throw new IllegalArgumentException("margin must be > 0");
    }
    mMargin = margin;
  }

  /**
   * Grows to mPos + size + mMargin and copies the old contents. Example: an empty block with the
   * default margin grows to 4 + 65536 = 65540 on putInt and sets mMax to 4. Bytes skipped by a
   * seek before a write stay zero and count toward the size.
   */
  private void ensure(int size) {
    if (mPos + size > mData.length) {
      byte[] tmp = new byte[mPos + size + mMargin];
      System.arraycopy(mData, 0, tmp, 0, mData.length);
      mData = tmp;
    }
    mMax = Math.max(mMax, mPos + size);
  }

  public byte[] asArray() {
    // Returns a copy trimmed to the logical size, so later writes don't change it.
    byte[] a = new byte[mMax];
    System.arraycopy(mData, 0, a, 0, mMax);
    return a;
  }

  public InputStream asInputStream() {
    // Wraps the current array without copying, limited to the size at the time of the call.
    return new ByteArrayInputStream(mData, 0, mMax);
  }

  @Override
  public int getByte() throws IOException {
    if (mPos >= mMax) {
      throw new EOFException();
    }
    return mData[mPos++] & 0xff;
  }

  @Override
  public byte[] getBytes(int count) throws IOException {
    byte[] a = new byte[count];
    if (mPos + count > mMax) {
      throw new EOFException();
    }
    System.arraycopy(mData, mPos, a, 0, count);
    mPos += count;
    return a;
  }

  @Override
  public int getInt() throws IOException {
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
    return mMax;
  }

  @Override
  public void putByte(int i) {
    ensure(1);
    mData[mPos++] = (byte) (i & 0xff);
  }

  @Override
  public void putBytes(byte[] a) {
    ensure(a.length);
    System.arraycopy(a, 0, mData, mPos, a.length);
    mPos += a.length;
  }

  @Override
  public void putInt(int i) {
    ensure(4);
    // Low byte first, so 0x12345678 is stored as 78 56 34 12.
    mData[mPos++] = (byte) i;
    mData[mPos++] = (byte) (i >>> 8);
    mData[mPos++] = (byte) (i >>> 16);
    mData[mPos++] = (byte) (i >>> 24);
  }

  @Override
  public void putShort(int s) {
    ensure(2);
    mData[mPos++] = (byte) s;
    mData[mPos++] = (byte) (s >>> 8);
  }

  @Override
  public void seek(int pos) throws IOException {
    if (pos > mData.length) {
      throw new IOException("cannot set position outside buffer");
    }
    mPos = pos;
  }

}

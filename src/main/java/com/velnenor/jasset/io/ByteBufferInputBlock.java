/*
 * Adapts a ByteBuffer to InputBlock, set to little-endian order. Underflow and bad positions from
 * the buffer are rethrown as IOException. Subclasses use the package-private constructor and call
 * init once they have a buffer; until then every read fails with NullPointerException.
 */
package com.velnenor.jasset.io;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** InputBlock backed by a ByteBuffer. */
public class ByteBufferInputBlock implements InputBlock {

  private ByteBuffer mSource;

  /** Derived classes may call init to complete initialization. */
  ByteBufferInputBlock() {
  }

  /** Will automatically call init */
  public ByteBufferInputBlock(ByteBuffer source) {
    init(source);
  }

  public ByteBuffer getBuffer() {
    // Returns the same buffer this block reads from, so moving its position also moves this
    // block's position.
    return mSource;
  }

  @Override
  public int getByte() throws IOException {
    try {
      // Masks to 0..255, as the InputBlock contract reads unsigned.
      return mSource.get() & 0xff;
    } catch (BufferUnderflowException e) {
      throw new IOException(e);
    }
  }

  @Override
  public byte[] getBytes(int count) throws IOException {
    try {
      byte[] dst = new byte[count];
      mSource.get(dst);
      return dst;
    } catch (BufferUnderflowException e) {
      throw new IOException(e);
    }
  }

  @Override
  public int getInt() throws IOException {
    try {
      // No mask is applied, so the full signed 32-bit value is returned.
      return mSource.getInt();
    } catch (BufferUnderflowException e) {
      throw new IOException(e);
    }
  }

  @Override
  public int getPos() {
    return mSource.position();
  }

  @Override
  public int getShort() throws IOException {
    try {
      // Masks to 0..65535, as the InputBlock contract reads unsigned.
      return mSource.getShort() & 0xffff;
    } catch (BufferUnderflowException e) {
      throw new IOException(e);
    }
  }

  @Override
  public int getSize() {
    // The limit, not the capacity, is the size.
    return mSource.limit();
  }

  void init(ByteBuffer source) {
    // order() changes the byte order of the caller's buffer itself and returns that same buffer.
    mSource = source.order(ByteOrder.LITTLE_ENDIAN);
  }

  @Override
  public void seek(int pos) throws IOException {
    // Buffer.position throws IllegalArgumentException for a negative position or one past the
    // limit.
    try {
      ((Buffer) mSource).position(pos);
    } catch (IllegalArgumentException e) {
      throw new IOException(e);
    }
  }

}

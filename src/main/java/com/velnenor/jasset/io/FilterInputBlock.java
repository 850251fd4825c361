/*
 * Passes every InputBlock call to a backing block that can be set in the constructor or later
 * through setInputBlock. All position and size state lives in the backing block.
 */
package com.velnenor.jasset.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * An InputBlock that forwards calls to
 * another InputBlock.
 */
public class FilterInputBlock implements InputBlock, Closeable {

  private InputBlock mInputBlock;

  public FilterInputBlock() { }

  public FilterInputBlock(InputBlock in) {
    setInputBlock(in);
  }

  /**
   * Lets the no-argument constructor be used before a subclass supplies a block: every call fails
   * with IOException, not NullPointerException, until then.
   */
  private void ensureBlock() throws IOException {
    if (mInputBlock == null) {
      throw new IOException("No InputBlock");
    }
  }

  /** Closes the backing InputBlock only if it is Closeable. */
  @Override
  public void close() throws IOException {
    if (mInputBlock instanceof Closeable) {
      ((Closeable) mInputBlock).close();
    }
  }

  @Override
  public int getByte() throws IOException {
    ensureBlock();
    return mInputBlock.getByte();
  }

  @Override
  public byte[] getBytes(int count) throws IOException {
    ensureBlock();
    return mInputBlock.getBytes(count);
  }

  @Override
  public int getInt() throws IOException {
    ensureBlock();
    return mInputBlock.getInt();
  }

  @Override
  public int getPos() throws IOException {
    ensureBlock();
    return mInputBlock.getPos();
  }

  @Override
  public int getShort() throws IOException {
    ensureBlock();
    return mInputBlock.getShort();
  }

  @Override
  public int getSize() throws IOException {
    ensureBlock();
    return mInputBlock.getSize();
  }

  @Override
  public void seek(int pos) throws IOException {
    ensureBlock();
    mInputBlock.seek(pos);
  }

  protected void setInputBlock(InputBlock inputBlock) {
    // Replacing the block discards nothing; later calls simply read from the new block at its own
    // position.
    mInputBlock = inputBlock;
  }
}

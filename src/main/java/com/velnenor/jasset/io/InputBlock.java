package com.velnenor.jasset.io;

import java.io.IOException;

/**
 * Each read advances the position by the number of bytes it consumed.
 */
public interface InputBlock extends Block {

  /** Fetches one byte from the block. */
  public int getByte() throws IOException;

  /** Fetches multiple bytes from the block. */
  public byte[] getBytes(int count) throws IOException;

  /** Fetches an int from the block. */
  public int getInt() throws IOException;

  /** Fetches a short from the block. */
  public int getShort() throws IOException;

}

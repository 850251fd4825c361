package com.velnenor.jasset.io;

import java.io.IOException;

/**
 * Random-access cursor over a sized region of bytes; positions are int offsets.
 */
public interface Block {

  /** Returns position in the block. */
  public int getPos() throws IOException;

  /** Returns size of block. */
  public int getSize() throws IOException;

  /** Sets position in the block. */
  public void seek(int pos) throws IOException;

}

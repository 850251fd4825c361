/*
 * Writes unsigned bytes, byte arrays, ints and shorts at the block position.
 */
package com.velnenor.jasset.io;

import java.io.IOException;

public interface OutputBlock extends Block {

  public void putByte(int i) throws IOException;

  public void putBytes(byte[] buffer) throws IOException;

  public void putInt(int i) throws IOException;

  public void putShort(int s) throws IOException;

}

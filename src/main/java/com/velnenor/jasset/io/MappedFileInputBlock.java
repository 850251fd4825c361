/*
 * Maps the whole file read-only and reads it through ByteBufferInputBlock. The file stays open
 * until close is called.
 */
package com.velnenor.jasset.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * This InputBlock is backed by a ByteBuffer
 * returned by FileChannel#map(MapMode, long, long).
 */
public class MappedFileInputBlock extends ByteBufferInputBlock implements Closeable {

  private final RandomAccessFile mIn;

  public MappedFileInputBlock(File f) throws FileNotFoundException, IOException {
    mIn = new RandomAccessFile(f, "r");
    try {
      init(mIn.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, mIn.length()));
    } catch (IOException | RuntimeException e) {
      mIn.close();
      throw e;
    }
  }

  @Override
  public void close() throws IOException {
    mIn.close();
  }

}

/*
 * Declares random-access reads over a file region: callers seek to a byte position, then read
 * bytes, shorts, ints or blocks from there, and close it when done.
 */
package com.velnenor.runtimeskinning;

import java.io.Closeable;
import java.io.IOException;

/**
 * Interface for simple random-access file functions.
 */
public interface AssetFile extends Closeable {

    public long getPosition() throws IOException;
    public long getLength() throws IOException;
    public void seekPosition(long pos) throws IOException;
    public int readByte() throws IOException;
    public int readShort() throws IOException;
    public int readInt() throws IOException;
    public void readFully(byte[] buf, int offset, int len) throws IOException;

}

/*
 * Wraps a Block so that position, size and seek calls go to the Android debug log under a fixed
 * tag and are forwarded to the wrapped block. Subclasses add the read or write calls and reuse
 * log().
 */
package com.velnenor.jasset.log;

import android.util.Log;

import com.velnenor.jasset.io.Block;

import java.io.Closeable;
import java.io.IOException;

/**
 * Abstract utility class for logging access to blocks.
 */
public abstract class LoggedBlock<T extends Block> implements Block, Closeable {
    private final String mTag;
    final T mBlock;

    protected LoggedBlock(String tag, T block) {
        mTag = tag;
        mBlock = block;
    }

    @Override
    public void close() throws IOException {
        // Closing is forwarded only when the wrapped block is itself Closeable; otherwise close
        // does nothing.
        if (mBlock instanceof Closeable) {
            ((Closeable) mBlock).close();
        }
    }

    @Override
    public int getPos() throws IOException {
        int n = mBlock.getPos();
        // The result is logged only after the wrapped call returns, so a call that throws leaves
        // no log line.
        log("GETPOS " + n);
        return n;
    }

    @Override
    public int getSize() throws IOException {
        int n = mBlock.getSize();
        log("GETSIZE " + n);
        return n;
    }

    protected void log(String s) {
        Log.d(mTag, s);
    }

    @Override
    public void seek(int pos) throws IOException {
        log("SEEK " + pos);
        mBlock.seek(pos);
    }
}

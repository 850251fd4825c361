/*
 * Decorates an InputBlock so each read is forwarded first and then logged with its result, so a
 * read that throws leaves no log line.
 */
package com.velnenor.jasset.log;

import com.velnenor.jasset.io.InputBlock;

import java.io.IOException;

/**
 * Utility class for logging access to input blocks.
 */
public class LoggedInputBlock extends LoggedBlock<InputBlock> implements InputBlock {

    public LoggedInputBlock(String tag, InputBlock block) {
        super(tag, block);
    }

    @Override
    public int getByte() throws IOException {
        int n = mBlock.getByte();
        // %02x prints at least two hex digits, so 10 logs as GET 0x0a.
        log(String.format("GET 0x%02x", n));
        return n;
    }

    @Override
    public byte[] getBytes(int n) throws IOException {
        byte[] b = mBlock.getBytes(n);
        // The log shows the length of the returned array, not the requested n, and none of the
        // bytes.
        log(String.format("GET %d", b.length));
        return b;
    }

    @Override
    public int getInt() throws IOException {
        int n = mBlock.getInt();
        log(String.format("GET 0x%08x", n));
        return n;
    }

    @Override
    public int getShort() throws IOException {
        int n = mBlock.getShort();
        log(String.format("GET 0x%04x", n));
        return n;
    }
}

/*
 * Decorates an OutputBlock so each write is logged before it is forwarded, so a write that later
 * fails still appears in the log.
 */
package com.velnenor.jasset.log;

import com.velnenor.jasset.io.OutputBlock;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Utility class for logging access to output blocks.
 */
public class LoggedOutputBlock extends LoggedBlock<OutputBlock> implements OutputBlock {

    public LoggedOutputBlock(String tag, OutputBlock block) {
        super(tag, block);
    }

    @Override
    public void putByte(int b) throws IOException {
        log(String.format("PUT 0x%02x", b));
        mBlock.putByte(b);
    }

    @Override
    public void putBytes(byte[] bs) throws IOException {
        try {
            // The bytes are shown decoded as UTF-16LE, two bytes per character, so data that is
            // not text prints as arbitrary characters.
            log("PUT " + bs.length + ": " + new String(bs, "UTF-16LE"));
        } catch (UnsupportedEncodingException e) {
            // If the charset is unavailable, only the length is logged and the write still goes
            // ahead.
            log("PUT " + bs.length);
        }
        mBlock.putBytes(bs);
    }

    @Override
    public void putInt(int i) throws IOException {
        log(String.format("PUT 0x%08x", i));
        mBlock.putInt(i);
    }

    @Override
    public void putShort(int s) throws IOException {
        log(String.format("PUT 0x%04x", s));
        mBlock.putShort(s);
    }
}

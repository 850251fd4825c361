/*
 * Reads and writes a UTF-8 string behind two lengths: first its count of UTF-16 code units, then
 * its count of UTF-8 bytes. Encoding then writes the bytes and a zero byte. Each length takes one
 * byte below 128, or two bytes with the top bit of the first set, which allows up to 15 bits. For
 * example, 200 is written as 0x80, 0xC8 and read back as (0 << 8) + 0xC8 = 200.
 */
package com.velnenor.jasset.arsc;

import com.velnenor.jasset.io.InputBlock;
import com.velnenor.jasset.io.OutputBlock;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

final class Utf8String {

    private Utf8String() {
    }

    static final Codec<String> CODEC = new Codec<String>() {
        private int readLen(InputBlock in) throws IOException {
            int len = (0xff & in.getByte());
            if ((len & 0x80) != 0) {
                len = ((len & 0x7F) << 8) + (0xFF & in.getByte());
            }
            return len;
        }

        private void writeLen(OutputBlock out, int length) throws IOException {
            if (length < 128) { // Fits in a single byte
                out.putByte(length);
            } else {
                out.putByte(((length >>> 8) & 0xFF) | 0x80);
                out.putByte(length & 0xFF);
            }
        }

        @Override
        public String decode(InputBlock in) throws IOException {
            try {
                // The value is discarded, but it must still be read to move past it to the byte
                // length.
                readLen(in); // Character length - not used
                int len = readLen(in); // Byte length
                byte[] bytes = in.getBytes(len);
                return new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e); // Should never happen
            }
        }

        @Override
        public void encode(String val, OutputBlock out) throws IOException {
            try {
                byte[] bytes = val.getBytes("UTF-8");
                // The count is in UTF-16 code units, not bytes. "é" gives 1 here but 2 UTF-8
                // bytes.
                int len = val.getBytes("UTF-16LE").length / 2;
                writeLen(out, len); // Character length
                writeLen(out, bytes.length); // Byte length
                out.putBytes(bytes);
                // The byte length written above does not include this terminator, and decode does
                // not read it.
                out.putByte(0); // Nul-terminate
            } catch (UnsupportedEncodingException e) {
                throw new IOException(e); // Encoding does not exist
            }
        }
    };
}

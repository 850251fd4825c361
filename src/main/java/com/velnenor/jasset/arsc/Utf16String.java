/*
 * Reads and writes a UTF-16LE string behind a length counted in 16-bit code units. A length below
 * 32768 fits in one short. A larger one takes two shorts, with the top bit of the first set as a
 * marker. For example, shorts 0x8001 and 0x0002 decode to (1 << 16) + 2 = 65538 units, or 131076
 * bytes.
 */
package com.velnenor.jasset.arsc;

import com.velnenor.jasset.io.InputBlock;
import com.velnenor.jasset.io.OutputBlock;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

final class Utf16String {

    private Utf16String() {
    }

    static final Codec<String> CODEC = new Codec<String>() {
        @Override
        public String decode(InputBlock in) throws IOException {
            try {
                int len = 0xFFFF & in.getShort();
                if ((len & 0x8000) == 0x8000) {
                    len = ((len & 0x7FFF) << 16) + (0xFFFF & in.getShort());
                }
                byte[] bytes = in.getBytes(len * 2);
                return new String(bytes, "UTF-16LE");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e); // Should never happen
            }
        }

        @Override
        public void encode(String str, OutputBlock out) throws IOException {
            try {
                byte[] bytes = str.getBytes("UTF-16LE");
                int len = bytes.length / 2;
                // The limit keeps the top bit clear, so decode reads the one-short form. Encoding
                // also appends a zero short, which decode does not consume.
                if (len < 32768) {
                    out.putShort(len);
                } else {
                    out.putShort(((len >>> 16) & 0xFFFF) | 0x8000);
                    out.putShort(len & 0xFFFF);
                }
                out.putBytes(bytes);
                out.putShort(0);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e); // Should never happen
            }
        }
    };
}

/*
 * Codec for one four-byte int boxed as Integer, reached only through CODEC since the constructor
 * is private. Encoding a null Integer throws NullPointerException when it is unboxed.
 */
package com.velnenor.jasset.arsc;

import com.velnenor.jasset.io.InputBlock;
import com.velnenor.jasset.io.OutputBlock;

import java.io.IOException;

final class Int32 {

    private Int32() {
    }

    static final Codec<Integer> CODEC = new Codec<Integer>() {
        @Override
        public Integer decode(InputBlock in) throws IOException {
            return in.getInt();
        }

        @Override
        public void encode(Integer value, OutputBlock out) throws IOException {
            out.putInt(value);
        }
    };
}

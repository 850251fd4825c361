/*
 * Pairs decoding a value of type T from an InputBlock with encoding it back to an OutputBlock.
 */
package com.velnenor.jasset.arsc;

import com.velnenor.jasset.io.InputBlock;
import com.velnenor.jasset.io.OutputBlock;

import java.io.IOException;

interface Codec<T> {

    T decode(InputBlock in) throws IOException;

    void encode(T value, OutputBlock out) throws IOException;
    
}

package com.velnenor.jasset.arsc;

import com.velnenor.jasset.io.OutputBlock;

import java.io.IOException;

/**
 * A simple resource to be stored in the table.
 */
public class SimpleResourceEntry extends ResourceEntry {

    private final ResourceValue mValue;

    /**
     * Creates a resource.
     *
     * @param key   The resource key.
     * @param pub   Set to true to set the resource as public, otherwise it will be marked with a
     *              private modifier.
     * @param value The resource value.
     */
    public SimpleResourceEntry(int key, boolean pub, ResourceValue value) {
        super(key, pub);
        mValue = value;
    }

    /**
     * The value is written after the header and counted as 0 extra header bytes, matching the
     * decoder, which seeks to start + size and then reads one value.
     */
    @Override
    int encodeData(OutputBlock out) throws IOException {
        ResourceValue.CODEC.encode(mValue, out);
        return 0;
    }

    /**
     * Get the resource value of this entry.
     *
     * @return The value of this entry.
     */
    public ResourceValue getValue() {
        return mValue;
    }

    /**
     * false leaves the complex flag clear, so the decoder reads a single value instead of a parent
     * and pairs.
     */
    @Override
    public boolean isComplex() {
        return false;
    }
}

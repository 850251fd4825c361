/*
 * Stores a complex entry as parallel arrays of int names and values, plus a parent id taken from
 * stringId. It writes them as parent, count, then name and value pairs.
 */
package com.velnenor.jasset.arsc;

import com.velnenor.jasset.io.OutputBlock;

import java.io.IOException;

public class MapResourceEntry extends ResourceEntry {
    private final int[] mNames;
    private final ResourceValue[] mValues;
    private final int mParent;

    public MapResourceEntry(int specFlags, boolean publicResource, int stringId, int[] names, ResourceValue[] values) {
        super(specFlags, publicResource);
        mParent = stringId;
        mNames = names;
        mValues = values;
    }

    /**
     * The count comes from the values array, while names are indexed by the same i, so names must
     * be at least as long. The returned 8 counts only the parent and count ints written here.
     */
    @Override
    int encodeData(OutputBlock out) throws IOException {
        final int entryCount = mValues.length;
        out.putInt(getParent());
        out.putInt(entryCount);
        for (int i = 0; i < entryCount; i++) {
            out.putInt(mNames[i]);
            ResourceValue.CODEC.encode(mValues[i], out);
        }
        return 8;// parent + count
    }

    public int getMappingCount() {
        return mNames.length;
    }

    public int getName(int i) {
        return mNames[i];
    }

    public int getParent() {
        return mParent;
    }

    public ResourceValue getValue(int i) {
        return mValues[i];
    }

    /**
     * Scans linearly and returns the first value whose name matches, or null when none does.
     */
    public ResourceValue getValueByName(int key) {
        for (int i = 0; i < mNames.length; i++) {
            if (mNames[i] == key) {
                return mValues[i];
            }
        }
        return null;
    }

    @Override
    public boolean isComplex() {
        return true;
    }
}

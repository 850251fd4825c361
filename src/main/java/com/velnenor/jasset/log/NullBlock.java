package com.velnenor.jasset.log;

import com.velnenor.jasset.io.OutputBlock;

/**
 * A block that doesn't actually read or store data.
 *
 * Only tracks the current position and the largest position reached.
 */
public class NullBlock implements OutputBlock {
    private int mPos;
    private int mMax;

    private void extend(int n) {
        mPos += n;
        mMax = Math.max(mMax, mPos);
    }

    @Override
    public int getPos() {
        return mPos;
    }

    @Override
    public int getSize() {
        return mMax;
    }

    @Override
    public void putByte(int b) {
        extend(1);
    }

    @Override
    public void putBytes(byte[] bs) {
        extend(bs.length);
    }

    @Override
    public void putInt(int i) {
        extend(4);
    }

    @Override
    public void putShort(int s) {
        extend(2);
    }

    @Override
    public void seek(int pos) {
        mPos = pos;
    }
}

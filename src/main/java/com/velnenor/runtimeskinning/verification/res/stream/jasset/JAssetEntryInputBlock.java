/*
 * Adapts a SkinAsset.Entry to the InputBlock reader interface by forwarding each call. Positions
 * and lengths are narrowed to int, and bytes and shorts are returned as unsigned values.
 */
package com.velnenor.runtimeskinning.verification.res.stream.jasset;

import com.velnenor.jasset.io.InputBlock;
import com.velnenor.runtimeskinning.verification.res.stream.SkinAsset;

import java.io.Closeable;
import java.io.IOException;

class JAssetEntryInputBlock implements InputBlock, Closeable {

    private final SkinAsset.Entry mBlock;

    JAssetEntryInputBlock(SkinAsset.Entry block) {
        mBlock = block;
    }

    @Override
    public void close() throws IOException {
        mBlock.close();
    }

    @Override
    public int getPos() throws IOException {
        return (int)mBlock.getPosition();
    }

    @Override
    public int getSize() throws IOException {
        return (int)mBlock.getLength();
    }

    @Override
    public void seek(int pos) throws IOException {
        mBlock.seekPosition(pos);
    }

    @Override
    public int getByte() throws IOException {
        // Masking yields 0 to 255; for example, the byte -1 becomes 255.
        return mBlock.readByte() & 0xff;
    }

    @Override
    public byte[] getBytes(int len) throws IOException {
        // A new array of exactly len bytes is filled completely through readFully.
        byte[] bb = new byte[len];
        mBlock.readFully(bb, 0, len);
        return bb;
    }

    @Override
    public int getInt() throws IOException {
        return mBlock.readInt();
    }

    @Override
    public int getShort() throws IOException {
        // Masking gives 0 to 65535; for example, the short -2 becomes 65534.
        return mBlock.readShort() & 0xffff;
    }
}

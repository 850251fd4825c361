/*
 * Adapts a RuntimeSkinVerification.OverlayAsset to the SkinAsset interface by forwarding each call
 * to it. getEntry looks up the named file on every call and wraps it in a new EntryImpl, whose
 * reads, seeks and close go straight to that AssetFile. Closing the wrapper closes the asset,
 * while closing an entry closes only its own file.
 */
package com.velnenor.runtimeskinning.verification.util;

import com.velnenor.runtimeskinning.AssetFile;
import com.velnenor.runtimeskinning.RuntimeSkinVerification;
import com.velnenor.runtimeskinning.verification.res.stream.SkinAsset;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps the skin-api asset structure in a {@code SkinAsset}.
 */
public class OverlayAssetWrapper implements SkinAsset {
    private final RuntimeSkinVerification.OverlayAsset mAsset;

    /**
     * A null asset is rejected here, so the forwarding methods never meet a null field.
     */
    public OverlayAssetWrapper(RuntimeSkinVerification.OverlayAsset asset) {
        if (asset == null) {
            throw new IllegalArgumentException();
        }

        mAsset = asset;
    }

    @Override
    public InputStream getStream() throws IOException {
        return mAsset.getStream();
    }

    @Override
    public SkinAsset.Entry getEntry(String name) throws IOException {
        // Nothing is cached: each call asks the asset for the file again. If getFile returns null,
        // the EntryImpl constructor throws IllegalArgumentException, so no entry is returned.
        return new EntryImpl(name, mAsset.getFile(name));
    }

    @Override
    public void close() throws IOException {
        mAsset.close();
    }

    /**
     * Keeps the requested name next to the file. Position, length and every read are whatever the
     * AssetFile reports.
     */
    private static class EntryImpl implements SkinAsset.Entry {
        private final String mName;
        private final AssetFile mAssetFile;

        EntryImpl(String name, AssetFile assetFile) {
            if (name == null || assetFile == null) {
                throw new IllegalArgumentException();
            }

            mName = name;
            mAssetFile = assetFile;
        }

        @Override
        public void close() throws IOException {
            mAssetFile.close();
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public long getPosition() throws IOException {
            return mAssetFile.getPosition();
        }

        @Override
        public long getLength() throws IOException {
            return mAssetFile.getLength();
        }

        @Override
        public void seekPosition(long position) throws IOException {
            mAssetFile.seekPosition(position);
        }

        @Override
        public int readByte() throws IOException {
            return mAssetFile.readByte();
        }

        @Override
        public int readShort() throws IOException {
            return mAssetFile.readShort();
        }

        @Override
        public int readInt() throws IOException {
            return mAssetFile.readInt();
        }

        @Override
        public void readFully(byte[] buffer, int offset, int len) throws IOException {
            mAssetFile.readFully(buffer, offset, len);
        }
    }
}

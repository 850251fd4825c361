/*
 * Checks that the context, scan path and asset are all non-null, then opens a new
 * JAssetResourceDecoder on the path; the context is only checked, never used.
 */
package com.velnenor.runtimeskinning.verification.res.stream.jasset;

import android.content.Context;

import com.velnenor.runtimeskinning.verification.res.stream.ResourceDecoderFactory;
import com.velnenor.runtimeskinning.verification.res.stream.SkinAsset;

public class JAssetResourceDecoderFactory implements ResourceDecoderFactory {

    @Override
    public JAssetResourceDecoder getDecoder(Context context, String scanPath, SkinAsset asset) {
        if (context == null || scanPath == null || asset == null) {
            throw new IllegalArgumentException();
        }
        return new JAssetResourceDecoder(scanPath, asset);
    }
}

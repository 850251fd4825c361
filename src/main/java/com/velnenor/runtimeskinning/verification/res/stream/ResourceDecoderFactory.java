package com.velnenor.runtimeskinning.verification.res.stream;

import android.content.Context;

/**
 * A null decoder means the asset format is unsupported, so callers must check before use.
 */
public interface ResourceDecoderFactory {

    /**
     * Gets a new ResourceDecoder able to decode the specified
     * {@code asset}.
     *
     * Will return {@code null} if the {@code asset} can not be decoded.
     *
     * @param context the context
     * @param asset the asset to load
     * @param metadata the skin asset
     * @return a new ResourceDecoder. Null if not supported.
     */
    ResourceDecoder getDecoder(Context context, String asset, SkinAsset metadata);
}

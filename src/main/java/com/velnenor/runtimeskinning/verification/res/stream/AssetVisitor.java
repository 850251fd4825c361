package com.velnenor.runtimeskinning.verification.res.stream;

import android.content.res.AssetManager;

import java.io.IOException;

/**
 * Returning false rejects the asset. An asset that cannot be opened through the given AssetManager
 * raises IOException instead.
 */
public interface AssetVisitor {

    /**
     * Visits the specified {@code asset}.
     *
     * @return true if the asset is accepted; otherwise false
     * @throws IOException if the specified asset can not be accessed
     */
    boolean visitAsset(AssetManager am, String asset) throws IOException;
}

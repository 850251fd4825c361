/*
 * Hands out cached JAssetResourceQualifiers, either the one for Config.ANY or one parsed from a
 * qualifier string.
 */
package com.velnenor.runtimeskinning.verification.res.stream.jasset;

import android.util.Log;

import com.velnenor.jasset.arsc.Config;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifierFactory;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;

public class JAssetResourceQualifierFactory implements ResourceQualifierFactory {

    @Override
    public ResourceQualifiers getAny() {
        return JAssetResourceQualifiers.valueOfConfig(Config.ANY);
    }

    @Override
    public ResourceQualifiers get(String qualifier) {
        JAssetResourceQualifiers qualifiers;
        try {
            qualifiers = JAssetResourceQualifiers.valueOfString(qualifier);
        } catch (IllegalArgumentException e) {
            // An unparsable string is logged with its exception and yields null instead of
            // throwing, so callers must check the result for null.
            Log.w("skin-core/skin-verification-lib", "Invalid resource qualifier, " + qualifier, e);
            qualifiers = null;
        }

        return qualifiers;
    }

}

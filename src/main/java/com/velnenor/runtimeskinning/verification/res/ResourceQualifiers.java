package com.velnenor.runtimeskinning.verification.res;

import android.content.res.Configuration;

/**
 * Qualifiers of one resource value. Instances are kept in HashSets, so equals and hashCode must
 * agree. ResourceDimension reads getDensity, where TypedValue.DENSITY_DEFAULT counts as 160 dpi.
 */
public interface ResourceQualifiers {

    /**
     * Gets the dpi.
     *
     * @return the dpi
     */
    int getDensity();

    /**
     * Performs a qualifier matching given the current configuration.
     *
     * @param config the config
     * @param ignoreMissingDensity ignore resources without matching density qualifier
     * @return whether the qualifier is a match or not
     */
    boolean isInclusiveMatch(Configuration config, boolean ignoreMissingDensity);

    /**
     * Performs a qualifier matching given the current configuration.
     *
     * @param config the config
     * @param ignoreMissingDensity ignore resources without matching density qualifier
     * @return whether the qualifier is a match or not
     */
    boolean isUsableMatch(Configuration config, boolean ignoreMissingDensity);

    /**
     * Evaluates whether this drawable qualifier matches the specified source qualifier.
     *
     * @param source the source qualifier
     * @return true if it is a match; otherwise false
     */
    boolean isDrawableMatch(ResourceQualifiers source);
}

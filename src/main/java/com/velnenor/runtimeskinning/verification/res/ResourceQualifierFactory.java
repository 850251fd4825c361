package com.velnenor.runtimeskinning.verification.res;

/**
 * get returns null for a qualifier string it cannot turn into a qualifier. getAny gives the
 * match-any qualifier instead.
 */
public interface ResourceQualifierFactory {

    /**
     * Gets the {@link ResourceQualifiers} with a 'match any' behavior.
     *
     * @return the 'match any' qualifier
     */
    ResourceQualifiers getAny();

    /**
     * Creates a new qualifier
     *
     * @param qualifier the value for the type
     * @return the qualifier, or null
     */
    ResourceQualifiers get(String qualifier);
}

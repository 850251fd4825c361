package com.velnenor.runtimeskinning.verification.res;

import java.util.List;

/**
 * Lookup of resources by id. getResource returns null for an id not held, so callers check before
 * use.
 */
public interface Resourceful {

    /**
     * Gets the resource with the specified resource id.
     *
     * @param id the resource id
     * @return the resource object, or null if it does not exist
     */
    Resource getResource(int id);

    /**
     * Gets a list of all resources
     *
     * @return the resource list
     */
    List<Resource> getResources();
}

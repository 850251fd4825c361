package com.velnenor.runtimeskinning.verification.restrict;

import android.content.res.Resources;

import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.Resourceful;

/**
 * Interface for all of the restrictions.
 */
public interface ResourceRestriction {

    /**
     * Adds a restriction (filter) that is also to be executed.
     */
    void addFilterRestriction(ResourceRestriction restriction);

    /**
     * Returns true if the given resources with the restrictions are allowed to be defined at the
     * given qualifier.
     * 
     * @return true if allowed otherwise false
     * @throws Resources.NotFoundException if the referenced resources cannot be found
     */
    public boolean isAllowed(RestrictionLog log, Resourceful resourceful, Resource overlayRes,
            Resource targetRes, boolean included) throws Resources.NotFoundException;
}

package com.velnenor.runtimeskinning.verification.restrict;

import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.Resourceful;

import java.util.ArrayList;

/**
 * A list of resource restrictions.
 * <p>
 * {@link #isAllowed(RestrictionLog, Resourceful, Resource, Resource, boolean)} allows a
 * resource only if every restriction in the list allows it.
 *
 * @see ResourceRestriction
 */
public class ResourceRestrictions extends ArrayList<ResourceRestriction>
    implements ResourceRestriction {

    private static final long serialVersionUID = 3778914951308874674L;

    private ResourceRestrictions mFilters;

    /**
     * An empty list allows everything. If a filter does not match, the whole list is skipped and
     * the resource is allowed. Evaluation stops at the first rejection, so later restrictions
     * neither run nor log.
     */
    @Override
    public boolean isAllowed(RestrictionLog log, Resourceful overlay,
        Resource overlayRes, Resource targetRes, boolean inc) {
        // first check filtering
        if (mFilters != null) {
            // resource and qualifier don't match the filters, don't apply this restriction
            if (!mFilters.isAllowed(RestrictionLog.NULL,
                    overlay, overlayRes, targetRes, inc)) {
                return true;
            }
        }

        boolean allowed = true;
        for (ResourceRestriction chk : this) {
            allowed = chk.isAllowed(log, overlay, overlayRes, targetRes, inc);
            if (!allowed) {
                break;
            }
        }
        return allowed;
    }

    /**
     * Filters go into a separate list, and only gate whether this list applies.
     */
    @Override
    public void addFilterRestriction(ResourceRestriction filter) {
        if (filter == null) {
            throw new IllegalArgumentException();
        }
        if (mFilters == null) {
            mFilters = new ResourceRestrictions();
        }
        mFilters.add(filter);
    }
}

/*
 * Builds restrictions of type included, which pass when the included flag given at check time
 * equals the boolean configured in the value attribute. The boolean is fixed at creation, and the
 * resources and qualifier play no part in the decision.
 */
package com.velnenor.runtimeskinning.verification.restrict;

import android.content.Context;

import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.ResourceAttributes;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class IncludeRestrictionFactory extends ResourceRestrictionFactory {

    private static final String TYPE_INCLUDED = "included";

    static final IncludeRestrictionFactory INSTANCE = new IncludeRestrictionFactory();

    private static final Collection<String> TYPES = Collections.singletonList(TYPE_INCLUDED);

    private static final Collection<String> ATTRS =
            Collections.singletonList("value");

    private IncludeRestrictionFactory() {
    }

    @Override
    public ResourceRestriction newRestriction(Context context, ResourceAttributes attrs,
            Set<ResourceQualifiers> qualifiers, String type) {

        checkParameters(context, attrs, qualifiers, type);

        ResourceRestriction restriction;
        String value = attrs.getString("value");

        // Only the exact lowercase strings true and false are accepted; any other value, including
        // a missing one, returns null rather than a restriction.
        if ("true".equals(value) || "false".equals(value)) {
            restriction = new IncludeRestriction(qualifiers, Boolean.parseBoolean(value));
        } else {
            restriction = null;
        }

        return restriction;
    }

    @Override
    public Collection<String> getRestrictionAttributes() {
        return ATTRS;
    }

    @Override
    Collection<String> getRestrictionTypes() {
        return TYPES;
    }

    private static class IncludeRestriction extends SimpleRestriction {

        private final boolean mIncluded;

        IncludeRestriction(Set<ResourceQualifiers> qualifiers, boolean included) {
            super(qualifiers);
            mIncluded = included;
        }

        @Override
        protected boolean isAllowed(RestrictionLog log, Resource overlayRes,
                ResourceQualifiers qualifier,
                Resource targetRes, boolean included) {
            // For example, with false configured, a check with included false passes and one with
            // included true fails.
            return included == mIncluded;
        }
    }
}

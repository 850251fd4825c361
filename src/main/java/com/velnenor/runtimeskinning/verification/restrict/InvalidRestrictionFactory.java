/*
 * Factory that declares no restriction types or attributes and returns null from every
 * newRestriction call.
 */
package com.velnenor.runtimeskinning.verification.restrict;

import android.content.Context;

import com.velnenor.runtimeskinning.verification.res.ResourceAttributes;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

class InvalidRestrictionFactory extends ResourceRestrictionFactory {

    static final InvalidRestrictionFactory INSTANCE = new InvalidRestrictionFactory();

    private InvalidRestrictionFactory() {
    }

    @Override
    public ResourceRestriction newRestriction(Context context, ResourceAttributes attrs,
            Set<ResourceQualifiers> qualifiers, String type) {
        // Returns null without calling checkParameters, so even null arguments produce no error.
        return null;
    }

    @Override
    public Collection<String> getRestrictionAttributes() {
        return Collections.emptyList();
    }

    @Override
    Collection<String> getRestrictionTypes() {
        return Collections.emptyList();
    }
}

/*
 * Builds restrictions of type memory that compare the device's memory class, read from
 * ActivityManager, against the value attribute. The comparison runs once when the restriction is
 * created. Every later check returns that stored result and logs an error each time it is false.
 */
package com.velnenor.runtimeskinning.verification.restrict;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;

import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.ResourceAttributes;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class MemoryClassRestrictionFactory extends ResourceRestrictionFactory {

    private static final String TYPE_MEMORY = "memory";

    static final MemoryClassRestrictionFactory INSTANCE = new MemoryClassRestrictionFactory();

    private static Collection<String> TYPES = Collections.singletonList(TYPE_MEMORY);

    private static Collection<String> ATTRS = Arrays.asList("value",
            "tolerance");

    private MemoryClassRestrictionFactory() {
    }

    @Override
    public ResourceRestriction newRestriction(Context context, ResourceAttributes attrs,
            Set<ResourceQualifiers> qualifiers, String type) throws Resources.NotFoundException {

        checkParameters(context, attrs, qualifiers, type);

        ResourceRestriction restriction;

        Float value = attrs.getFloat("value");
        // A missing tolerance defaults to 0.
        float tolerance = attrs.getFloat("tolerance", 0.0f);

        if (value != null) {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // The absolute distance between the value and the memory class is compared with zero
            // using the tolerance; a value of 64 on a device reporting 48 gives a distance of 16.
            boolean allowed = isEqual(0f, Math.abs(value - am.getMemoryClass()), tolerance);
            restriction = new MemoryClassRestriction(qualifiers, allowed);

        } else {
            // Without a value attribute, no restriction is made.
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

    private static class MemoryClassRestriction extends SimpleRestriction {

        private final boolean mAllowed;

        MemoryClassRestriction(Set<ResourceQualifiers> qualifiers, boolean allowed) {
            super(qualifiers);
            mAllowed = allowed;
        }

        @Override
        protected boolean isAllowed(RestrictionLog log, Resource overlayRes,
                ResourceQualifiers qualifier,
                Resource targetRes, boolean included) {
            // The error is logged on every failing check, because the stored flag never changes.
            if (!mAllowed) {
                log.error("Memory-class restricition failed");
            }
            return mAllowed;
        }
    }

}

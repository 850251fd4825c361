package com.velnenor.runtimeskinning.verification.restrict;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;

import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.ResourceAttributes;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;
import com.velnenor.runtimeskinning.verification.res.Resourceful;
import com.velnenor.runtimeskinning.verification.util.TypedValuePool;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * A factory for {@link ResourceRestriction}s.
 *
 */
public abstract class ResourceRestrictionFactory {

    static final String ATTR_TOLERANCE = "tolerance";

    static final String ATTR_VALUE = "value";

    private static final float EPSILON = 0.00001f;

    private static final HashMap<String, ResourceRestrictionFactory> sFactories
        = new HashMap<String, ResourceRestrictionFactory>();

    /**
     * Gets an instance of {@link ResourceRestrictionFactory} for a restriction type.
     *
     * @param type the restriction type, e.g., {@code "size"}
     * @return the factory, or {@code InvalidRestrictionFactory.INSTANCE} if there is no known
     * factory having the given restriction type.
     */
    public static ResourceRestrictionFactory getInstance(String type) {
        // The registry is filled once, on the first call, while holding the lock on sFactories.
        synchronized (sFactories) {
            if (sFactories.isEmpty()) {
                addFactory(ColorRestrictionFactory.INSTANCE);
                addFactory(SizeRestrictionFactory.INSTANCE);
                addFactory(TypeRestrictionFactory.INSTANCE);
                addFactory(IncludeRestrictionFactory.INSTANCE);
                addFactory(MemoryClassRestrictionFactory.INSTANCE);
            }

        }
        ResourceRestrictionFactory factory
            = sFactories.get(type);
        if (factory == null) {
            factory = InvalidRestrictionFactory.INSTANCE;
        } 

        return factory;
    }

    /**
     * Registers the factory under each of its type names. A later factory with the same type name
     * replaces the earlier one. Callers must hold the lock on sFactories.
     */
    private static void addFactory(ResourceRestrictionFactory factory) {
        for (String s : factory.getRestrictionTypes()) {
            sFactories.put(s, factory);
        }
    }

    /**
     * Throws IllegalArgumentException, with no message, on a null ctx, attrs or qualifiers, an
     * empty type, or a type this factory does not list. An empty qualifiers set passes.
     */
    void checkParameters(Context ctx, ResourceAttributes attrs, Set<ResourceQualifiers> qualifiers,
            String type) {
        if (attrs == null
            || qualifiers == null
            || TextUtils.isEmpty(type)
            || !getRestrictionTypes().contains(type)
            || ctx == null) {
            throw new IllegalArgumentException();
        }
    }

    /**
    * Creates a new {@link ResourceRestriction}.
    *
    * @param ctx a context
    * @param attrs the attributes to interpret
    * @param qualifiers the qualifiers on which the restriction applies; may be empty
    * @param type the type of restriction
    *
    * @return a new {@link ResourceRestriction}
    *
    * @throws IllegalArgumentException if any argument is {@code null} or empty
    * @throws Resources.NotFoundException if one or more resources could not be found
    */
    public abstract ResourceRestriction newRestriction (Context ctx, ResourceAttributes attrs,
            Set<ResourceQualifiers> qualifiers, String type) throws Resources.NotFoundException;

    /**
    * @return the attribute names that this factory understands
    */
    public abstract Collection<String> getRestrictionAttributes();

    /**
     * @return the supported restriction types, e.g., {@code "size"}
     */
    abstract Collection<String> getRestrictionTypes();

    /**
     * EPSILON widens the tolerance so float rounding cannot reject a match, and a diff exactly
     * equal to the widened tolerance also passes. Example: expected 10, actual 10.5, tolerance 0.5
     * gives diff 0.5 < 0.50001, so the values are equal. With tolerance 0, any diff below 0.00001
     * passes.
     */
    static boolean isEqual(float expected, float actual, float tolerance) {
        float diff = Math.abs(expected - actual);
        tolerance += EPSILON;
        return diff < tolerance
            || Float.floatToIntBits(diff) == Float.floatToIntBits(tolerance);
    }


    /**
     * Compares the magnitudes of value/mDiv for the expected and actual values. A NaN mValue
     * disables the check, and a NaN mTolerance counts as 0.
     */
    abstract static class SimpleToleranceRestriction extends SimpleRestriction {
        float mValue;
        float mTolerance;
        float mDiv;

        SimpleToleranceRestriction(float value, float tolerance,
                Set<ResourceQualifiers> qualifiers) {
            // A divisor of 1 compares the raw magnitudes.
            this(value, 1f, tolerance, qualifiers);
        }

        SimpleToleranceRestriction(float value, float div, float tolerance,
                Set<ResourceQualifiers> qualifiers) {
            super(qualifiers);
            this.mValue = value;
            this.mDiv = div;
            mTolerance = tolerance;
        }

        @Override
        protected boolean isAllowed(RestrictionLog log, Resource overlayRes,
                ResourceQualifiers qualifiers, Resource targetRes, boolean inc) {
            boolean allowed = true;
            // With a NaN mValue this restriction never rejects.
            if (!Float.isNaN(mValue)) {
                // The pooled TypedValue must go back in the finally block, including on the early
                // return below.
                TypedValue tv = TypedValuePool.TYPED_VALUES.take();
                try {
                    if (overlayRes.getValue(qualifiers, tv)) {
                        float value = getValue(overlayRes, qualifiers, tv);
                        if (Float.isNaN(value)) {
                            String msg
                            = String.format("%s: overlay of 0x%08X with 0x%08X (%s) not allowed, "
                                    + "could not read value from %s",
                                getClass().getSimpleName(), targetRes.getId(),
                                overlayRes.getId(), qualifiers, tv);
                            log.error(msg);
                            return false;
                        }
                        // The sign is ignored. Example: mValue 200, mDiv 100 and an actual value
                        // of -200 give 2 and 2, so diff is 0 and the overlay is allowed.
                        float diff = Math.abs(clamp(mValue) - clamp(value));
                        float tolerance
                            = Float.isNaN(mTolerance) ? 0 : mTolerance;
                        // The tolerance applies to the scaled values, so it is in units of
                        // value/mDiv.
                        if (!isEqual(0f, diff, tolerance)) {
                            allowed = false;
                            logFailure(log, targetRes, overlayRes, qualifiers, value, diff);
                        }
                    } else {
                        String msg = String.format("Could not retrieve value from 0x%08X for %s",
                            overlayRes.getId(), qualifiers);
                        log.error(msg);
                        allowed = false;
                    }
                } finally {
                    TypedValuePool.TYPED_VALUES.offer(tv);
                }
            }
            return allowed;
        }

        @Override
        public String toString() {
            String name = getClass().getSimpleName();
            if (TextUtils.isEmpty(name)) {
                name = getClass().getName();
            }
            return "{class=" + name + ",mValue=" + mValue
                + ",mDiv=" + mDiv
                + ",mTolerance=" + mTolerance + "}";
        }

        private float clamp(float value) {
            return Math.abs(value / mDiv);
        }

        void logFailure(RestrictionLog log, Resource targetRes, Resource overlayRes,
                ResourceQualifiers qualifiers, float value, float delta) {
            String msg = String.format("%s: overlay of 0x%08X with 0x%08X (%s) not allowed,%n"
                + "\taccepted value=%f, tolerance=%f,%n"
                + "\tactual value=%f (delta=%f)",
                getClass().getSimpleName(), targetRes.getId(), overlayRes.getId(), qualifiers,
                mValue, Float.isNaN(mTolerance) ? 0 : mTolerance, value,
                delta);
            log.error(msg);
        }

        /**
        * Attempts to return a numeric representation of the value in {@code tv}.
        * <p>
        * Sub classes may override this method (e.g. to resolve a text string to an integer).
        * By default, this method returns {@link TypedValue#getFloat()} for
        * {@link TypedValue#TYPE_FLOAT}, {@link TypedValue#data} for the integer types
        * ({@link TypedValue#TYPE_FIRST_INT} to {@link TypedValue#TYPE_LAST_INT})
        * and {@link Float#NaN} for all other values.
        *
        * @param overlayRes the resource holding the value
        * @param qualifiers qualifiers defining the value
        * @param tv the value
        *
        * @return the value
        *
        * @see TypedValue
        */
        float getValue(Resource overlayRes, ResourceQualifiers qualifiers, TypedValue tv) {
            // Integer types contribute their raw data bits as a number, so color and boolean
            // values are compared numerically.
            float value;
            if (tv.type == TypedValue.TYPE_FLOAT) {
                value = tv.getFloat();
            } else if (tv.type >= TypedValue.TYPE_FIRST_INT
            && tv.type <= TypedValue.TYPE_LAST_INT) {
                value = tv.data;
            } else {
                value = Float.NaN;
            }
            return value;
        }
    }

    /**
     * Checks every qualifier variant of the overlay resource. Variants that are references are
     * followed to the referenced overlay resource.
     */
    abstract static class SimpleRestriction implements ResourceRestriction {
        final Set<ResourceQualifiers> mQualifiers;
        ResourceRestrictions mFilters;

        SimpleRestriction(Set<ResourceQualifiers> qualifiers) {
            if (qualifiers == null) {
                throw new IllegalArgumentException();
            }
            this.mQualifiers = qualifiers;
        }

        @Override
        public final boolean isAllowed(RestrictionLog log, Resourceful overlay,
                Resource overlayRes, Resource targetRes, boolean inc) {
            // first check filtering
            if (mFilters != null) {
                // resource and qualifier don't match the filters, don't apply this restriction
                if (!mFilters.isAllowed(RestrictionLog.NULL,
                        overlay, overlayRes, targetRes, inc)) {
                    // When a filter does not match, this restriction does not apply and the
                    // overlay passes. Filters use RestrictionLog.NULL, so their mismatches are
                    // never reported.
                    return true;
                }
            }
            boolean allowed = true;
            // An empty mQualifiers applies the check to all variants. The first rejected variant
            // ends the loop with false.
            for (ResourceQualifiers qualifiers : overlayRes.getQualifiers()) {
                // skip qualifiers that this restriction is not limited to
                if (!mQualifiers.isEmpty() && !mQualifiers.contains(qualifiers)) {
                    continue;
                }

                int ref = overlayRes.getReference(qualifiers);
                if (ref != 0) {
                    // The full public check runs again on the referenced resource: filters plus
                    // all of its qualifier variants.
                    Resource other = overlay.getResource(ref);
                    if (other != null) {
                        allowed = isAllowed(log, overlay, other, targetRes, inc);
                        if (!allowed) {
                            return false;
                        }
                    } else {
                        String msg
                            = String.format("Could not resolve reference to 0x%08X from 0x%08X (%s)",
                                ref, overlayRes.getId(), qualifiers);
                        log.error(msg);
                        // A reference that cannot be resolved in the overlay rejects the resource.
                        return false;
                    }

                } else {
                    allowed = isAllowed(log, overlayRes, qualifiers, targetRes, inc);
                    if (!allowed) {
                        return false;
                    }
                }
            }

            // A resource with no qualifier variants is allowed.
            return allowed;
        }

        /**
         * Every added filter must match for the restriction to apply.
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

        protected abstract boolean isAllowed(RestrictionLog log, Resource overlayRes,
                ResourceQualifiers qualifiers, Resource targetRes, boolean inc);
    }
}

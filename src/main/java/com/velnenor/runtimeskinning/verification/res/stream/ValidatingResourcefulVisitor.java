/*
 * Validates a stream of skin resources after the visitor has collected them, using a set of
 * platform resource ids read from the app's own resources. The constructor loads those ids.
 * addResource then refuses any skin resource that reuses one, and getResource looks up platform
 * ids before the inherited lookup. visitEnd runs two passes. First, each drawable, color, property
 * animator, interpolator or view animation is checked by the builder for each of its qualifier
 * sets. Second, every resource's reference and inclusion graph is walked for depth, resolvability
 * and qualifier compatibility. Any failure is thrown as an IOException subtype that aborts the
 * visit.
 */
package com.velnenor.runtimeskinning.verification.res.stream;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.SparseArray;

import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.ResourceBuilder;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;
import com.velnenor.runtimeskinning.verification.util.ResourceUtil;

import java.io.IOException;

/**
 * An inheritable visitor that is used to validate the content of a
 * {@link Resourceful}.
 */
public class ValidatingResourcefulVisitor extends ResourcefulVisitor {

    /**
     * Recursion budget for reference chains: the root is visited with 6 and each hop subtracts
     * one, so a path of five hops passes while a sixth hop reaches 0 and fails; a reference cycle
     * always exhausts it.
     */
    private static final int MAX_DEPTH = 6;

    /**
     * Keyed by resource id; filled only in the constructor and then consulted by addResource and
     * getResource.
     */
    private final SparseArray<Resource> mPlatformResources = new SparseArray<Resource>();

    private final Configuration mConfiguration;

    public ValidatingResourcefulVisitor(Configuration config, Context context) {
        // Both arguments are required; the configuration is later used to decide whether a child's
        // qualifier set applies.
        if (config == null || context == null) {
            throw new IllegalArgumentException();
        }
        mConfiguration = config;
        Resources res = context.getResources();
        // Entries that are not references give 0 from getResourceId and are skipped, so only real
        // ids become platform entries, each tagged with its resource type name.
        TypedArray validResources = res
                .obtainTypedArray(R.array.config_valid_platform_resources);
        if (validResources != null) {
            try {
                final int len = validResources.length();
                for (int i = 0; i < len; ++i) {
                    int id = validResources.getResourceId(i, 0);
                    if (id != 0) {
                        String type = res.getResourceTypeName(id);
                        mPlatformResources.put(id, new PlatformResource(id, type));
                    }
                }
            } finally {
                // Recycled in finally so the TypedArray is released even if a type-name lookup
                // throws.
                validResources.recycle();
            }
        }
    }

    @Override
    public void visitEnd(ResourceBuilder builder) throws IOException {
        //first validate each and every resource
        for (Resource res : getResources()) {
            // Resources matching none of these five kinds skip the builder check but still go
            // through the hierarchy pass below.
            if (ResourceUtil.isDrawable(res)) {
                for (ResourceQualifiers qualifiers : res.getQualifiers()) {
                    if (!builder.validateDrawable(this, res, qualifiers)) {
                        throw new ValidationException(
                                "Failed to validate " + res + " for " + qualifiers);
                    }
                }
            } else if (ResourceUtil.isColor(res)) {
                for (ResourceQualifiers qualifiers : res.getQualifiers()) {
                    if (!builder.validateColor(this, res, qualifiers)) {
                        throw new ValidationException(
                                "Failed to validate " + res + " for " + qualifiers);
                    }
                }
            } else if (ResourceUtil.isPropertyAnimator(res)) {
                for (ResourceQualifiers qualifiers : res.getQualifiers()) {
                    if (!builder.validatePropertyAnimator(this, res, qualifiers)) {
                        throw new ValidationException(
                                "Failed to validate " + res + " for " + qualifiers);
                    }
                }
            } else if (ResourceUtil.isInterpolator(res)) {
                for (ResourceQualifiers qualifiers : res.getQualifiers()) {
                    if (!builder.validateInterpolator(this, res, qualifiers)) {
                        throw new ValidationException(
                                "Failed to validate " + res + " for " + qualifiers);
                    }
                }
            } else if (ResourceUtil.isViewAnimation(res)) {
                for (ResourceQualifiers qualifiers : res.getQualifiers()) {
                    if (!builder.validateViewAnimation(this, res, qualifiers)) {
                        throw new ValidationException(
                                "Failed to validate " + res + " for " + qualifiers);
                    }
                }
            }
        }
        // then validate resource hierarchies
        for (Resource res : getResources()) {
            // Runs only after every resource has passed its type check; a failure here names the
            // root and the last resource reached.
            validateResourceDepth(res);
            validateChildResources(res);
        }
    }

    protected Configuration getConfiguration() {
        return mConfiguration;
    }

    /**
     * Subclasses IOException so validation failures travel through the IOException that visitEnd
     * declares.
     */
    private static class ValidationException extends IOException {
        ValidationException(String message) {
            super(message);
        }
    }

    private void validateResourceDepth(Resource resource) throws ValidationException {
        validateResourceDepth(resource, resource, MAX_DEPTH);
    }

    private void validateChildResources(Resource resource) throws ValidationException {
        // For each qualifier set of the parent, checks its single reference and each included id;
        // a reference of 0 means none for that set.
        for (ResourceQualifiers parentQualifiers : resource.getQualifiers()) {
            int id = resource.getReference(parentQualifiers);
            if (id != 0) {
                validateChildResource(parentQualifiers, id);
            }
            int[] inclusions = resource.getIncluded(parentQualifiers);
            if (inclusions != null) {
                for (int inclusion : inclusions) {
                    validateChildResource(parentQualifiers, inclusion);
                }
            }
        }
    }

    private void validateChildResource(ResourceQualifiers parentQualifiers, int id)
            throws ValidationException {
        Resource resource = getResource(id);
        if (resource == null) {
            throw new ValidationException(
                    String.format("Cannot resolve 0x%08x into a valid resource", id));
        }
        // A child is accepted if it has exactly the parent's qualifier set, or any set that
        // inclusively matches the current configuration (with the drawable flag passed along);
        // otherwise no variant of the child is known to be usable wherever this parent variant is
        // chosen.
        boolean found = false;
        for (ResourceQualifiers qualifiers : resource.getQualifiers()) {
            if (parentQualifiers.equals(qualifiers)) {
                found = true;
                break;
            }
            if (qualifiers.isInclusiveMatch(
                    getConfiguration(), ResourceUtil.isDrawable(resource))) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new ValidationException(
                    String.format("Could not find a configuration of 0x%08x that is always usable for %s", id, parentQualifiers));
        }
    }

    private void validateResourceDepth(Resource root, Resource leaf, int depth)
            throws ValidationException {
        // The budget is checked before the leaf is inspected, so a leaf reached with budget 0
        // fails even if it has no references.
        if (depth <= 0) {
            throw new ValidationException(
                    "Invalid resource depth, starting at " + root + " ending traversal at " +
                            leaf);
        }
        for (ResourceQualifiers q : leaf.getQualifiers()) {
            int id = leaf.getReference(q);
            if (id != 0) {
                // Resolution goes through getResource, so platform entries count as resolved and
                // the walk continues into them.
                Resource child = getResource(id);
                if (child == null) {
                    throw new ValidationException(
                            "Unresolved reference, starting at " + root + ", ending at " + leaf +
                                    " which points to 0x" + Integer.toHexString(id));
                }
                validateResourceDepth(root, child, depth - 1);
            }
            int[] inclusions = leaf.getIncluded(q);
            if (inclusions != null) {
                for (int inc : inclusions) {
                    Resource r = getResource(inc);
                    if (r == null) {
                        throw new ValidationException(
                                "Unresolved include, starting at " + root + ", ending at " + leaf +
                                        " which includes 0x" + Integer.toHexString(inc));
                    }
                    validateResourceDepth(root, r, depth - 1);
                }
            }
        }
    }

    @Override
    protected void addResource(int id, Resource resource) throws IOException {
        // Keeps the platform id space closed: a skin may reference these ids but may not define
        // one.
        if (mPlatformResources.get(id) != null) {
            throw new IOException("Tried to add a skin resource with id=0x" + Integer
                    .toHexString(id) + " which is a trusted id.");
        }
        super.addResource(id,resource);
    }

    @Override
    public Resource getResource(int id) {
        // Platform entries take precedence over anything the inherited lookup holds for the same
        // id.
        Resource result = mPlatformResources.get(id);
        if (result == null) {
            result = super.getResource(id);
        }
        return result;
    }
}

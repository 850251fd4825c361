package com.velnenor.runtimeskinning.verification.res.stream;

import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.ResourceBuilder;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;

import java.io.IOException;

/**
 * A {@link ResourceVisitor} which manages intermediate recyclable resource
 * objects. Subclasses should extend {@link RecyclingResourceVisitor} and
 * avoid overriding {@link ResourceVisitor#visitResource} method. Instead the
 * subclass should override the new visit method which hands over a common
 * {@link Resource} object which can be recycled.
 */
public class RecyclingResourceVisitor implements ResourceVisitor {

    @Override
    public void visitStart(ResourceBuilder builder) throws IOException {
    }

    @Override
    public void visitEnd(ResourceBuilder builder) throws IOException {
    }

    @Override
    public boolean skipResource(int resourceId) {
        return false;
    }

    /**
     * By default complex resources are ignored and enumeration continues. skipResource likewise
     * keeps every id.
     */
    @Override
    public boolean visitComplexResource(int id, String entry, String type,
            ResourceQualifiers qualifier)
            throws IOException {
        return true;
    }

    /**
     * Final so the create, build, visit and offer cycle cannot be bypassed. Subclasses must not
     * keep the resource after returning, because it is offered back to the builder and a later
     * create may hand out the same object.
     */
    @Override
    public final boolean visitResource(ResourceBuilder builder, int id, String entry, String type,
            ResourceQualifiers qualifier, int dataType, int data, String fileName)
            throws IOException {
        Resource res = builder.create(id, type);
        // When create returns null, the subclass visit is skipped and enumeration continues.
        if (res != null) {
            builder.build(res, qualifier, dataType, data, fileName);
            try {
                return visitResource(res, qualifier);
            } finally {
                // In finally, so the resource is recycled even when the subclass visit throws.
                builder.offer(res);
            }
        }
        return true;
    }

    /**
     * Visits the specified {@code resource}. When visitation is completed the
     * intermediate {@code resource} is recycled.
     * <br>
     * Sub-classes can simply override this method.
     *
     * @param res the resource
     * @param current the qualifier for the current resource value
     * @return true to continue; otherwise false
     * @throws IOException if the resource cannot be accessed
     */
    protected boolean visitResource(Resource res, ResourceQualifiers current)
            throws IOException {
        return true;
    }
}

/*
 * Collects every visited resource into a map keyed by resource id and serves it back through the
 * Resourceful lookups. When an id is visited again, the stored object is reused so the builder can
 * add each further qualifier value to it. visitStart empties the map, and any complex resource
 * aborts enumeration with an IOException.
 */
package com.velnenor.runtimeskinning.verification.res.stream;

import android.util.SparseArray;

import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.ResourceBuilder;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;
import com.velnenor.runtimeskinning.verification.res.Resourceful;
import com.velnenor.runtimeskinning.verification.util.SparseArrayList;

import java.io.IOException;
import java.util.List;

/**
 * Copies all visited resource objects to a {@code SparseArray}.
 */
public class ResourcefulVisitor implements ResourceVisitor, Resourceful {

    private final SparseArray<Resource> mResources = new SparseArray<Resource>();

    /**
     * Built once over mResources, so getResources returns this same list object on every call.
     */
    private final List<Resource> mResourceList = new SparseArrayList<Resource>(mResources);

    @Override
    public void visitStart(ResourceBuilder builder) throws IOException {
        // Cleared so that reusing the visitor for another decode does not keep resources from an
        // earlier one.
        mResources.clear();
    }

    @Override
    public void visitEnd(ResourceBuilder builder) throws IOException {
    }

    @Override
    public boolean skipResource(int resourceId) {
        return false;
    }

    @Override
    public boolean visitComplexResource(int id, String entry, String type,
            ResourceQualifiers qualifier)
            throws IOException {
        // Thrown rather than returning false, so enumeration stops with an exception that prints
        // the id as eight hex digits, along with type, entry and qualifier.
        throw new IOException(String.format(
                "Encountered a complex resource 0x%08X (%s/%s) for %s", id, type,
                entry, qualifier));
    }

    @Override
    public boolean visitResource(ResourceBuilder builder, int id, String entry, String type,
            ResourceQualifiers qualifier, int dataType, int data, String name)
            throws IOException {
        // Example: an id visited for two qualifiers is created on the first visit and only built
        // again on the second, leaving one object in the map.
        Resource res = getResource(id);
        if (res == null) {
            res = builder.create(id, type);
        }

        builder.build(res, qualifier, dataType, data, name);
        addResource(id, res);
        return true;
    }

    @Override
    public Resource getResource(int id) {
        return mResources.get(id);
    }

    @Override
    public List<Resource> getResources() {
        return mResourceList;
    }

    /**
     * @param id the resource id
     * @param res the resource object to be added
     * @throws IOException if the resource is invalid
     */
    protected void addResource(int id, Resource res) throws IOException {
        // put replaces any earlier entry for the id; subclasses may override this and throw to
        // reject a resource.
        mResources.put(id, res);
    }
}

/*
 * Gives decoder subclasses a minimal builder whose resources record only an id, a type and the
 * qualifier of the current visit. accept(ResourceVisitor) creates a fresh builder and calls
 * visitStart. It then hands builder and visitor to the subclass's accept(builder, visitor) and
 * calls visitEnd even when that step throws. The builder is a pool of reusable SimpleResource
 * objects, which suits RecyclingResourceVisitor: that visitor creates, builds and visits a
 * resource, then offers it back. Value access, streams, sizes, every validate method and asset
 * visiting throw UnsupportedOperationException.
 */
package com.velnenor.runtimeskinning.verification.res.stream;

import android.content.res.AssetFileDescriptor;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;

import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.ResourceBuilder;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;
import com.velnenor.runtimeskinning.verification.res.Resourceful;
import com.velnenor.runtimeskinning.verification.util.Pool;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * A simple resource decoder able to populate dummy resources objects
 * given a typed resource visitor.
 */
public abstract class SimpleResourceDecoder implements ResourceDecoder {
    /**
     * Fields are mutable so that one pooled instance can be refilled by create and build for each
     * visited resource.
     */
    private static class SimpleResource implements Resource {
        private int mId;

        private String mResourceType;

        /**
         * Holds at most one qualifier, because build clears the set before adding the current one.
         */
        private final Set<ResourceQualifiers> mQualifiers = new HashSet<ResourceQualifiers>();

        @Override
        public int getId() {
            return mId;
        }

        @Override
        public boolean getValue(ResourceQualifiers qualifier, TypedValue outValue) {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public int getReference(ResourceQualifiers qualifier) {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public int[] getIncluded(ResourceQualifiers qualifier) {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public String getResourceType() {
            return mResourceType;
        }

        @Override
        public Set<ResourceQualifiers> getQualifiers() {
            return mQualifiers;
        }

        @Override
        public Set<ResourceQualifiers> getQualifierDiff(Set<ResourceQualifiers> opponent) {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public float getWidth(ResourceQualifiers qualifier) {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public float getHeight(ResourceQualifiers qualifier) {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public InputStream openStream(ResourceQualifiers qualifier) throws IOException {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public XmlResourceParser openXml(ResourceQualifiers qualifier) throws IOException {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public AssetFileDescriptor openAssetFileDescriptor(ResourceQualifiers qualifier)
                throws IOException {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public boolean isTrusted() {
            // Always false, so these placeholder objects never count as trusted.
            return false;
        }
    }

    private static class SimpleResourceBuilder extends Pool<Resource>
            implements ResourceBuilder {
        SimpleResourceBuilder() {
            // The pool gets a single-slot array; a visitor that offers each resource back before
            // the next create can keep reusing one SimpleResource.
            super(new Resource[1]);
        }

        @Override
        public Resource create(int id, String resourceType) {
            // The cast relies on every pooled object being a SimpleResource, which newInstance
            // ensures for the objects it creates.
            SimpleResource res = (SimpleResource)take();
            res.mId = id;
            res.mResourceType = resourceType;
            return res;
        }

        @Override
        public void build(Resource res, ResourceQualifiers qualifier, int dataType, int data,
                String name) {
            // dataType, data and name are ignored, and only the qualifier is kept. The clear drops
            // any qualifier left from an earlier use of a pooled object, and a null qualifier
            // leaves the set empty.
            SimpleResource sres = (SimpleResource)res;
            {
                sres.mQualifiers.clear();
                if (qualifier != null) {
                    sres.mQualifiers.add(qualifier);
                }
            }
        }

        @Override
        public boolean validateDrawable(
                Resourceful resourceful, Resource res, ResourceQualifiers qualifier)
                throws IOException {
            // Every validate method throws, so this builder serves enumeration only.
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public boolean validateColor(
                Resourceful resourceful, Resource res, ResourceQualifiers qualifier)
                throws IOException {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public boolean validatePropertyAnimator(
                Resourceful resourceful, Resource res, ResourceQualifiers qualifier)
                throws IOException {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public boolean validateInterpolator(
                Resourceful resourceful, Resource res, ResourceQualifiers qualifier) {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        public boolean validateViewAnimation(
                Resourceful resourceful, Resource res, ResourceQualifiers qualifier)
                throws IOException {
            throw new UnsupportedOperationException("Not implemented");
        }

        @Override
        protected SimpleResource newInstance() {
            return new SimpleResource();
        }
    }

    @Override
    public boolean accept(ResourceVisitor visitor) throws IOException {
        if (visitor == null) {
            throw new IllegalArgumentException();
        }

        // A new builder on each call keeps pooled resources from being shared between separate
        // accept calls.
        SimpleResourceBuilder builder = new SimpleResourceBuilder();

        visitor.visitStart(builder);
        try {
            return accept(builder, visitor);
        } finally {
            // In a finally block so the visitor always learns that enumeration ended; if visitEnd
            // itself throws, its exception replaces any exception from the subclass.
            visitor.visitEnd(builder);
        }
    }

    /**
     * Accepts the specified {@code builder} and {@code visitor}.
     *
     * @param builder the resource builder
     * @param visitor the resource visitor
     * @return true if accepted; otherwise false
     * @throws IOException if the underlying resources could not be accessed
     */
    protected abstract boolean accept(ResourceBuilder builder, ResourceVisitor visitor)
            throws IOException;

    @Override
    public boolean accept(AssetVisitor visitor) throws IOException {
        if (visitor == null) {
            // The null check comes first, so a null visitor gets IllegalArgumentException and any
            // other visitor gets UnsupportedOperationException.
            throw new IllegalArgumentException();
        }
        throw new UnsupportedOperationException("Not implemented");
    }
}

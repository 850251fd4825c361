/*
 * Represents a resource that belongs to the platform rather than to the skin, and it carries only
 * its id and type string. Apart from getId, getResourceType and isTrusted, every accessor throws
 * UnsupportedOperationException. Callers therefore have to tell these objects apart before asking
 * for values, references, qualifiers, sizes or streams. isTrusted returns true for every instance.
 */
package com.velnenor.runtimeskinning.verification.res.stream;

import android.content.res.AssetFileDescriptor;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;

import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

class PlatformResource implements Resource {
    private final int mId;

    private final String mResourceType;

    public PlatformResource(int resourceId, String resourceType) {
        // A null type is refused up front because getResourceType hands the stored string straight
        // back; any int is accepted as the id.
        if (resourceType == null) {
            throw new IllegalArgumentException("resource type is null");
        }
        mId = resourceId;
        mResourceType = resourceType;
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public boolean getValue(ResourceQualifiers qualifier, TypedValue outValue) {
        // Throws instead of returning false, as the interface would allow for a missing value, so
        // a platform resource is never reported as merely having no value.
        throw new UnsupportedOperationException(
                "It is prohibited to call getValue(). This resource is a platform resource.");
    }

    @Override
    public int getReference(ResourceQualifiers qualifier) {
        throw new UnsupportedOperationException(
                "It is prohibited to call getReference(). This resource is a platform resource.");
    }

    @Override
    public int[] getIncluded(ResourceQualifiers qualifier) {
        throw new UnsupportedOperationException(
                "It is prohibited to call getIncluded(). This resource is a platform resource.");
    }

    @Override
    public String getResourceType() {
        return mResourceType;
    }

    @Override
    public Set<ResourceQualifiers> getQualifiers() {
        // No qualifier set is kept, so this and getQualifierDiff throw rather than report an empty
        // set.
        throw new UnsupportedOperationException(
                "It is prohibited to call getQualifiers(). This resource is a platform resource.");
    }

    @Override
    public Set<ResourceQualifiers> getQualifierDiff(Set<ResourceQualifiers> opponent) {
        throw new UnsupportedOperationException(
                "It is prohibited to call getQualifierDiff(). "
                + "This resource is a platform resource.");
    }

    @Override
    public float getWidth(ResourceQualifiers qualifier) {
        throw new UnsupportedOperationException(
                "It is prohibited to call getWidth(). This resource is a platform resource.");
    }

    @Override
    public float getHeight(ResourceQualifiers qualifier) {
        throw new UnsupportedOperationException(
                "It is prohibited to call getHeight(). This resource is a platform resource.");
    }

    @Override
    public InputStream openStream(ResourceQualifiers qualifier) throws IOException {
        // The openers throw UnsupportedOperationException before any I/O, so their declared
        // IOException never arises here.
        throw new UnsupportedOperationException(
                "It is prohibited to call openStream(). This resource is a platform resource.");
    }

    @Override
    public XmlResourceParser openXml(ResourceQualifiers qualifier) throws IOException {
        throw new UnsupportedOperationException(
                "It is prohibited to call openXml(). This resource is a platform resource.");
    }

    @Override
    public AssetFileDescriptor openAssetFileDescriptor(ResourceQualifiers qualifier)
            throws IOException {
        throw new UnsupportedOperationException(
                "It is prohibited to call openAssetFileDescriptor(). "
                + "This resource is a platform resource.");
    }

    @Override
    public boolean isTrusted() {
        // Constant true, whatever the id or type.
        return true;
    }
}

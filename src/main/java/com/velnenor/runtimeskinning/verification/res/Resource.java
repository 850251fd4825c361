package com.velnenor.runtimeskinning.verification.res;

import android.content.res.AssetFileDescriptor;
import android.content.res.XmlResourceParser;
import android.util.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * An abstract interface that represents a resource from
 * an APK.
 */
public interface Resource {

    /**
     * Returns the resource id.
     *
     * @return the resource id
     */
    int getId();

    /**
     * Gets the resource value as represented by the specified qualifier.
     *
     * @param qualifier the qualifier
     * @param outValue (out) the resource value
     * @return true if a value was found for {@code qualifier}; otherwise false
     */
    boolean getValue(ResourceQualifiers qualifier, TypedValue outValue);

    /**
     * Gets a reference to a resource as represented by the specified qualifier.
     *
     * @param qualifier the qualifier
     * @return the reference id
     */
    int getReference(ResourceQualifiers qualifier);

    /**
     * Gets the included resources for the specified {@code qualifier}.
     *
     * @param qualifier the qualifier
     * @return the included resource ids; or null if unknown
     */
    int[] getIncluded(ResourceQualifiers qualifier);

    /**
     * Gets the resource type
     *
     * @return the resource type
     */
    String getResourceType();

    /**
     * Gets the currently set qualifiers.
     *
     * @return the qualifiers
     */
    Set<ResourceQualifiers> getQualifiers();

    /**
     * Gets the qualifiers the opponent doesn't redefine.
     *
     * @param opponent the opponent
     * @return the set difference
     */
    Set<ResourceQualifiers> getQualifierDiff(Set<ResourceQualifiers> opponent);

    /**
     * Gets the resource width for the specified {@code qualifier}.
     *
     * @param qualifier the qualifier
     * @return the resource width
     */
    float getWidth(ResourceQualifiers qualifier);

    /**
     * Gets the resource height for the specified {@code qualifier}.
     *
     * @param qualifier the qualifier
     * @return the resource height
     */
    float getHeight(ResourceQualifiers qualifier);

    /**
     * Opens an input stream to the resource.
     *
     * @param qualifier the qualifier
     * @return the stream
     * @throws IOException if the file cannot be opened
     */
    InputStream openStream(ResourceQualifiers qualifier) throws IOException;

    /**
     * Opens an XmlResourceParser to the resource.
     *
     * @param qualifier the qualifier
     * @return an open XmlResourceParser for reading the XML tree of the resource
     * @throws IOException if the file cannot be opened
     */
    XmlResourceParser openXml(ResourceQualifiers qualifier) throws IOException;

    /**
     * Opens a file descriptor to a resource.
     *
     * @param qualifier the qualifier
     * @return the asset file descriptor
     * @throws IOException if the file cannot be opened
     */
    AssetFileDescriptor openAssetFileDescriptor(ResourceQualifiers qualifier) throws IOException;

    /**
     * Returns whether this resource is trusted or not.
     *
     * @return true if trusted; otherwise false
     */
    boolean isTrusted();
}

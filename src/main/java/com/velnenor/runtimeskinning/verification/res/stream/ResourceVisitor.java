package com.velnenor.runtimeskinning.verification.res.stream;

import com.velnenor.runtimeskinning.verification.res.ResourceBuilder;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;

import java.io.IOException;

/**
 * visitStart comes once before any resource and visitEnd once after. SimpleResourceDecoder calls
 * visitEnd in finally, so it also runs after a failure. visitResource returning false stops the
 * enumeration.
 */
public interface ResourceVisitor {

    /**
     * Notifies the visitor that enumeration is about to begin.
     *
     * @param builder the builder is used to create resources
     * @throws IOException if the specified resource can not be accessed or is invalid
     */
    void visitStart(ResourceBuilder builder) throws IOException;

    /**
     * Notifies the visitor that enumeration is completed.
     *
     * @param builder the builder that was used to create resources
     * @throws IOException if the specified resource can not be accessed or is invalid
     */
    void visitEnd(ResourceBuilder builder) throws IOException;

    /**
     * Skip resource with given resource id.
     *
     * @param resourceId the id of the resource
     *
     * @return true if the resource should be skipped
     */
    boolean skipResource(int resourceId);

    /**
     * Unsupported complex resource have been detected.
     *
     * @param id the complex resource id
     * @param entry the entry name
     * @param type the resource type
     * @param qualifier the qualifier
     * @return true to continue; otherwise false
     * @throws IOException if the resource cannot be added
     */
    boolean visitComplexResource(int id, String entry, String type, ResourceQualifiers qualifier)
            throws IOException;

    /**
     * Visits the specified {@code resource}.
     *
     * @param builder the builder
     * @param id the id of the resource
     * @param entry the entry of the resource
     * @param type the type of the resource
     * @param qualifier the current qualifier, or {@code null} if unknown
     * @param dataType the data type for the respective data value
     * @param data the data value
     * @param name the name (relevant for files)
     *
     * @return true to continue to next resource; false to cancel further enumeration
     *
     * @throws IOException if the file cannot be accessed
     */
    boolean visitResource(ResourceBuilder builder, int id, String entry, String type,
            ResourceQualifiers qualifier, int dataType, int data, String name) throws IOException;

}

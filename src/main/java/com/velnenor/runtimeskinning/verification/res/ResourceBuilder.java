package com.velnenor.runtimeskinning.verification.res;

import com.velnenor.runtimeskinning.verification.util.Recycler;

import java.io.IOException;

/**
 * A builder which is a container for the different create-build-offer
 * operations.
 */
public interface ResourceBuilder extends Recycler<Resource> {

    /**
     * Creates a resource given the specified parameters. After this method is
     * completed then other builder calls refer to this specific instance.
     *
     * @param id the resource id
     * @param resourceType the resource type
     * @return a new resource, or null
     */
    Resource create(int id, String resourceType);

    /**
     * Builds a resource given the specified parameters.
     *
     * @param res the resource to be edited
     * @param qualifier the current qualifier, or {@code null} if not available
     * @param type the type
     * @param data the respective data
     * @param name the name (relevant for files)
     * @throws IOException if the resource cannot be accessed
     */
    void build(Resource res, ResourceQualifiers qualifier, int type, int data, String name)
            throws IOException;

    /**
     * Validates whether the specified drawable {@code res} does contain any
     * security violations.
     *
     * @param resourceful the app
     * @param res the drawable to validate
     * @param qualifier the qualifier
     * @return true if the file is valid; otherwise false
     * @throws IOException if the resource cannot be accessed
     */
    boolean validateDrawable(Resourceful resourceful, Resource res, ResourceQualifiers qualifier)
            throws IOException;

    /**
     * Validates whether the specified color {@code res} does contain any
     * security violations.
     *
     * @param resourceful the app
     * @param res the color to validate
     * @param qualifier the qualifier
     * @return true if the file is valid; otherwise false
     * @throws IOException if the resource cannot be accessed
     */
    boolean validateColor(Resourceful resourceful, Resource res, ResourceQualifiers qualifier)
            throws IOException;

    /**
     * Validates whether the specified property animator {@code res} does contain any
     * security violations.
     *
     * @param resourceful the app
     * @param res the property animator to validate
     * @param qualifier the qualifier
     * @return true if the file is valid; otherwise false
     * @throws IOException if the resource cannot be accessed
     */
    boolean validatePropertyAnimator(
            Resourceful resourceful, Resource res, ResourceQualifiers qualifier) throws IOException;

    /**
     * Validates whether the specified view animation {@code res} does contain any
     * security violations.
     *
     * @param resourceful the app
     * @param res the view animation to validate
     * @param qualifier the qualifier
     * @return true if the file is valid; otherwise false
     * @throws IOException if the resource cannot be accessed
     */
    boolean validateViewAnimation(
            Resourceful resourceful, Resource res, ResourceQualifiers qualifier) throws IOException;

    /**
     * Validates whether the specified interpolator {@code res} does contain any
     * security violations.
     *
     * @param resourceful the app
     * @param res the interpolation resource to validate
     * @param qualifier the qualifier
     * @return true if the file is valid; otherwise false
     * @throws IOException if the resource cannot be accessed
     */
    boolean validateInterpolator(
            Resourceful resourceful, Resource res, ResourceQualifiers qualifier) throws IOException;
}

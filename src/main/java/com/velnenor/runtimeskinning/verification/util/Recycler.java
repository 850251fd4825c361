package com.velnenor.runtimeskinning.verification.util;

/**
 * Interface that accepts items to be recycled and is an attempt to enable a
 * separation between classes on instantiating or starting use of a reusable
 * object and finishing with or "discarding" the object for other parts of the
 * program to use instead.
 *
 * @param <RecyclerType> The type of recyclable objects.
 */
public interface Recycler<RecyclerType> {

    /**
     * Offers an recyclable object. Only one recycler may hold a given object
     * and this method may only be called once.
     *
     * @param t The recyclable object.
     */
    void offer(RecyclerType t);
}

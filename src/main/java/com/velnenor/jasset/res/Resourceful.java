package com.velnenor.jasset.res;

/**
 * Interface for resources handling, determining the integer IDs associated with
 * resource names and vice versa.
 */
public interface Resourceful {
    /**
     * Returns the resource ID for a resource name. The resource name is a string in the form
     * of "package:type/name", such as "android:drawable/icon"
     *
     * @param name the resource name in "package:type/name" form
     * @return the resource ID, or zero if not found
     */
    int getResourceId(String name);

    /**
     * Returns the resource name for a resource Id.
     *
     * @param id the resource Id
     * @return the name as a String in the form of "package:type/name"
     */
    String getResourceName(int id);
}

package com.velnenor.runtimeskinning.verification.res;

/**
 * Typed lookup of named attributes. The single-argument getters return null for a missing
 * attribute, so unboxing their result needs a null check. getFloat(name, value) avoids this by
 * returning the given default.
 */
public interface ResourceAttributes {

    /**
     * Returns a string looked up with the specified name.
     *
     * @param name name of the attribute.
     * @return string representing the attribute value, or null if no matching attribute exists.
     */
    String getString(String name);

    /**
     * Returns a float looked up with the specified name.
     *
     * @param name name of the attribute.
     * @return float representing the attribute value, or null if no matching attribute exists.
     */
    Float getFloat(String name);

    /**
     * Returns a float looked up with the specified name. Can be passed a default value.
     *
     * @param name name of the attribute.
     * @param value default value to be returned.
     * @return float of the found value, or the default value if not found.
     */
    float getFloat(String name, float value);

    /**
     * Returns a color represented as an int looked up with the specified name.
     *
     * @param name name of the attribute.
     * @return int representing the color, null if no matching attribute.
     */
    Integer getColor(String name);

    /**
     * Returns a dimension obtained from the integer value of the attribute.
     *
     * @param name name of the attribute.
     * @return the dimension, null if no matching attribute.
     */
    ResourceDimension getDimension(String name);
}

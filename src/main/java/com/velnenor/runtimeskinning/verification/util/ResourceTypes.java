/*
 * String names of Android resource types, kept as constants so code can compare them with the type
 * a resource reports, as TypeRestrictionFactory does for "color" and "raw".
 */
package com.velnenor.runtimeskinning.verification.util;

public final class ResourceTypes {
    public static final String RES_TYPE_ANIM = "anim";
    public static final String RES_TYPE_ANIMATOR = "animator";
    public static final String RES_TYPE_ARRAY = "array";
    public static final String RES_TYPE_BOOL = "bool";
    public static final String RES_TYPE_COLOR = "color";
    public static final String RES_TYPE_DIMEN = "dimen";
    public static final String RES_TYPE_DRAWABLE = "drawable";
    public static final String RES_TYPE_ID = "id";
    public static final String RES_TYPE_INTEGER = "integer";
    public static final String RES_TYPE_INTERPOLATOR = "interpolator";
    public static final String RES_TYPE_LAYOUT = "layout";
    public static final String RES_TYPE_MENU = "menu";
    public static final String RES_TYPE_RAW = "raw";
    public static final String RES_TYPE_STRING = "string";
    public static final String RES_TYPE_STYLE = "style";
    public static final String RES_TYPE_XML = "xml";

    /**
     * Private because the class holds only constants and is never instantiated.
     */
    private ResourceTypes() {
    }
}
